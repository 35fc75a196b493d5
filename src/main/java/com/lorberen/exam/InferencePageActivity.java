/*
 * Shows one question at a time from the cloud class named by the "type" extra. Questions load in
 * chunks of 1000, and the reader's position, progress and limits are kept in fields of the current
 * user's record. onCreate reads the saved position, then findAVObjects fetches the chunk, a
 * DoneQuestion marker and the total count. The chunk callback calls setView, and the count
 * callback calls showProgress, which posts a message to the Handler that redraws the progress
 * text. Left and right clicks move page, reload a neighbouring chunk at chunk edges and write the
 * position back to the user record, as onDestroy also does. Other clicks toggle sections, resize
 * text, and create Collection, Wrong and Note rows together with per-type counter rows.
 */
package com.lorberen.exam;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every clickable view wired up in onCreate passes this activity as its listener, so all taps
 * arrive at the single onClick switch and are told apart by view id.
 */
public class InferencePageActivity extends Activity implements View.OnClickListener {
    private ImageButton back;
    private ImageView small_image;
    private ImageView big_image;
    private ImageView note_image;
    private ImageView collect_image;
    private ImageView add_wrong_image;
    private TextView title;
    private ImageButton mark;
    private RelativeLayout paper_relative;
    private RelativeLayout questions_relative;
    private RelativeLayout all_relative;
    private RelativeLayout sound_relative;
    private RelativeLayout sound_text_relative;
    private RelativeLayout keys_relative;
    private RelativeLayout details_relative;
    private RelativeLayout others_relative;
    private RelativeLayout types_relative;
    private RelativeLayout tools_relative;
    private RelativeLayout translation_relative;
    private ScrollView scroll;

    private TextView types_title;
    private TextView keys_title;
    private TextView details_title;
    private TextView others_title;
    private TextView translations_title;
    private TextView questions_title;

    /**
     * Each flag flips between 0 and 1 on its own button. The big and small buttons keep separate
     * flags, so one of them can switch back to normal size after the other has changed it.
     */
    private int smallFlag=0;
    private int bigFlag=0;
    private RelativeLayout left;
    private RelativeLayout right;
    /**
     * Set to 2 in onCreate and replaced by the user's isVip value in showProgress. The right
     * button caps progress when this is 0 or 2 and lets page grow freely for any other value.
     */
    private int vipFlag;
    private TextView types;
    private TextView translations;
    private TextView questions;
    private TextView keys;
    private TextView details;
    private TextView others;
    private RelativeLayout tools_relative_hide;

    private Dialog progressDialog;
    private Handler handler;

    /**
     * Both fields are shared by several click handlers and are overwritten inside their nested
     * callbacks, so each handler builds a fresh query or object before using them.
     */
    private AVQuery<AVObject> query;
    private AVObject post;

    /**
     * Holds the currently loaded chunk of up to 1000 question rows. Every lookup indexes it with
     * page%1000 or position, never with page itself.
     */
    private List<AVObject> listRoot;
    /**
     * Both the name of the cloud class the questions are read from and the prefix of the
     * per-subject user fields such as type+"_current_num" and type+"_done_num".
     */
    private String type;
    /**
     * Absolute question index across the whole class. For example, page 2345 lives in chunk 2
     * (skipNum 2) at index 345 of listRoot.
     */
    private int page=0;

    /**
     * Each Timer is cancelled and rebuilt with a new task in the Handler, because a cancelled
     * java.util.Timer cannot schedule again and a TimerTask can be scheduled only once.
     */
    private TimerTask timerTask, timerTaskTiming;
    private Timer timer,timerTiming;

    private int time_flag=0;

    private TextView progress_text;
    private TextView total_text;
    /**
     * totalNum comes from the count query in findAVObjects. doneNum and wrongNum come from the
     * user record in showProgress, and skipNum is the chunk index passed to the question query.
     */
    private int totalNum;
    private int doneNum;
    private int wrongNum;
    private int skipNum;
    /**
     * Index of the shown question inside listRoot, recomputed by setView from page. The "all"
     * button reads it.
     */
    private int position;
    private String titleParam;

    /**
     * Section visibility flags: 1 means shown, 0 means hidden. questions_flag starts at 1 because
     * setView shows the question text, so the first tap hides it.
     */
    private int types_flag=0;
    private int questions_flag=1;
    private int keys_flag=0;
    private int details_flag=0;
    private int others_flag=0;
    private int translation_flag=0;
    private int paper_flag=0;
    /**
     * Percentage of totalNum the user may step through with the right button. It is read from the
     * user record, or set to 10 for users who are not signed in.
     */
    private int can_do_num;
    private RelativeLayout done;
    private RelativeLayout undone;
    private RelativeLayout todo;
    private RelativeLayout wrong;
    private Intent intent;

