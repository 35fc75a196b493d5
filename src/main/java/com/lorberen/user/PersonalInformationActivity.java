package com.lorberen.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.lorberen.R;

/**
 * Edits the current user's username, school and email. A complete save also sets isCompletePerInfo to 1,
 * for which MainActivity adds 10 to can_do_num.
 */
public class PersonalInformationActivity extends Activity implements OnClickListener {
	private ImageButton back;
	private RelativeLayout save_relative;
	private EditText username_edit, school_edit, email_edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.personal_information);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		save_relative = (RelativeLayout) findViewById(R.id.save_relative);
		save_relative.setOnClickListener(this);
		username_edit = (EditText) findViewById(R.id.username_edit);
		school_edit = (EditText) findViewById(R.id.school_edit);
		email_edit = (EditText) findViewById(R.id.email_edit);

		// The current user holds its own fields, so the form is filled from it directly.
		AVUser user = AVUser.getCurrentUser();
		username_edit.setText(user.getUsername());
		school_edit.setText(user.getString("school"));
		email_edit.setText(user.getString("email"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.save_relative:
			if (username_edit.getText().toString().length() == 0 || school_edit.getText().toString().length() == 0
					|| email_edit.getText().toString().length() == 0) {
				Toast.makeText(PersonalInformationActivity.this, "您输入的信息不完整，请输入完整信息！", Toast.LENGTH_SHORT).show();
			} else {
				// Saved on the current user, so the Me tab's greeting shows the new name.
				AVUser user = AVUser.getCurrentUser();
				user.setUsername(username_edit.getText().toString());
				user.put("school", school_edit.getText().toString());
				user.put("email", email_edit.getText().toString());
				user.put("isCompletePerInfo", 1);
				user.saveInBackground(new SaveCallback() {
					@Override
					public void done(AVException e) {
						if (e == null) {
							Toast.makeText(PersonalInformationActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			break;
		default:
			break;
		}
	}
}
