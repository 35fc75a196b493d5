/*
 * Shows question records from the AVOSCloud backend one at a time, with collapsible text sections
 * and an audio player. onCreate reads the intent extras, binds the views and, if a user is signed
 * in, calls findAVObjects. That method fills listRoot in background callbacks and then calls
 * setView, which draws the record at index page. onClick pages through listRoot, shows or hides
 * sections through 0/1 flags, and starts or pauses the shared MediaPlayer. While start_flag is 1,
 * a background Runnable copies the playback position into the SeekBar.
 */
package com.lorberen.user;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.lorberen.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ViewNoteActivity extends Activity implements View.OnClickListener {

	
	/**
	 * Each *_flag holds 0 for hidden and 1 for shown. questions_flag starts at 1 because setView
	 * leaves the questions text visible, so the first tap hides it. setView does not reset these
	 * flags, so they carry over from page to page. page indexes listRoot, and mViewType picks
	 * which query findAVObjects runs.
	 */
	private int page = 0,types_flag = 0,sound_text_flag = 0,paper_flag = 0,questions_flag = 1,keys_flag = 0,details_flag = 0,others_flag = 0,translation_flag = 0,start_flag = 0,mViewType = 0;
	private String titleParam,type,noteParam,questionID;
	private TextView title,types,questions,details,others,keys,article,translations,sound_text,note;
	private TextView   types_title,translations_title,sound_text_title,details_title,others_title,keys_title,questions_title,article_title,note_title;
	private RelativeLayout  types_relative,sound_relative, sound_text_relative,paper_relative,questions_relative,keys_relative, details_relative,others_relative ,all_relative,translation_relative,sound_icon_relative,sound_title_relative;
	/**
	 * Starts empty and is replaced as a whole by the query callback, so every bounds check against
	 * its size sees zero until the data arrives.
	 */
	private List<AVObject> listRoot;
	private RelativeLayout left,right;
	/**
	 * Set only by setView from page. The expand-all branch of onClick reads it to choose which
	 * record's fields decide the title visibility.
	 */
	private int position;
	private Dialog progressDialog;
	
	private ScrollView scroll;
	private ImageView start;
	private ImageButton back;
	/**
	 * One player is reused for every record. setView resets it before each new source, and
	 * onDestroy releases it.
	 */
	private MediaPlayer mediaPlayer; 
	private SeekBar mSeekBar; 
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.view_note);
		
		types_relative = (RelativeLayout) this.findViewById(R.id.types_relative);
		sound_relative= (RelativeLayout) this.findViewById(R.id.sound_relative);
		sound_text_relative= (RelativeLayout) this.findViewById(R.id.sound_text_relative);
		paper_relative= (RelativeLayout) this.findViewById(R.id.paper_relative);
		questions_relative= (RelativeLayout) this.findViewById(R.id.questions_relative);
		keys_relative= (RelativeLayout) this.findViewById(R.id.keys_relative);
		details_relative= (RelativeLayout) this.findViewById(R.id.details_relative);
		others_relative= (RelativeLayout) this.findViewById(R.id.others_relative);
		translation_relative= (RelativeLayout) this.findViewById(R.id.translation_relative);
		all_relative= (RelativeLayout) this.findViewById(R.id.all_relative);
		sound_title_relative= (RelativeLayout) this.findViewById(R.id.sound_title_relative);
		sound_icon_relative= (RelativeLayout) this.findViewById(R.id.sound_icon_relative);
		start = (ImageView) this.findViewById(R.id.start);
		start.setOnClickListener(this);
		
		
		// The player is created before any record is loaded. Until setView gives it a source,
		// pressing play has nothing to play.
		mediaPlayer = new MediaPlayer(); 
		mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The progress thread also calls setProgress, which fires this listener with
				// fromUser false. Seeking only on user drags keeps each update from seeking the
				// player back. The progress value is in milliseconds, because setView sets the
				// bar's max to the duration.
				if (fromUser) {
					mediaPlayer.seekTo(progress);
				}
			}
		});
		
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
		
		// Without the extra, viewType defaults to 0, the first query mode in findAVObjects.
		mViewType = getIntent().getIntExtra("viewType", 0);
		title = (TextView) this.findViewById(R.id.title);
		// The title and type extras must be present, because toString is called on them directly.
		// questionID and note are optional and are checked for null first.
		titleParam = getIntent().getStringExtra("title").toString();
		title.setText(titleParam);
		if(getIntent().getStringExtra("questionID") != null){
			questionID = getIntent().getStringExtra("questionID").toString();
		}
		if(getIntent().getStringExtra("note") != null){
			noteParam = getIntent().getStringExtra("note").toString();
		}
		type = getIntent().getStringExtra("type").toString();
		
		back = (ImageButton) this.findViewById(R.id.back);
		back.setOnClickListener(this);
		left = (RelativeLayout) this.findViewById(R.id.left);
		left.setOnClickListener(this);
		right = (RelativeLayout) this.findViewById(R.id.right);
		right.setOnClickListener(this);
		
		types = (TextView) this.findViewById(R.id.types) ;
		keys = (TextView) this.findViewById(R.id.keys) ;
		article = (TextView) this.findViewById(R.id.article) ;
		details = (TextView) this.findViewById(R.id.details) ;
		note = (TextView) this.findViewById(R.id.note) ;
		// noteParam may be null here. In that case the note title below is hidden, and the note
		// view gets a null text.
		note.setText(noteParam);
		others = (TextView) this.findViewById(R.id.others) ;
		sound_text = (TextView) this.findViewById(R.id.sound_text) ;
		questions = (TextView) this.findViewById(R.id.questions) ;
		translations = (TextView) this.findViewById(R.id.translations) ;
		
		types_title = (TextView) this.findViewById(R.id.types_title) ;
		keys_title = (TextView) this.findViewById(R.id.keys_title) ;
		details_title = (TextView) this.findViewById(R.id.details_title) ;
		others_title = (TextView) this.findViewById(R.id.others_title) ;
		translations_title = (TextView) this.findViewById(R.id.translations_title) ;
		sound_text_title = (TextView) this.findViewById(R.id.sound_text_title) ;
		questions_title = (TextView) this.findViewById(R.id.questions_title) ;
		article_title = (TextView) this.findViewById(R.id.article_title) ;
		note_title = (TextView) this.findViewById(R.id.note_title) ;
		note_title.setVisibility(noteParam == null?View.GONE:View.VISIBLE);
		
		listRoot = new ArrayList<AVObject>();
		
		scroll = (ScrollView)this.findViewById(R.id.scroll);
		
		// Both list queries filter on the current user's object id, so nothing is fetched when no
		// one is signed in. In that case the dialog below stays up until the user cancels it.
		if(AVUser.getCurrentUser()!=null){
			findAVObjects();
		}
		
		// Only a successful query callback dismisses the dialog. It is cancelable so the user can
		// still leave it when a query fails or no query was started.
		progressDialog = ProgressDialog.show(ViewNoteActivity.this, "", "数据加载中，请稍后...",true);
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
			// Moves back one record, but never below index 0. On page 0 the tap does nothing.
			if(page>0){
				page--;
				try {
					setView();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.right:
			// Moves forward only while a later record exists. With three records, page goes 0, 1,
			// 2 and then stops. With an empty list, size minus one is -1, so page never moves.
			if(page<listRoot.size()-1){
				page++;
				try {
					setView();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.back:
			finish();
			break;
		case R.id.types_relative:
			// (flag+1)%2 flips between 0 and 1: 0 becomes 1 (shown) and 1 becomes 0 (gone). The
			// text and its title always switch together.
			types_flag=(types_flag+1)%2;
			types.setVisibility(types_flag==0? View.GONE:View.VISIBLE);
			types_title.setVisibility(types_flag==0? View.GONE:View.VISIBLE);
			break;
		case R.id.questions_relative:
			questions_flag=(questions_flag+1)%2;
			questions_title.setVisibility(questions_flag==0? View.GONE:View.VISIBLE);
			questions.setVisibility(questions_flag==0? View.GONE:View.VISIBLE);
			break;
		case R.id.sound_text_relative:
			sound_text_flag=(sound_text_flag+1)%2;
			sound_text_title.setVisibility(sound_text_flag==0? View.GONE:View.VISIBLE);
			sound_text.setVisibility(sound_text_flag==0? View.GONE:View.VISIBLE);
			break;
		case R.id.translation_relative:
			translation_flag=(translation_flag+1)%2;
			translations.setVisibility(translation_flag==0? View.GONE:View.VISIBLE);
			translations_title.setVisibility(translation_flag==0? View.GONE:View.VISIBLE);
			break;
		case R.id.keys_relative:
			keys_flag=(keys_flag+1)%2;
			keys_title.setVisibility(keys_flag==0? View.GONE:View.VISIBLE);
			keys.setVisibility(keys_flag==0? View.GONE:View.VISIBLE);
			break;
		case R.id.details_relative:
			details_flag=(details_flag+1)%2;
			details_title.setVisibility(details_flag==0? View.GONE:View.VISIBLE);
			details.setVisibility(details_flag==0? View.GONE:View.VISIBLE);
			break;
		case R.id.others_relative:
			others_flag=(others_flag+1)%2;
			others.setVisibility(others_flag==0? View.GONE:View.VISIBLE);
			others_title.setVisibility(others_flag==0? View.GONE:View.VISIBLE);
			break;
		case R.id.paper_relative:
			paper_flag=(paper_flag+1)%2;
			article_title.setVisibility(paper_flag==0? View.GONE:View.VISIBLE);
			article.setVisibility(paper_flag==0? View.GONE:View.VISIBLE);
			break;
		case R.id.all_relative:
			// position indexes listRoot, so expand-all is skipped until records have arrived.
			if (listRoot.size() == 0) break;
			// Every text view is made visible. Each title is shown only when its field on the
			// current record is non-null and non-empty, so an empty section shows no heading.
			types.setVisibility(View.VISIBLE);
			questions.setVisibility(View.VISIBLE);
			keys.setVisibility(View.VISIBLE);
			details.setVisibility(View.VISIBLE);
			translations.setVisibility(View.VISIBLE);
			others.setVisibility(View.VISIBLE);
			sound_text.setVisibility(View.VISIBLE);
			
			// position is the index last drawn by setView.
			types_title.setVisibility(listRoot.get(position).getString("types")==null||listRoot.get(position).getString("types").length()==0? View.GONE:View.VISIBLE);
			sound_text_title.setVisibility(listRoot.get(position).getString("tapescripts")==null||listRoot.get(position).getString("tapescripts").length()==0? View.GONE:View.VISIBLE);
			questions_title.setVisibility(listRoot.get(position).getString("questions")==null||listRoot.get(position).getString("questions").length()==0? View.GONE:View.VISIBLE);
			article_title.setVisibility(listRoot.get(position).getString("texts")==null||listRoot.get(position).getString("texts").length()==0? View.GONE:View.VISIBLE);
			translations_title.setVisibility(listRoot.get(position).getString("translations")==null||listRoot.get(position).getString("translations").length()==0? View.GONE:View.VISIBLE);
			details_title.setVisibility(listRoot.get(position).getString("details")==null||listRoot.get(position).getString("details").length()==0? View.GONE:View.VISIBLE);
			others_title.setVisibility(listRoot.get(position).getString("others")==null||listRoot.get(position).getString("others").length()==0? View.GONE:View.VISIBLE);
			keys_title.setVisibility(listRoot.get(position).getString("keys")==null||listRoot.get(position).getString("keys").length()==0? View.GONE:View.VISIBLE);
			
			break;
		case R.id.start:
			
			// A flag of 1 starts playback and starts a new progress thread. A flag of 0 pauses the
			// player, which also ends that thread's loop, because the loop runs only while
			// start_flag is 1.
			start_flag=(start_flag+1)%2;
			if(start_flag == 1){
				start.setImageResource(R.mipmap.pause_icon);
				mediaPlayer.start();
				new Thread(runnable).start();
			}else{
				mediaPlayer.pause(); // 暂停
				start.setImageResource(R.mipmap.start);
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Mode 0 reads the user's "Wrong" records and mode 1 reads the "Collection" records, both
	 * filtered by user and type. Each of those records holds a questionID. A second query then
	 * loads the objects with those ids from the class named by type, with a limit of 1000 at each
	 * stage. Any other mode loads the single object whose id is questionID. A failed query is
	 * ignored, and listRoot stays as it was.
	 */
	public void findAVObjects(){

		if(mViewType == 0){
			
			AVQuery<AVObject> q = new AVQuery<AVObject>("Wrong");
			q.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
			q.whereEqualTo("type", type);
			q.limit(1000);
			
			q.findInBackground(new FindCallback<AVObject>() {
				public void done(List<AVObject> avObjects, AVException avException) {
					if (avException == null) {
						// Gathers the ids for whereContainedIn. If the user has no matching
						// records, the list is empty.
						List<Object> listID = new ArrayList<Object>();
						for(int i = 0;i<avObjects.size();i++){
							listID.add(avObjects.get(i).get("questionID"));
						}
						AVQuery<AVObject> q = new AVQuery<AVObject>(type);
						q.whereContainedIn("objectId", listID).limit(1000);
						q.findInBackground(new FindCallback<AVObject>() {
							public void done(List<AVObject> avObjects, AVException avException) {
								if (avException == null) {
									// Each mode ends the same way: store the results, dismiss the
									// dialog, and draw the record at the current page.
									listRoot = avObjects;
									progressDialog.dismiss();
									try {
										setView();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}}});}}});
			
		}else if(mViewType == 1){
			AVQuery<AVObject> query = new AVQuery<AVObject>("Collection");
			query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
			query.whereEqualTo("type", type);
			query.limit(1000);
			query.findInBackground(new FindCallback<AVObject>() {
				public void done(List<AVObject> avObjects, AVException avException) {
					if (avException == null) {
						List<Object> listID = new ArrayList<Object>();
						for(int i = 0;i<avObjects.size();i++){
							listID.add(avObjects.get(i).get("questionID"));
						}
						
						AVQuery<AVObject> q = new AVQuery<AVObject>(type);
						q.whereContainedIn("objectId", listID).limit(1000);
						q.findInBackground(new FindCallback<AVObject>() {
							public void done(List<AVObject> avObjects, AVException avException) {
								if (avException == null) {
									listRoot = avObjects;
									progressDialog.dismiss();
									try {
										setView();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}}});}}});
		}else{
			
			AVQuery<AVObject> query = new AVQuery<AVObject>(type);
			// This mode relies on the questionID extra, which onCreate stores only when present.
			query.whereEqualTo("objectId", questionID);
			query.findInBackground(new FindCallback<AVObject>() {
				public void done(List<AVObject> avObjects, AVException avException) {
					if (avException == null) {
						listRoot = avObjects;
						progressDialog.dismiss();
						try {
							setView();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}}});
			
		}
		
	}
	/**
	 * Draws listRoot[page]. The bounds check makes this a no-op for an empty list or an
	 * out-of-range page. Each section row is hidden when its field is null or empty. Sections are
	 * keyed by the fields types, sound, tapescripts, texts, questions, keys, details, others and
	 * translations.
	 */
	public void setView() throws IOException{
		position = page;
		if(position <listRoot.size()&&position>=0){
			types_relative.setVisibility(listRoot.get(position).getString("types")==null||listRoot.get(position).getString("types").length()==0? View.GONE:View.VISIBLE);
			sound_relative.setVisibility(listRoot.get(position).getString("sound")==null||listRoot.get(position).getString("sound").length()==0? View.GONE:View.VISIBLE);
			sound_text_relative.setVisibility(listRoot.get(position).getString("tapescripts")==null||listRoot.get(position).getString("tapescripts").length()==0? View.GONE:View.VISIBLE);
			paper_relative.setVisibility(listRoot.get(position).getString("texts")==null||listRoot.get(position).getString("texts").length()==0? View.GONE:View.VISIBLE);
			questions_relative.setVisibility(listRoot.get(position).getString("questions")==null||listRoot.get(position).getString("questions").length()==0? View.GONE:View.VISIBLE);
			keys_relative.setVisibility(listRoot.get(position).getString("keys")==null||listRoot.get(position).getString("keys").length()==0? View.GONE:View.VISIBLE);
			details_relative.setVisibility(listRoot.get(position).getString("details")==null||listRoot.get(position).getString("details").length()==0? View.GONE:View.VISIBLE);
			others_relative.setVisibility(listRoot.get(position).getString("others")==null||listRoot.get(position).getString("others").length()==0? View.GONE:View.VISIBLE);
			translation_relative.setVisibility(listRoot.get(position).getString("translations")==null||listRoot.get(position).getString("translations").length()==0? View.GONE:View.VISIBLE);

			// The types, questions and article titles follow their content. The next four titles
			// are set INVISIBLE, which keeps their space in the layout without drawing them.
			types_title.setVisibility(listRoot.get(position).getString("types")==null||listRoot.get(position).getString("types").length()==0? View.GONE:View.VISIBLE);
			questions_title.setVisibility(listRoot.get(position).getString("questions")==null||listRoot.get(position).getString("questions").length()==0? View.GONE:View.VISIBLE);
			article_title.setVisibility(listRoot.get(position).getString("texts")==null||listRoot.get(position).getString("texts").length()==0? View.GONE:View.VISIBLE);
			
			translations_title.setVisibility(View.INVISIBLE);
			details_title.setVisibility(View.INVISIBLE);
			others_title.setVisibility(View.INVISIBLE);
			keys_title.setVisibility(View.INVISIBLE);
			
			// A new record always starts paused. Setting start_flag to 0 also stops any running
			// progress thread.
			start_flag=0;
			start.setImageResource(R.mipmap.start);
			// A record without an audio_file parses to an empty URI. The sound icon and title rows
			// depend only on this file, not on the "sound" field that controls sound_relative.
			Uri audioUri = Uri.parse(listRoot.get(position).getAVFile("audio_file")==null?"":listRoot.get(position).getAVFile("audio_file").getUrl());
			// An empty URL means no audio. The player is still reset, so a previous record's
			// source cannot be played from this page.
			if(audioUri.toString() == null||audioUri.toString().length()==0){
				sound_icon_relative.setVisibility(View.GONE);
				sound_title_relative.setVisibility(View.GONE);
				mediaPlayer.reset();
			}else{
				sound_icon_relative.setVisibility(View.VISIBLE);
				sound_title_relative.setVisibility(View.VISIBLE);
				// The player is reset before each new source because it accepts a data source only
				// after a reset. prepare() blocks; an IOException is caught here so the texts
				// below are still set.
				mediaPlayer.reset();	
				try {
					mediaPlayer.setDataSource(this,audioUri);
					mediaPlayer.prepare();
					mSeekBar.setMax(mediaPlayer.getDuration());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The texts are set even when a field is missing; a null field simply leaves that view
			// with no text.
			types.setText(listRoot.get(position).getString("types"));
			questions.setText(listRoot.get(position).getString("questions"));
			translations.setText(listRoot.get(position).getString("translations"));
			keys.setText(listRoot.get(position).getString("keys"));
			article.setText(listRoot.get(position).getString("texts"));
			details.setText(listRoot.get(position).getString("details"));
			sound_text.setText(listRoot.get(position).getString("tapescripts"));
			others.setText(listRoot.get(position).getString("others"));
			
			// These sections start collapsed on every page. The types, questions and article text
			// views keep their current visibility.
			keys.setVisibility(View.GONE);
			details.setVisibility(View.GONE);
			translations.setVisibility(View.GONE);
			sound_text.setVisibility(View.GONE);
			others.setVisibility(View.GONE);
			
			// Each page opens at the top of the scroll view, whatever was scrolled on the previous
			// record.
			scroll.fullScroll(ScrollView.FOCUS_UP);
		}
		
	}
	
	//线程的代码
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				// The loop runs until the play button or paging sets start_flag back to 0. Each
				// press of play starts another thread.
				while (start_flag == 1) {
					// While paused the loop keeps spinning without updating the bar. It exits only
					// when start_flag becomes 0, or when an exception is caught below.
					if (mediaPlayer == null || !mediaPlayer.isPlaying())
						continue;
					// The position is in milliseconds, matching the max that setView takes from
					// getDuration.
					mSeekBar.setProgress(mediaPlayer.getCurrentPosition());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	@Override
	protected void onDestroy() {
		// After release the player cannot be used again. The activity owns it for its whole
		// lifetime, so it is released only here.
		mediaPlayer.release();
		super.onDestroy();
	}

	
}