    /**
     * Stopwatch state for updateTimerThread: startTime is the uptime at creation, and the elapsed
     * time is timeSwapBuff plus the time since startTime.
     */
    private long startTime = 0L;
    private Handler customHandler = new Handler();
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inference_page);
        intent=getIntent();
        title = (TextView) findViewById(R.id.title);
        // The title extra is shown in the header and also copied into the title or name field of
        // every Collection, Wrong, CollectionIndex and DoneQuestion row created here.
        titleParam=intent.getStringExtra("title").toString();
        title.setText(titleParam);

        // Uses uptimeMillis so the stopwatch is not affected by wall-clock changes.
        startTime = SystemClock.uptimeMillis();

        // Everything that follows depends on type, because it selects both the question table and
        // the user fields.
        type= intent.getStringExtra("type").toString();

        types_title = (TextView) findViewById(R.id.types_title);
        keys_title  = (TextView) findViewById(R.id.keys_title);
        details_title = (TextView) findViewById(R.id.details_title);
        others_title = (TextView) findViewById(R.id.others_title);
        translations_title = (TextView) findViewById(R.id.translations_title);
        questions_title = (TextView) findViewById(R.id.questions_title);

        big_image = (ImageView) findViewById(R.id.big_image);
        big_image.setOnClickListener(this);
        small_image = (ImageView) findViewById(R.id.small_image);
        small_image.setOnClickListener(this);
        note_image = (ImageView) findViewById(R.id.note_image);
        note_image.setOnClickListener(this);
        collect_image = (ImageView) findViewById(R.id.collect_image);
        collect_image.setOnClickListener(this);
        progress_text=(TextView)findViewById(R.id.progress_text);
        total_text=(TextView)findViewById(R.id.total_text);

        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);

        add_wrong_image = (ImageView) findViewById(R.id.add_wrong_image);
        add_wrong_image.setOnClickListener(this);

        mark = (ImageButton) findViewById(R.id.mark);//收藏类别
        mark.setOnClickListener(this);

        left=(RelativeLayout)findViewById(R.id.left);
        left.setOnClickListener(this);
        right=(RelativeLayout)findViewById(R.id.right);
        right.setOnClickListener(this);
        wrong=(RelativeLayout)findViewById(R.id.wrong);

        tools_relative = (RelativeLayout) findViewById(R.id.tools_relative);
        tools_relative_hide=(RelativeLayout)findViewById(R.id.tools_relative_hide);
        tools_relative_hide.setOnClickListener(this);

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


        //进度值显示
        done=(RelativeLayout)findViewById(R.id.done);
        undone=(RelativeLayout)findViewById(R.id.undone);
        todo=(RelativeLayout)findViewById(R.id.todo);
        //用户需显示的内容
        types=(TextView)findViewById(R.id.types);
        questions=(TextView)findViewById(R.id.questions);
        translations=(TextView)findViewById(R.id.translations);
        keys=(TextView)findViewById(R.id.keys);
        details=(TextView)findViewById(R.id.details);
        others=(TextView)findViewById(R.id.others);


        listRoot = new ArrayList<AVObject>();

        scroll=(ScrollView)findViewById(R.id.scroll);

        // This dialog is dismissed only in the chunk callback of findAVObjects, once questions
        // arrive.
        progressDialog = ProgressDialog.show(InferencePageActivity.this, "", "数据加载中，请稍后...", true);
        progressDialog.setCancelable(true);

        //判断用户是否注册
        if (AVUser.getCurrentUser()!=null){
            AVQuery<AVUser> query = AVUser.getQuery();
            query.whereEqualTo("mobilePhoneNumber", AVUser.getCurrentUser().getMobilePhoneNumber());
            query.findInBackground(new FindCallback<AVUser>() {
                @Override
                public void done(List<AVUser> list, AVException e) {
                    if (e == null && list != null && list.size() != 0) {
                        // The saved absolute position. With 1500 stored, skipNum becomes 1 and the
                        // chunk holding questions 1000 to 1999 is loaded.
                        page = list.get(0).getInt(type + "_current_num");
                        skipNum = page / 1000;
                        can_do_num=list.get(0).getInt("can_do_num");
                        // findAVObjects is called inside the callback so that page, skipNum and
                        // can_do_num are already set when the chunk query is built.
                        findAVObjects();


                        list.get(0).getInt("isVip");
                    } else {
                        Log.e("test", "阅读页面验证用户出错" + e);
                    }
                }
            });
            // The toolbar starts hidden. Signed-in users get the hide handle that brings it back,
            // while other users get neither.
            tools_relative.setVisibility(View.GONE);
            tools_relative_hide.setVisibility(View.VISIBLE);
        }else {
            //未注册用户默认设置
            page = 0;
            skipNum=0;
            can_do_num=10;
            findAVObjects();
            tools_relative.setVisibility(View.GONE);
            tools_relative_hide.setVisibility(View.GONE);
        }

        // Runs on the main thread, so background Timer tasks and cloud callbacks send messages
        // here instead of touching views directly.
        handler=new Handler(){

            @Override
            public void handleMessage(Message msg) {
                // Redraws the counters. With MainActivity.can_do_num 30, totalNum 500 and doneNum
                // 40, the remaining count is (int)(0.3*500-40) = 110.
                if (msg.what==0x1234){
                    // This uses the static MainActivity.can_do_num, while the right-button limit
                    // uses this class's own can_do_num field.
                    progress_text.setText("做错"+wrongNum+"/已做"+doneNum+"/还可做"+(int)(MainActivity.can_do_num/100.f*totalNum-doneNum));
                    // Locale.US fixes the decimal separator as a dot so Float.parseFloat can read
                    // the result. For example, 40 of 500 gives 8.0, formatted "8.0" and shown as
                    // "8.0%". A zero totalNum shows 0.0 instead of dividing by zero.
                    DecimalFormat df = new DecimalFormat("##.0", new DecimalFormatSymbols(Locale.US));    //格式化
                    total_text.setText(Float.parseFloat(df.format(totalNum==0?0:(float)doneNum/totalNum*100))+"%  共"+totalNum+"题");
                }else if(msg.what==0x1235) {
                    // The toolbar auto-hide fires here three seconds after the handle was tapped.
                    // A new Timer and TimerTask are prepared so the next tap on the handle can
                    // schedule again.
                    tools_relative.setVisibility(View.GONE);
                    tools_relative_hide.setVisibility(View.VISIBLE);
                    timer.cancel();
                    timer=null;
                    timer=new Timer();
                    timerTask=new TimerTask() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(0x1235);
                        }
                    };
                }else if (msg.what==0x1236){
                    // Same rebuild pattern for the second timer, whose task sends this message to
                    // itself.
                    timerTiming.cancel();
                    timerTiming=null;
                    timerTiming=new Timer();
                    timerTaskTiming=new TimerTask() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(0x1236);
                        }
                    };
                }
                // Passing the message on keeps the default Handler behaviour after the custom
                // branches.
                super.handleMessage(msg);
            }
        };

        // Starts every session as the "not registered" tier. showProgress replaces it for
        // signed-in users once their record arrives.
        vipFlag=2;
        // The first task and timer are only created here. The tools handle click schedules them
        // with a three second delay.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0x1235);
            }
        };
        timer=new Timer();

        timerTaskTiming = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0x1236);
            }
        };
        timerTiming=new Timer();
        // Starts the stopwatch loop at once. onDestroy removes it with removeCallbacks.
        customHandler.postDelayed(updateTimerThread, 0);


    }

    //开始计时
    private Runnable updateTimerThread = new Runnable()      {

        public void run()       {

            // Elapsed time since onCreate plus any earlier stored span in timeSwapBuff.
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            // Splits milliseconds into clock parts. For example, 3725000 ms gives 3725 secs, 62
            // mins and 1 hour, and secs then becomes 3725 % 60 = 5.
            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            int hours=mins/60;

            secs = secs % 60;

            // Re-posting itself every 1000 ms keeps the loop running on the main thread until
            // onDestroy removes it.
            customHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.left:
                // Stepping back from the first question of a chunk needs the previous chunk
                // reloaded.
                if (page%1000==0&&page>0){
                    // For example, stepping left from page 2000 selects chunk 1 (questions 1000 to
                    // 1999) for reload.
                    skipNum=page/1000-1;
                    progressDialog = ProgressDialog.show(InferencePageActivity.this, "", "数据加载中，请稍后...", true);
                    progressDialog.setCancelable(true);
                    // The reload and the position save both happen inside the user lookup
                    // callback, so they run only for signed-in users.
                    if (AVUser.getCurrentUser() != null) {
                        AVQuery<AVUser> query = AVUser.getQuery();
                        query.whereEqualTo("mobilePhoneNumber", AVUser.getCurrentUser().getMobilePhoneNumber());
                        query.findInBackground(new FindCallback<AVUser>() {
                            @Override
                            public void done(List<AVUser> list, AVException e) {
                                if (e == null && list != null && list.size() != 0) {
                                    // The current page is saved before moving. The done count only
                                    // grows, through Math.max, so stepping back never lowers it.
                                    list.get(0).put(type + "_current_num", page);
                                    int doneNum = list.get(0).getInt(type + "_done_num");
                                    list.get(0).put(type + "_done_num", Math.max(doneNum, page));
                                    list.get(0).saveInBackground();
                                    // findAVObjects is asynchronous, so page-- takes effect before
                                    // the new chunk arrives. Its callback then calls setView with
                                    // the decremented page, for example 1999 at position 999.
                                    findAVObjects();
                                    page--;
                                }
                            }
                        });
                    }
                } else if(page>0){
                    // Inside a chunk, moving back needs no loading. At page 0 nothing happens.
                    page--;
                    setView();
                }
                LogUtil.log.e("test", "普通用户："+page);
                break;
            case R.id.right:
                // The last question of the whole class ends forward movement with a toast.
                if (page==totalNum-1){
                    Toast.makeText(this,"您已做完全部题目！", Toast.LENGTH_SHORT).show();
                }else {
                    // Index 999 is the last slot of a chunk, so the next step needs the following
                    // chunk. For example, page 1999 sets skipNum 2.
                    if (page%1000==999){
                        skipNum=page/1000+1;
                        progressDialog= ProgressDialog.show(InferencePageActivity.this,"","数据加载中，请稍后...",true);
                        progressDialog.setCancelable(true);
                        if (AVUser.getCurrentUser()!=null){
                            AVQuery<AVUser> query = AVUser.getQuery();
                            query.whereEqualTo("mobilePhoneNumber", AVUser.getCurrentUser().getMobilePhoneNumber());
                            query.findInBackground(new FindCallback<AVUser>() {
                                @Override
                                public void done(List<AVUser> list, AVException e) {
                                    if (e == null && list != null && list.size() != 0) {
                                        list.get(0).put(type + "_current_num", page);
                                        int doneNum = list.get(0).getInt(type + "_done_num");
                                        list.get(0).put(type + "_done_num", Math.max(doneNum, page));
                                        list.get(0).saveInBackground();
                                        findAVObjects();
                                    }
                                }
                            });
                        }
                    }
                    // The limit check still runs after a chunk reload has been requested, so page
                    // moves forward in the same tap.
                    if (vipFlag == 0) {
                        // The cap is a share of totalNum. With can_do_num 10 and totalNum 500,
                        // page can reach 50 and no further.
                        if (page >= totalNum * (can_do_num / 100.f)) {
                            Toast.makeText(this, "普通用户已达到最大做题数量，请购买会员！", Toast.LENGTH_SHORT).show();
                        } else {
                            page++;
                        }
                        LogUtil.log.e("test", "普通用户：" + page);
                    } else if (vipFlag == 2) {
                        if (page >= totalNum * (can_do_num / 100.f)) {
                            Toast.makeText(this, "未注册用户已达到最大做题数量，请注册！", Toast.LENGTH_SHORT).show();
                        } else {
                            page++;
                        }
                        LogUtil.log.e("test", "未注册：" + page);
                    } else {
                        page++;
                        LogUtil.log.e("test", "vip：" + page);
                    }
                    // Runs at once against the list already loaded. When a new chunk was
                    // requested, its callback calls setView again after listRoot is replaced.
                    setView();
                }
                break;
            case R.id.back:
                finish();
                break;
            case R.id.mark:
                if (AVUser.getCurrentUser()!=null){
                    // One CollectionCategory row per user and type. The query checks for an
                    // existing row before saving a new one.
                    query = new AVQuery<AVObject>("CollectionCategory");
                    query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                    query.whereEqualTo("categoryID",type);
                    query.findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(List<AVObject> list, AVException e) {
                            // Only an empty result creates the row. Any found row leads to the
                            // duplicate toast.
                            if (list!=null&&list.size()==0){
                                post = new AVObject("CollectionCategory");
                                post.put("userID", AVUser.getCurrentUser().getObjectId());
                                post.put("categoryID", type);
                                post.put("content", type+"词汇");
                                post.put("type",type);
                                post.put("title",titleParam);
                                post.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        if (e == null) {
                                            Toast.makeText(InferencePageActivity.this, "收藏科目成功！", Toast.LENGTH_SHORT).show();
                                            mark.setImageResource(R.mipmap.mark_no);
                                        }
                                    }
                                });
                            }else {
                                Toast.makeText(InferencePageActivity.this,"科目已收藏，请勿重复收藏！",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } else{
                    Toast.makeText(this,"注册用户才可以享受该服务！",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.big_image:
                // Toggles the five content views between the big and normal size from Const.
                if(bigFlag==0) {
                    bigFlag=1;
                    types.setTextSize(Const.mBigTextSize);
                    questions.setTextSize(Const.mBigTextSize);
                    translations.setTextSize(Const.mBigTextSize);
                    keys.setTextSize(Const.mBigTextSize);
                    details.setTextSize(Const.mBigTextSize);
                }else{
                    bigFlag=0;
                    types.setTextSize(Const.mNormalTextSize);
                    questions.setTextSize(Const.mNormalTextSize);
                    translations.setTextSize(Const.mNormalTextSize);
                    keys.setTextSize(Const.mNormalTextSize);
                    details.setTextSize(Const.mNormalTextSize);
                }
                break;
            case R.id.small_image:
                // Same toggle with the small size. Because it has its own flag, the first tap
                // after using the big button may set small rather than normal.
                if (smallFlag==0){
                    smallFlag=1;
                    types.setTextSize(Const.mSmallTextSize);
                    questions.setTextSize(Const.mSmallTextSize);
                    translations.setTextSize(Const.mSmallTextSize);
                    keys.setTextSize(Const.mSmallTextSize);
                    details.setTextSize(Const.mSmallTextSize);
                }else {
                    smallFlag=0;
                    types.setTextSize(Const.mNormalTextSize);
                    questions.setTextSize(Const.mNormalTextSize);
                    translations.setTextSize(Const.mNormalTextSize);
                    keys.setTextSize(Const.mNormalTextSize);
                    details.setTextSize(Const.mNormalTextSize);
                }
                break;
            case R.id.collect_image:
                if (AVUser.getCurrentUser()!=null){
                    // The guard stops an index lookup into an empty list before the first chunk
                    // has loaded.
                    if (listRoot.size()==0) break;
                    query = new AVQuery<AVObject>("Collection");
                    query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                    // page%1000 maps the absolute page to its slot in the loaded chunk, matching
                    // setView's position.
                    query.whereEqualTo("questionID",listRoot.get(page%1000).getObjectId());
                    query.findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(List<AVObject> list, AVException e) {
                            // Each question is collected at most once per user. The
                            // CollectionIndex counter is only touched when a new Collection row is
                            // being created.
                            if (list!=null&&list.size()==0){
                                post = new AVObject("Collection");
                                post.put("userID", AVUser.getCurrentUser().getObjectId());
                                post.put("questionID", listRoot.get(page%1000).getObjectId());
                                post.put("content", listRoot.get(page % 1000).get("questions"));
                                post.put("type",type);
                                post.put("title",titleParam);
                                post.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        if (e == null) {
                                            Toast.makeText(InferencePageActivity.this, "收藏题目成功！", Toast.LENGTH_SHORT).show();
                                            mark.setImageResource(R.mipmap.mark_no);
                                        }
                                    }
                                });
                                // CollectionIndex holds the user's collect_num per type. The first collected
                                // question creates it with collect_num 1.
                                query = new AVQuery<AVObject>("CollectionIndex");
                                query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                                query.whereEqualTo("type",type);
                                query.findInBackground(new FindCallback<AVObject>() {
                                    @Override
                                    public void done(List<AVObject> list, AVException e) {
                                        if (e==null&&list.size()==0){
                                            post = new AVObject("CollectionIndex");
                                            post.put("userID", AVUser.getCurrentUser().getObjectId());
                                            post.put("type",type);
                                            post.put("name",titleParam);
                                            post.increment("collect_num");
                                            post.saveInBackground();
                                        }else if (e==null){
                                            // The existing index row gets the latest title as its
                                            // name and one more collected question.
                                            list.get(0).put("name",titleParam);
                                            list.get(0).increment("collect_num");
                                            list.get(0).saveInBackground();
                                        }
                                    }
                                });
                            }else {
                                Toast.makeText(InferencePageActivity.this,"题目已收藏，请勿重复收藏！",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else{
                    Toast.makeText(this,"注册用户才可以享受该服务！",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.note_image:
                if (AVUser.getCurrentUser()!=null){
                    if (listRoot.size()==0) break;
                    // The dialog saves a note for the question at page%1000. Cancel is disabled so
                    // it closes only through its own buttons.
                    NoteDialog noteDialog=new NoteDialog(InferencePageActivity.this);
                    noteDialog.setTitle("新建笔记");
                    noteDialog.setCancelable(false);
                    noteDialog.show();
                    // The attributes are copied and changed after show(), when the dialog window
                    // exists, to stretch it to full width.
                    WindowManager.LayoutParams lp=new WindowManager.LayoutParams();
                    Window window=noteDialog.getWindow();
                    lp.copyFrom(window.getAttributes());
                    lp.width=WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height=WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(lp);
                } else{
                    Toast.makeText(this,"注册用户才可以享受该服务！",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.add_wrong_image:
                if (AVUser.getCurrentUser()!=null){
                    if (listRoot.size()==0) break;
                    // One Wrong row per user and question. Like Collection, the category counter
                    // is only raised when a new row is created.
                    query = new AVQuery<AVObject>("Wrong");
                    query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                    query.whereEqualTo("questionID",listRoot.get(page%1000).getObjectId());
                    query.findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(List<AVObject> list, AVException e) {
                            if (list!=null&&list.size()==0){
                                post = new AVObject("Wrong");
                                post.put("userID", AVUser.getCurrentUser().getObjectId());
                                post.put("questionID", listRoot.get(page%1000).getObjectId());
                                post.put("content", listRoot.get(page%1000).get("questions"));
                                post.put("type",type);
                                post.put("title",titleParam);
                                post.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        if (e==null){
                                            Toast.makeText(InferencePageActivity.this,"添加错题纪录成功！",Toast.LENGTH_SHORT).show();
                                            // The per-type wrong count on the user record is
                                            // raised only after the Wrong row saved without error.
                                            // showProgress reads this count back as wrongNum.
                                            AVUser.getCurrentUser().increment(type+"_wrong_num");
                                            AVUser.getCurrentUser().saveInBackground();
                                        }
                                    }
                                });
                                query = new AVQuery<AVObject>("WrongCategory");
                                query.whereEqualTo("userID",AVUser.getCurrentUser().getObjectId());
                                query.whereEqualTo("type",type);
                                query.findInBackground(new FindCallback<AVObject>() {
                                    @Override
                                    public void done(List<AVObject> list, AVException e) {
                                        // The first wrong question of a type creates the
                                        // WrongCategory row, where increment leaves wrong_num at
                                        // 1.
                                        if (e==null&&list.size()==0){
                                            post = new AVObject("WrongCategory");
                                            post.put("userID", AVUser.getCurrentUser().getObjectId());
                                            post.put("type",type);
                                            post.put("name",titleParam);
                                            post.increment("wrong_num");
                                            post.saveInBackground();
                                        }else if (e==null){
                                            list.get(0).put("name",titleParam);
                                            list.get(0).increment("wrong_num");
                                            list.get(0).saveInBackground();
                                        }
                                    }
                                });
                            }else {
                                Toast.makeText(InferencePageActivity.this,"错题已添加纪录，无需重复添加",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else{
                    Toast.makeText(this,"注册用户才可以享受该服务！",Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.tools_relative_hide:
                // Shows the toolbar and schedules the hide message three seconds later through
                // timerTask.
                tools_relative_hide.setVisibility(View.GONE);
                tools_relative.setVisibility(View.VISIBLE);
                timer.schedule(timerTask,3000);
                break;

            case R.id.types_relative:
                // Pre-increment then modulo flips the flag: 0 becomes 1 and 1 becomes 0. The body
                // and its title follow the new value together.
                types_flag=++types_flag%2;
                types.setVisibility(types_flag==0?View.GONE:View.VISIBLE);
                types_title.setVisibility(types_flag==0?View.GONE:View.VISIBLE);
                break;
            case R.id.questions_relative:
                // Starts at 1, so the first tap hides the question that setView showed.
                questions_flag=++questions_flag%2;
                questions_title.setVisibility(questions_flag==0?View.GONE:View.VISIBLE);
                questions.setVisibility(questions_flag==0?View.GONE:View.VISIBLE);
                break;
            case R.id.translation_relative:
                translation_flag=++translation_flag%2;
                translations.setVisibility(translation_flag==0?View.GONE:View.VISIBLE);
                translations_title.setVisibility(translation_flag==0?View.GONE:View.VISIBLE);
                break;
            case R.id.keys_relative:
                keys_flag=++keys_flag%2;
                keys_title.setVisibility(keys_flag==0?View.GONE:View.VISIBLE);
                keys.setVisibility(keys_flag==0?View.GONE:View.VISIBLE);
                break;
            case R.id.details_relative:
                details_flag=++details_flag%2;
                details_title.setVisibility(details_flag==0?View.GONE:View.VISIBLE);
                details.setVisibility(details_flag==0?View.GONE:View.VISIBLE);
                break;
            case R.id.others_relative:
                others_flag=++others_flag%2;
                others.setVisibility(others_flag==0?View.GONE:View.VISIBLE);
                others_title.setVisibility(others_flag==0?View.GONE:View.VISIBLE);
                break;
            // Reveals every body view, but shows each title only when its field is non-empty for
            // the question at position.
            case R.id.all_relative:
                // The guard stops listRoot.get(position) on an empty list before the first chunk
                // has loaded.
                if (listRoot.size()==0) break;
                types.setVisibility(View.VISIBLE);
                questions.setVisibility(View.VISIBLE);
                keys.setVisibility(View.VISIBLE);
                details.setVisibility(View.VISIBLE);
                translations.setVisibility(View.VISIBLE);
                others.setVisibility(View.VISIBLE);
                types_title.setVisibility(listRoot.get(position).getString("types")!=null&&listRoot.get(position).getString("types").length()!=0?View.VISIBLE:View.GONE);
                questions_title.setVisibility(listRoot.get(position).getString("questions")!=null&&listRoot.get(position).getString("questions").length()!=0?View.VISIBLE:View.GONE);
                translations_title.setVisibility(listRoot.get(position).getString("translations")!=null&&listRoot.get(position).getString("translations").length()!=0?View.VISIBLE:View.GONE);
                details_title.setVisibility(listRoot.get(position).getString("details")!=null&&listRoot.get(position).getString("details").length()!=0?View.VISIBLE:View.GONE);
                others_title.setVisibility(listRoot.get(position).getString("others")!=null&&listRoot.get(position).getString("others").length()!=0?View.VISIBLE:View.GONE);
                keys_title.setVisibility(listRoot.get(position).getString("keys")!=null&&listRoot.get(position).getString("keys").length()!=0?View.VISIBLE:View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Starts three independent background queries whose callbacks may finish in any order. The
     * chunk callback sets listRoot and draws the question. The DoneQuestion callback creates a
     * marker row for this user and type when none exists. The count callback sets totalNum and
     * calls showProgress.
     */
    public void findAVObjects() {
        // Questions are loaded in chunks of 1000; skipNum selects the chunk
        AVQuery<AVObject> questionQuery = new AVQuery<AVObject>(type);
        // For example, skipNum 2 skips 2000 rows and fetches rows 2000 to 2999.
        questionQuery.skip(skipNum*1000);
        questionQuery.limit(1000);
        questionQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    // The whole chunk list is replaced, so a later setView indexes into the new
                    // chunk.
                    listRoot = list;
                    setView();
                    progressDialog.dismiss();
                }
            }
        });
        AVQuery<AVObject> doneQuestionQuery = new AVQuery<>("DoneQuestion");
        // The user filter is added only when someone is signed in, and the marker row is only
        // created in that case.
        if (AVUser.getCurrentUser()!=null){
            doneQuestionQuery.whereEqualTo("userId",AVUser.getCurrentUser().getObjectId());
        }
        doneQuestionQuery.whereEqualTo("type",type);
        doneQuestionQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e==null&&list!=null){
                    if (list.size()==0&&AVUser.getCurrentUser()!=null){
                        AVObject avObject=new AVObject("DoneQuestion");
                        avObject.put("userId",AVUser.getCurrentUser().getObjectId());
                        avObject.put("type",type);
                        avObject.put("name",titleParam);
                        avObject.saveInBackground();
                    }
                }
            }
        });
        // The count covers the whole class, not the chunk. The right-button limit and the progress
        // percentages divide by it.
        AVQuery<AVObject> countQuery = new AVQuery<AVObject>(type);
        countQuery.countInBackground(new CountCallback() {
            public void done(int count, AVException e) {
                if (e == null) {
                    totalNum=count;
                    showProgress();
                }
            }
        });
    }


    /**
     * Runs only for signed-in users. It reloads their record for wrong and done counts and isVip,
     * then redraws the counters and the four segments of the progress bar.
     */
    public void showProgress() {

        if (AVUser.getCurrentUser()!=null) {
            AVQuery<AVUser> userQuery = AVUser.getQuery();
            userQuery.whereEqualTo("mobilePhoneNumber", AVUser.getCurrentUser().getMobilePhoneNumber());
            userQuery.findInBackground(new FindCallback<AVUser>() {
                @Override
                public void done(List<AVUser> list, AVException e) {
                    if (e == null && list != null && list.size() != 0) {
                        wrongNum=list.get(0).getInt(type+"_wrong_num");
                        doneNum=list.get(0).getInt(type+"_done_num");
                        vipFlag=list.get(0).getInt("isVip");
                        // With vipFlag 0 the note button stays INVISIBLE, so it keeps its space
                        // but cannot be tapped.
                        note_image.setVisibility(vipFlag==0?View.INVISIBLE:View.VISIBLE);

                        // The text redraw goes through the Handler message 0x1234, which reads the
                        // fields just set.
                        handler.sendEmptyMessage(0x1234);

                        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams((ViewGroup.LayoutParams.WRAP_CONTENT),
                                ViewGroup.LayoutParams.MATCH_PARENT, (float)wrongNum/totalNum);
                        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams((ViewGroup.LayoutParams.WRAP_CONTENT),
                                ViewGroup.LayoutParams.MATCH_PARENT, (float)doneNum/totalNum);
                        LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams((ViewGroup.LayoutParams.WRAP_CONTENT),
                                ViewGroup.LayoutParams.MATCH_PARENT, MainActivity.can_do_num/100f);
                        LinearLayout.LayoutParams param4=new LinearLayout.LayoutParams((ViewGroup.LayoutParams.WRAP_CONTENT),
                                ViewGroup.LayoutParams.MATCH_PARENT, (100-MainActivity.can_do_num)/100f);
                        wrong.setLayoutParams(param1);
                        done.setLayoutParams(param2);
                        undone.setLayoutParams(param3);
                        todo.setLayoutParams(param4);
                    }
                }
            });
        }
    }

    /**
     * Draws the question at page into the views. Each section row is shown only when its field is
     * non-empty, the question title is shown, and the answer parts start hidden until toggled or
     * revealed with the all button.
     */
    public void setView() {

        // For non-negative page this equals page%1000. For example, page 2345 gives 2345 - 2000 =
        // 345.
        position = page < 1000 ? page : page - (page / 1000) * 1000;
        // Returns without drawing when the slot is past the end of a chunk that holds fewer than
        // 1000 rows, for example position 400 in a 400-row chunk.
        if (position==listRoot.size()||position<0){
            return;
        }

        types_relative.setVisibility(listRoot.get(position).getString("types")!=null&&listRoot.get(position).getString("types").length()!=0?View.VISIBLE:View.GONE);
        sound_relative.setVisibility(listRoot.get(position).getString("sound")!=null&&listRoot.get(position).getString("sound").length()!=0?View.VISIBLE:View.GONE);
        sound_text_relative.setVisibility(listRoot.get(position).getString("sound_text")!=null&&listRoot.get(position).getString("sound_text").length()!=0?View.VISIBLE:View.GONE);
        paper_relative.setVisibility(listRoot.get(position).getString("texts")!=null&&listRoot.get(position).getString("texts").length()!=0?View.VISIBLE:View.GONE);
        questions_relative.setVisibility(listRoot.get(position).getString("questions")!=null&&listRoot.get(position).getString("questions").length()!=0?View.VISIBLE:View.GONE);
        keys_relative.setVisibility(listRoot.get(position).getString("keys")!=null&&listRoot.get(position).getString("keys").length()!=0?View.VISIBLE:View.GONE);
        details_relative.setVisibility(listRoot.get(position).getString("details")!=null&&listRoot.get(position).getString("details").length()!=0?View.VISIBLE:View.GONE);
        others_relative.setVisibility(listRoot.get(position).getString("others")!=null&&listRoot.get(position).getString("others").length()!=0?View.VISIBLE:View.GONE);
        translation_relative.setVisibility(listRoot.get(position).getString("translations")!=null&&listRoot.get(position).getString("translations").length()!=0?View.VISIBLE:View.GONE);

        types_title.setVisibility(listRoot.get(position).getString("types")!=null&&listRoot.get(position).getString("types").length()!=0?View.VISIBLE:View.GONE);
        questions_title.setVisibility(listRoot.get(position).getString("questions")!=null&&listRoot.get(position).getString("questions").length()!=0?View.VISIBLE:View.GONE);
        // These titles are INVISIBLE rather than GONE, so they keep their space until a toggle or
        // the all button sets them.
        translations_title.setVisibility(View.INVISIBLE);
        details_title.setVisibility(View.INVISIBLE);
        others_title.setVisibility(View.INVISIBLE);
        keys_title.setVisibility(View.INVISIBLE);

        types.setText(listRoot.get(position).getString("types"));
        questions.setText(listRoot.get(position).getString("questions"));
        translations.setText(listRoot.get(position).getString("translations"));
        keys.setText(listRoot.get(position).getString("keys"));
        details.setText(listRoot.get(position).getString("details"));
        others.setText(listRoot.get(position).getString("others"));

        // The answer bodies start hidden, which matches keys_flag, details_flag, translation_flag
        // and others_flag starting at 0.
        keys.setVisibility(View.GONE);
        details.setVisibility(View.GONE);
        translations.setVisibility(View.GONE);
        others.setVisibility(View.GONE);

        // Each new question starts scrolled to the top.
        scroll.fullScroll(ScrollView.FOCUS_UP);

    }

    /**
     * Saves the position for signed-in users, then stops the stopwatch loop and both timers so
     * nothing posts to this activity after it is gone.
     */
    @Override
    protected void onDestroy() {
        if (AVUser.getCurrentUser()!=null){
            AVQuery<AVUser> query = AVUser.getQuery();
            query.whereEqualTo("mobilePhoneNumber", AVUser.getCurrentUser().getMobilePhoneNumber());
            query.findInBackground(new FindCallback<AVUser>() {
                @Override
                public void done(List<AVUser> list, AVException e) {
                    if (e==null&&list!=null&&list.size()!=0){
                        list.get(0).put(type+"_current_num",page);
                        int doneNum=list.get(0).getInt(type+"_done_num");
                        // The done count stores page+1, the number of questions reached. For
                        // example, leaving at page 41 records at least 42, and Math.max keeps a
                        // higher earlier value.
                        list.get(0).put(type+"_done_num",Math.max(doneNum,page+1));
                        list.get(0).saveInBackground();
                    }
                }
            });
        }
        customHandler.removeCallbacks(updateTimerThread);
        timer.cancel();
        timerTiming.cancel();
        super.onDestroy();
    }

    /**
     * Inner dialog that saves one Note row per user and question for the current page. It adds to
     * the NoteCategory counter of the type only when a new note was created.
     */
    class NoteDialog extends Dialog{

        public NoteDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The layout is built in onCreate, which runs on the first show() call from the note
            // button.
            init();
        }

        public void init(){
                View view= LayoutInflater.from(getContext()).inflate(R.layout.note_dialog,null);
                setContentView(view);

                final EditText note = (EditText) view.findViewById(R.id.note);
                TextView cancel=(TextView) view.findViewById(R.id.cancle);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NoteDialog.this.dismiss();
                    }
                });
                TextView save=(TextView) view.findViewById(R.id.save);
                save.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Empty text is rejected with a toast before any query, so the dialog
                        // stays open.
                        if(note.getText().toString().length()==0){
                            Toast.makeText(InferencePageActivity.this, "新建笔记不能为空", Toast.LENGTH_SHORT).show();
                        }else {
                            AVQuery<AVObject> query=new AVQuery<>("Note");
                            query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                            query.whereEqualTo("questionID",listRoot.get(page%1000).getObjectId());
                            query.findInBackground(new FindCallback<AVObject>() {
                                @Override
                                public void done(List<AVObject> list, AVException e) {
                                    // An existing note for this question blocks a second one, and
                                    // the toast points the user elsewhere to delete it.
                                    if (list!=null&&list.size()==0){
                                        AVObject post = new AVObject("Note");
                                        post.put("userID", AVUser.getCurrentUser().getObjectId());
                                        post.put("note", note.getText().toString());
                                        post.put("type",type);
                                        // The note's name is taken from the question's types
                                        // field, while the NoteCategory row below uses the page
                                        // title.
                                        post.put("name",listRoot.get(page%1000).get("types"));
                                        post.put("questionID",listRoot.get(page%1000).getObjectId());
                                        post.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(AVException e) {
                                                if (e == null) {
                                                    Toast.makeText(InferencePageActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                                                    // The dialog closes only after a successful save, so
                                                    // a failed save leaves the text in place.
                                                    NoteDialog.this.dismiss();
                                                }
                                            }
                                        });

                                        AVQuery<AVObject> query=new AVQuery<>("NoteCategory");
                                        query.whereEqualTo("userID",AVUser.getCurrentUser().getObjectId());
                                        query.whereEqualTo("type",type);
                                        query.findInBackground(new FindCallback<AVObject>() {
                                            @Override
                                            public void done(List<AVObject> list, AVException e) {
                                                // The first note of a type creates NoteCategory with
                                                // note_num 1. Later notes raise the existing
                                                // counter.
                                                if (e == null&&list.size() == 0) {
                                                    AVObject post = new AVObject("NoteCategory");
                                                    post.put("userID", AVUser.getCurrentUser().getObjectId());
                                                    post.put("type", type);
                                                    post.put("name", titleParam);
                                                    post.increment("note_num");
                                                    post.saveInBackground();
                                                }else if (e == null){
                                                    list.get(0).increment("note_num");
                                                    list.get(0).saveInBackground();
                                                }
                                            }
                                        });
                                    }else{
                                        Toast.makeText(InferencePageActivity.this, "笔记已建立，请至会员界面删除本题笔记后可重建笔记", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                });

        }
    }
}
