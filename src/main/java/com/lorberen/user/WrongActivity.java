/*
 * Lists the signed-in user's wrong-question groups from WrongCategory records, loaded by
 * findAVObjects when the screen opens and again after each delete. The query callback fills
 * MyAdapter, attaches it and an item-click listener, and then closes the loading dialog. Tapping a
 * row starts the note screen with its title and type. Tapping its mark icon removes the group and
 * its Wrong records, then reloads the list.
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

public class WrongActivity extends Activity implements OnClickListener{
	private ImageButton back;
	private ListView wrong_list;
	private MyAdapter myAdapter;
	
	private ProgressDialog progressDialog;
	
	private Intent intent;
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wrong);
        
        back = (ImageButton) this.findViewById(R.id.back);
        back.setOnClickListener(this);
        
        // Cancelable by back, and closed at the end of every query callback.
        progressDialog = ProgressDialog.show(this, "", "数据加载中，请稍后...", true);
		progressDialog.setCancelable(true);
        
        myAdapter = new MyAdapter();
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
	 * A logged-in user is required, because getCurrentUser() is dereferenced directly. Every call
	 * rebuilds the whole list from the server.
	 */
	public void findAVObjects(){
		AVQuery<AVObject> query = new AVQuery<AVObject>("WrongCategory");
		query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());//查询条件
		query.findInBackground(new FindCallback<AVObject>() {
			public void done(List<AVObject> avObjects, AVException e) {
				// Tests the result list rather than the exception, so a null list leaves the
				// screen as it was while the dialog is still dismissed below.
				if (avObjects != null) {
					myAdapter.setList(avObjects);
					wrong_list = (ListView) findViewById(R.id.wrong_list);
					wrong_list.setAdapter(myAdapter);
					
					wrong_list.setOnItemClickListener(new OnItemClickListener() {  
			            @SuppressWarnings("unchecked")
						public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			            	AVObject avObject = (AVObject) parent.getItemAtPosition(position);
			            	intent = new Intent();
			            	intent.putExtra("title", avObject.get("name").toString());
			            	intent.putExtra("type", avObject.get("type").toString());
			            	
			            	// The collected-question screen sends 1 with the same action.
			            	intent.putExtra("viewType", 0);
			            	intent.setAction("android.intent.action.ViewNote");
			            	
			            	startActivity(intent);
			            }  
			        });
				} 
				
				progressDialog.dismiss();
			}
		});
	}
	
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Each WrongCategory row must carry name, wrong_num and type; toString() is called directly on
	 * the first two to turn them into text.
	 */
	public class MyAdapter extends BaseAdapter {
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
			// A new row is inflated on every call and convertView is not reused, so each mark
			// listener captures its own final position.
			View view = LayoutInflater.from(WrongActivity.this).inflate(
					R.layout.wrong_question_item, null);
			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(list.get(position).get("name").toString());
			
			TextView num = (TextView) view.findViewById(R.id.num);
			// The count is followed by a fixed suffix; for example, a wrong_num of 3 gives "3题做错".
			num.setText(list.get(position).get("wrong_num").toString()+"题做错");
			
			ImageView mark = (ImageView) view.findViewById(R.id.mark);
			mark.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AVQuery<AVObject> query = new AVQuery<AVObject>("WrongCategory");
					query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());//查询条件
					query.whereEqualTo("type", list.get(position).get("type"));
					
					// The group record is deleted first. The Wrong records of the same type are
					// deleted only if that succeeds, and the reload and toast then run whatever
					// the second delete returns.
					query.deleteAllInBackground(new DeleteCallback() {
						public void done(AVException e) {
							if (e == null) {
								AVQuery<AVObject> wrongQuery = new AVQuery<AVObject>("Wrong");
								wrongQuery.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());//查询条件
								wrongQuery.whereEqualTo("type", list.get(position).get("type"));
								wrongQuery.deleteAllInBackground(new DeleteCallback() {
									@Override
									public void done(AVException e) {
										findAVObjects();
										Toast.makeText(WrongActivity.this, "删除错题成功！", Toast.LENGTH_SHORT).show();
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

}
