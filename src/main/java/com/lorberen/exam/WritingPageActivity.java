/*
 * Shows one writing-exam question at a time from a cloud class named by the "type" extra, loaded
 * in batches of 1000, with optional audio, a picture, font sizes and collapsible sections. A
 * signed-in user can also bookmark the subject, collect or flag the question, and write a note.
 * onCreate sets the starting index page (the user's saved counter, or 0 for guests) and calls
 * findAVObjects, which fetches the batch and the total count and then calls showProgress; setView
 * renders the listRoot slot for page modulo 1000. onClick moves page within the user's quota and
 * reloads a neighbouring batch when page crosses a multiple of 1000. Timers and threads report
 * back to the main thread through handler messages, and onDestroy writes page back to the user
 * record before stopping them and releasing the player.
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
import com.avos.avoscloud.AVFile;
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
import com.lorberen.util.StatusUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 写作页面
 * */
public class WritingPageActivity extends Activity implements View.OnClickListener{
	/**
	 * One player is reused for every question: setView resets it and loads the new audio, the
	 * start button toggles it, and onDestroy releases it.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Its max is set to the audio duration in milliseconds, so progress values are player
	 * positions that can be passed straight to seekTo.
	 */
	private SeekBar mSeekBar;
	/**
	 * Show/hide toggles for each section, where 1 means visible. questions_flag starts at 1, so
	 * the first tap on the questions header sets it to 0 and hides them.
	 */
	private int time_flag=0,types_flag=0,sound_text_flag=0,questions_flag=1,keys_flag=0,details_flag=0,others_flag=0,translation_flag=0;
	private RelativeLayout paper_relative,
	                      questions_relative,
	                      types_relative,
	                      sound_text_relative,
	                      sound_relative,
	                      keys_relative,
	                      details_relative,
	                      others_relative,
	                      done,
	                      undone,
	                      wrong,
	                      todo,
	                      sound_title_relative,
	                      translation_relative,
	                      sound_icon_relative,
	                      all_relative;
	/**
	 * timer drives the toolbar auto-hide. handler rebuilds each timer after it fires, because a
	 * java.util.Timer that has been cancelled cannot schedule again.
	 */
	private Timer timer,timerTiming;
	private TimerTask timerTask,timerTaskTiming;
	private ScrollView scroll;
	private TextView title,
	                 types,
	                 questions,
	                 sound_text,
	                 keys,
	                 details,
	                 others,
	                 progress_text,
	                 total_text,
	                 types_title,
	                 others_title,
	                 sound_text_title,
	                 questions_title,
	                 details_title,
	                 keys_title;
	private ImageView big_image,small_image,start,collect_image,note_image,add_wrong_image,pic;
	private int smallFlag=0;
	private int bigFlag=0; //标识字体大小的变量
	private ImageButton back,mark;
	private RelativeLayout left,right,tools_relative_hide,tools_relative;
	/**
	 * Zero-based index of the current question across the whole class, not within the loaded
	 * batch; for example, 2345 sits at slot 345 of batch 2.
	 */
	private int page;
    /**
     * Selects which 1000-question batch findAVObjects loads; the query skips skipNum*1000 rows.
     */
    private int skipNum;
    /**
     * Percentage of totalNum the user may advance to; guests get 10.
     */
    private int can_do_num;
	private Dialog progressDialog;
	private Intent intent;
	private String type,titleParam;
	/**
	 * Current batch of at most 1000 questions, replaced wholesale by findAVObjects and indexed by
	 * page modulo 1000.
	 */
	private List<AVObject> listRoot;
	private Handler handler;
	/**
	 * position is page's slot in listRoot; setView sets it and the show-all header reuses it.
	 */
	private int totalNum,wrongNum,doneNum,position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.writing_page);
		
		intent=getIntent();
		 
		title=(TextView)findViewById(R.id.title);
		// Both extras are dereferenced directly, so the activity must be started with non-null
		// "title" and "type" extras.
		titleParam=intent.getStringExtra("title").toString();
		title.setText(titleParam);
		// Base for the once-a-second elapsed-time tick in updateTimerThread.
		startTime=SystemClock.uptimeMillis();
		// type names the cloud class that holds the questions and also prefixes the per-user
		// counters, such as type_current_num and type_done_num.
		type=intent.getStringExtra("type").toString();
		 
		types_title=(TextView)findViewById(R.id.types_title);
		keys_title=(TextView)findViewById(R.id.keys_title);
		details_title=(TextView)findViewById(R.id.details_title);
		sound_text_title=(TextView)findViewById(R.id.sound_text_title);
		others_title=(TextView)findViewById(R.id.others_title);
		questions_title=(TextView)findViewById(R.id.questions_title);
		big_image=(ImageView)findViewById(R.id.big_image);
		big_image.setOnClickListener(this);
		small_image=(ImageView)findViewById(R.id.small_image);
	    small_image.setOnClickListener(this);
	    note_image=(ImageView)findViewById(R.id.note_image);
	    note_image.setOnClickListener(this);
	    collect_image=(ImageView)findViewById(R.id.collect_image);
	    collect_image.setOnClickListener(this);
	    
	    progress_text=(TextView)findViewById(R.id.progress_text);
	    total_text=(TextView)findViewById(R.id.total_text);
	    
	    start=(ImageView)findViewById(R.id.start);
	    start.setOnClickListener(this);
	    
	    pic=(ImageView)findViewById(R.id.pic);
	    
	    back=(ImageButton)findViewById(R.id.back);
	    back.setOnClickListener(this);
	    
	    add_wrong_image=(ImageView)findViewById(R.id.add_wrong_image);
	    add_wrong_image.setOnClickListener(this);
	    
	    mark=(ImageButton)findViewById(R.id.mark);
	    mark.setOnClickListener(this);
	    
	    left=(RelativeLayout)findViewById(R.id.left);
	    left.setOnClickListener(this);
	    
	    right=(RelativeLayout)findViewById(R.id.right);
	    right.setOnClickListener(this);
	    wrong=(RelativeLayout)findViewById(R.id.wrong);
        
	    tools_relative=(RelativeLayout)findViewById(R.id.tools_relative);
	    
	    //点击时间过长，隐藏底部工具栏；重点一下，起显示工具栏的作用
	    tools_relative_hide=(RelativeLayout)findViewById(R.id.tools_relative_hide);
	    tools_relative_hide.setOnClickListener(this);
        
	    types_relative=(RelativeLayout)findViewById(R.id.types_relative);
	    sound_relative=(RelativeLayout)findViewById(R.id.sound_relative);
	    sound_text_relative=(RelativeLayout)findViewById(R.id.sound_text_relative);
	    paper_relative=(RelativeLayout)findViewById(R.id.paper_relative);
	    questions_relative=(RelativeLayout)findViewById(R.id.questions_relative);
	    keys_relative=(RelativeLayout)findViewById(R.id.keys_relative);
	    details_relative=(RelativeLayout)findViewById(R.id.details_relative);
	    others_relative=(RelativeLayout)findViewById(R.id.others_relative);
	    translation_relative=(RelativeLayout)findViewById(R.id.translation_relative);
	    all_relative=(RelativeLayout)findViewById(R.id.all_relative);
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
	   
        sound_icon_relative=(RelativeLayout)findViewById(R.id.sound_icon_relative);
        sound_title_relative=(RelativeLayout)findViewById(R.id.sound_title_relative);
        
        // Only this type shows the audio row up front; setView later shows or hides it per
        // question, depending on whether an audio file is attached.
        if(type.equals("TOEFL_WRI")){
        	sound_icon_relative.setVisibility(View.VISIBLE);
        	sound_title_relative.setVisibility(View.VISIBLE);
        	
        }
        mediaPlayer=new MediaPlayer();
        mSeekBar=(SeekBar)findViewById(R.id.seek_bar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek the player. Progress set by the polling thread also fires
				// this callback, and seeking on it would keep jumping playback.
				if (fromUser) {
					mediaPlayer.seekTo(progress);
				}
			}
		});
        
        
        done=(RelativeLayout)findViewById(R.id.done);
        undone=(RelativeLayout)findViewById(R.id.undone);
        todo=(RelativeLayout)findViewById(R.id.todo);
        types=(TextView)findViewById(R.id.types);
        questions=(TextView)findViewById(R.id.questions);
        sound_text=(TextView)findViewById(R.id.sound_text);
        keys=(TextView)findViewById(R.id.keys);
        details=(TextView)findViewById(R.id.details);
        others=(TextView)findViewById(R.id.others);

	    listRoot=new ArrayList<AVObject>();
	    scroll=(ScrollView)findViewById(R.id.scroll);
	    
	    // The dialog stays up until the first batch loads; findAVObjects dismisses it only when
	    // that query succeeds.
	    progressDialog = ProgressDialog.show(this, "", "数据加载中，请稍后...", true);
	    progressDialog.setCancelable(true);
		 
	    
	    //根据用户是否登录，决定如何获取起始点
	    if(AVUser.getCurrentUser()!=null){
	    	AVQuery<AVUser> query=AVUser.getQuery();
	    	query.whereEqualTo("objectId", AVUser.getCurrentUser().getObjectId());
	    	query.findInBackground(new FindCallback<AVUser>() {
	    		
	    		@Override
	    		public void done(List<AVUser> list, AVException e) {
	    			// On success, page becomes the saved index: a saved 2345 gives skipNum 2,
	    			// which loads rows 2000-2999, and setView then shows slot 345. findAVObjects
	    			// is called only after page and skipNum are set, because it reads both.
	    			if(e==null&&list!=null&&list.size()!=0){
	    				 //拿到当前做到的题目的数目
	    				 page=list.get(0).getInt(type+"_current_num");
	    				 
	    				 //初始化起始点 这一句的作用是把起始点设置到1000的整数上
	    				 skipNum=page/1000;
	    				 
	    				 can_do_num=list.get(0).getInt("can_do_num");
	    				 
	    				 //拿到用户对象，取得做题信息
	    				 findAVObjects();
	    				 list.get(0).getInt("isVip");
	    			}else{
	    				 Log.e("test", "写作页面验证用户出错"+e);
	    			}
	    			
	    		}
	    	});
	    	
	    	
	    	 //如果用户已经登录，有时间自动消失功能,开始需要一个提示时间
	    	tools_relative.setVisibility(View.GONE);
		    tools_relative_hide.setVisibility(View.VISIBLE);
		    
	    }else{
	    	// Guests start at the first question with a fixed 10 percent quota, and nothing is
	    	// read from or saved to a user record.
	    	page=0;
	    	skipNum=0;
			can_do_num=10;
			findAVObjects();
	    	
		    //如果没有登录则，不需要隐藏功能
	    	tools_relative.setVisibility(View.GONE);
		    tools_relative_hide.setVisibility(View.GONE); 
	    }
	    
	    //处理消息把进度条显示在进度条上面
	    handler=new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// showProgress sends 4660 once wrongNum, doneNum and totalNum are known. The
				// remaining count uses MainActivity's static can_do_num rather than this
				// activity's field: with 30, 200 questions and 25 done, it shows 60-25 = 35.
				if(msg.what==4660){
					 progress_text.setText("做错"+wrongNum+"/已做"+doneNum+"/还可做"+(int)(((float)MainActivity.can_do_num/100)*totalNum-doneNum));
					 // The percentage is rounded to one decimal with US symbols so parseFloat
					 // accepts it: 25 of 200 shows 12.5%. With no questions, 0 formats as .0 and
					 // parses back to 0.0.
					 DecimalFormat df=new DecimalFormat("##.0", new DecimalFormatSymbols(Locale.US));
					 total_text.setText(Float.parseFloat(df.format(totalNum==0?0:((float)doneNum)/totalNum*100))+"%"+"  共"+totalNum+"题");
					
				}else if(msg.what==4661){
					// timerTask posts 4661 three seconds after the toolbar is shown. The handler
					// hides the toolbar, shows the tap strip, then rebuilds timer and timerTask,
					// because a cancelled Timer and an already-run TimerTask cannot be scheduled
					// again; the strip's click schedules the fresh pair.
					tools_relative.setVisibility(View.GONE);
					tools_relative_hide.setVisibility(View.VISIBLE);
					timer.cancel();
					timer=null;
					timer=new Timer();
					timerTask=new TimerTask() {
						
						@Override
						public void run() {
							handler.sendEmptyMessage(4661);
							
						}
					};
					
				}else if(msg.what==4662){
					
					// Message 4662 rebuilds the timing timer and its task in the same way as 4661.
					timerTiming.cancel();
					timerTiming=null;
					timerTiming=new Timer();
					timerTaskTiming=new TimerTask() {
						
						@Override
						public void run() {
							handler.sendEmptyMessage(4662);
							
						}
					};
				}
				super.handleMessage(msg);
			}
	    		
	    };
	     
	  
	  
	    //三元运算符配合一个int字段标识用户是否付费
	    vipFlag=2;
	    //定时隐藏工具条
	    timerTask=new TimerTask() {
	    	 @Override
	    	 public void run() {
	    		 handler.sendEmptyMessage(4661);
	    	 }
	    };
	    
	    timer=new Timer();
	    //为计时控制建立一个定时器
	    timerTaskTiming=new TimerTask() {
	    	 @Override
	    	 public void run() {
	    		 handler.sendEmptyMessage(4662);
	    	 }
	    };
	    
	    timerTiming=new Timer();
	    // Starts the one-second tick immediately; onDestroy removes it.
	    customHandler.postDelayed(updateTimerThread, 0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	//设置变量来控制三元运算符，表明用户是否付费
	private int vipFlag;
	//设置全局变量，来控制音频的播放
	private int start_flag=0;
	
	
	
	@Override
	public void onClick(View v) {
		   switch (v.getId()) {
		   case R.id.start:
			   // Toggles between play and pause. On play, a new polling thread copies the player
			   // position to the seek bar until start_flag drops back to 0.
			   start_flag=(start_flag+1)%2;
			   if(start_flag==1){
				  start.setImageResource(R.mipmap.pause_icon);
				  new Thread(runnable).start();
				  mediaPlayer.start();
				  
			   }else{
				   mediaPlayer.pause();
				   start.setImageResource(R.mipmap.start);
			   }
			 
			break;
			 
		case R.id.big_image:
			// bigFlag and smallFlag are tracked separately: 23 sp or 13 sp on one tap, 17 sp on
			// the next. Mixing the two buttons can leave one flag out of step with the shown size.
			if(bigFlag==0){
				bigFlag=1;
				types.setTextSize(Const.mBigTextSize);
				questions.setTextSize(Const.mBigTextSize);
				sound_text.setTextSize(Const.mBigTextSize);
				keys.setTextSize(Const.mBigTextSize);
				details.setTextSize(Const.mBigTextSize);
				others.setTextSize(Const.mBigTextSize);
			}else{
				bigFlag=0;
				types.setTextSize(Const.mNormalTextSize);
				questions.setTextSize(Const.mNormalTextSize);
				sound_text.setTextSize(Const.mNormalTextSize);
				keys.setTextSize(Const.mNormalTextSize);
				details.setTextSize(Const.mNormalTextSize);
				others.setTextSize(Const.mNormalTextSize);
			}
			break;
		case R.id.small_image:
			
			if(smallFlag==0){
				smallFlag=1;
				types.setTextSize(Const.mSmallTextSize);
				questions.setTextSize(Const.mSmallTextSize);
				sound_text.setTextSize(Const.mSmallTextSize);
				others.setTextSize(Const.mSmallTextSize);
				keys.setTextSize(Const.mSmallTextSize);
				details.setTextSize(Const.mSmallTextSize);
			}else{
				smallFlag=0;
				types.setTextSize(Const.mNormalTextSize);
				questions.setTextSize(Const.mNormalTextSize);
				others.setTextSize(Const.mNormalTextSize);
				sound_text.setTextSize(Const.mNormalTextSize);
				keys.setTextSize(Const.mNormalTextSize);
				details.setTextSize(Const.mNormalTextSize);
			}
			break;
		case R.id.left :
			//跨过1000题的分页边界时重新加载上一批题目
			if(page%1000==0&&page>0){
				skipNum=page/1000-1;
				 progressDialog = ProgressDialog.show(this, "", "数据加载中，请稍后...", true);
				 progressDialog.setCancelable(true);
				 if(AVUser.getCurrentUser()!=null){
					 //保存当前做题进度
						AVQuery<AVUser> query=AVUser.getQuery();
						query.whereEqualTo("objectId", AVUser.getCurrentUser().getObjectId());
						query.findInBackground(new FindCallback<AVUser>() {
							
							@Override
							public void done(List<AVUser> list, AVException e) {
									if(e==null&&list!=null&&list.size()!=0){
								
										// Saves page, still the first index of the newer batch, as
										// the current position. done_num only grows, keeping the
										// larger of the stored count and page.
										list.get(0).put(type+"_current_num",page);
										 //更新done_num
										int doneNum=list.get(0).getInt(type+"_done_num");
										list.get(0).put(type+"_done_num", Math.max(doneNum,page));
										list.get(0).saveInBackground();
										 findAVObjects();
										 page--;
									}
							}
						});
					 
				 }
			}
			else if(page>0){
				 // Within a batch, stepping back needs only a redraw; at page 0 nothing moves.
				 page--;
				 try {
						setView();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			
			LogUtil.log.e("test", "普通用户："+page);
			break;
		case R.id.right :
			// totalNum-1 is the last question; totalNum stays 0 until the count query returns.
			if(page==totalNum-1){
				 Toast.makeText(this, "您已做完全部题目！", Toast.LENGTH_SHORT).show();
				 break;
			}
			// Slot 999 is the last one in its batch. At page 1999, for example, skipNum becomes 2,
			// a signed-in user's position is saved, and rows 2000-2999 are requested. The setView
			// further down still runs right away against the old batch (its slot 0); the reload's
			// callback renders again once the new batch arrives.
			if(page%1000==999){
				skipNum=(page/1000)+1;
				 progressDialog = ProgressDialog.show(this, "", "数据加载中，请稍后...", true);
				 progressDialog.setCancelable(true);
				 if(AVUser.getCurrentUser()!=null){
					 //保存当前做题进度
						AVQuery<AVUser> query=AVUser.getQuery();
						query.whereEqualTo("objectId", AVUser.getCurrentUser().getObjectId());
						query.findInBackground(new FindCallback<AVUser>() {
							
							@Override
							public void done(List<AVUser> list, AVException e) {
								 if(e==null&&list!=null&&list.size()!=0){
									 list.get(0).put(type+"_current_num",page);
									 //更新done_num
									int doneNum=list.get(0).getInt(type+"_done_num");
									list.get(0).put(type+"_done_num", Math.max(doneNum,page));
									list.get(0).saveInBackground();
									 findAVObjects();
					
								 }
							}
						});
					 
				 }
			}
			
			//逢一题考一下用户是否注册或是付费
			if(vipFlag==0){
				//普通用户
				if(page>=(totalNum*((float)can_do_num/100))){
					Toast.makeText(this, "普通用户已达到最大做题数量，请购买会员！", Toast.LENGTH_SHORT).show();
				}else{
					page++;
				}
				  LogUtil.log.e("test", "普通用户："+page);
			}else if(vipFlag==2){
				if(page>=(totalNum*((float)can_do_num/100))){
					Toast.makeText(this, "未注册用户已达到最大做题数量，请注册！", Toast.LENGTH_SHORT).show();
				}else{
					page++;
				}
				LogUtil.log.e("test", "未注册："+page);
			}else{
				page++;
				LogUtil.log.e("test", "vip："+page);
			}
			// Redraws even when the cap blocked the move, which rewinds audio to the start and
			// collapses the hidden sections.
			try {
				setView();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case R.id.back:
			finish();
			break;
			
		case R.id.mark:
			if(AVUser.getCurrentUser()!=null){
			 // query and post are fields shared by the mark, collect and wrong branches, and each
			 // branch assigns them before use. A subject bookmark is created only when the lookup
			 // for this user and type returns an empty list.
			 query=new AVQuery<AVObject>("CollectionCategory");
			 query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
			 query.whereEqualTo("categoryID", type);
			 query.findInBackground(new FindCallback<AVObject>() {
				
					@Override
					public void done(List<AVObject> list, AVException e) {
						
						//未收藏过该科目则新建收藏
						if(list!=null&&list.size()==0){
							post=new AVObject("CollectionCategory");
							post.put("userID", AVUser.getCurrentUser().getObjectId());
							post.put("categoryID", type);
							post.put("content", type+"词汇");
							post.put("type", type);
							post.put("title", titleParam);
							post.saveInBackground(new SaveCallback() {
								
								@Override
								public void done(AVException e) {
									if(e==null){
										Toast.makeText(WritingPageActivity.this, "收藏科目成功！", Toast.LENGTH_SHORT).show();
										mark.setImageResource(R.mipmap.mark_no);
									}
									
								}
							});
								
						
						}else{
							Toast.makeText(WritingPageActivity.this, "科目已收藏，请勿重复收藏！", Toast.LENGTH_SHORT).show();
						}
						
							
						
					}
				});
			}else{
				Toast.makeText(this, "注册用户才可以享受该服务！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.collect_image:
			if(AVUser.getCurrentUser()!=null){
				// Nothing can be collected until a batch has loaded; page%1000 is the same slot
				// that setView shows.
				if(listRoot.size()==0) break;
			query=new AVQuery<AVObject>("Collection");
			query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
			query.whereEqualTo("questionID", listRoot.get(page%1000).getObjectId());
			query.findInBackground(new FindCallback<AVObject>() {
				
					@Override
					public void done(List<AVObject> list, AVException e) {
						
						//未收藏过该题目则新建收藏
						if(list!=null&&list.size()==0){
							post=new AVObject("Collection");
							post.put("userID", AVUser.getCurrentUser().getObjectId());
							post.put("questionID", listRoot.get(page%1000).getObjectId());
							post.put("content", listRoot.get(page%1000).get("questions"));
							post.put("type", type);
							post.put("title", titleParam);
							post.saveInBackground(new SaveCallback() {
								
								@Override
								public void done(AVException e) {
									if(e==null){
										Toast.makeText(WritingPageActivity.this, "收藏题目成功！", Toast.LENGTH_SHORT).show();
										mark.setImageResource(R.mipmap.mark_no);
									}
									
								}
							});
							
							// The per-type index is updated as soon as the save starts, without
							// waiting for it to finish. A missing index row is created with an
							// incremented collect_num; otherwise the existing row's count is
							// incremented and its name refreshed.
							query = new AVQuery<AVObject>("CollectionIndex");
							query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
							query.whereEqualTo("type", type);
							query.findInBackground(new FindCallback<AVObject>() {
								
								@Override
								public void done(List<AVObject> list, AVException e) {
									if(e==null&&list.size()==0){
										post=new AVObject("CollectionIndex");
										post.put("userID", AVUser.getCurrentUser().getObjectId());
										post.put("type", type);
										post.put("name", titleParam);
										post.increment("collect_num");
										post.saveInBackground();
										
									}else if(e==null){
										list.get(0).put("name", titleParam);
										list.get(0).increment("collect_num");
										list.get(0).saveInBackground();
									}
									
								}
							});
							
								
						
						}else{
							Toast.makeText(WritingPageActivity.this, "题目已收藏，请勿重复收藏！", Toast.LENGTH_SHORT).show();
						}
						
							
						
					}
				});
		}else{
			Toast.makeText(this, "注册用户才可以享受该服务！", Toast.LENGTH_SHORT).show();
		}
		
			break;

		case R.id.note_image:
			if(AVUser.getCurrentUser()!=null){
				// NoteDialog saves the note against the question at page%1000 and relies on a
				// signed-in user.
				NoteDialog dialog=new NoteDialog(this);
				dialog.setTitle("新建笔记");
				dialog.setCancelable(false);
				dialog.show();
				// This is applied after show(), so the dialog's window already exists; its
				// attributes are copied, then widened to full screen width with content height.
				WindowManager.LayoutParams lp=new WindowManager.LayoutParams();
				Window window=dialog.getWindow();
				lp.copyFrom(window.getAttributes());
				lp.width=WindowManager.LayoutParams.MATCH_PARENT;
			    lp.height=WindowManager.LayoutParams.WRAP_CONTENT;
				window.setAttributes(lp);
			}else{
				Toast.makeText(this, "注册用户才可以享受该服务！", Toast.LENGTH_SHORT).show();
			}
		
			break;	
		case R.id.add_wrong_image:
			if(AVUser.getCurrentUser()!=null){
				if(listRoot.size()==0) break;
				// Same pattern as collecting: the record is added only if this user has none for
				// the question shown.
				query=new AVQuery<AVObject>("Wrong");
				query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
				query.whereEqualTo("questionID", listRoot.get(page%1000).getObjectId());
				query.findInBackground(new FindCallback<AVObject>() {
					
						@Override
						public void done(List<AVObject> list, AVException e) {
			                  
							//未记录过该错题则新建记录
							if(list!=null&&list.size()==0){
								post=new AVObject("Wrong");
								post.put("userID", AVUser.getCurrentUser().getObjectId());
								post.put("questionID", listRoot.get(page%1000).getObjectId());
								post.put("content", listRoot.get(page%1000).get("questions"));
								post.put("type", type);
								post.put("title", titleParam);
								post.saveInBackground(new SaveCallback() {
									
									@Override
									public void done(AVException e) {
										if(e==null){
											Toast.makeText(WritingPageActivity.this, "添加错题纪录成功！", Toast.LENGTH_SHORT).show();
											// The user's per-type wrong counter is incremented
											// only after the Wrong record saves; showProgress
											// later reads it as wrongNum.
											AVUser.getCurrentUser().increment(type+"_wrong_num");
											
											AVUser.getCurrentUser().saveInBackground();
											
										}
										
									}
								});
								
								// The per-type wrong tally is created or incremented as soon as
								// the save starts, in the same way as CollectionIndex.
								query = new AVQuery<AVObject>("WrongCategory");
								query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
								query.whereEqualTo("type", type);
								query.findInBackground(new FindCallback<AVObject>() {
									
									@Override
									public void done(List<AVObject> list, AVException e) {
										if(e==null&&list.size()==0){
											post=new AVObject("WrongCategory");
											post.put("userID", AVUser.getCurrentUser().getObjectId());
											post.put("type", type);
											post.put("name", titleParam);
											post.increment("wrong_num");
											post.saveInBackground();
											
										}else if(e==null){
											list.get(0).put("name", titleParam);
											list.get(0).increment("wrong_num");
											list.get(0).saveInBackground();
										}
										
									}
								});
								
								
								
							
							}else{
								 Toast.makeText(WritingPageActivity.this, "错题已添加纪录，无需重复添加", Toast.LENGTH_SHORT).show();
							}
							
								
							
						}
				});
			}else{
				Toast.makeText(this, "注册用户才可以享受该服务！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.tools_relative_hide:
			 // Tapping the strip reveals the toolbar and arms timerTask to hide it again after 3
			 // seconds via message 4661. The strip is hidden while the toolbar shows, so it cannot
			 // be tapped again and schedule the same task twice.
			 tools_relative_hide.setVisibility(View.GONE);
			 tools_relative.setVisibility(View.VISIBLE); 
			 timer.schedule(timerTask, 3000); 	
			break;
			
		case R.id.types_relative:
			// Each header tap flips its flag, showing both text and title on 1 and hiding them on
			// 0; setView does not reset these flags.
			types_flag=(types_flag+1)%2;
			types.setVisibility(types_flag==0?View.GONE:View.VISIBLE);
			types_title.setVisibility(types_flag==0?View.GONE:View.VISIBLE);
			break;
		case R.id.questions_relative:
			questions_flag=(questions_flag+1)%2;
			questions_title.setVisibility(questions_flag==0?View.GONE:View.VISIBLE);
			questions.setVisibility(questions_flag==0?View.GONE:View.VISIBLE);
			
			break;
		case R.id.sound_text_relative:
			sound_text_flag=(sound_text_flag+1)%2;
			sound_text_title.setVisibility(sound_text_flag==0?View.GONE:View.VISIBLE);
			sound_text.setVisibility(sound_text_flag==0?View.GONE:View.VISIBLE);
			break;
		case R.id.keys_relative:
			keys_flag=(keys_flag+1)%2;
			keys_title.setVisibility(keys_flag==0?View.GONE:View.VISIBLE);
			keys.setVisibility(keys_flag==0?View.GONE:View.VISIBLE);
			break;
		case R.id.details_relative:
			details_flag=(details_flag+1)%2;
			details_title.setVisibility(details_flag==0?View.GONE:View.VISIBLE);
			details.setVisibility(details_flag==0?View.GONE:View.VISIBLE);
		
			break;
		case R.id.others_relative:
			others_flag=(others_flag+1)%2;
			others.setVisibility(others_flag==0?View.GONE:View.VISIBLE);
			others_title.setVisibility(others_flag==0?View.GONE:View.VISIBLE);
			break;
		case R.id.all_relative:
			// Shows every section's text and, for titles, applies setView's non-empty rule to the
			// slot setView last rendered.
			if(listRoot.size()==0) break;
			
			  types.setVisibility(View.VISIBLE);
			  questions.setVisibility(View.VISIBLE);
			  keys.setVisibility(View.VISIBLE);
			  sound_text.setVisibility(View.VISIBLE);
			  details.setVisibility(View.VISIBLE);
			  others.setVisibility(View.VISIBLE);
			  
		      types_title.setVisibility(listRoot.get(position).getString("types")!=null&&listRoot.get(position).getString("types").length()!=0?View.VISIBLE:View.GONE); 
		      questions_title.setVisibility(listRoot.get(position).getString("questions")!=null&&listRoot.get(position).getString("questions").length()!=0?View.VISIBLE:View.GONE);
		      sound_text_title.setVisibility(listRoot.get(position).getString("tapescripts")!=null&&listRoot.get(position).getString("tapescripts").length()!=0?View.VISIBLE:View.GONE);
		      details_title.setVisibility(listRoot.get(position).getString("details")!=null&&listRoot.get(position).getString("details").length()!=0?View.VISIBLE:View.GONE);
		      others_title.setVisibility(listRoot.get(position).getString("others")!=null&&listRoot.get(position).getString("others").length()!=0?View.VISIBLE:View.GONE);
		      keys_title.setVisibility(listRoot.get(position).getString("keys")!=null&&listRoot.get(position).getString("keys").length()!=0?View.VISIBLE:View.GONE);
			  break;
			  
		default:
			break;
		}
	}
	
	
	//使用定时器，实现计时的功能
	private Handler customHandler=new Handler();
	/**
	 * Body of the polling thread started by each play tap. It spins on start_flag rather than
	 * waiting on the player.
	 */
	private Runnable runnable=new Runnable(){
		@Override
		public void run() {
		    try{  
		    	 
		    	  // The loop ends once start_flag leaves 1: on pause, in setView, or in onDestroy.
		    	  // Seek bar progress is set only while the player reports that it is playing.
		    	  while (start_flag == 1) {
					 if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					       mSeekBar.setProgress(mediaPlayer.getCurrentPosition());
					 }
				}
				 }catch (Exception e){
				   e.printStackTrace();
			     }
					     
					 
		}
		
   };
   
  	private long startTime=0;
	long timeInMilliseconds=0;
	long timeSwapBuff=0;
	long updatedTime=0;
	/**
	 * Reposts itself every 1000 ms. For example, 3,725,000 ms elapsed gives secs 3725, mins 62 and
	 * hours 1, then secs becomes 5; mins is not reduced modulo 60.
	 */
	private Runnable updateTimerThread=new Runnable(){
		@Override
		public void run() {
			timeInMilliseconds=SystemClock.uptimeMillis()-startTime;
			// Nothing in this class changes timeSwapBuff from 0, so updatedTime equals the elapsed
			// time.
			updatedTime=timeSwapBuff+timeInMilliseconds;
			int secs=(int)(updatedTime/1000);
			int mins=secs/60;
			int hours=mins/60;
			secs=secs%60;
			customHandler.postDelayed(this, 1000);
			
		}
   };
	

	
	private AVObject post;
	private AVQuery<AVObject> query;
	/**
	 * Starts three independent background queries whose callbacks may arrive in any order: the
	 * batch at skipNum, the DoneQuestion record, and the row count that triggers showProgress.
	 * Callers must set skipNum first, and setView reads page only when the batch arrives.
	 */
	public void findAVObjects(){
		//得到对应分类的Root对象
		AVQuery<AVObject> questionQuery = new AVQuery<AVObject>(type);
		// skipNum 2 loads rows 2000-2999; the limit of 1000 matches the page%1000 slot arithmetic
		// used everywhere else.
		questionQuery.skip(skipNum*1000);
		questionQuery.limit(1000);
		questionQuery.findInBackground(new FindCallback<AVObject>() {
			
				@Override
				public void done(List<AVObject> list, AVException e) {
					if(e==null){
						listRoot=list;
						try {
							setView();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						// The loading dialog is dismissed only here, after a batch loads
						// successfully.
						progressDialog.dismiss();

					}
					else{
						Log.e("test", e+"写作页面");
					}
					
				}

				
		});
	   //对DoneQuestion进行初始化
	   AVQuery<AVObject> doneQuestionQuery= new AVQuery<AVObject>("DoneQuestion");
	   // Guests query by type alone, and the callback creates a record only for a signed-in user
	   // who has none for this type.
	   if(AVUser.getCurrentUser()!=null){
		   doneQuestionQuery.whereEqualTo("userId", AVUser.getCurrentUser().getObjectId());
	   }
	   doneQuestionQuery.whereEqualTo("type", type);
	   doneQuestionQuery.findInBackground(new FindCallback<AVObject>() {
		
			@Override
			public void done(List<AVObject> list, AVException e) {
				if(e==null&&list!=null&&list.size()==0&&AVUser.getCurrentUser()!=null){
					 AVObject doneQuestion=new AVObject("DoneQuestion");
					 doneQuestion.put("userId", AVUser.getCurrentUser().getObjectId());
					 doneQuestion.put("type", type);
					 doneQuestion.put("name", titleParam);
					 doneQuestion.saveInBackground();
				}
				
			}
	   });
				
	   //得到对应分类的Root对象的总数
	   AVQuery<AVObject> countQuery=new AVQuery<AVObject>(type);				
       // 做题进度条显示相关
		countQuery.countInBackground(new CountCallback() {
			
			@Override
			public void done(int count, AVException e) {
				if (e == null) {
					// totalNum must be set before showProgress runs, because it divides by
					// totalNum for the bar weights.
					totalNum=count;	
					showProgress();
					
				}
			}
		});
       			
   	}
	
	/**
	 * For signed-in users only: reads this type's counters and isVip, then sends message 4660 to
	 * the handler and resizes the four progress segments.
	 */
	public void showProgress(){
		if(AVUser.getCurrentUser()!=null){
			
			//当用户登录之后，开始进行数据更新展示   				 
			AVQuery<AVUser> query=AVUser.getQuery();
			query.whereEqualTo("objectId", AVUser.getCurrentUser().getObjectId());
			query.findInBackground(new FindCallback<AVUser>() {
				
				@Override
				public void done(List<AVUser> list, AVException e) {
	    			if(e==null&&list!=null&&list.size()!=0){
		    			wrongNum=list.get(0).getInt(type+"_wrong_num");
		    			doneNum=list.get(0).getInt(type+"_done_num");
		    			vipFlag=list.get(0).getInt("isVip");
		    			// isVip replaces vipFlag, and a value of 0 hides the note button.
		    			note_image.setVisibility(vipFlag==0? View.INVISIBLE : View.VISIBLE);

		    			//拿到相关数据之后，发送消息通知进度条更新
		    			handler.sendEmptyMessage(4660);
		    			//设置进度条
		    			LinearLayout.LayoutParams param1=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, ((float)wrongNum)/totalNum);
		    			LinearLayout.LayoutParams param2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, ((float)doneNum)/totalNum);
		    			LinearLayout.LayoutParams param3=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, ((float)MainActivity.can_do_num)/100);
		    			LinearLayout.LayoutParams param4=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, ((float)(100-MainActivity.can_do_num))/100);
		    			wrong.setLayoutParams(param1);
		    			done.setLayoutParams(param2);
		    			undone.setLayoutParams(param3);
		    			todo.setLayoutParams(param4);
	    			}

				}
			});
			
		}
	}
	
		public void setView() throws IOException{
			pic.setVisibility(View.GONE);
			// For any non-negative page this equals page%1000: 2345 gives 345, and 999 stays 999.
			position=(page>=1000?page%1000:page);
			LogUtil.log.e("test","进来了吗？？？");
			
			Log.e("test", "进不来吗？");
			  // Returns with the previous content still shown when position equals the batch size,
			  // for example an empty batch at position 0.
			  if(position==listRoot.size()||position<0){
				 return; 
			  }
			  
			  // Each section row appears only when its field is a non-empty string. The audio row
			  // is decided by "audios" here, while playback below uses the "audio_file"
			  // attachment.
			  types_relative.setVisibility(listRoot.get(position).getString("types")!=null&&listRoot.get(position).getString("types").length()!=0?View.VISIBLE:View.GONE);
			  sound_relative.setVisibility(listRoot.get(position).getString("audios")!=null&&listRoot.get(position).getString("audios").length()!=0?View.VISIBLE:View.GONE);
			  sound_text_relative.setVisibility(listRoot.get(position).getString("tapescripts")!=null&&listRoot.get(position).getString("tapescripts").length()!=0?View.VISIBLE:View.GONE);
			  paper_relative.setVisibility(listRoot.get(position).getString("paper")!=null&&listRoot.get(position).getString("paper").length()!=0?View.VISIBLE:View.GONE);
			  questions_relative.setVisibility(listRoot.get(position).getString("questions")!=null&&listRoot.get(position).getString("questions").length()!=0?View.VISIBLE:View.GONE);
			  keys_relative.setVisibility(listRoot.get(position).getString("keys")!=null&&listRoot.get(position).getString("keys").length()!=0?View.VISIBLE:View.GONE);
			  details_relative.setVisibility(listRoot.get(position).getString("details")!=null&&listRoot.get(position).getString("details").length()!=0?View.VISIBLE:View.GONE);
			  others_relative.setVisibility(listRoot.get(position).getString("others")!=null&&listRoot.get(position).getString("others").length()!=0?View.VISIBLE:View.GONE);
			  translation_relative.setVisibility(listRoot.get(position).getString("translations")!=null&&listRoot.get(position).getString("translations").length()!=0?View.VISIBLE:View.GONE);
			  types_title.setVisibility(listRoot.get(position).getString("types")!=null&&listRoot.get(position).getString("types").length()!=0?View.VISIBLE:View.GONE);
			  questions_title.setVisibility(listRoot.get(position).getString("questions")!=null&&listRoot.get(position).getString("questions").length()!=0?View.VISIBLE:View.GONE);
			  // These four titles start hidden with their texts collapsed below; the header
			  // toggles or show-all bring them back.
			  details_title.setVisibility(View.INVISIBLE);
			  others_title.setVisibility(View.INVISIBLE);
			  sound_text_title.setVisibility(View.INVISIBLE);
			  keys_title.setVisibility(View.INVISIBLE);
			 AVFile audioFile=listRoot.get(position).getAVFile("audio_file");
			 // With no attachment, the URI is built from an empty string, which leads to the
			 // no-audio branch.
			 String audioUrl=audioFile==null?"":audioFile.getUrl();
		     Uri audioUri=Uri.parse(audioUrl);
		     
		     //处理图片显示问题，借助ImageLoader工具
		     if(listRoot.get(position).getAVFile("picture_file")!=null){
		    	 pic.setVisibility(View.VISIBLE);
		    	 // The loader is initialised for every picture. The tap handler reads position
		    	 // when tapped, so it opens the picture of whichever question is shown at that
		    	 // moment.
		    	 ImageLoaderConfiguration configuration=ImageLoaderConfiguration.createDefault(this);
		    	 ImageLoader.getInstance().init(configuration);
		    	 ImageLoader.getInstance().displayImage(listRoot.get(position).getAVFile("picture_file").getUrl(), pic,StatusUtils.normalImageOptions);
		    	 //点击图片打开大图查看
		    	 pic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						intent=new Intent("android.intent.action.ViewPic");
						intent.putExtra("path", listRoot.get(position).getAVFile("picture_file").getUrl());
						startActivity(intent);
					}
				});
		     }
		     // Every question starts paused; setting start_flag to 0 also ends any running
		     // seek-bar polling thread.
		     start_flag=0;
		     start.setImageResource(R.mipmap.start);
		     if(audioUri.toString()!=null&&audioUri.toString().length()!=0){
		    	 sound_icon_relative.setVisibility(View.VISIBLE);
				 sound_title_relative.setVisibility(View.VISIBLE);
				 // reset returns the player to the idle state, the only state in which
				 // setDataSource is accepted, so the previous question's audio is dropped first.
				 // prepare is synchronous: setView waits until the stream is ready, then sets the
				 // seek bar range to the duration.
				 mediaPlayer.reset();
		    	 try {
		    		 mediaPlayer.setDataSource(this, audioUri);
		    		 mediaPlayer.prepare(); 
			    	 mSeekBar.setMax(mediaPlayer.getDuration());
		    	 } catch (IOException e) {
		    		 e.printStackTrace();
		    	 }
		     }else{
		    	 sound_icon_relative.setVisibility(View.GONE);
				 sound_title_relative.setVisibility(View.GONE);
				 mediaPlayer.reset();
		     }
		     
		    //切换内容
		    types.setText(listRoot.get(position).getString("types"));
			questions.setText(listRoot.get(position).getString("questions"));
			//对应音频页面中的听力原文
			sound_text.setText(listRoot.get(position).getString("tapescripts"));
			Log.e("test", sound_text.getText().toString()+"没有内容");
			keys.setText(listRoot.get(position).getString("keys"));
			details.setText(listRoot.get(position).getString("details"));
			others.setText(listRoot.get(position).getString("others"));
			// Keys, details, others and the transcript start collapsed for every question; the
			// types and questions texts keep whatever visibility they already had.
			keys.setVisibility(View.GONE);
			details.setVisibility(View.GONE);
			others.setVisibility(View.GONE);
			sound_text.setVisibility(View.GONE);
			// Scrolls to the top so each new question is read from its beginning.
			scroll.fullScroll(ScrollView.FOCUS_UP);
			
		}

	/**
	 * The position is saved asynchronously, so the callback can run after the activity is gone.
	 * Unlike the page-crossing saves, done_num here counts the current question too: leaving at
	 * page 41 stores at least 42.
	 */
	@Override
	protected void onDestroy() {
		//当退出程序保存数据
		if(AVUser.getCurrentUser()!=null){
			AVQuery<AVUser> query=AVUser.getQuery();
			query.whereEqualTo("objectId", AVUser.getCurrentUser().getObjectId());
			query.findInBackground(new FindCallback<AVUser>() {
				
				@Override
				public void done(List<AVUser> list, AVException e) {
					if(e==null&&list!=null&&list.size()!=0){
						 //根据当前的做题数量，更新已经做的题目
						list.get(0).put(type+"_current_num",page);
						
						//更新done_num
						int doneNum=list.get(0).getInt(type+"_done_num");
						list.get(0).put(type+"_done_num", Math.max(doneNum,page+1));
						list.get(0).saveInBackground();
					}
					
				}
			});
		}
		// Stops the tick, both timers and the polling thread (via start_flag) before the player is
		// released.
		customHandler.removeCallbacks(updateTimerThread);
		timer.cancel();
		timerTiming.cancel();
		start_flag=0;
		mediaPlayer.release();
		super.onDestroy();
	}

	
	/**
	 * Inner dialog that reads the activity's listRoot, page, type and titleParam, so a save refers
	 * to whichever question is current when Save is tapped.
	 */
	class NoteDialog extends Dialog{
		
        public NoteDialog(Context context) {
        	super(context);
		}
        @Override
        protected void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);
        	init();
        }
        
        public void init(){
        	View view = LayoutInflater.from(getContext()).inflate(R.layout.note_dialog, null);
        	setContentView(view);
        	final EditText note=(EditText)view.findViewById(R.id.note);
        	TextView cancel=(TextView)view.findViewById(R.id.cancle);
        	cancel.setOnClickListener(new View.OnClickListener(){
        		@Override
        		public void onClick(View v) {
        		    NoteDialog.this.dismiss();
        		}
        		
        	});
        	TextView save=(TextView)view.findViewById(R.id.save);
        	save.setOnClickListener(new View.OnClickListener(){
        		@Override
        		public void onClick(View v) {
        			// With no batch loaded there is no question to attach the note to. The
        			// duplicate check below matches on user and question, not on type.
        			if(listRoot.size()==0) return;
        			//保存笔记
        			if(note.getText().toString().length()==0){
        				Toast.makeText(WritingPageActivity.this, "新建笔记不能为空", Toast.LENGTH_SHORT).show();
        			}else{
        				//根据题号,确定用户是否建立过笔记，如果新建过，提示不能重复建立
        				AVQuery<AVObject> query=new AVQuery<AVObject>("Note");
        				query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
        				query.whereEqualTo("questionID", listRoot.get(page%1000).getObjectId());
        				query.findInBackground(new FindCallback<AVObject>(){

							@Override
							public void done(List<AVObject> list, AVException e) {
								if(list!=null&&list.size()==0){
									//第一次建立则存储
									 AVObject post=new AVObject("Note");
									 post.put("userID", AVUser.getCurrentUser().getObjectId());
									 post.put("note", note.getText().toString());
									 post.put("type", type);
									 // The note's name is taken from the question's types text.
									 post.put("name", listRoot.get(page%1000).get("types"));
									 post.put("questionID", listRoot.get(page%1000).getObjectId());
									 post.saveInBackground(new SaveCallback() {
										@Override
										public void done(AVException e) {
											if(e==null){
												Toast.makeText(WritingPageActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
												// The dialog closes only once the save succeeds; on
												// failure it stays open with the text intact.
												NoteDialog.this.dismiss();
											}
										}
										 
									 });
										// NoteCategory keeps a per-user, per-type note count,
										// incremented right after the note save starts rather than
										// after it succeeds.
										AVQuery<AVObject> query=new AVQuery<AVObject>("NoteCategory");
										query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
										query.whereEqualTo("type", type);
										query.findInBackground(new FindCallback<AVObject>() {
											
											@Override
											public void done(List<AVObject> list, AVException e) {
												if(e==null&&list.size()==0){
													AVObject post=new AVObject("NoteCategory");
													post.put("userID", AVUser.getCurrentUser().getObjectId());
													post.put("type", type);
													post.put("name", titleParam);
													post.increment("note_num");
													post.saveInBackground();
													
												}else if(e==null){
													list.get(0).increment("note_num");
													list.get(0).saveInBackground();
												}
												
											}
										});
										
										
									 
								}else{
									 //如果再次建立,则提示不需要建立
									  Toast.makeText(WritingPageActivity.this, R.string.dialog, Toast.LENGTH_SHORT).show();
								}
								
								
							}
        				});
        			}
        		}
        	});
        }
	}				


}
