/*
 * Shows a menu of four practical-content rows that follows the same pattern as the exam menus,
 * using the ExamPracticalDetail action. The header comes from the launching Intent's "title"
 * extra, and onClick dispatches on view id. All four rows send the same "type" value "CET4", so a
 * receiving screen can tell them apart only by the "title" extra.
 */
package com.lorberen.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorberen.R;

public class ExamPracticalActivity extends Activity implements View.OnClickListener {
	private ImageButton back;
	private RelativeLayout learn, tips, read, skill;
	private Intent intent;
	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exam_practical);
		// The field briefly holds the launching Intent, and each row click replaces it with the
		// outgoing one.
		intent = this.getIntent();
		title = (TextView) this.findViewById(R.id.title);
		// A "title" extra is required, or toString on the null result throws NullPointerException.
		title.setText(intent.getStringExtra("title").toString());
		back = (ImageButton) this.findViewById(R.id.back);
		back.setOnClickListener(this);

		learn = (RelativeLayout) this.findViewById(R.id.learn);
		tips = (RelativeLayout) this.findViewById(R.id.tips);
		read = (RelativeLayout) this.findViewById(R.id.read);
		skill = (RelativeLayout) this.findViewById(R.id.skill);
		learn.setOnClickListener(this);
		tips.setOnClickListener(this);
		read.setOnClickListener(this);
		skill.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Back finishes the activity; the four row ids each start an ExamPracticalDetail Intent.
		switch (v.getId()) {
		case R.id.back:
			ExamPracticalActivity.this.finish();
			break;
		case R.id.learn:
			intent = new Intent();
			intent.setAction("android.intent.action.ExamPracticalDetail");
			intent.putExtra("title", "分项学习");
			// The type stays "CET4" in every case below as well; only the title changes from row
			// to row.
			intent.putExtra("type", "CET4");
			ExamPracticalActivity.this.startActivity(intent);
			break;
		case R.id.tips:
			intent = new Intent();
			intent.setAction("android.intent.action.ExamPracticalDetail");
			intent.putExtra("title", "留学指南");
			intent.putExtra("type", "CET4");
			ExamPracticalActivity.this.startActivity(intent);
			break;
		case R.id.read:
			intent = new Intent();
			intent.setAction("android.intent.action.ExamPracticalDetail");
			intent.putExtra("title", "休闲阅读");
			intent.putExtra("type", "CET4");
			ExamPracticalActivity.this.startActivity(intent);
			break;
		case R.id.skill:
			intent = new Intent();
			intent.setAction("android.intent.action.ExamPracticalDetail");
			intent.putExtra("title", "应用技巧");
			intent.putExtra("type", "CET4");
			ExamPracticalActivity.this.startActivity(intent);
			break;
		// Any other id does nothing.
		default:
			break;
		}
	}
}
