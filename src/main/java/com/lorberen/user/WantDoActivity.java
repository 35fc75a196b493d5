/*
 * Shows the signed-in user's collected questions and collected categories as two lists, both
 * filled by findAVObjects, which onCreate calls once and each remove action calls again. Two
 * background queries, keyed on the current user's object ID, each fill their own adapter and only
 * then attach it and an item-click listener to their ListView. Tapping a row builds an Intent from
 * that row's fields and starts it by action string. Tapping a row's mark icon deletes the matching
 * cloud records and then reloads both lists. The loading dialog opened in onCreate is closed by
 * the category query's callback.
 */
package com.lorberen.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FindCallback;
import com.lorberen.R;

import java.util.List;

public class WantDoActivity extends Activity implements OnClickListener{
	private ImageButton back;
	private ListView question_list;
	private QuestionAdapter questionAdapter;
	private ListView category_list;
	private CategoryAdapter categoryAdapter;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Shared by both item-click listeners; each tap replaces it with a new Intent before starting
	 * the activity.
	 */
	private Intent intent;
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.want_do);
        
        back = (ImageButton) this.findViewById(R.id.back);
        back.setOnClickListener(this);
        
        // Indeterminate and cancelable, so back can close it before loading ends; otherwise it is
        // dismissed only in the category query's callback, whether or not that query failed.
        progressDialog = ProgressDialog.show(this, "", "数据加载中，请稍后...", true);
		progressDialog.setCancelable(true);
        
        questionAdapter = new QuestionAdapter();
        categoryAdapter = new CategoryAdapter();
        // The adapters are created before the queries start so that the callbacks can hand them
        // their lists.
        findAVObjects();
    }
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The two queries run independently and their callbacks may arrive in either order; each one
	 * rebuilds only its own list. A logged-in user is required, since getCurrentUser() is
	 * dereferenced without a check.
	 */
	public void findAVObjects(){
		AVQuery<AVObject> query = new AVQuery<AVObject>("CollectionIndex");
		query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());//查询条件
		query.findInBackground(new FindCallback<AVObject>() {
			public void done(List<AVObject> avObjects, AVException e) {
				// On failure the question list is left as it was, and no message is shown.
				if (e == null) {
					questionAdapter.setList(avObjects);
					// The lookup and the adapter attachment happen here rather than in onCreate,
					// so setList has already run when the list first asks the adapter for its
					// count. Calling this again after a delete re-attaches the adapter, which
					// redraws the list.
					question_list = (ListView) findViewById(R.id.question_list);
					question_list.setAdapter(questionAdapter);
					
					question_list.setOnItemClickListener(new OnItemClickListener() {  
			            @SuppressWarnings("unchecked")
			            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			            	AVObject avObject = (AVObject) parent.getItemAtPosition(position);
			            	intent = new Intent();
			            	intent.putExtra("title", avObject.get("name").toString());
			            	intent.putExtra("type", avObject.get("type").toString());
			            	
			            	// The wrong-question screen sends 0 with the same action; this screen
			            	// sends 1.
			            	intent.putExtra("viewType", 1);
			            	// The target is resolved by this action string, so whichever activity
			            	// declares it in an intent filter receives title, type and viewType.
			            	intent.setAction("android.intent.action.ViewNote");
			            	
			            	startActivity(intent);
			            }  
			        }); 
				} 
			}
		});
		
		AVQuery<AVObject> categoryQuery = new AVQuery<AVObject>("CollectionCategory");
		categoryQuery.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());//查询条件
		categoryQuery.findInBackground(new FindCallback<AVObject>() {
			public void done(List<AVObject> avObjects, AVException e) {
				if (e == null) {
					categoryAdapter.setList(avObjects);
					category_list = (ListView) findViewById(R.id.category_list);
					category_list.setAdapter(categoryAdapter);	
					
					category_list.setOnItemClickListener(new OnItemClickListener() {  
			            @SuppressWarnings("unchecked")
						public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			            	AVObject avObject = (AVObject) parent.getItemAtPosition(position);
			            	intent = new Intent();
			            	// Category rows carry their label in title, whereas question rows use
			            	// name.
			            	intent.putExtra("title", avObject.get("title").toString());
			            	intent.setAction("android.intent.action.ProgressPage");
			            	intent.putExtra("type", avObject.get("type").toString());
			            	startActivity(intent);
			            }  
			        });
				} 
				
				// Runs after either success or failure of the category query; the question query's
				// callback never dismisses the dialog.
				progressDialog.dismiss();
			}
		});
	}
	
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Rows come from CollectionIndex records. Each record needs name, collect_num and type,
	 * because toString() is called directly on the first two.
	 */
	public class QuestionAdapter extends BaseAdapter {
		List<AVObject> list;
		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is not reused, so each row
			// gets its own mark listener bound to its final position.
			View view = LayoutInflater.from(WantDoActivity.this).inflate(
					R.layout.collect_question_item, null);
			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(list.get(position).get("name").toString());
			
			TextView num = (TextView) view.findViewById(R.id.num);
			num.setText("收藏"+list.get(position).get("collect_num").toString()+"题");
			
			ImageView mark = (ImageView) view.findViewById(R.id.mark);
			mark.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AVQuery<AVObject> query = new AVQuery<AVObject>("Collection");
					query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());//查询条件
					query.whereEqualTo("type", list.get(position).get("type"));
					
					// Collection records are removed first, and the CollectionIndex entry is
					// removed only if that delete succeeds, so a failed first delete leaves the
					// row in the list.
					query.deleteAllInBackground(new DeleteCallback() {
						public void done(AVException e) {
							if (e == null) {
								AVQuery<AVObject> indexQuery = new AVQuery<AVObject>("CollectionIndex");
								indexQuery.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());//查询条件
								indexQuery.whereEqualTo("type", list.get(position).get("type"));
								indexQuery.deleteAllInBackground(new DeleteCallback() {
									// Reloads both lists and shows the toast whatever the outcome
									// of the index delete.
									@Override
									public void done(AVException e) {
										findAVObjects();
										Toast.makeText(WantDoActivity.this, "取消收藏成功！", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					});
				}
			});
			
			return view;
		} 
		
		public void setList(List<AVObject> list) {
			this.list = list;
		}
	}
	
	/**
	 * Rows come from CollectionCategory records. The title field is shown, and categoryID selects
	 * which records the mark icon deletes.
	 */
	public class CategoryAdapter extends BaseAdapter {
		List<AVObject> list;
		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = LayoutInflater.from(WantDoActivity.this).inflate(
					R.layout.collect_category_item, null);
			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(list.get(position).get("title").toString());
			
			ImageView mark = (ImageView) view.findViewById(R.id.mark);
			mark.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AVQuery<AVObject> query = new AVQuery<AVObject>("CollectionCategory");
					query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());//查询条件
					
					// Matches on categoryID for this user, so every category record with that ID
					// is removed, not only the tapped one.
					query.whereEqualTo("categoryID", list.get(position).get("categoryID"));
					query.deleteAllInBackground(new DeleteCallback() {
						public void done(AVException e) {
							if (e == null) {
								findAVObjects();
								Toast.makeText(WantDoActivity.this, "取消收藏成功！", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});
			
			return view;
		} 
		
		public void setList(List<AVObject> list) {
			this.list = list;
		}
	}
}
