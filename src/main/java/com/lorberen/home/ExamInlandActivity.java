/*
 * Shows a menu of domestic English exams. The header text comes from the launching Intent's
 * "title" extra. One onClick serves the back button and all seven rows by switching on the view
 * id. Each row's title is a human label that pairs a code with a Chinese name, while its type is a
 * short code for the receiving screen.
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

/**
 * Menu of domestic exams. Every row opens the screen registered for the ExamInlandDetail action,
 * and each row sends its own title and type extras.
 */
public class ExamInlandActivity extends Activity implements View.OnClickListener {
	private ImageButton back;
	private RelativeLayout cet4, cet6, tem4, tem8, bec, kaoyan, zhicheng;
	private Intent intent;
	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exam_inland);
		// The launching Intent is held here only long enough to read the title, and later clicks
		// overwrite the field.
		intent = this.getIntent();
		title = (TextView) this.findViewById(R.id.title);
		// Requires a "title" extra: a missing one makes getStringExtra return null, and toString
		// then throws NullPointerException.
		title.setText(intent.getStringExtra("title").toString());
		back = (ImageButton) this.findViewById(R.id.back);
		back.setOnClickListener(this);

		cet4 = (RelativeLayout) this.findViewById(R.id.cet4);
		cet6 = (RelativeLayout) this.findViewById(R.id.cet6);
		tem4 = (RelativeLayout) this.findViewById(R.id.tem4);
		tem8 = (RelativeLayout) this.findViewById(R.id.tem8);
		bec = (RelativeLayout) this.findViewById(R.id.bec);
		kaoyan = (RelativeLayout) this.findViewById(R.id.kaoyan);
		zhicheng = (RelativeLayout) this.findViewById(R.id.zhicheng);
		cet4.setOnClickListener(this);
		cet6.setOnClickListener(this);
		tem4.setOnClickListener(this);
		tem8.setOnClickListener(this);
		bec.setOnClickListener(this);
		kaoyan.setOnClickListener(this);
		zhicheng.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Cases are keyed on layout ids, so a new row needs both a findViewById/setOnClickListener
		// pair in onCreate and a case here.
		switch (v.getId()) {
		case R.id.back:
			ExamInlandActivity.this.finish();
			break;
		case R.id.cet4:
			// Each click builds a new Intent, so no extras leak between rows.
			intent = new Intent();
			intent.setAction("android.intent.action.ExamInlandDetail");
			intent.putExtra("title", "CET 4 大学英语四级");
			intent.putExtra("type", "CET4");
			ExamInlandActivity.this.startActivity(intent);
			break;
		case R.id.cet6:
			intent = new Intent();
			intent.setAction("android.intent.action.ExamInlandDetail");
			intent.putExtra("title", "CET 6 大学英语六级");
			intent.putExtra("type", "CET6");
			ExamInlandActivity.this.startActivity(intent);
			break;
		case R.id.tem4:
			intent = new Intent();
			intent.setAction("android.intent.action.ExamInlandDetail");
			intent.putExtra("title", "TEM 4 英语专业四级");
			intent.putExtra("type", "TEM4");
			ExamInlandActivity.this.startActivity(intent);
			break;
		case R.id.tem8:
			intent = new Intent();
			intent.setAction("android.intent.action.ExamInlandDetail");
			intent.putExtra("title", "TEM 8 大学专业八级");
			intent.putExtra("type", "TEM8");
			ExamInlandActivity.this.startActivity(intent);
			break;
		case R.id.bec:
			intent = new Intent();
			intent.setAction("android.intent.action.ExamInlandDetail");
			intent.putExtra("title", "BEC 剑桥商务英语");
			intent.putExtra("type", "BEC");
			ExamInlandActivity.this.startActivity(intent);
			break;
		case R.id.kaoyan:
			intent = new Intent();
			intent.setAction("android.intent.action.ExamInlandDetail");
			intent.putExtra("title", "考研  考研英语");
			// The type code for this row is "GET", not the row's own name, so a receiver keyed on
			// type sees GET.
			intent.putExtra("type", "GET");
			ExamInlandActivity.this.startActivity(intent);
			break;
		case R.id.zhicheng:
			intent = new Intent();
			intent.setAction("android.intent.action.ExamInlandDetail");
			intent.putExtra("title", "职称  职称英语");
			// Likewise this row sends "PRO" as its type.
			intent.putExtra("type", "PRO");
			ExamInlandActivity.this.startActivity(intent);
			break;
		// Ids with no case are ignored.
		default:
			break;
		}
	}
}
