/*
 * Collects the old password and the new one twice, checks them on the device, and then asks the
 * backend to change the signed-in user's password, closing the screen only on success.
 */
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
import com.avos.avoscloud.UpdatePasswordCallback;
import com.lorberen.R;

/**
 * Changes the current user's password. The sign-in service checks the old password.
 */
public class ModifyPasswordActivity extends Activity implements OnClickListener {
	private ImageButton back;
	/**
	 * A whole row acts as the save button, so taps anywhere on it reach onClick.
	 */
	private RelativeLayout save_relative;
	private EditText old_edit, new_edit, repeat_edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.modify_password);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		save_relative = (RelativeLayout) findViewById(R.id.save_relative);
		save_relative.setOnClickListener(this);
		old_edit = (EditText) findViewById(R.id.old_edit);
		new_edit = (EditText) findViewById(R.id.new_edit);
		repeat_edit = (EditText) findViewById(R.id.repeat_edit);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.save_relative:
			String oldPassword = old_edit.getText().toString();
			String newPassword = new_edit.getText().toString();
			// All three fields must be non-empty before anything else is checked, so an empty form
			// gets this toast rather than the mismatch one.
			if (oldPassword.length() == 0 || newPassword.length() == 0 || repeat_edit.getText().toString().length() == 0) {
				Toast.makeText(ModifyPasswordActivity.this, "密码不能为空！", Toast.LENGTH_SHORT).show();
			} else if (!newPassword.equals(repeat_edit.getText().toString())) {
				Toast.makeText(ModifyPasswordActivity.this, "两次输入的新密码不一致！", Toast.LENGTH_SHORT).show();
			} else {
				// The backend checks oldPassword against the stored one; nothing on the device
				// compares them.
				AVUser.getCurrentUser().updatePasswordInBackground(oldPassword, newPassword, new UpdatePasswordCallback() {
					@Override
					public void done(AVException e) {
						if (e == null) {
							Toast.makeText(ModifyPasswordActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
							// The screen closes only after the backend accepts the change, so on
							// failure the typed values stay in place for another try.
							finish();
						} else {
							// e is not inspected, so a network error also shows the
							// wrong-old-password toast.
							Toast.makeText(ModifyPasswordActivity.this, "原密码错误", Toast.LENGTH_SHORT).show();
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
