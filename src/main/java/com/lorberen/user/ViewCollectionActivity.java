/*
 * Shows, one at a time, the records a signed-in user has collected for one category, with
 * left/right paging and sections that expand or collapse when tapped. onCreate reads the title and
 * category from the intent, wires the navigation buttons and section rows to onClick, and starts
 * findAVObjects. findAVObjects first looks up the user's Collection rows, then fetches the records
 * they point to from the class named by the category. When that second query succeeds, its records
 * replace listRoot and setView renders the entry at index page. onClick moves page or flips
 * per-section visibility flags, and those flags carry over from one page to the next because
 * setView never resets them.
 */
package com.lorberen.user;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.lorberen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One listener serves every clickable view and dispatches on the view id.
 */
public class ViewCollectionActivity extends Activity implements View.OnClickListener{
	private ImageButton back;
	private TextView title;
	private String titleParam;
	/**
	 * Category string from the intent, used twice: as the value matched in the Collection rows and
	 * as the class name queried for the records themselves.
	 */
	private String type;
	/**
	 * Index of the record to show; onClick keeps it between 0 and listRoot.size()-1, and setView
	 * copies it into position.
	 */
	private int page = 0;
	/**
	 * Index of the record currently rendered; the show-all branch of onClick reads it to decide
	 * which titles to reveal.
	 */
	private int position;
	
	private RelativeLayout right;
	private RelativeLayout left;
	
	/**
	 * Starts empty and is replaced wholesale by the second query's results, so paging and show-all
	 * do nothing until data arrives.
	 */
	private List<AVObject> listRoot;

	private TextView questions;
	private TextView keys;
	private TextView details;
	private TextView others;
	private TextView types;
	private RelativeLayout types_relative;
	private RelativeLayout sound_relative;
	private RelativeLayout sound_text_relative;
	private RelativeLayout paper_relative;
	private RelativeLayout translation_relative;
	private RelativeLayout all_relative;
	private RelativeLayout questions_relative;
	private RelativeLayout keys_relative;
	private RelativeLayout others_relative;
	private RelativeLayout details_relative;
	private TextView translations;
	private ScrollView scroll;
	private TextView types_title;
	private TextView questions_title;
	private TextView translations_title;
	private TextView keys_title;
	private TextView details_title;
	private TextView others_title;
	
	/**
	 * Each flag is 0 for hidden and 1 for shown. Questions starts at 1 because setView never hides
	 * the questions text, while keys, details, translations and others start at 0 because setView
	 * collapses them.
	 */
	private int types_flag = 0;
	private int questions_flag = 1;
	private int keys_flag = 0;
	private int details_flag = 0;
	private int others_flag = 0;
	private int translation_flag = 0;
	
