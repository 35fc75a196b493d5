/*
 * Turns a tap on one of thirteen exam-section rows into the launch of that section's question
 * page. onCreate keeps the title and type extras it was started with and binds every row and the
 * back button to the single onClick. onClick maps the tapped view's id to a page name, a section
 * label and a three-letter suffix, and hands them to open. open builds a new implicit intent whose
 * action is "android.intent.action." plus the page name, so the page that opens is whichever
 * activity declares that action in its intent filter.
 */
package com.lorberen.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorberen.R;

/**
 * Sections of one exam (ExamInlandDetail, ExamForeignDetail, ExamPracticalDetail). Each row opens its page
 * with the title "<exam title> <section>" and the type "<exam type>_<suffix>", the name of its question table.
 */
public class ExamDetailActivity extends Activity implements View.OnClickListener {
	private ImageButton back;
	/**
	 * One row per exam section; each is bound to onClick in onCreate and told apart there by its
	 * view id.
	 */
	private RelativeLayout word, listening, speaking, reading, cloze, translation, writing, professional, logic,
			inference, corrector, testing, long_and_difficult;
	/**
	 * Holds the launching intent until onCreate has read its extras; open later overwrites it with
	 * each outgoing intent.
	 */
	private Intent intent;
	private TextView title;
	/**
	 * Copied out of the launching intent once, so every later open can build on them after the
	 * intent field has been replaced.
	 */
	private String titleParam, type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because the window features are fixed once content is
		// set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏标题
		setContentView(R.layout.exam_detail);
		intent = this.getIntent();
		title = (TextView) this.findViewById(R.id.title);
		titleParam = intent.getStringExtra("title");
		type = intent.getStringExtra("type");
		// The header shows the exam title unchanged; only the pages opened from here get a section
		// label appended.
		title.setText(titleParam);
		back = (ImageButton) this.findViewById(R.id.back);
		back.setOnClickListener(this);

		word = (RelativeLayout) this.findViewById(R.id.word);
		listening = (RelativeLayout) this.findViewById(R.id.listening);
		speaking = (RelativeLayout) this.findViewById(R.id.speaking);
		reading = (RelativeLayout) this.findViewById(R.id.reading);
		cloze = (RelativeLayout) this.findViewById(R.id.cloze);
		translation = (RelativeLayout) this.findViewById(R.id.translation);
		writing = (RelativeLayout) this.findViewById(R.id.writing);
		professional = (RelativeLayout) this.findViewById(R.id.professional);
		logic = (RelativeLayout) this.findViewById(R.id.logic);
		inference = (RelativeLayout) this.findViewById(R.id.inference);
		corrector = (RelativeLayout) this.findViewById(R.id.corrector);
		testing = (RelativeLayout) this.findViewById(R.id.testing);
		long_and_difficult = (RelativeLayout) this.findViewById(R.id.long_and_difficult);
		word.setOnClickListener(this);
		listening.setOnClickListener(this);
		speaking.setOnClickListener(this);
		reading.setOnClickListener(this);
		cloze.setOnClickListener(this);
		translation.setOnClickListener(this);
		writing.setOnClickListener(this);
		professional.setOnClickListener(this);
		logic.setOnClickListener(this);
		inference.setOnClickListener(this);
		corrector.setOnClickListener(this);
		testing.setOnClickListener(this);
		long_and_difficult.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Every row and the back button share this listener, so the id alone decides what happens.
		switch (v.getId()) {
		case R.id.back:
			ExamDetailActivity.this.finish();
			break;
		case R.id.word:
			open("WordPage", "词汇", "VOC");
			break;
		case R.id.listening:
			open("ListeningPage", "听力", "LIS");
			break;
		case R.id.speaking:
			open("SpeakingPage", "口语", "SPE");
			break;
		case R.id.reading:
			open("ReadingPage", "阅读", "REA");
			break;
		case R.id.cloze:
			open("ClozePage", "完形填空", "CLO");
			break;
		case R.id.translation:
			open("TranslationPage", "翻译", "TRA");
			break;
		case R.id.writing:
			open("WritingPage", "写作", "WRI");
			break;
		case R.id.professional:
			open("ProfessionalPage", "专业英语", "PRO");
			break;
		case R.id.logic:
			open("LogicPage", "逻辑", "LOG");
			break;
		case R.id.inference:
			open("InferencePage", "推理", "INF");
			break;
		case R.id.corrector:
			open("CorrectorPage", "改错", "COR");
			break;
		case R.id.testing:
			open("TestingPage", "测试", "TES");
			break;
		case R.id.long_and_difficult:
			open("LongAndDifficultPage", "长难句", "LON");
			break;
		default:
			break;
		}
	}

	/**
	 * For example, if this screen was started with title "A" and type "B", a tap on the word row
	 * sends action android.intent.action.WordPage, title "A 词汇" and type "B_VOC".
	 */
	private void open(String page, String section, String suffix) {
		// A new intent is built for each tap, so extras from the launching intent or from an
		// earlier tap never carry over.
		intent = new Intent();
		intent.setAction("android.intent.action." + page);
		intent.putExtra("title", titleParam + " " + section);
		// The underscore-joined value names the question table the next page reads, so the suffix
		// must match that table's name.
		intent.putExtra("type", type + "_" + suffix);
		ExamDetailActivity.this.startActivity(intent);
	}
}
