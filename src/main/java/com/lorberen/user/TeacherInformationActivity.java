/*
 * Lets the signed-in user view and submit a teacher profile stored in the TeacherInformation class
 * under their user id, and shows its review state. onCreate binds the form and runs two background
 * queries. One fills the fields and the public/private radio from an existing record; the other
 * maps the user's isCompleteTeaInfo value to a status label. On save with the required fields
 * filled, a lookup decides the path: with no record a new one is created and the user is marked as
 * under review, otherwise the first record is overwritten.
 */
package com.lorberen.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.lorberen.R;

import java.util.List;

public class TeacherInformationActivity extends Activity implements OnClickListener {
	private ImageButton back;
	private RelativeLayout save_relative;
	private EditText school_edit, position_edit, certificate_edit, special_edit, other_edit, introduce_edit;
	private RadioGroup radioGroup;
	private TextView state_text;
	/**
	 * Sent as open_flag on save and kept in sync by the radio listener, which matches the checked
	 * button's label, so changing a label in the layout changes the stored value.
	 */
	private int openFlag=1;// 1是公开，0是不公开

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.teacher_information);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		save_relative = (RelativeLayout) findViewById(R.id.save_relative);
		save_relative.setOnClickListener(this);
		
		radioGroup = (RadioGroup) this.findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int radioButtonId = radioGroup.getCheckedRadioButtonId();
				RadioButton rb = (RadioButton) TeacherInformationActivity.this.findViewById(radioButtonId);
				// Only the exact label "是" gives 1; any other checked button gives 0.
				openFlag = rb.getText().toString().equals("是")? 1 : 0;
			}
		});
		state_text = (TextView)findViewById(R.id.state_text);
		school_edit = (EditText)findViewById(R.id.school_edit);
		position_edit = (EditText)findViewById(R.id.position_edit);
		certificate_edit = (EditText)findViewById(R.id.certificate_edit);
		special_edit = (EditText)findViewById(R.id.special_edit);
		other_edit = (EditText)findViewById(R.id.other_edit);
		introduce_edit = (EditText) findViewById(R.id.introduce_edit);
		
		AVQuery<AVObject> query = new AVQuery<AVObject>("TeacherInformation");
		
		// Precondition: a user is signed in, since getCurrentUser is used directly here and again
		// on save.
		query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
		query.findInBackground(new FindCallback<AVObject>() {
			public void done(List<AVObject> avObjects, AVException e) {
				if(avObjects!=null && avObjects.size()!=0) {
					school_edit.setText(avObjects.get(0).get("school").toString());
					position_edit.setText(avObjects.get(0).get("position").toString());
					certificate_edit.setText(avObjects.get(0).get("certificate").toString());
					special_edit.setText(avObjects.get(0).get("special").toString());
					other_edit.setText(avObjects.get(0).get("other").toString());
					introduce_edit.setText(avObjects.get(0).get("introduce").toString()); 
					// check() fires the listener above, so openFlag takes the stored value as well
					// as the radio.
					radioGroup.check(avObjects.get(0).getInt("open_flag")==1?R.id.radioYes:R.id.radioNo);
				}
			}
		});

		AVQuery<AVUser> userQuery = AVUser.getQuery();
		userQuery.whereEqualTo("objectId", AVUser.getCurrentUser().getObjectId());
		userQuery.findInBackground(new FindCallback<AVUser>() {
			public void done(List<AVUser> avObjects, AVException e) {
				if (e == null) {
					// Values 0, 1 and 2 mean submit, under review and approved; any other value
					// leaves the label as laid out.
					if (avObjects.get(0).getInt("isCompleteTeaInfo") == 0) {
						state_text.setText("提交审核");
					} else if (avObjects.get(0).getInt("isCompleteTeaInfo") == 1) {
						state_text.setText("审核中");
					} else if (avObjects.get(0).getInt("isCompleteTeaInfo") == 2) {
						state_text.setText("审核通过");
					}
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
		case R.id.save_relative:
			// School, specialty, other and introduction must be non-empty; position and
			// certificate may be blank.
			if(school_edit.getText().toString().length()==0||special_edit.getText().toString().length()==0||other_edit.getText().toString().length()==0||introduce_edit.getText().toString().length()==0) {
				// The toast is the only feedback here; nothing is sent to the backend.
				Toast.makeText(TeacherInformationActivity.this, "您输入的信息不完整，请输入完整信息！", Toast.LENGTH_SHORT).show();
			}else {
			AVQuery<AVObject> query = new AVQuery<AVObject>("TeacherInformation");
			query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
			query.findInBackground(new FindCallback<AVObject>() {
				@Override
				public void done(List<AVObject> avObjects, AVException e) {
					// A non-null empty result means there is no profile yet, so one is created. On
					// a query error neither branch saves, since the else branch also requires e to
					// be null.
					if (avObjects != null && avObjects.size() == 0) {
						AVObject information = new AVObject("TeacherInformation");
						information.put("userID", AVUser.getCurrentUser().getObjectId());
						information.put("school", school_edit.getText().toString());
						information.put("open_flag", openFlag);
						information.put("position", position_edit.getText().toString());
						information.put("certificate", certificate_edit.getText().toString());
						information.put("special", special_edit.getText().toString());
						information.put("other", other_edit.getText().toString());
						information.put("introduce", introduce_edit.getText().toString());
						information.saveInBackground(new SaveCallback() {
							@Override
							public void done(AVException e) {
								if (e == null) {
									// Only a first-time save moves the user to state 1, under
									// review; the update branch below leaves that state alone.
									AVQuery<AVUser> userQuery = AVUser.getQuery();
									userQuery.whereEqualTo("objectId", AVUser.getCurrentUser().getObjectId());
									userQuery.findInBackground(new FindCallback<AVUser>() {
										public void done(List<AVUser> avObjects, AVException e) {
											if (e == null) {
												avObjects.get(0).put("isCompleteTeaInfo", 1);
												avObjects.get(0).saveInBackground();
											}
										}
									});
									// Shown once the profile is saved, without waiting for the
									// user flag update started above.
									Toast.makeText(TeacherInformationActivity.this, "保存成功",Toast.LENGTH_SHORT).show();
								}
							}
						});
					} else if (e == null) {
						// Overwrites every field of the first matching record, including the open
						// flag.
						avObjects.get(0).put("userID", AVUser.getCurrentUser().getObjectId());
						avObjects.get(0).put("school", school_edit.getText().toString());
						avObjects.get(0).put("open_flag", openFlag);
						avObjects.get(0).put("position", position_edit.getText().toString());
						avObjects.get(0).put("certificate", certificate_edit.getText().toString());
						avObjects.get(0).put("special", special_edit.getText().toString());
						avObjects.get(0).put("other", other_edit.getText().toString());
						avObjects.get(0).put("introduce", introduce_edit.getText().toString());
						avObjects.get(0).saveInBackground(new SaveCallback() {
							@Override
							public void done(AVException e) {
								if (e == null) {
									Toast.makeText(TeacherInformationActivity.this, "更新成功",Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
			});
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