	private Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_collection);
		
		types_relative = (RelativeLayout) findViewById(R.id.types_relative);
		sound_relative = (RelativeLayout) findViewById(R.id.sound_relative);
		sound_text_relative = (RelativeLayout) findViewById(R.id.sound_text_relative);
		paper_relative = (RelativeLayout) findViewById(R.id.paper_relative);
		questions_relative = (RelativeLayout) findViewById(R.id.questions_relative);
		keys_relative = (RelativeLayout) findViewById(R.id.keys_relative);
		details_relative = (RelativeLayout) findViewById(R.id.details_relative);
		others_relative = (RelativeLayout) findViewById(R.id.others_relative);
		translation_relative = (RelativeLayout) findViewById(R.id.translation_relative);
		all_relative = (RelativeLayout) findViewById(R.id.all_relative);
		
		types_relative.setOnClickListener(this);
		sound_relative.setOnClickListener(this);
		sound_text_relative.setOnClickListener(this);
		paper_relative.setOnClickListener(this);
		questions_relative.setOnClickListener(this);
		keys_relative.setOnClickListener(this);
		details_relative.setOnClickListener(this);
		others_relative.setOnClickListener(this);
		all_relative.setOnClickListener(this);
		translation_relative.setOnClickListener(this);
		
		title=(TextView)findViewById(R.id.title);
		// Both extras are dereferenced immediately, so the caller must supply title and type.
		titleParam=getIntent().getStringExtra("title").toString();
		title.setText(titleParam);
		type = getIntent().getStringExtra("type").toString();
		
		types =(TextView)findViewById(R.id.types);

		back=(ImageButton)findViewById(R.id.back);
		back.setOnClickListener(this);
		
		keys = (TextView)findViewById(R.id.keys);
		details = (TextView)findViewById(R.id.details);
		others = (TextView)findViewById(R.id.others);
		left = (RelativeLayout)findViewById(R.id.left);
		left.setOnClickListener(this);
		right = (RelativeLayout)findViewById(R.id.right);
		right.setOnClickListener(this);
		questions = (TextView)findViewById(R.id.questions);
		translations = (TextView)findViewById(R.id.translations);
		types_title = (TextView) findViewById(R.id.types_title);
		keys_title = (TextView) findViewById(R.id.keys_title);
		details_title = (TextView) findViewById(R.id.details_title);
		others_title = (TextView) findViewById(R.id.others_title);
		translations_title = (TextView) findViewById(R.id.translations_title);
		questions_title = (TextView) findViewById(R.id.questions_title);
		listRoot =new ArrayList<AVObject>();
		scroll = (ScrollView) findViewById(R.id.scroll);
		// Without a signed-in user no query runs, listRoot stays empty and setView is never
		// called.
		if(AVUser.getCurrentUser() != null){
			findAVObjects();
		}
		// The dialog is dismissed only in the second query's success callback. If no user is
		// signed in or either query fails, it stays up until the user cancels it, which
		// setCancelable allows.
		progressDialog = ProgressDialog.show(ViewCollectionActivity.this, "", "数据加载中，请稍后...", true);
		progressDialog.setCancelable(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			// Guarded so page never goes below 0; pressing left on the first record does nothing.
			if(page > 0){
				page -- ;
				setView();
			}
			break;
		case R.id.right:
			// With 3 records, page 2 is the last, so right is ignored; with an empty list size()-1
			// is -1, so right does nothing before data loads.
			if(page < listRoot.size()-1){
				page++;
				setView();
			}
			break;
		case R.id.back:
			finish();
			break;
		case R.id.types_relative:
			// (flag+1)%2 flips between 0 and 1, e.g. 0 becomes 1 (shown) and 1 becomes 0 (hidden);
			// the title and body of a section always toggle together.
			types_flag = (types_flag+1)%2;
			types.setVisibility(types_flag == 0 ? View.GONE : View.VISIBLE);
			types_title.setVisibility(types_flag == 0 ? View.GONE : View.VISIBLE);
			break;
		case R.id.questions_relative:
			questions_flag = (questions_flag+1)%2;
			questions_title.setVisibility(questions_flag == 0 ? View.GONE : View.VISIBLE);
			questions.setVisibility(questions_flag == 0 ? View.GONE : View.VISIBLE);
			break;
		case R.id.translation_relative:
			translation_flag = (translation_flag+1)%2;
			translations.setVisibility(translation_flag == 0 ? View.GONE : View.VISIBLE);
			translations_title.setVisibility(translation_flag == 0 ? View.GONE : View.VISIBLE);
			break;
		case R.id.keys_relative:
			keys_flag = (keys_flag+1)%2;
			keys_title.setVisibility(keys_flag == 0 ? View.GONE : View.VISIBLE);
			keys.setVisibility(keys_flag == 0 ? View.GONE : View.VISIBLE);
			break;
		case R.id.details_relative:
			details_flag = (details_flag+1)%2;
			details_title.setVisibility(details_flag == 0 ? View.GONE : View.VISIBLE);
			details.setVisibility(details_flag == 0 ? View.GONE : View.VISIBLE);
			break;
		case R.id.others_relative:
			others_flag = (others_flag+1)%2;
			others.setVisibility(others_flag == 0 ? View.GONE : View.VISIBLE);
			others_title.setVisibility(others_flag == 0 ? View.GONE : View.VISIBLE);
			break;
		case R.id.all_relative:
			// Nothing to reveal before records arrive; the position lookups below would otherwise
			// fail on an empty list.
			if (listRoot.size() == 0) break;
			// Bodies are shown unconditionally, whereas the titles below appear only when the
			// current record has text for that field. The toggle flags are left unchanged here.
			types.setVisibility(View.VISIBLE);
			questions.setVisibility(View.VISIBLE);
			keys.setVisibility(View.VISIBLE);
			details.setVisibility(View.VISIBLE);
			translations.setVisibility(View.VISIBLE);
			others.setVisibility(View.VISIBLE);
			types_title.setVisibility(listRoot.get(position).getString("types") != null && listRoot.get(position).getString("types").length() != 0 ? View.VISIBLE : View.GONE);
			questions_title.setVisibility(listRoot.get(position).getString("questions") != null && listRoot.get(position).getString("questions").length() != 0 ? View.VISIBLE : View.GONE);
			translations_title.setVisibility(listRoot.get(position).getString("translations") != null && listRoot.get(position).getString("translations").length() != 0 ? View.VISIBLE : View.GONE);
			details_title.setVisibility(listRoot.get(position).getString("details") != null && listRoot.get(position).getString("details").length() != 0 ? View.VISIBLE : View.GONE);
			others_title.setVisibility(listRoot.get(position).getString("others") != null && listRoot.get(position).getString("others").length() != 0 ? View.VISIBLE : View.GONE);
			keys_title.setVisibility(listRoot.get(position).getString("keys") != null && listRoot.get(position).getString("keys").length() != 0 ? View.VISIBLE : View.GONE);
			break;
		default:
			break;
		}
	}
	public void findAVObjects(){
		// First step: Collection rows linking the current user to records of this category, capped
		// at 1000 results.
		AVQuery<AVObject> avQuery = new AVQuery<AVObject>("Collection");
		avQuery.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
		avQuery.whereEqualTo("type", type);
		avQuery.limit(1000);
		avQuery.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> avObjects, AVException e) {
				// There is no error branch, so a failed query leaves listRoot as it was and the
				// progress dialog showing.
				if(e == null){
					// Each Collection row's questionID is gathered as an object id for the second
					// lookup.
					List<Object> listID = new ArrayList<Object>();
					for(int i = 0;i < avObjects.size();i++){
						listID.add(avObjects.get(i).get("questionID"));
					}
					// Second step: fetch the records whose objectId is among the collected ids,
					// from the class named by type.
					AVQuery<AVObject> avQuery = new AVQuery<AVObject>(type);
					avQuery.whereContainedIn("objectId", listID).limit(1000);
					avQuery.findInBackground(new FindCallback<AVObject>() {
						@Override
						public void done(List<AVObject> avObjects, AVException e) {
							if(e == null){
								// Replaces the list reference rather than appending, then renders
								// the record at the current page.
								listRoot = avObjects;
								progressDialog.dismiss();
								setView();
							}
						}
					});
				}
			}
		});
	}
	
	
	public void setView(){
		// position mirrors page, and the range check keeps an out-of-range page from rendering
		// anything.
		position = page;
		if (position < listRoot.size()&&position >= 0) {
			// Each row is visible only when its field is non-null and non-empty; e.g. a record
			// with questions text and keys "" shows the questions row and hides the keys row.
			types_relative.setVisibility(listRoot.get(position).getString("types") != null && listRoot.get(position).getString("types").length() != 0 ? View.VISIBLE : View.GONE);
			sound_relative.setVisibility(listRoot.get(position).getString("sound") != null && listRoot.get(position).getString("sound").length() != 0 ? View.VISIBLE : View.GONE);
			sound_text_relative.setVisibility(listRoot.get(position).getString("sound_text") != null && listRoot.get(position).getString("sound_text").length() != 0 ? View.VISIBLE : View.GONE);
			paper_relative.setVisibility(listRoot.get(position).getString("paper") != null && listRoot.get(position).getString("paper").length() != 0 ? View.VISIBLE : View.GONE);
			questions_relative.setVisibility(listRoot.get(position).getString("questions") != null && listRoot.get(position).getString("questions").length() != 0 ? View.VISIBLE : View.GONE);
			keys_relative.setVisibility(listRoot.get(position).getString("keys") != null && listRoot.get(position).getString("keys").length() != 0 ? View.VISIBLE : View.GONE);
			details_relative.setVisibility(listRoot.get(position).getString("details") != null && listRoot.get(position).getString("details").length() != 0 ? View.VISIBLE : View.GONE);
			others_relative.setVisibility(listRoot.get(position).getString("others") != null && listRoot.get(position).getString("others").length() != 0 ? View.VISIBLE : View.GONE);
			translation_relative.setVisibility(listRoot.get(position).getString("translations") != null && listRoot.get(position).getString("translations").length() != 0 ? View.VISIBLE : View.GONE);
			types_title.setVisibility(listRoot.get(position).getString("types") != null && listRoot.get(position).getString("types").length() != 0 ? View.VISIBLE : View.GONE);
			questions_title.setVisibility(listRoot.get(position).getString("questions") != null && listRoot.get(position).getString("questions").length() != 0 ? View.VISIBLE : View.GONE);
			
			// These four titles use INVISIBLE rather than GONE, so they keep their space while
			// their bodies are collapsed below; tapping the row or show-all makes them visible.
			translations_title.setVisibility(View.INVISIBLE);
			details_title.setVisibility(View.INVISIBLE);
			others_title.setVisibility(View.INVISIBLE);
			keys_title.setVisibility(View.INVISIBLE);

			// All six bodies get the current record's text even when collapsed, so toggling later
			// shows the right content without re-reading listRoot.
			types.setText(listRoot.get(position).getString("types"));
			questions.setText(listRoot.get(position).getString("questions"));
			translations.setText(listRoot.get(position).getString("translations"));
			keys.setText(listRoot.get(position).getString("keys"));
			details.setText(listRoot.get(position).getString("details"));
			others.setText(listRoot.get(position).getString("others"));
			
			// Each newly shown record opens with these four bodies collapsed, though their flags
			// may still say 1 from an earlier page, in which case the next tap on that row hides
			// an already hidden section.
			keys.setVisibility(View.GONE);
			details.setVisibility(View.GONE);
			translations.setVisibility(View.GONE);
			others.setVisibility(View.GONE);
			// Returns the scroll view to the top so a new record is not shown partway down.
			scroll.fullScroll(ScrollView.FOCUS_UP);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
}
