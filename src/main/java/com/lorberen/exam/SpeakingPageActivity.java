/*
 * Shows one question at a time from a cloud question bank whose class name comes from the "type"
 * intent extra, loading it in batches of 1000 records and tracking a global index `page` whose
 * remainder by 1000 picks the record in the loaded list. onCreate reads the saved index and quota
 * from the signed-in user, or uses index 0 and quota 10 for an anonymous visitor, then calls
 * findAVObjects. findAVObjects loads the batch, counts the bank and, through showProgress, fetches
 * the wrong and done counts and the VIP level that onClick uses to cap forward paging. setView
 * fills the text sections and prepares the audio player for the current record. onClick handles
 * paging, per-question collect, wrong and note records, text size, section toggles and playback,
 * and onDestroy writes the current index back to the user.
 */
package com.lorberen.exam;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.LogUtil;
import com.avos.avoscloud.SaveCallback;
import com.lorberen.R;
import com.lorberen.home.MainActivity;
import com.lorberen.util.Const;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SpeakingPageActivity extends Activity implements View.OnClickListener{
	private ImageButton back,mark;
	private TextView progress_text,title,types,keys,questions,article,total_text,translations,details,others;
	private TextView article_title,keys_title,types_title,details_title,others_title,translations_title,questions_title;
	/**
	 * Global zero-based index across the whole bank: the loaded batch is page/1000 and the slot in
	 * listRoot is page%1000, so 2350 means batch 2, slot 350.
	 */
	private int page;	//页数计数器
	private int totalNum;	//题目总数
	private int wrongNum;	//错题数
	private int doneNum;	//做题数
	/**
	 * Holds at most 1000 records of the current batch and is replaced whole by findAVObjects; it
	 * stays empty until the first query returns, which is why several click cases return early on
	 * size 0.
	 */
	private List<AVObject> listRoot;
	private Intent intent;
	private AVObject post;
	private RelativeLayout left, right,wrong,done,undone,todo,tools_relative,tools_relative_hide,
		types_relative,sound_relative,paper_relative,questions_relative,sound_title_relative,
		keys_relative,details_relative,others_relative,all_relative,translation_relative,sound_text_relative,sound_icon_relative;
	private ScrollView scroll;
	private MediaPlayer mediaPlayer;
	private SeekBar mSeekBar;
	private ImageView start,big_image,small_image,note_image,collect_image,add_wrong_image;
	/**
	 * Shown before each batch load and dismissed only in findAVObjects' success callback; on a
	 * failed query it stays up until the user cancels it.
	 */
	private Dialog progressDialog;
	/**
	 * Slot in listRoot computed by setView; the all_relative case reads it, while the collect,
	 * wrong and note paths compute page%1000 themselves.
	 */
	private int position;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * onCreate sets 2, and it keeps that value for anonymous users; showProgress replaces it with
	 * the user's isVip number. In onClick, 0 and 2 enforce the quota and any other value pages
	 * freely.
	 */
	private int vipFlag;
	/**
	 * Percentage of totalNum that a quota-limited user may reach; with 10 and 500 questions,
	 * right-paging stops once page reaches 50.
	 */
	private int can_do_num;
	/**
	 * smallFlag and bigFlag toggle independently; a second press of either button restores the
	 * normal size.
	 */
	private int smallFlag = 0;
	private int bigFlag = 0;
	private int time_flag = 0;
	/**
	 * Visibility toggles flipped by (flag+1)%2, where 1 means shown; questions_flag starts at 1
	 * because the question body is visible initially, so the first tap hides it.
	 */
	private int types_flag = 0;
	private int questions_flag = 1;
	private int keys_flag = 0;
	private int details_flag = 0;
	private int others_flag = 0;
	private int translation_flag = 0;
	private int paper_flag = 0;
	private TimerTask timerTaskTiming;
	private Timer timerTiming;
	/**
	 * Batch number; findAVObjects skips skipNum*1000 records before taking the next 1000.
	 */
	private int skipNum;
	private String type;
	private AVQuery<AVObject> query;
	private String titleParam;
	/**
	 * 1 while audio plays; the seek-bar polling thread loops only while it is 1, so setting it to
	 * 0 on pause or in setView also ends that thread.
	 */
	private int start_flag = 0;
	/**
	 * Uptime base for the elapsed clock in updateTimerThread, taken in onCreate.
	 */
	private long startTime = 0L;
	private Handler customHandler = new Handler();
	long timeInMilliseconds = 0L;
	/**
	 * Added to the elapsed uptime in updateTimerThread; nothing in this class changes it from 0.
	 */
	long timeSwapBuff = 0L;
	long updatedTime = 0L;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.speaking_page);
		intent = getIntent();
		title = (TextView)findViewById(R.id.title);
		// Both the "title" and "type" extras must be present: getStringExtra returns null for a
		// missing key and the toString call then throws.
		titleParam = intent.getStringExtra("title").toString();
		title.setText(titleParam);
		startTime = SystemClock.uptimeMillis();
		type = intent.getStringExtra("type").toString();
		types_title = (TextView)findViewById(R.id.types_title);
		keys_title = (TextView)findViewById(R.id.keys_title);
		article_title = (TextView)findViewById(R.id.article_title);
		details_title = (TextView)findViewById(R.id.details_title);
		others_title = (TextView)findViewById(R.id.others_title);
		translations_title = (TextView)findViewById(R.id.translations_title);
		questions_title = (TextView)findViewById(R.id.questions_title);
		big_image = (ImageView)findViewById(R.id.big_image);
		big_image.setOnClickListener(this);
		small_image = (ImageView)findViewById(R.id.small_image);
		small_image.setOnClickListener(this);
		note_image = (ImageView)findViewById(R.id.note_image);
		note_image.setOnClickListener(this);
		collect_image = (ImageView)findViewById(R.id.collect_image);
		collect_image.setOnClickListener(this);
		progress_text = (TextView)findViewById(R.id.progress_text);
		total_text = (TextView)findViewById(R.id.total_text);
		start = (ImageView)findViewById(R.id.start);
		start.setOnClickListener(this);
		back = (ImageButton)findViewById(R.id.back);
		back.setOnClickListener(this);
		add_wrong_image = (ImageView)findViewById(R.id.add_wrong_image);
		add_wrong_image.setOnClickListener(this);
		mark = (ImageButton)findViewById(R.id.mark);
		mark.setOnClickListener(this);
		left = (RelativeLayout)findViewById(R.id.left);
		left.setOnClickListener(this);
		right = (RelativeLayout)findViewById(R.id.right);
		right.setOnClickListener(this);
		wrong = (RelativeLayout)findViewById(R.id.wrong);
		tools_relative = (RelativeLayout)findViewById(R.id.tools_relative);
		tools_relative_hide = (RelativeLayout)findViewById(R.id.tools_relative_hide);
		tools_relative_hide.setOnClickListener(this);
		types_relative = (RelativeLayout)findViewById(R.id.types_relative);
		
		sound_relative = (RelativeLayout)findViewById(R.id.sound_relative);
		sound_text_relative = (RelativeLayout)findViewById(R.id.sound_text_relative);
		paper_relative = (RelativeLayout)findViewById(R.id.paper_relative);
		questions_relative = (RelativeLayout)findViewById(R.id.questions_relative);
		keys_relative = (RelativeLayout)findViewById(R.id.keys_relative);
		details_relative = (RelativeLayout)findViewById(R.id.details_relative);
		others_relative = (RelativeLayout)findViewById(R.id.others_relative);
		translation_relative = (RelativeLayout)findViewById(R.id.translation_relative);
		all_relative = (RelativeLayout)findViewById(R.id.all_relative);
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
		sound_icon_relative = (RelativeLayout)findViewById(R.id.sound_icon_relative);
		sound_title_relative = (RelativeLayout)findViewById(R.id.sound_title_relative);
		
		Log.e("test", type);
		// The two speaking types show the sound icon and title up front; setView later shows or
		// hides them per record depending on whether it has an audio file.
		if(type.equals("TOEFL_SPE")||type.equals("IELTS_SPE")){
			Log.e("test", type);
			sound_icon_relative.setVisibility(View.VISIBLE);
			sound_title_relative.setVisibility(View.VISIBLE);
		}
