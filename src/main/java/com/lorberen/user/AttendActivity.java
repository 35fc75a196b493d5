/*
 * Shows how many days the signed-in user has checked in and records at most one check-in per
 * calendar day. onCreate and a tap on attend each query the user table by the current user's
 * objectId and use the first row returned. On a tap, only when today's date string differs from
 * attend_date does the code write the new date, increment attend_num and save. The count on screen
 * is set from the initial load and again after each successful save.
 */
package com.lorberen.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.lorberen.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Daily check-in. The user's attend_date holds the day of the last check-in and attend_num the number
 * of days checked in.
 */
public class AttendActivity extends Activity implements OnClickListener {
	private ImageButton back;
	private TextView num_text;
	private Button attend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.attend);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		attend = (Button) findViewById(R.id.attend);
		attend.setOnClickListener(this);
		num_text = (TextView) findViewById(R.id.num_text);

		AVQuery<AVUser> query = AVUser.getQuery();
		query.whereEqualTo("objectId", AVUser.getCurrentUser().getObjectId());
		query.findInBackground(new FindCallback<AVUser>() {
			public void done(List<AVUser> avObjects, AVException e) {
				// e is tested first, so a failed query never touches the list; an empty result
				// leaves the count text as the layout set it.
				if (e == null && avObjects.size() != 0) {
					num_text.setText("已签到" + avObjects.get(0).getInt("attend_num") + "天");
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.attend:
			// The user row is read afresh, so a check-in made earlier today is seen.
			AVQuery<AVUser> query = AVUser.getQuery();
			query.whereEqualTo("objectId", AVUser.getCurrentUser().getObjectId());
			query.findInBackground(new FindCallback<AVUser>() {
				public void done(List<AVUser> avObjects, AVException e) {
					// Same guard as in onCreate: a failure or a missing row ends the tap silently,
					// with no toast.
					if (e != null || avObjects.size() == 0) {
						return;
					}
					final AVUser user = avObjects.get(0);
					// A day-only string in the device's time zone, so any two taps on the same
					// local day compare equal, and the first tap of a new day differs from
					// attend_date.
					String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
					if (today.equals(user.getString("attend_date"))) {
						Toast.makeText(AttendActivity.this, "今天已经签到过了！", Toast.LENGTH_SHORT).show();
						return;
					}
					user.put("attend_date", today);
					// Only the date and the count change, and they are saved together, so
					// attend_date always names the day the last increment was made.
					user.increment("attend_num");
					user.saveInBackground(new SaveCallback() {
						@Override
						public void done(AVException e) {
							if (e == null) {
								// Read from the saved user object, so after a save that succeeds,
								// a count of 4 shows as 5.
								num_text.setText("已签到" + user.getInt("attend_num") + "天");
								Toast.makeText(AttendActivity.this, "签到成功", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});
			break;
		default:
			break;
		}
	}
}
