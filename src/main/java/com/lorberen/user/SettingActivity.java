/*
 * Settings menu: back closes it, three rows open other screens through custom intent actions with
 * a slide-in-from-right animation, and the logout row signs the user out of the backend before
 * closing.
 */
package com.lorberen.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.avos.avoscloud.AVUser;
import com.lorberen.R;

public class SettingActivity extends Activity implements OnClickListener {
	private ImageButton back;
	private RelativeLayout personal_relative, teacher_relative, password_relative, logout_relative;
	/**
	 * Reused for whichever screen is opened; a fresh Intent is built on each click.
	 */
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		personal_relative = (RelativeLayout) findViewById(R.id.personal_relative);
		teacher_relative = (RelativeLayout) findViewById(R.id.teacher_relative);
		password_relative = (RelativeLayout) findViewById(R.id.password_relative);
		logout_relative = (RelativeLayout) findViewById(R.id.logout_relative);
		personal_relative.setOnClickListener(this);
		teacher_relative.setOnClickListener(this);
		password_relative.setOnClickListener(this);
		logout_relative.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// Each row's target is resolved by the system from an action string, so the matching
		// activity must declare that action in an intent filter.
		case R.id.personal_relative:
			intent = new Intent();
			intent.setAction("android.intent.action.PersonalInformation");
			startActivity(intent);
			// Called right after startActivity so the new screen's entrance uses these animations
			// instead of the default transition.
			overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
			break;
		case R.id.teacher_relative:
			intent = new Intent();
			intent.setAction("android.intent.action.TeacherInformation");
			startActivity(intent);
			overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
			break;
		case R.id.password_relative:
			intent = new Intent();
			intent.setAction("android.intent.action.ModifyPassword");
			startActivity(intent);
			overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
			break;
		case R.id.logout_relative:
			// The backend session is cleared before finish, so getCurrentUser returns null on the
			// screen shown next.
			AVUser.logOut();
			finish();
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