//		准备播放器
		mediaPlayer = new MediaPlayer();
		mSeekBar = (SeekBar)findViewById(R.id.seek_bar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; the polling thread's setProgress calls arrive with
                // fromUser false, so they do not feed back into seekTo.
                if (fromUser) {
                    mediaPlayer.seekTo(progress);
                }
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
		
		done = (RelativeLayout)findViewById(R.id.done);
		undone = (RelativeLayout)findViewById(R.id.undone);
		todo = (RelativeLayout)findViewById(R.id.todo);
		types = (TextView)findViewById(R.id.types);
		
		questions = (TextView)findViewById(R.id.questions);
		article = (TextView)findViewById(R.id.article);
		translations = (TextView)findViewById(R.id.translations);
		keys = (TextView)findViewById(R.id.keys);
		details = (TextView)findViewById(R.id.details);
		others = (TextView)findViewById(R.id.others);
		
		listRoot = new ArrayList<AVObject>();
		scroll = (ScrollView)findViewById(R.id.scroll);
		
		// Cancelable so Back can dismiss the spinner while the batch query is still running.
		progressDialog = ProgressDialog.show(this, "", "数据加载中，请稍后...", true);
		progressDialog.setCancelable(true);
		// A signed-in user is looked up again by mobile number to read fresh server values; a
		// saved index of 2350 gives skipNum 2, so the third batch loads and setView shows slot
		// 350.
		if (AVUser.getCurrentUser() != null) {
			AVQuery<AVUser> query = AVUser.getQuery();
			query.whereEqualTo("mobilePhoneNumber", AVUser.getCurrentUser().getMobilePhoneNumber());
			query.findInBackground(new FindCallback<AVUser>() {
				@Override
				public void done(List<AVUser> userList, AVException error) {
					if(error==null&&userList!=null&&userList.size()!=0){
						// Progress keys are built from the bank type, so each bank keeps its own
						// current index, done count and wrong count on the user record.
						page = userList.get(0).getInt(type + "_current_num");
						skipNum = page/1000;
						can_do_num = userList.get(0).getInt("can_do_num");
						findAVObjects();
						userList.get(0).getInt("isVip");
					}else{
						Log.e("test","口语页面验证用户出错"+error);
					}
				}
			});
			// Signed-in users get the tools bar collapsed behind a tap-to-expand strip; anonymous
			// users get neither.
			tools_relative.setVisibility(View.GONE);
			tools_relative_hide.setVisibility(View.VISIBLE);
		} else {
			// Anonymous visitors always start at the first question with a 10 percent quota.
			page = 0;
			skipNum = 0;
			can_do_num = 10;
			findAVObjects();
			tools_relative.setVisibility(View.GONE);
			tools_relative_hide.setVisibility(View.GONE);
		}
		// Main-thread handler for messages from timer threads and callbacks. 0x1234 redraws the
		// progress text using the static MainActivity.can_do_num: with totalNum 200, doneNum 30
		// and 50 there, it shows 70 still doable and "15.0%  共200题".
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0x1234) {
					progress_text.setText("做错" + wrongNum + "/已做" + doneNum + "/还可做" + (int)(MainActivity.can_do_num/100f *totalNum - doneNum));
					// Locale.US keeps '.' as the decimal separator so Float.parseFloat can read
					// the formatted string; with the "##.0" pattern a zero total formats as ".0",
					// which parses to 0.0.
					DecimalFormat df = new DecimalFormat("##.0", new DecimalFormatSymbols(Locale.US));
					total_text.setText(
							Float.parseFloat(""+df.format(totalNum == 0 ? 0 : ((float) doneNum / totalNum) * 100)) + "%  共"
									+ totalNum + "题");
				} else if (msg.what == 0x1235) {
					// Sent 3 seconds after the tools strip is tapped, this collapses the bar. A
					// cancelled Timer cannot schedule again and a TimerTask cannot be scheduled
					// twice, so both are rebuilt for the next tap.
					tools_relative.setVisibility(View.GONE);
					tools_relative_hide.setVisibility(View.VISIBLE);
					timer.cancel();
					timer = null;
					timer = new Timer();
					timerTask = new TimerTask() {
						@Override
						public void run() {
							handler.sendEmptyMessage(0x1235);
						}
					};
				} else if(msg.what == 0x1236){
					// Same rebuild for the second timer pair, so its task can be scheduled afresh
					// after each firing.
					timerTiming.cancel();
					timerTiming = null;
					timerTiming = new Timer();
					timerTaskTiming = new TimerTask() {
						@Override
						public void run() {
							handler.sendEmptyMessage(0x1236);
						}
					};
				}
				super.handleMessage(msg);
			}

		};
		// Keeps the quota check active until showProgress supplies the user's real level.
		vipFlag = 2;
		timerTask = new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(0x1235);
			}
		};
		timer = new Timer();
		timerTaskTiming = new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(0x1236);
			}
		};
		timerTiming = new Timer();
		// Starts the once-a-second elapsed-time loop at once; onDestroy removes it.
		customHandler.postDelayed(updateTimerThread, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			// At the first index of batch 1 or later, the previous batch is loaded. Progress is saved,
			// and page moves to the last index of the lower batch: 1000 becomes 999, shown as
			// position 999 of batch 0.
			if(page%1000 == 0 &&page>0){
				// Only signed-in users trigger the load here; the callback saves the index before
				// the decrement, and setView runs from findAVObjects' callback rather than from
				// this case.
				skipNum = page/1000 - 1;
				progressDialog = ProgressDialog.show(this, "", "数据加载中，请稍后...", true);
				progressDialog.setCancelable(true);
				if (AVUser.getCurrentUser() != null) {
					AVQuery<AVUser> query = AVUser.getQuery();
					query.whereEqualTo("mobilePhoneNumber", AVUser.getCurrentUser().getMobilePhoneNumber());
					query.findInBackground(new FindCallback<AVUser>() {
						@Override
						public void done(List<AVUser> userList, AVException error) {
							if(error==null&&userList!=null&&userList.size()!=0){
								userList.get(0).put(type+"_current_num", page);
								int oldNum = userList.get(0).getInt(type + "_done_num");
								// The done count only grows: the stored value is kept when it
								// exceeds the current index.
								userList.get(0).put(type + "_done_num", Math.max(oldNum, page));
								userList.get(0).saveInBackground();
										findAVObjects();
										// Runs after findAVObjects has only started its query, so
										// the new batch's setView sees the decremented index.
										page--;
							}
						}
					});
				}
			}else if (page > 0) {
				// Within a batch only the index changes, and setView redraws from the list already
				// held.
				page--;
				try {
					setView();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			LogUtil.log.e("test", "普通用户："+page);
			break;
		case R.id.right:
			// The last question of the whole bank stops forward paging with a toast.
			if (page == totalNum-1) {
				Toast.makeText(this, "您已做完全部题目！", Toast.LENGTH_SHORT).show();
			} else {
				// At the last index of a batch, the next batch is requested. 999 gives skipNum
				// 1, and page becomes 1000, which is position 0 of the new batch.
				if(page%1000 == 999){
					skipNum = page/1000 + 1 ;
					progressDialog = ProgressDialog.show(this, "", "数据加载中，请稍后...", true);
					progressDialog.setCancelable(true);
					// As in the left case, only signed-in users load the next batch, and the saved
					// index is the one from before the increment.
					if (AVUser.getCurrentUser() != null) {
						AVQuery<AVUser> query = AVUser.getQuery();
						query.whereEqualTo("mobilePhoneNumber", AVUser.getCurrentUser().getMobilePhoneNumber());
						query.findInBackground(new FindCallback<AVUser>() {
							@Override
							public void done(List<AVUser> userList, AVException error) {
								if(error==null&&userList!=null&&userList.size()!=0){
									userList.get(0).put(type+"_current_num", page);
									int oldNum = userList.get(0).getInt(type + "_done_num");
									userList.get(0).put(type + "_done_num", Math.max(oldNum, page));
									userList.get(0).saveInBackground();
									findAVObjects();
								}
							}
						});
					}
				}
				// Quota check for vipFlag 0 and 2; both compare page with can_do_num percent of
				// totalNum and differ only in the message shown.
				if (vipFlag == 0) {
					if(page>=totalNum*(can_do_num/100f)){
						Toast.makeText(SpeakingPageActivity.this, "普通用户已达到最大做题数量，请购买会员！", Toast.LENGTH_SHORT).show();
					}else{
						page++;
					}
					LogUtil.log.e("test", "普通用户："+page);
				} else if(vipFlag ==2){
					if(page>=totalNum*(can_do_num/100f)){
						Toast.makeText(SpeakingPageActivity.this, "未注册用户已达到最大做题数量，请注册！", Toast.LENGTH_SHORT).show();
					}else{
						page++;
					}
					LogUtil.log.e("test", "未注册："+page);
				}else {
					page++;
					LogUtil.log.e("test", "vip："+page);
				}
				try {
					// Redraws from the current listRoot at once; at a batch edge findAVObjects
					// redraws again when the new records arrive.
					setView();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.back:
			finish();
			break;
		case R.id.mark:
			// Bookmarks the whole bank: at most one CollectionCategory per user and type, checked
			// by a query before inserting.
			if (AVUser.getCurrentUser() != null) {
				query = new AVQuery<AVObject>("CollectionCategory");
				query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
				query.whereEqualTo("categoryID", type);
				query.findInBackground(new FindCallback<AVObject>() {
					@Override
					public void done(List<AVObject> results, AVException error) {
						// Inserts only when the lookup returns an empty list; any other result
						// shows the already-collected toast.
						if(results != null && results.size() == 0){
							post = new AVObject("CollectionCategory");
							post.put("userID", AVUser.getCurrentUser().getObjectId());
							post.put("categoryID", type);
							post.put("content", type + "词汇");
							post.put("type", type);
							post.put("title", titleParam);
							post.saveInBackground(new SaveCallback() {
								@Override
								public void done(AVException saveError) {
									if(saveError == null){
										Toast.makeText(SpeakingPageActivity.this, "收藏科目成功！", Toast.LENGTH_SHORT).show();
										mark.setImageResource(R.mipmap.mark_no);
									}
								}
							});
						}else{
							Toast.makeText(SpeakingPageActivity.this, "科目已收藏，请勿重复收藏！", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}else{
				Toast.makeText(this, "注册用户才可以享受该服务！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.big_image:
			// Text size toggles between large and normal; the small button does the same with its
			// own flag, so the last button pressed decides the size.
			if(bigFlag==0){
				bigFlag=1;
				types.setTextSize(Const.mBigTextSize);
				questions.setTextSize(Const.mBigTextSize);
				article.setTextSize(Const.mBigTextSize);
				translations.setTextSize(Const.mBigTextSize);
				keys.setTextSize(Const.mBigTextSize);
				details.setTextSize(Const.mBigTextSize);
			}else{
				bigFlag=0;
				types.setTextSize(Const.mNormalTextSize);
				questions.setTextSize(Const.mNormalTextSize);
				article.setTextSize(Const.mNormalTextSize);
				translations.setTextSize(Const.mNormalTextSize);
				keys.setTextSize(Const.mNormalTextSize);
				details.setTextSize(Const.mNormalTextSize);
			}
			break;
		case R.id.small_image:
			if(smallFlag==0){
				smallFlag=1;
				types.setTextSize(Const.mSmallTextSize);
				questions.setTextSize(Const.mSmallTextSize);
				article.setTextSize(Const.mSmallTextSize);
				translations.setTextSize(Const.mSmallTextSize);
				keys.setTextSize(Const.mSmallTextSize);
				details.setTextSize(Const.mSmallTextSize);
			}else{
				smallFlag=0;
				types.setTextSize(Const.mNormalTextSize);
				questions.setTextSize(Const.mNormalTextSize);
				article.setTextSize(Const.mNormalTextSize);
				translations.setTextSize(Const.mNormalTextSize);
				keys.setTextSize(Const.mNormalTextSize);
				details.setTextSize(Const.mNormalTextSize);
			}
			break;
		case R.id.collect_image:
			// Collects the current question: a Collection row keyed by user and questionID,
			// inserted only if none exists.
			if (AVUser.getCurrentUser() != null) {
				if(listRoot.size()==0) break;
				query = new AVQuery<AVObject>("Collection");
				query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
				query.whereEqualTo("questionID", listRoot.get(page%1000).getObjectId());
				query.findInBackground(new FindCallback<AVObject>() {
					@Override
					public void done(List<AVObject> results, AVException error) {
						if(results!=null&&results.size() ==0){
							post = new AVObject("Collection");
							post.put("userID", AVUser.getCurrentUser().getObjectId());
							post.put("questionID", listRoot.get(page%1000).getObjectId());
							post.put("content", listRoot.get(page%1000).get("questions"));
							post.put("type", type);
							post.put("title", titleParam);
							post.saveInBackground(new SaveCallback() {
								@Override
								public void done(AVException saveError) {
									if(saveError == null){
										Toast.makeText(SpeakingPageActivity.this, "收藏题目成功！", Toast.LENGTH_SHORT).show();
										mark.setImageResource(R.mipmap.mark_no);
									}
								}
							});
							// The per-type CollectionIndex counter is updated alongside the save
							// rather than after it, creating the index row when the user has none
							// for this type.
							query = new AVQuery<AVObject>("CollectionIndex");
							query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
							query.whereEqualTo("type", type);
							query.findInBackground(new FindCallback<AVObject>() {
								@Override
								public void done(List<AVObject> indexList, AVException indexError) {
									if(indexError==null&&indexList.size()==0){
										post = new AVObject("CollectionIndex");
										post.put("userID", AVUser.getCurrentUser().getObjectId());
										post.put("type", type);
										post.put("name", titleParam);
										post.increment("collect_num");
										post.saveInBackground();
									}else if(indexError==null){
										indexList.get(0).put("name", titleParam);
										indexList.get(0).increment("collect_num");
										indexList.get(0).saveInBackground();
									}
								}
							});
						}else{
							Toast.makeText(SpeakingPageActivity.this, "题目已收藏，请勿重复收藏！", Toast.LENGTH_SHORT).show();
						}
					}
				});
				
			}else{
				Toast.makeText(this, "注册用户才可以享受该服务！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.note_image:
			// Notes need a signed-in user and a loaded batch; showProgress hides this button for
			// vipFlag 0.
			if(AVUser.getCurrentUser()!= null ){
				if(listRoot.size()==0) break;
				NoteDialog noteDialog = new NoteDialog(this);
				noteDialog.setTitle("新建笔记");
				noteDialog.setCancelable(false);
				noteDialog.show();
				// Width and height are set after show() so that they apply to the dialog's created
				// window, letting it span the screen width.
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				Window window = noteDialog.getWindow(); 
				lp.copyFrom(window.getAttributes()); 
				lp.width = WindowManager.LayoutParams.MATCH_PARENT; 
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT; 
				window.setAttributes(lp); 
				//必须对dialog的属性重新赋值下。
			}else{
				Toast.makeText(this, "注册用户才可以享受该服务！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.add_wrong_image:
			// Marks the current question wrong, keyed by user and questionID and inserted only
			// once per question.
			if (AVUser.getCurrentUser() != null) {
				if(listRoot.size()==0) break;
				query = new AVQuery<AVObject>("Wrong");
				query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
				query.whereEqualTo("questionID", listRoot.get(page%1000).getObjectId());
				query.findInBackground(new FindCallback<AVObject>() {
					@Override
					public void done(List<AVObject> results, AVException error) {
						if(results != null && results.size() == 0){
							post = new AVObject("Wrong");
							post.put("userID", AVUser.getCurrentUser().getObjectId());
							post.put("questionID", listRoot.get(page%1000).getObjectId());
							post.put("content", listRoot.get(page%1000).get("questions"));
							post.put("type", type);
							post.put("title", titleParam);
							post.saveInBackground(new SaveCallback() {
								@Override
								public void done(AVException saveError) {
									if(saveError == null){
										Toast.makeText(SpeakingPageActivity.this, "添加错题纪录成功！", Toast.LENGTH_SHORT).show();
										// After a successful save the user's per-type wrong
										// counter is incremented, which feeds wrongNum in
										// showProgress.
										AVUser.getCurrentUser().increment(type+"_wrong_num");
										AVUser.getCurrentUser().saveInBackground();
									}
								}
							});
							// Per-type WrongCategory counter, created on first use; its name is
							// refreshed to the current title on each increment.
							query = new AVQuery<AVObject>("WrongCategory");
							query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
							query.whereEqualTo("type", type);
							query.findInBackground(new FindCallback<AVObject>() {
								@Override
								public void done(List<AVObject> categoryList, AVException categoryError) {
									if(categoryError==null&&categoryList.size()==0){
										post = new AVObject("WrongCategory");
										post.put("userID", AVUser.getCurrentUser().getObjectId());
										post.put("type", type);
										post.put("name", titleParam);
										post.increment("wrong_num");
										post.saveInBackground();
									}else if(categoryError==null){
										categoryList.get(0).put("name", titleParam);
										categoryList.get(0).increment("wrong_num");
										categoryList.get(0).saveInBackground();
									}
								}
							});
						}else{
							Toast.makeText(SpeakingPageActivity.this, "错题已添加纪录，无需重复添加", Toast.LENGTH_SHORT).show();
						}
					}
				});
				
			}else{
				Toast.makeText(this, "注册用户才可以享受该服务！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.tools_relative_hide:
			// Expands the tools bar and schedules its collapse 3000 ms later through message
			// 0x1235.
			tools_relative_hide.setVisibility(View.GONE);
			tools_relative.setVisibility(View.VISIBLE);
			timer.schedule(timerTask,3000);
			break;
		case R.id.types_relative:
			// Each section toggle flips its flag and shows or hides both the body and its title
			// together.
			types_flag = (types_flag +1)%2;
			types.setVisibility(types_flag==0?View.GONE:View.VISIBLE);
			types_title.setVisibility(types_flag==0?View.GONE:View.VISIBLE);
			break;	
		case R.id.questions_relative:
			questions_flag = (questions_flag +1)%2;
			questions_title.setVisibility(questions_flag==0?View.GONE:View.VISIBLE);
			questions.setVisibility(questions_flag==0?View.GONE:View.VISIBLE);
			break;
		case R.id.translation_relative:
			translation_flag = (translation_flag +1)%2;
			translations.setVisibility(translation_flag==0?View.GONE:View.VISIBLE);
			translations_title.setVisibility(translation_flag==0?View.GONE:View.VISIBLE);
			break;
		case R.id.keys_relative:
			keys_flag = (keys_flag +1)%2;
			keys_title.setVisibility(keys_flag==0?View.GONE:View.VISIBLE);
			keys.setVisibility(keys_flag==0?View.GONE:View.VISIBLE);
			break;
		case R.id.details_relative:
			details_flag = (details_flag +1)%2;
			details_title.setVisibility(details_flag==0?View.GONE:View.VISIBLE);
			details.setVisibility(details_flag==0?View.GONE:View.VISIBLE);
			break;
		case R.id.others_relative:
			others_flag = (others_flag +1)%2;
			others.setVisibility(others_flag==0?View.GONE:View.VISIBLE);
			others_title.setVisibility(others_flag==0?View.GONE:View.VISIBLE);
			break;
		case R.id.paper_relative:
			paper_flag = (paper_flag +1)%2;
			article_title.setVisibility(paper_flag==0?View.GONE:View.VISIBLE);
			article.setVisibility(paper_flag==0?View.GONE:View.VISIBLE);
			break;
		case R.id.all_relative:
			// Reveals every text body, but shows a title only where the record at position has a
			// non-empty field.
			if(listRoot.size()==0) break;
			types.setVisibility(View.VISIBLE);
			questions.setVisibility(View.VISIBLE);
			article.setVisibility(View.VISIBLE);
			keys.setVisibility(View.VISIBLE);
			details.setVisibility(View.VISIBLE);
			translations.setVisibility(View.VISIBLE);
			others.setVisibility(View.VISIBLE);
			types_title.setVisibility((listRoot.get(position).getString("types")==null||listRoot.get(position).getString("types").length()==0)?View.GONE:View.VISIBLE);
			questions_title.setVisibility((listRoot.get(position).getString("questions")==null||listRoot.get(position).getString("questions").length()==0)?View.GONE:View.VISIBLE);
			article_title.setVisibility((listRoot.get(position).getString("texts")==null||listRoot.get(position).getString("texts").length()==0)?View.GONE:View.VISIBLE);
			translations_title.setVisibility((listRoot.get(position).getString("translations")==null||listRoot.get(position).getString("translations").length()==0)?View.GONE:View.VISIBLE);
			details_title.setVisibility((listRoot.get(position).getString("details")==null||listRoot.get(position).getString("details").length()==0)?View.GONE:View.VISIBLE);
			others_title.setVisibility((listRoot.get(position).getString("others")==null||listRoot.get(position).getString("others").length()==0)?View.GONE:View.VISIBLE);
			keys_title.setVisibility((listRoot.get(position).getString("keys")==null||listRoot.get(position).getString("keys").length()==0)?View.GONE:View.VISIBLE);
			break;
		case R.id.start:
			// The first press starts playback and a polling thread for the seek bar; the next
			// press pauses and sets start_flag to 0, which ends that thread.
			start_flag = (start_flag+1)%2;
			if(start_flag == 1){
				start.setImageResource(R.mipmap.pause_icon);
				new Thread(runnable).start();
				mediaPlayer.start();	
			}else{
				mediaPlayer.pause();
				start.setImageResource(R.mipmap.start);
			}
			break;
		}
	}
	
//	获取题库数据
	public void findAVObjects(){
		// Fetches one batch of up to 1000 records: skipNum 2 skips 2000 and returns records 2000
		// to 2999. On success it replaces listRoot, redraws and dismisses the spinner.
		AVQuery<AVObject> questionQuery = new AVQuery<AVObject>(type);
		questionQuery.skip(skipNum*1000);
		questionQuery.limit(1000);
		questionQuery.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> results, AVException error) {
				if(error==null){
					listRoot = results;	
					try {
						setView();
					} catch (IOException e) {
						e.printStackTrace();
					}
					progressDialog.dismiss();
				}
			}
		});
		// Keeps one DoneQuestion record per user and type, created the first time a signed-in user
		// opens the bank.
		AVQuery<AVObject> doneQuestionQuery = new AVQuery<AVObject>("DoneQuestion");
		// Anonymous queries have no user filter, but the insert below also requires a signed-in
		// user, so none is created for them.
		if(AVUser.getCurrentUser()!=null){
			doneQuestionQuery.whereEqualTo("userId", AVUser.getCurrentUser().getObjectId());
		}
		doneQuestionQuery.whereEqualTo("type", type);
		doneQuestionQuery.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> results, AVException error) {
				if(error==null&&results!=null&&results.size()==0&&AVUser.getCurrentUser()!=null){
					AVObject post = new AVObject("DoneQuestion");
					post.put("userId", AVUser.getCurrentUser().getObjectId());
					post.put("type", type);
					post.put("name", titleParam);
					post.saveInBackground();
				}
			}
		});
		// Counts the whole bank, not just the batch; totalNum drives the last-question check, the
		// quota and the progress bars.
		AVQuery<AVObject> countQuery = new AVQuery<AVObject>(type);
		countQuery.countInBackground(new CountCallback() {
			@Override
			public void done(int count, AVException error) {
				if(error == null){
					totalNum = count;
					showProgress();
				}
			}
		});
	}
	// 显示进度条
	public void showProgress() {
		// Only for signed-in users: reloads the user to read the wrong and done counts and VIP
		// level, then sends 0x1234 and sizes the four bar segments by layout weight.
		if (AVUser.getCurrentUser() != null) {
			AVQuery<AVUser> query = AVUser.getQuery();
			query.whereEqualTo("mobilePhoneNumber", AVUser.getCurrentUser().getMobilePhoneNumber());
			query.findInBackground(new FindCallback<AVUser>() {
				@Override
				public void done(List<AVUser> userList, AVException error) {
					if(error==null&&userList!=null&&userList.size()!=0){
						wrongNum = userList.get(0).getInt(type+"_wrong_num");
						doneNum = userList.get(0).getInt(type+ "_done_num");
						vipFlag = userList.get(0).getInt("isVip");
						// INVISIBLE keeps the note button's space in the layout for users with
						// vipFlag 0.
						note_image.setVisibility(vipFlag==0?View.INVISIBLE:View.VISIBLE);
						handler.sendEmptyMessage(0x1234);
						// Weights are fractions of the total: wrongNum 5 and doneNum 40 of 200
						// give 0.025 and 0.2, and a static can_do_num of 30 gives 0.3 and 0.7 for
						// the last two segments.
						LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT,(float)wrongNum/totalNum);
						LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT,(float)doneNum/totalNum);
						LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT,MainActivity.can_do_num/100f);
						LinearLayout.LayoutParams param4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT,(100-MainActivity.can_do_num)/100f);
						wrong.setLayoutParams(param1);
						done.setLayoutParams(param2);
						undone.setLayoutParams(param3);
						todo.setLayoutParams(param4);
					}
				}
			});
		}
	};
	
	// 填充词库内容到视图
	public void setView() throws IOException {
		// For any non-negative index this equals page%1000. It returns early when the slot equals
		// the list size, as with an empty list and index 0.
		position = page<1000?page:(page%1000);
		if (position == listRoot.size()||position<0) {
			return;
		} else {
			// Each section row appears only when its record field is non-null and non-empty.
			types_relative.setVisibility((listRoot.get(position).getString("types")==null||listRoot.get(position).getString("types").length()==0)?View.GONE:View.VISIBLE);
			sound_relative.setVisibility((listRoot.get(position).getString("sound")==null||listRoot.get(position).getString("sound").length()==0)?View.GONE:View.VISIBLE);
			sound_text_relative.setVisibility((listRoot.get(position).getString("sound_text")==null||listRoot.get(position).getString("sound_text").length()==0)?View.GONE:View.VISIBLE);
			paper_relative.setVisibility((listRoot.get(position).getString("texts")==null||listRoot.get(position).getString("texts").length()==0)?View.GONE:View.VISIBLE);
			questions_relative.setVisibility((listRoot.get(position).getString("questions")==null||listRoot.get(position).getString("questions").length()==0)?View.GONE:View.VISIBLE);
			keys_relative.setVisibility((listRoot.get(position).getString("keys")==null||listRoot.get(position).getString("keys").length()==0)?View.GONE:View.VISIBLE);
			details_relative.setVisibility((listRoot.get(position).getString("details")==null||listRoot.get(position).getString("details").length()==0)?View.GONE:View.VISIBLE);
			others_relative.setVisibility((listRoot.get(position).getString("others")==null||listRoot.get(position).getString("others").length()==0)?View.GONE:View.VISIBLE);
			translation_relative.setVisibility((listRoot.get(position).getString("translations")==null||listRoot.get(position).getString("translations").length()==0)?View.GONE:View.VISIBLE);
			types_title.setVisibility((listRoot.get(position).getString("types")==null||listRoot.get(position).getString("types").length()==0)?View.GONE:View.VISIBLE);
			questions_title.setVisibility((listRoot.get(position).getString("questions")==null||listRoot.get(position).getString("questions").length()==0)?View.GONE:View.VISIBLE);
			article_title.setVisibility((listRoot.get(position).getString("texts")==null||listRoot.get(position).getString("texts").length()==0)?View.GONE:View.VISIBLE);
			// The four collapsible sections start each question with titles INVISIBLE and bodies
			// GONE, set further down, so the reader must tap to reveal them.
			translations_title.setVisibility(View.INVISIBLE);
			details_title.setVisibility(View.INVISIBLE);
			others_title.setVisibility(View.INVISIBLE);
			keys_title.setVisibility(View.INVISIBLE);
			// Resets the play state to match the player reset below; setting start_flag to 0 also
			// ends any running polling thread.
			start_flag = 0;
			start.setImageResource(R.mipmap.start);
			// An empty string stands for "no audio file", which hides the sound controls and
			// leaves the player reset with no source.
			Uri uri = Uri.parse((listRoot.get(position).getAVFile("audio_file")==null?"":listRoot.get(position).getAVFile("audio_file").getUrl()));
			if(uri.toString() == null||uri.toString().length() == 0){
				sound_icon_relative.setVisibility(View.GONE);
				sound_title_relative.setVisibility(View.GONE);
				mediaPlayer.reset();
			}else{
				sound_icon_relative.setVisibility(View.VISIBLE);
				sound_title_relative.setVisibility(View.VISIBLE);
				// reset returns the player to idle, the only state that accepts setDataSource.
				// prepare is synchronous, so getDuration, in milliseconds, is ready to set the
				// seek bar's maximum.
				mediaPlayer.reset();
				try {
					mediaPlayer.setDataSource(SpeakingPageActivity.this,uri);
					
					mediaPlayer.prepare();
					mSeekBar.setMax(mediaPlayer.getDuration());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			types.setText(listRoot.get(position).getString("types"));
			questions.setText(listRoot.get(position).getString("questions"));
			article.setText(listRoot.get(position).getString("texts"));
			translations.setText(listRoot.get(position).getString("translations"));
			keys.setText(listRoot.get(position).getString("keys"));
			details.setText(listRoot.get(position).getString("details"));
			others.setText(listRoot.get(position).getString("others"));
			keys.setVisibility(View.GONE);
			details.setVisibility(View.GONE);
			translations.setVisibility(View.GONE);
			others.setVisibility(View.GONE);
			// Each new question starts scrolled to the top.
			scroll.fullScroll(ScrollView.FOCUS_UP);
		}
	}
	/**
	 * Dialog for writing a note on the current question; at most one Note per user and question is
	 * stored.
	 */
	class NoteDialog extends Dialog {
		public NoteDialog(Context context) {
			super(context);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			init();
		}

		public void init() {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.note_dialog, null);
			setContentView(view);
			final EditText note = (EditText) view.findViewById(R.id.note);
			TextView cancel = (TextView) view.findViewById(R.id.cancle);
			cancel.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NoteDialog.this.dismiss();
				}
			});
			TextView save = (TextView) view.findViewById(R.id.save);
			save.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Empty notes are rejected with a toast and nothing is queried.
					if (note.getText().toString().length() == 0) {
						Toast.makeText(SpeakingPageActivity.this, "新建笔记不能为空", Toast.LENGTH_SHORT).show();
					} else {
						AVQuery<AVObject> query = new AVQuery<AVObject>("Note");
						query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
						query.whereEqualTo("questionID", listRoot.get(page%1000).getObjectId());
						query.findInBackground(new FindCallback<AVObject>() {
							@Override
							public void done(List<AVObject> results, AVException error) {
								// Inserts only when the question has no note from this user;
								// otherwise it shows the R.string.dialog toast. The dialog closes
								// only after a successful save.
								if(results != null && results.size() == 0){
									AVObject post = new AVObject("Note");
									post.put("userID", AVUser.getCurrentUser().getObjectId());
									post.put("note", note.getText().toString());
									post.put("type", type);
									post.put("name", listRoot.get(page%1000).get("types"));
									post.put("questionID", listRoot.get(page%1000).getObjectId());
									post.saveInBackground(new SaveCallback() {
										@Override
										public void done(AVException saveError) {
											if(saveError == null){
												Toast.makeText(SpeakingPageActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
												NoteDialog.this.dismiss();
											}
										}
									});
									
									// Per-type NoteCategory counter, created with the current
									// title on first use and incremented on later notes.
									AVQuery<AVObject> categoryQuery = new AVQuery<AVObject>("NoteCategory");
									categoryQuery.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
									categoryQuery.whereEqualTo("type", type);
									categoryQuery.findInBackground(new FindCallback<AVObject>() {
										@Override
										public void done(List<AVObject> categoryList, AVException categoryError) {
											if(categoryError==null&&categoryList.size()==0){
												AVObject categoryPost = new AVObject("NoteCategory");
												categoryPost.put("userID", AVUser.getCurrentUser().getObjectId());
												categoryPost.put("type", type);
												categoryPost.put("name", titleParam);
												categoryPost.increment("note_num");
												categoryPost.saveInBackground();
											}else if(categoryError==null){
												categoryList.get(0).increment("note_num");
												categoryList.get(0).saveInBackground();
											}
										}
									});
								}else{
									Toast.makeText(SpeakingPageActivity.this, R.string.dialog, Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
			});
		}

	}
	private Handler handler;
	/**
	 * Reposts itself every second, splitting elapsed uptime into hours, minutes and seconds:
	 * 3725000 ms gives 1 hour, 62 minutes in total and 5 seconds.
	 */
	private Runnable updateTimerThread = new Runnable() {
		public void run() {
			timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
			updatedTime = timeSwapBuff + timeInMilliseconds;
			int secs = (int) (updatedTime / 1000);
			int mins = secs / 60;
			int hours = mins / 60;
			secs = secs % 60;
			customHandler.postDelayed(this, 1000);
		}
	};
	@Override
	protected void onDestroy() {
		// Saves the current index; the done count becomes max(old, page+1) because page is
		// zero-based, so leaving at index 49 records 50.
		if (AVUser.getCurrentUser() != null) {
			AVQuery<AVUser> query = AVUser.getQuery();
			query.whereEqualTo("mobilePhoneNumber", AVUser.getCurrentUser().getMobilePhoneNumber());
			query.findInBackground(new FindCallback<AVUser>() {
				@Override
				public void done(List<AVUser> userList, AVException error) {
					if(error==null&&userList!=null&&userList.size()!=0){
						userList.get(0).put(type+"_current_num", page);
						int oldNum = userList.get(0).getInt(type + "_done_num");
						userList.get(0).put(type + "_done_num", Math.max(oldNum, page+1));
						userList.get(0).saveInBackground();
					}
				}
			});
		}
		// Releasing the player and cancelling both timers and the clock loop stops further posts
		// to this activity.
		mediaPlayer.release();
		timer.cancel();
		timerTiming.cancel();
		customHandler.removeCallbacks(updateTimerThread);
		super.onDestroy();
	}
	/**
	 * Runs on its own thread while start_flag is 1, copying the player's position into the seek
	 * bar; any exception is printed and ends the loop.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				while (start_flag == 1) {
					if (mediaPlayer != null && mediaPlayer. isPlaying()) {
						mSeekBar.setProgress(mediaPlayer.getCurrentPosition());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
