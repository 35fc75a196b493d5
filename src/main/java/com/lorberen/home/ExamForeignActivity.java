/*
 * Shows a menu of foreign exams. onCreate sets the header from the incoming "title" extra and
 * registers the activity itself as click listener for the back button and all eight rows. onClick
 * switches on the clicked view's id: back finishes, and each row builds a new implicit Intent with
 * the ExamForeignDetail action and starts it. That Intent carries a display "title" and an exam
 * code "type". The intent field first holds the launching Intent and is then replaced by each
 * outgoing one.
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

public class ExamForeignActivity extends Activity implements View.OnClickListener {
	private ImageButton back;
	private RelativeLayout ielts, toefl, gre, gmat, sat, act, ssat, bft;
	private Intent intent;
	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exam_foreign);
		intent = this.getIntent();
		title = (TextView) this.findViewById(R.id.title);
		// The caller must supply "title": getStringExtra returns null when the extra is absent,
		// and toString on null throws NullPointerException.
		title.setText(intent.getStringExtra("title").toString());
		back = (ImageButton) this.findViewById(R.id.back);
		back.setOnClickListener(this);

		ielts = (RelativeLayout) this.findViewById(R.id.ielts);
		// The toefl field is bound to the view id tofel, and onClick matches that same id.
		toefl = (RelativeLayout) this.findViewById(R.id.tofel);
		gre = (RelativeLayout) this.findViewById(R.id.gre);
		gmat = (RelativeLayout) this.findViewById(R.id.gmat);
		sat = (RelativeLayout) this.findViewById(R.id.sat);
		act = (RelativeLayout) this.findViewById(R.id.act);
		ssat = (RelativeLayout) this.findViewById(R.id.ssat);
		bft = (RelativeLayout) this.findViewById(R.id.bft);
		ielts.setOnClickListener(this);
		toefl.setOnClickListener(this);
		gre.setOnClickListener(this);
		gmat.setOnClickListener(this);
		sat.setOnClickListener(this);
		act.setOnClickListener(this);
		ssat.setOnClickListener(this);
		bft.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the back id and the eight row ids are handled; any other id reaches default and
		// does nothing.
		switch (v.getId()) {
		case R.id.back:
			ExamForeignActivity.this.finish();
			break;
		case R.id.ielts:
			// A fresh Intent per click keeps extras from an earlier row from carrying over.
			// startActivity throws ActivityNotFoundException if no activity declares this action
			// in its intent filter.
			intent = new Intent();
			intent.setAction("android.intent.action.ExamForeignDetail");
			intent.putExtra("title", "IELTS");
			intent.putExtra("type", "IELTS");
			ExamForeignActivity.this.startActivity(intent);
			break;
		case R.id.tofel:
			intent = new Intent();
			intent.setAction("android.intent.action.ExamForeignDetail");
			// Here the display title is "TOFEL" while the type code is "TOEFL", so for this row
			// only the two extras differ.
			intent.putExtra("title", "TOFEL");
			intent.putExtra("type", "TOEFL");
			ExamForeignActivity.this.startActivity(intent);
			break;
		case R.id.gre:
			intent = new Intent();
			intent.setAction("android.intent.action.ExamForeignDetail");
			intent.putExtra("title", "GRE");
			intent.putExtra("type", "GRE");
			ExamForeignActivity.this.startActivity(intent);
			break;
		case R.id.gmat:
			intent = new Intent();
			intent.setAction("android.intent.action.ExamForeignDetail");
			intent.putExtra("title", "GMAT");
			intent.putExtra("type", "GMAT");
			ExamForeignActivity.this.startActivity(intent);
			break;
		case R.id.sat:
			intent = new Intent();
			intent.setAction("android.intent.action.ExamForeignDetail");
			intent.putExtra("title", "SAT");
			intent.putExtra("type", "SAT");
			ExamForeignActivity.this.startActivity(intent);
			break;
		case R.id.act:
			intent = new Intent();
			intent.setAction("android.intent.action.ExamForeignDetail");
			intent.putExtra("title", "ACT");
			intent.putExtra("type", "ACT");
			ExamForeignActivity.this.startActivity(intent);
			break;
		case R.id.ssat:
			intent = new Intent();
			intent.setAction("android.intent.action.ExamForeignDetail");
			intent.putExtra("title", "SSAT");
			intent.putExtra("type", "SSAT");
			ExamForeignActivity.this.startActivity(intent);
			break;
		// Every row sends its own exam code as the "type" extra, as the home tab does.
		case R.id.bft:
			intent = new Intent();
			intent.setAction("android.intent.action.ExamForeignDetail");
			intent.putExtra("title", "BFT");
			intent.putExtra("type", "BFT");
			ExamForeignActivity.this.startActivity(intent);
			break;
		// Unmatched ids fall through silently.
		default:
			break;
		}
	}
}
