/*
 * Shows, for the signed-in user, one row per DoneQuestion record with counts and a three-part ring
 * of questions still allowed, done and wrong. Loading is a chain of background callbacks. onCreate
 * shows a dialog and fetches the user record into avObject. findAVObjects then fetches the rows,
 * attaches the adapter and dismisses the dialog. Each getView counts the records of the class
 * named by its row's type and reads avObject for the user's numbers.
 */
package com.lorberen.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.lorberen.R;
import com.lorberen.util.MyCustomView;

import java.text.DecimalFormat;
import java.util.List;

public class ProgressActivity extends Activity implements OnClickListener {
	private ImageButton back;
	/**
	 * Written by each row's count callback in turn, so they hold the values of whichever row
	 * finished last.
	 */
	private int total_num, done_num, wrong_num, can_do_percent;
	private ProgressDialog progressDialog;
	private Handler handler;
	private AVObject avObject;
	private MyAdapter myAdapter;
	private Intent intent;
	private ListView done_list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.progress);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		// Only the findAVObjects callback dismisses this dialog; if there is no current user or
		// the user lookup fails, the user must cancel it, as setCancelable(true) allows.
		progressDialog = ProgressDialog.show(ProgressActivity.this, "", "数据加载中，请稍后...", true);
		progressDialog.setCancelable(true);
		myAdapter = new MyAdapter();
	
		if (AVUser.getCurrentUser() != null) {
			AVQuery<AVUser> userQuery = AVUser.getQuery();
			userQuery.whereEqualTo("objectId", AVUser.getCurrentUser().getObjectId());
			userQuery.findInBackground(new FindCallback<AVUser>() {
				public void done(List<AVUser> users, AVException e) {
					if (e == null && users != null && users.size() != 0) {
						// Must be set before findAVObjects, since each row's count callback reads
						// its progress numbers from this record.
						avObject = users.get(0);
						findAVObjects();
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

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

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and the recycled convertView is ignored, so each
			// call also starts a fresh count query for its row.
			convertView = LayoutInflater.from(ProgressActivity.this).inflate(R.layout.done_question_item, null);
			TextView title = (TextView) convertView.findViewById(R.id.title);
			title.setText(list.get(position).get("name").toString());

			final TextView total = (TextView) convertView.findViewById(R.id.total);
			final TextView can_do = (TextView) convertView.findViewById(R.id.can_do);
			final TextView done = (TextView) convertView.findViewById(R.id.done);
			final TextView wrong = (TextView) convertView.findViewById(R.id.wrong);
			final TextView can_do_text = (TextView) convertView.findViewById(R.id.can_do_text);
			final TextView wrong_text = (TextView) convertView.findViewById(R.id.wrong_text);
			final TextView done_text = (TextView) convertView.findViewById(R.id.done_text);
			final MyCustomView myCustomView = (MyCustomView) convertView.findViewById(R.id.arc);

			// The row's type names both the backend class whose records are counted and the prefix
			// of the per-type fields on the user record; for example, type X reads X_done_num and
			// X_wrong_num.
			final String type = myAdapter.getList().get(position).get("type").toString();
			if (AVUser.getCurrentUser() != null) {
				AVQuery<AVObject> avQuery = new AVQuery<AVObject>(type);
				avQuery.countInBackground(new CountCallback() {

					@Override
					public void done(int count, AVException e) {
						if (e == null) {
							total_num = count;
							done_num = avObject.getInt(type + "_done_num");
							wrong_num = avObject.getInt(type + "_wrong_num");
							can_do_percent = avObject.getInt("can_do_num");
							total.setText("总体量：" + total_num + "题");
							// The user's can_do_num is a percentage of the total, from which the
							// done count is subtracted. For example, 80% of 100 with 30 done gives
							// 50; the result is negative when done exceeds the allowance.
							int can_do_num = (int) ((float) can_do_percent / 100 * total_num - done_num);
							can_do.setText("还可做：" + can_do_num + "题");
							done.setText("已完成：" + done_num + "题");
							wrong.setText("做    错：" + wrong_num + "题");
							DecimalFormat df = new DecimalFormat("##");
							float done_percent = Float
									.parseFloat("" + df.format(total_num == 0 ? 0 : (float) done_num / total_num * 100));
							float wrong_percent = Float
									.parseFloat("" + df.format(total_num == 0 ? 0 : (float) wrong_num / total_num * 100));
							// This local shadows the can_do_percent field for the rest of the
							// callback.
							float can_do_percent = Float
									.parseFloat("" + df.format(total_num == 0 ? 0 : (float) can_do_num / total_num * 100));

							float can_do_size = can_do_percent;
							float done_size = done_percent;
							float wrong_size = wrong_percent;
							// Angles are in degrees, starting at 270, and 360 is split by each
							// value's share of the three percentages' sum. With can-do 50, done 30
							// and wrong 10, the sweeps are 200, 120 and 40, starting at 270, 110
							// and 230. If all three are 0, the ratios are NaN and the int casts
							// give 0.
							myCustomView.setCanDoArc(270, (int) (360 * ( can_do_size/(can_do_size+done_size+wrong_size) )));
							// Each later arc starts where the earlier ones end, written as 270
							// plus their sweeps minus 360, which is the same angle modulo 360.
							myCustomView.setDoneArc(270 + (int) (360 * ( can_do_size/(can_do_size+done_size+wrong_size) )) - 360,(int) (360 * ( done_size/(can_do_size+done_size+wrong_size) )));
							myCustomView.setWrongArc(270 + (int) (360 * ( can_do_size/(can_do_size+done_size+wrong_size) ))
									+ (int) (360 * ( done_size/(can_do_size+done_size+wrong_size) )) - 360,(int) (360 * ( wrong_size/(can_do_size+done_size+wrong_size) )));
							// The can-do label prints the float as is, such as 50.0, while the
							// other two labels are reformatted with the ## pattern.
							can_do_text.setText("还可做" + can_do_percent + "%");
							done_text.setText("已完成" + df.format(done_percent) + "%");
							wrong_text.setText("已做错" + df.format(wrong_percent) + "%");
						}
					}
				});
			}
			return convertView;
		}

		public void setList(List<AVObject> list) {
			this.list = list;
		}

		public List<AVObject> getList() {
			return list;
		}
	}

	public void findAVObjects() {
		AVQuery<AVObject> query = new AVQuery<AVObject>("DoneQuestion");
		query.whereEqualTo("userId", AVUser.getCurrentUser().getObjectId());
		query.findInBackground(new FindCallback<AVObject>() {
			public void done(List<AVObject> avObjects, AVException e) {
				if (avObjects != null && avObjects.size() != 0) {
					myAdapter.setList(avObjects);
					done_list = (ListView) findViewById(R.id.done_list);
					done_list.setAdapter(myAdapter);
					done_list.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							RelativeLayout progress = (RelativeLayout)view.findViewById(R.id.progress);
							progress.setVisibility(View.VISIBLE);
						}
					});
					done_list.setOnItemLongClickListener(new OnItemLongClickListener() {
						public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
							// A long press opens the screen registered for the custom ProgressPage
							// action, passing the row's name as title and its type.
							AVObject object = (AVObject) parent.getItemAtPosition(position);
							intent = new Intent();
							intent.putExtra("title", object.get("name").toString());
							intent.setAction("android.intent.action.ProgressPage");
							intent.putExtra("type", object.get("type").toString());
							startActivity(intent);
							// Returning false reports the long press as not consumed.
							return false;
						}
					});
				}
				// Dismissed whether or not any rows came back; an error or an empty result leaves
				// the list without an adapter.
				progressDialog.dismiss();

			}
		});
	}
}
