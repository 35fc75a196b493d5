/*
 * Puts a fixed title and one string resource into a shared document layout; the back button is its
 * only control.
 */
package com.lorberen.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorberen.R;

/**
 * Shows the service agreement, the privacy policy or the copyright notice, chosen by the intent's action.
 */
public class DocumentActivity extends Activity implements OnClickListener {
	private ImageButton back;
	private TextView title, text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.document);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		text = (TextView) findViewById(R.id.text);

		String action = getIntent().getAction();
		if ("android.intent.action.Privacy".equals(action)) {
			title.setText("隐私协议");
			text.setText(R.string.privacy_text);
		} else if ("android.intent.action.Copyright".equals(action)) {
			title.setText("版权信息");
			text.setText(R.string.copyright_text);
		} else {
			title.setText("服务协议");
			text.setText(R.string.service_text);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}
}
