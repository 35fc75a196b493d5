/*
 * Shows one question at a time from a cloud question table whose class name comes from the
 * launching intent's "type" extra. Questions are fetched in blocks of 1000 records into listRoot,
 * and setView draws the record at page modulo 1000. onCreate restores the user's saved position,
 * then findAVObjects loads that block, counts the whole table and, through showProgress, refreshes
 * the progress counters via the main-thread handler. Left and right clicks move page, reload a
 * neighbouring block when they cross a 1000 boundary and write the position back to the user
 * record; other clicks toggle sections, text size or audio, or add collection, wrong-question and
 * note records. onDestroy saves the final position and stops the player, timers and ticking
 * runnable.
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
 * One OnClickListener serves every clickable view, and onClick dispatches on the view id.
 */
public class TestingPageActivity extends Activity implements View.OnClickListener {
    private TextView title, progress_text, total_text, types, questions, article;
    private ImageButton back,mark;
    private TextView article_title, types_title, audio_title, sound_text_title;
    private TextView questions_title, details_title, others_title, keys_title;
    /**
     * Segments of the progress bar; showProgress gives each one a LinearLayout weight instead of a
     * fixed width.
     */
    private RelativeLayout done, undone, todo, wrong;
    /**
     * tools_relative is the expanded toolbar and tools_relative_hide is its collapsed handle;
     * exactly one of them is visible for signed-in users, and guests see neither.
     */
    private RelativeLayout tools_relative, tools_relative_hide, sound_relative,sound_text_relative;
    private RelativeLayout sound_icon_relative, sound_title_relative,paper_relative,translation_relative;
    private TextView details, keys, others, sound_text;
    private RelativeLayout types_relative,questions_relative,keys_relative,details_relative,others_relative,all_relative;
    private RelativeLayout left, right;
    private ScrollView scroll;
    private ImageView big_image, small_image, note_image, add_wrong_image, collect_image,start;
    private ImageView pic;
    private Intent intent;
    /**
     * Holds at most one 1000-record block of questions; an index into it is always page reduced
     * modulo 1000, never page itself.
     */
    private List<AVObject> listRoot;
    private Handler handler;
    private Timer timer;
    /**
     * timerTask collapses the toolbar; the handler replaces both task and timer after each run,
     * because a cancelled Timer or an already scheduled TimerTask cannot be scheduled again.
     */
    private TimerTask timerTask,timerTaskTiming;
    /**
     * Toggle flags alternate between 0 and 1 on each click. questions_flag starts at 1, so the
     * first tap on the questions row hides the question, while the other section flags start at 0
     * and the first tap shows their section. start_flag 1 means audio is playing.
     */
    private int smallFlag = 0, bigFlag = 0, time_flag = 0, types_flag = 0,start_flag=0,questions_flag=1;
    private int keys_flag = 0, details_flag = 0, others_flag = 0,translation_flag=0,paper_flag=0,sound_text_flag=0;
    private MediaPlayer mediaPlayer;
    private SeekBar mSeekBar;
    /**
     * Elapsed-time bookkeeping for updateTimerThread: startTime is taken from uptimeMillis in
     * onCreate, and the runnable recomputes the other values from it every second.
     */
    private long startTime = 0;
    private Handler customHandler = new Handler();
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    /**
     * page is the zero-based question index across the whole table for this type, not within the
     * block. can_do_num is a percentage of totalNum that limits how far capped users may advance.
     */
    private int page, can_do_num;
    /**
     * totalNum is the row count of the entire class from the count query, so it can exceed
     * listRoot's size.
     */
    private int wrongNum, doneNum, totalNum;
    private AVQuery<AVObject> query;
    private AVObject post;
    private Dialog progressDialog;
    /**
     * position is page reduced into the loaded block. vipFlag 0 and 2 cap forward movement at
     * can_do_num percent, and any other value moves freely. skipNum is the block index, so the
     * block starts at record skipNum*1000.
     */
    private int position, vipFlag,skipNum;
    private Timer timerTiming;
    /**
     * type is the cloud class holding the questions and also prefixes the per-type counters on the
     * user record, such as type + "_current_num"; titleParam is the display title copied onto
     * collection and note rows.
     */
    private String type,titleParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testing_page);
        intent = getIntent();
        title = (TextView)findViewById(R.id.title);
        // Both extras are dereferenced with toString, so the launching intent must carry "title"
        // and "type", or a NullPointerException ends onCreate.
        titleParam = intent.getStringExtra("title").toString();
        title.setText(titleParam);
        // Baseline for the elapsed-time runnable that is started at the end of onCreate.
        startTime = SystemClock.uptimeMillis();
        type = intent.getStringExtra("type").toString();
        types_title = (TextView) findViewById(R.id.types_title);
        keys_title = (TextView) findViewById(R.id.keys_title);
        details_title = (TextView) findViewById(R.id.details_title);
        others_title = (TextView) findViewById(R.id.others_title);
        article_title = (TextView) findViewById(R.id.article_title);
        questions_title = (TextView) findViewById(R.id.questions_title);
        audio_title = (TextView) findViewById(R.id.audio_title);
        sound_text_title = (TextView)findViewById(R.id.sound_text_title);
        big_image = (ImageView) findViewById(R.id.big_image);
        big_image.setOnClickListener(this);
        small_image = (ImageView) findViewById(R.id.small_image);
        small_image.setOnClickListener(this);
        note_image = (ImageView) findViewById(R.id.note_image);
        note_image.setOnClickListener(this);
        collect_image = (ImageView) findViewById(R.id.collect_image);
        collect_image.setOnClickListener(this);
        progress_text = (TextView) findViewById(R.id.progress_text);
        total_text = (TextView) findViewById(R.id.total_text);
        pic = (ImageView) findViewById(R.id.pic);
        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);
        add_wrong_image = (ImageView) findViewById(R.id.add_wrong_image);
        add_wrong_image.setOnClickListener(this);
        mark=(ImageButton)findViewById(R.id.mark);
        mark.setOnClickListener(this);
        left = (RelativeLayout) findViewById(R.id.left);
        left.setOnClickListener(this);
        right = (RelativeLayout) findViewById(R.id.right);
        right.setOnClickListener(this);
        wrong = (RelativeLayout) findViewById(R.id.wrong);
        tools_relative = (RelativeLayout) findViewById(R.id.tools_relative);
        tools_relative_hide = (RelativeLayout) findViewById(R.id.tools_relative_hide);
        tools_relative_hide.setOnClickListener(this);
        sound_icon_relative = (RelativeLayout) findViewById(R.id.sound_icon_relative);
        sound_title_relative = (RelativeLayout) findViewById(R.id.sound_title_relative);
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
        done = (RelativeLayout) findViewById(R.id.done);
        undone = (RelativeLayout) findViewById(R.id.undone);
        todo = (RelativeLayout) findViewById(R.id.todo);
        types = (TextView) findViewById(R.id.types);
        questions = (TextView) findViewById(R.id.questions);
        sound_text = (TextView) findViewById(R.id.sound_text);
        keys = (TextView) findViewById(R.id.keys);
        details = (TextView) findViewById(R.id.details);
        article = (TextView) findViewById(R.id.article);
        others = (TextView) findViewById(R.id.others);
        start=(ImageView)findViewById(R.id.start);
        start.setOnClickListener(this);
        // A single player is reused for every question: setView resets and re-prepares it for each
        // record that has an audio file, and onDestroy releases it.
        mediaPlayer = new MediaPlayer();
        mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
        // The seek bar's maximum is set to the audio duration in setView, so progress values are
        // milliseconds and map directly to seekTo.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player. Progress pushed by the playback runnable
                // arrives with fromUser false and is ignored, so the bar and player do not chase
                // each other.
                if (fromUser) {
                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Starts empty until the first block arrives; click handlers that index into it check for
        // size 0 first.
        listRoot = new ArrayList<>();
        scroll = (ScrollView) findViewById(R.id.scroll);
        // The dialog reads "loading data, please wait" and is dismissed in findAVObjects's
        // question callback. It is cancelable so the user can close it if the load fails.
        progressDialog = ProgressDialog.show(this, "", "数据加载中，请稍后...", true);
        progressDialog.setCancelable(true);

        // Signed-in users resume where they left off: the user row is found by mobile phone number
        // and its type + "_current_num" becomes page.
        if (AVUser.getCurrentUser() != null) {
            AVQuery<AVUser> query = AVUser.getQuery();
            query.whereEqualTo("mobilePhoneNumber", AVUser.getCurrentUser().getMobilePhoneNumber());
            query.findInBackground(new FindCallback<AVUser>() {
                @Override
                public void done(List<AVUser> list, AVException e) {
                    if (e == null && list != null && list.size() != 0) {
                        page = list.get(0).getInt(type + "_current_num");
                        // Picks the block holding the saved position; for example, a saved page of
                        // 2345 gives skipNum 2, so records 2000 to 3999 are fetched and setView
                        // shows position 345.
                        skipNum=page/1000;
                        can_do_num = list.get(0).getInt("can_do_num");
                        findAVObjects();
                        list.get(0).getInt("isVip");
                    } else {
                        Log.e("test", "试题页面验证用户出错" + e);
                    }
                }
            });
            // Signed-in users first see the collapsed handle; tapping it expands the toolbar for
            // three seconds.
            tools_relative.setVisibility(View.GONE);
            tools_relative_hide.setVisibility(View.VISIBLE);
        } else {
            // Guests start at the first question with a cap of 10 percent of totalNum, and neither
            // toolbar state is shown.
            page = 0;
            skipNum=0;
            can_do_num = 10;
            findAVObjects();
            tools_relative.setVisibility(View.GONE);
            tools_relative_hide.setVisibility(View.GONE);
        }

        // Runs on the main thread and turns events from background timers and query callbacks into
        // UI changes, keyed by the message's what value.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0x1234) {
                    // The remaining count treats MainActivity.can_do_num as a percentage of
                    // totalNum; for example, 30 with totalNum 200 and doneNum 15 shows 60 - 15 =
                    // 45.
                    progress_text.setText("做错"+wrongNum + "/已做" + doneNum+"/还可做"+(int)(MainActivity.can_do_num/100.0f*totalNum-doneNum));
                    DecimalFormat df = new DecimalFormat("##.0", new DecimalFormatSymbols(Locale.US));
                    // Percent done is formatted with one decimal using US symbols, so the dot
                    // parses back with Float.parseFloat. For example, 15 of 200 shows 7.5, and
                    // totalNum 0 shows 0.0 instead of dividing by zero.
                    total_text.setText(Float.parseFloat(""+df.format(totalNum==0?0:(float)doneNum/totalNum*100))+ "%  共"+totalNum+"题");
                } else if (msg.what == 0x1235) {
                    // Collapse event sent by timerTask three seconds after the handle was tapped.
                    // A fresh Timer and TimerTask are built so the next tap on the handle has
                    // something schedulable.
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
                } else if (msg.what == 0x1236) {
                    // Same replacement of timer and task for the timing timer when its message
                    // arrives.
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
        // Starts at 2, the unregistered case; only showProgress replaces it with the user's isVip
        // value, so guests keep the unregistered cap.
        vipFlag = 2;
        // Posts the collapse message; the tools_relative_hide click schedules it on timer with a
        // 3000 ms delay.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0x1235);
            }
        };
        timer = new Timer();
        // Task whose run posts the 0x1236 message to the handler.
        timerTaskTiming = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0x1236);
            }
        };
        timerTiming = new Timer();
        // Starts the once-per-second elapsed-time runnable right away; onDestroy removes its
        // callbacks.
        customHandler.postDelayed(updateTimerThread, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back: {
                // Leaving through back still runs onDestroy, which saves the position to the user
                // record.
                this.finish();
            }
            break;
            case R.id.left: {
                // Stepping back from the first question of a block (page 1000, 2000, and so on)
                // needs the previous block, so skipNum becomes page/1000 - 1. For example, page
                // 2000 reloads records 1000 to 1999.
                if (page % 1000 == 0 && page > 0) {//载入新的1000条题目
                    skipNum = page / 1000 - 1;
                    progressDialog = ProgressDialog.show(this, "", "数据加载中，请稍后...", true);
                    progressDialog.setCancelable(true);
                    if (AVUser.getCurrentUser() != null) {
                        AVQuery<AVUser> query = AVUser.getQuery();
                        query.whereEqualTo("mobilePhoneNumber", AVUser.getCurrentUser().getMobilePhoneNumber());
                        query.findInBackground(new FindCallback<AVUser>() {
                            @Override
                            public void done(List<AVUser> list, AVException e) {
                                if (e == null && list != null && list.size() != 0) {
                                    // Writes the current position and raises type + "_done_num" to
                                    // at least page, never lowering it. findAVObjects only starts
                                    // background queries, so page-- runs before the block arrives,
                                    // and the later setView shows page 1999 at position 999.
                                    list.get(0).put(type + "_current_num", page);
                                    int doneNum = list.get(0).getInt(type + "_done_num");
                                    list.get(0).put(type + "_done_num", Math.max(doneNum, page));
                                    list.get(0).saveInBackground();
                                    findAVObjects();
                                    page--;
                                }
                            }
                        });
                    }
                }else if(page > 0){
                    // Within a block, stepping back just decrements and redraws from the list
                    // already in memory.
                    page--;
                    try {
                        setView();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                LogUtil.log.e("test", "普通用户：" + page);
            }
            break;
            case R.id.right: {
                // page is zero-based, so totalNum - 1 is the last question; the toast says all
                // questions are done, and page does not change.
                if(page == totalNum - 1) {
                    Toast.makeText(TestingPageActivity.this, "您已做完全部题目！", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Leaving the last question of a block (999, 1999, and so on) schedules the next
                // block with skipNum page/1000 + 1 after saving the position. page is advanced
                // below before that fetch returns, so 999 becomes 1000 and maps to position 0; the
                // new block is drawn when findAVObjects's callback calls setView again.
                if (page % 1000 == 999) {//载入新的1000条题目
                    skipNum=page/1000+1;
                    progressDialog = ProgressDialog.show(this, "", "数据加载中，请稍后...", true);
                    progressDialog.setCancelable(true);
                    if (AVUser.getCurrentUser() != null) {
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
                // Capped users advance only while page is below can_do_num percent of totalNum.
                // For example, can_do_num 10 and totalNum 500 stops at page 50, so indexes 0 to 50
                // are reachable, and the toast asks the user to buy membership.
                if (vipFlag == 0) {
                    if(page >= totalNum * (can_do_num / 100.0f)){
                        Toast.makeText(this, "普通用户已达到最大做题数量，请购买会员！", Toast.LENGTH_SHORT).show();
                    }else {
                        page++;
                    }
                    LogUtil.log.e("test", "普通用户：" + page);
                } else if (vipFlag == 2) {
                    // Same cap for the unregistered value 2, with a toast asking the user to
                    // register instead.
                    if(page >= totalNum * (can_do_num / 100.0f)){
                        Toast.makeText(this, "未注册用户已达到最大做题数量，请注册！", Toast.LENGTH_SHORT).show();
                    }else {
                        page++;
                    }
                    LogUtil.log.e("test", "未注册：" + page);
                } else {
                    // Any other vipFlag value advances without a cap; the block-boundary and
                    // last-question checks above still apply.
                    page++;
                    LogUtil.log.e("test", "vip：" + page);
                }
                // Redraws even when the cap blocked the move, which shows the same question again.
                try {
                    setView();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            break;
            case R.id.mark: {
                // Collects the whole subject: a CollectionCategory row for this user and type is
                // created only when the query finds none, so later taps show the already-collected
                // toast.
                if (AVUser.getCurrentUser() != null) {
                    query = new AVQuery<>("CollectionCategory");
                    query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                    query.whereEqualTo("categoryID", type);
                    query.findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(List<AVObject> list, AVException e) {
                            // A null list, as on a failed query, also lands in the
                            // already-collected branch, because creation requires a non-null empty
                            // result.
                            if (list != null && list.size() == 0) {
                                post = new AVObject("CollectionCategory");
                                post.put("userID", AVUser.getCurrentUser().getObjectId());
                                post.put("categoryID", type);
                                post.put("content", type + "词汇");
                                post.put("type", type);
                                post.put("title", titleParam);
                                post.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        if (e == null) {
                                            Toast.makeText(TestingPageActivity.this, "收藏科目成功！", Toast.LENGTH_SHORT).show();
                                            mark.setImageResource(R.mipmap.mark_no);
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(TestingPageActivity.this, "科目已收藏，请勿重复收藏！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(this, "注册用户才可以享受该服务！", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case R.id.big_image: {
                // bigFlag and smallFlag are tracked separately, so each button's next tap depends
                // only on its own flag, and either button can reset the shared text views to
                // normal size.
                if (bigFlag == 0) {
                    bigFlag = 1;
                    types.setTextSize(Const.mBigTextSize);
                    questions.setTextSize(Const.mBigTextSize);
                    sound_text.setTextSize(Const.mBigTextSize);
                    keys.setTextSize(Const.mBigTextSize);
                    article.setTextSize(Const.mBigTextSize);
                    details.setTextSize(Const.mBigTextSize);
                } else {
                    bigFlag = 0;
                    types.setTextSize(Const.mNormalTextSize);
                    questions.setTextSize(Const.mNormalTextSize);
                    article.setTextSize(Const.mNormalTextSize);
                    sound_text.setTextSize(Const.mNormalTextSize);
                    keys.setTextSize(Const.mNormalTextSize);
                    details.setTextSize(Const.mNormalTextSize);
                }
            }
            break;
        case R.id.small_image: {
            if (smallFlag == 0) {
                smallFlag = 1;
                types.setTextSize(Const.mSmallTextSize);
                questions.setTextSize(Const.mSmallTextSize);
                sound_text.setTextSize(Const.mSmallTextSize);
                article.setTextSize(Const.mSmallTextSize);
                keys.setTextSize(Const.mSmallTextSize);
                details.setTextSize(Const.mSmallTextSize);
            } else {
                smallFlag = 0;
                types.setTextSize(Const.mNormalTextSize);
                questions.setTextSize(Const.mNormalTextSize);
                article.setTextSize(Const.mNormalTextSize);
                sound_text.setTextSize(Const.mNormalTextSize);
                keys.setTextSize(Const.mNormalTextSize);
                details.setTextSize(Const.mNormalTextSize);
            }
        }
        break;
        case R.id.collect_image: {
                if (AVUser.getCurrentUser() != null) {
                    // Requires a loaded block, because the current question is read from listRoot
                    // at page % 1000.
                    if (listRoot.size() == 0) break;
                    // Saves the current question to Collection only when this user has not
                    // collected it before; that is checked by userID and questionID.
                    query = new AVQuery<>("Collection");
                    query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                    query.whereEqualTo("questionID", listRoot.get(page%1000).getObjectId());
                    query.findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(List<AVObject> list, AVException e) {
                            if (list != null && list.size() == 0) {
                                post = new AVObject("Collection");
                                post.put("userID", AVUser.getCurrentUser().getObjectId());
                                post.put("questionID", listRoot.get(page%1000).getObjectId());
                                post.put("content", listRoot.get(page%1000).get("questions"));
                                post.put("type", type);
                                post.put("title", titleParam);
                                post.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        if (e == null) {
                                            Toast.makeText(TestingPageActivity.this, "收藏题目成功！", Toast.LENGTH_SHORT).show();
                                            mark.setImageResource(R.mipmap.mark_no);
                                        }
                                    }
                                });
                                // The per-type counter update starts alongside the Collection save
                                // rather than after it succeeds. It creates the CollectionIndex
                                // row on first use, and otherwise refreshes the name and
                                // increments collect_num.
                                query = new AVQuery<>("CollectionIndex");
                                query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                                query.whereEqualTo("type", type);
                                query.findInBackground(new FindCallback<AVObject>() {
                                    @Override
                                    public void done(List<AVObject> list, AVException e) {
                                        if (e == null && list.size() == 0) {
                                            post = new AVObject("CollectionIndex");
                                            post.put("userID", AVUser.getCurrentUser().getObjectId());
                                            post.put("type", type);
                                            post.put("name", titleParam);
                                            post.increment("collect_num");
                                            post.saveInBackground();
                                        } else if (e == null) {
                                            list.get(0).put("name", titleParam);
                                            list.get(0).increment("collect_num");
                                            list.get(0).saveInBackground();
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(TestingPageActivity.this, "题目已收藏，请勿重复收藏！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(this, "注册用户才可以享受该服务！", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case R.id.note_image: {
                if (AVUser.getCurrentUser() != null) {
                    // Notes are for signed-in users; showProgress also hides this icon when isVip
                    // is 0.
                    NoteDialog noteDialog = new NoteDialog(this);
                    noteDialog.setTitle("新建笔记");
                    noteDialog.setCancelable(false);
                    noteDialog.show();
                    // Copies the attributes from the shown dialog's window and replaces only width
                    // and height, so the note dialog spans the screen width and wraps its content
                    // vertically.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    Window window = noteDialog.getWindow();
                    lp.copyFrom(window.getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(lp);
                } else {
                    Toast.makeText(this, "注册用户才可以享受该服务！", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case R.id.add_wrong_image: {
                if (AVUser.getCurrentUser() != null) {
                    // Requires a loaded block, because the wrong question is read from listRoot at
                    // page % 1000.
                    if (listRoot.size() == 0) break;
                    // Records the current question in Wrong once per user and question. After a
                    // successful save, type + "_wrong_num" is incremented on the current user, and
                    // showProgress later reads that value as wrongNum.
                    query = new AVQuery<>("Wrong");
                    query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                    query.whereEqualTo("questionID", listRoot.get(page%1000).getObjectId());
                    query.findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(List<AVObject> list, AVException e) {
                            if (list != null && list.size() == 0) {
                                post = new AVObject("Wrong");
                                post.put("userID", AVUser.getCurrentUser().getObjectId());
                                post.put("questionID", listRoot.get(page%1000).getObjectId());
                                post.put("content", listRoot.get(page%1000).get("questions"));
                                post.put("type", type);
                                post.put("title", titleParam);
                                post.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        if (e == null) {
                                            Toast.makeText(TestingPageActivity.this, "添加错题纪录成功！", Toast.LENGTH_SHORT).show();
                                            AVUser.getCurrentUser().increment(type + "_wrong_num");
                                            AVUser.getCurrentUser().saveInBackground();
                                        }
                                    }
                                });
                                // Keeps a per-type tally of wrong questions in WrongCategory. It
                                // runs in parallel with the Wrong save, creates the row on first
                                // use, and otherwise updates the name and increments wrong_num.
                                query = new AVQuery<>("WrongCategory");
                                query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                                query.whereEqualTo("type", type);
                                query.findInBackground(new FindCallback<AVObject>() {
                                    @Override
                                    public void done(List<AVObject> list, AVException e) {
                                        if (e == null && list.size() == 0) {
                                            post = new AVObject("WrongCategory");
                                            post.put("userID", AVUser.getCurrentUser().getObjectId());
                                            post.put("type", type);
                                            post.put("name", titleParam);
                                            post.increment("wrong_num");
                                            post.saveInBackground();
                                        } else if (e == null) {
                                            list.get(0).put("name", titleParam);
                                            list.get(0).increment("wrong_num");
                                            list.get(0).saveInBackground();
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(TestingPageActivity.this, "错题已添加纪录，无需重复添加", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(this, "注册用户才可以享受该服务！", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case R.id.tools_relative_hide: {
                // Expands the toolbar and schedules timerTask to collapse it after 3000 ms. The
                // handler's collapse branch supplies a fresh Timer and TimerTask, so the next tap
                // can schedule again.
                tools_relative_hide.setVisibility(View.GONE);
                tools_relative.setVisibility(View.VISIBLE);
                timer.schedule(timerTask, 3000);
            }
            break;
            case R.id.types_relative:
                // Each section row flips its flag between 0 and 1 and shows or hides the section
                // body and its title together.
                types_flag=(types_flag+1)%2;
                types.setVisibility(types_flag==0?View.GONE:View.VISIBLE);
                types_title.setVisibility(types_flag==0?View.GONE:View.VISIBLE);
               break;
            case R.id.questions_relative:
                questions_flag=(questions_flag+1)%2;
                questions_title.setVisibility(questions_flag==0?View.GONE:View.VISIBLE);
                questions.setVisibility(questions_flag==0?View.GONE:View.VISIBLE);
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
            case R.id.paper_relative:
                paper_flag=(paper_flag+1)%2;
                article_title.setVisibility(paper_flag==0?View.GONE:View.VISIBLE);
                article.setVisibility(paper_flag==0?View.GONE:View.VISIBLE);
                break;
            case R.id.sound_text_relative:
                sound_text_flag=(sound_text_flag+1)%2;
                sound_text_title.setVisibility(sound_text_flag==0?View.GONE:View.VISIBLE);
                sound_text.setVisibility(sound_text_flag==0?View.GONE:View.VISIBLE);
                break;
            case R.id.all_relative:
                // Reveals every body and sets each title visible only when the record's field is
                // non-empty. It uses position as computed by the last setView, and does nothing
                // before a block has loaded.
                if (listRoot.size() == 0) break;
                types.setVisibility(View.VISIBLE);
                questions.setVisibility(View.VISIBLE);
                sound_text.setVisibility(View.VISIBLE);
                article.setVisibility(View.VISIBLE);
                keys.setVisibility(View.VISIBLE);
                details.setVisibility(View.VISIBLE);
                others.setVisibility(View.VISIBLE);
                types_title.setVisibility(listRoot.get(position).getString("types") != null &&
                        listRoot.get(position).getString("types").length() != 0 ? View.VISIBLE : View.GONE);
                questions_title.setVisibility(listRoot.get(position).getString("questions") != null &&
                        listRoot.get(position).getString("questions").length() != 0 ? View.VISIBLE : View.GONE);
                sound_text_title.setVisibility(listRoot.get(position).getString("tapescripts") != null &&
                        listRoot.get(position).getString("tapescripts").length() != 0 ? View.VISIBLE : View.GONE);
                article_title.setVisibility(listRoot.get(position).getString("texts") != null &&
                        listRoot.get(position).getString("texts").length() != 0 ? View.VISIBLE : View.GONE);
                audio_title.setVisibility(listRoot.get(position).getString("audios") != null &&
                        listRoot.get(position).getString("audios").length() != 0 ? View.VISIBLE : View.GONE);
                details_title.setVisibility(listRoot.get(position).getString("details") != null &&
                        listRoot.get(position).getString("details").length() != 0 ? View.VISIBLE : View.GONE);
                others_title.setVisibility(listRoot.get(position).getString("others") != null &&
                        listRoot.get(position).getString("others").length() != 0 ? View.VISIBLE : View.GONE);
                keys_title.setVisibility(listRoot.get(position).getString("keys") != null &&
                        listRoot.get(position).getString("keys").length() != 0 ? View.VISIBLE : View.GONE);
                break;
            case R.id.start:
                // start_flag 1 means playing: the seek-bar runnable starts on a new thread and
                // loops while the flag stays 1, so flipping the flag to 0 in the pause branch ends
                // that loop.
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
        }
    }

    /**
     * Starts three independent background queries: the current 1000-record block, the DoneQuestion
     * marker for this user and type, and the total row count. Their callbacks can arrive in any
     * order. The block callback draws with setView and dismisses progressDialog, while the count
     * callback sets totalNum and then calls showProgress.
     */
    public void findAVObjects() {
        AVQuery<AVObject> questionQuery = new AVQuery<>(type);
        Log.e("test", type + "测试试题");
        // Blocks are 1000 records wide; for example, skipNum 3 skips 3000 rows and fetches up to
        // 1000, covering records 3000 to 3999.
        questionQuery.skip(skipNum*1000);
        questionQuery.limit(1000);
        questionQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    // The block replaces listRoot entirely; on error the previous block and the
                    // loading dialog both remain.
                    listRoot = list;
                    try {
                        setView();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    progressDialog.dismiss();
                } else {
                    Log.e("test", e + "全部数据");
                }
            }
        });
        // Ensures one DoneQuestion row exists per user and type, creating it with the display
        // title when none is found; guests never write one because the callback checks for a
        // current user.
        AVQuery<AVObject> doneQuestionQuery = new AVQuery<>("DoneQuestion");
        if (AVUser.getCurrentUser() != null) {
            doneQuestionQuery.whereEqualTo("userId", AVUser.getCurrentUser().getObjectId());
        }
        doneQuestionQuery.whereEqualTo("type", type);
        doneQuestionQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null && list != null && list.size() == 0 && AVUser.getCurrentUser() != null) {
                    AVObject avObject = new AVObject("DoneQuestion");
                    avObject.put("userId", AVUser.getCurrentUser().getObjectId());
                    avObject.put("type", type);
                    avObject.put("name", titleParam);
                    avObject.saveInBackground();
                }
            }
        });
        // Counts the whole class with no skip or limit, so totalNum covers every question of this
        // type across all blocks.
        AVQuery<AVObject> countQuery = new AVQuery<>(type);
        countQuery.countInBackground(new CountCallback() {
            @Override
            public void done(int count, AVException e) {
                if (e == null) {
                    totalNum = count;
                    showProgress();
                }
            }
        });
    }

    /**
     * For the signed-in user, reads the per-type wrong and done counters and isVip, posts the
     * progress-text message, and weights the four bar segments. Guests get no update, so vipFlag
     * stays 2 for them.
     */
    public void showProgress() {
        if (AVUser.getCurrentUser() != null) {
            AVQuery<AVUser> query = AVUser.getQuery();
            query.whereEqualTo("mobilePhoneNumber", AVUser.getCurrentUser().getMobilePhoneNumber());
            query.findInBackground(new FindCallback<AVUser>() {
                @Override
                public void done(List<AVUser> list, AVException e) {
                    if (e == null && list != null && list.size() != 0) {
                        wrongNum = list.get(0).getInt(type + "_wrong_num");
                        doneNum = list.get(0).getInt(type + "_done_num");
                        vipFlag = list.get(0).getInt("isVip");
                        // Uses INVISIBLE rather than GONE, so the note icon keeps its place in the
                        // toolbar when vipFlag is 0.
                        note_image.setVisibility(vipFlag == 0 ? View.INVISIBLE : View.VISIBLE);
                        handler.sendEmptyMessage(0x1234);
                        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, (float) wrongNum / totalNum);
                        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, (float) doneNum / totalNum);
                        LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, (float) MainActivity.can_do_num / 100);
                        LinearLayout.LayoutParams param4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, (float) (100 - MainActivity.can_do_num) / 100);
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
     * Draws the record at position onto every section. Rows and titles appear only for non-empty
     * fields, texts are filled, the picture loads if one exists, and the player is reset and
     * prepared for the record's audio. Callers must update page, and listRoot if needed, before
     * calling it.
     */
    public void setView() throws IOException {
        pic.setVisibility(View.GONE);
        // Below 1000 this equals page; otherwise it is page % 1000. For example, page 1234 gives
        // position 234 within the block starting at 1000.
        position=page>=1000?page%1000:page;
        // Skips all drawing when position equals listRoot's size, for example with an empty list
        // and page 0.
        if(position != listRoot.size() && position >= 0){
            types_relative.setVisibility(
                    listRoot.get(position).getString("types")==null||
                            listRoot.get(position).getString("types").length()==0?View.GONE:View.VISIBLE);
            sound_relative.setVisibility(
                    listRoot.get(position).getString("sound")==null||
                            listRoot.get(position).getString("sound").length()==0?View.GONE:View.VISIBLE);
            paper_relative.setVisibility(
                    listRoot.get(position).getString("texts")==null||
                            listRoot.get(position).getString("texts").length()==0?View.GONE:View.VISIBLE);
            questions_relative.setVisibility(
                    listRoot.get(position).getString("questions")==null||
                            listRoot.get(position).getString("questions").length()==0?View.GONE:View.VISIBLE);
            sound_text_relative.setVisibility(
                    listRoot.get(position).getString("tapescripts")==null||
                            listRoot.get(position).getString("tapescripts").length()==0?View.GONE:View.VISIBLE);
            // sound_relative is set twice, and this later check on the audios field decides its
            // final visibility.
            sound_relative.setVisibility(
                    listRoot.get(position).getString("audios")==null||
                            listRoot.get(position).getString("audios").length()==0?View.GONE:View.VISIBLE);
            keys_relative.setVisibility(
                    listRoot.get(position).getString("keys")==null ||
                            listRoot.get(position).getString("keys").length()==0?View.GONE:View.VISIBLE);
            details_relative.setVisibility(
                    listRoot.get(position).getString("details")==null ||
                            listRoot.get(position).getString("details").length()==0?View.GONE:View.VISIBLE);
            others_relative.setVisibility(
                    listRoot.get(position).getString("others")==null ||
                            listRoot.get(position).getString("others").length()==0?View.GONE:View.VISIBLE);
            translation_relative.setVisibility(
                    listRoot.get(position).getString("translations")==null ||
                            listRoot.get(position).getString("translations").length()==0?View.GONE:View.VISIBLE);
            article_title.setVisibility(listRoot.get(position).getString("texts")!=null &&
                    listRoot.get(position).getString("texts").length()!=0?View.VISIBLE:View.GONE);
            types_title.setVisibility(listRoot.get(position).getString("types")!=null &&
                    listRoot.get(position).getString("types").length()!=0?View.VISIBLE:View.GONE);
            article.setText(listRoot.get(position).getString("texts"));
            questions_title.setVisibility(listRoot.get(position).getString("questions")!=null &&
                    listRoot.get(position).getString("questions").length()!=0?View.VISIBLE:View.GONE);
            audio_title.setVisibility(listRoot.get(position).getString("audios")!=null &&
                    listRoot.get(position).getString("audios").length()!=0?View.VISIBLE:View.GONE);
            // Titles of the collapsible sections start INVISIBLE, keeping their space, while their
            // bodies are set GONE further down; the row toggles and all_relative later switch
            // these titles to VISIBLE or GONE.
            sound_text_title.setVisibility(View.INVISIBLE);
            details_title.setVisibility(View.INVISIBLE);
            others_title.setVisibility(View.INVISIBLE);
            keys_title.setVisibility(View.INVISIBLE);
            // When the record has a picture, the loader is initialised and shows it. A tap starts
            // an activity for the action android.intent.action.ViewPic, passing the file URL as
            // "path".
            if (listRoot.get(position).getAVFile("picture_file") != null) {
                pic.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
                ImageLoader.getInstance().displayImage(listRoot.get(position).getAVFile("picture_file").getUrl(), pic, StatusUtils.normalImageOptions);
                pic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        intent = new Intent("android.intent.action.ViewPic");
                        // Reads position at tap time, so it uses whichever record setView drew
                        // most recently.
                        intent.putExtra("path", listRoot.get(position).getAVFile("picture_file").getUrl());
                        startActivity(intent);
                    }
                });
            }
            // A missing audio file parses an empty string, so the length check below hides the
            // audio controls and only resets the player.
            Uri uri = Uri.parse(listRoot.get(position).getAVFile("audio_file") ==null ? "" : listRoot.get(position).getAVFile("audio_file").getUrl());
            if (uri.toString() != null && uri.toString().length() != 0) {
                sound_icon_relative.setVisibility(View.VISIBLE);
                sound_title_relative.setVisibility(View.VISIBLE);
                // reset returns the player to idle so a new data source can be set. prepare is
                // synchronous and returns once the file is ready, after which the seek bar's
                // maximum becomes the duration in milliseconds.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(this, uri);
                    mediaPlayer.prepare();
                    mSeekBar.setMax(mediaPlayer.getDuration());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                sound_icon_relative.setVisibility(View.GONE);
                sound_title_relative.setVisibility(View.GONE);
                mediaPlayer.reset();
            }
            types.setText(listRoot.get(position).getString("types"));
            questions.setText(listRoot.get(position).getString("questions"));
            sound_text.setText(listRoot.get(position).getString("tapescripts"));
            keys.setText(listRoot.get(position).getString("keys"));
            details.setText(listRoot.get(position).getString("details"));
            others.setText(listRoot.get(position).getString("others"));
            // The keys, details, others and tapescript bodies start hidden on each newly drawn
            // question; the user reveals them with their rows or with all_relative.
            keys.setVisibility(View.GONE);
            details.setVisibility(View.GONE);
            others.setVisibility(View.GONE);
            sound_text.setVisibility(View.GONE);
            // Scrolls back to the top so each question starts from its beginning.
            scroll.fullScroll(ScrollView.FOCUS_UP);
        }
    }

    /**
     * Reposts itself every 1000 ms and derives elapsed seconds, minutes and hours from startTime
     * plus timeSwapBuff. For example, 3725000 ms gives hour 1, mins 62 and secs 5, because only
     * secs is reduced modulo 60.
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;
            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            int hour = mins / 60;
            secs = secs % 60;
            customHandler.postDelayed(this, 1000);
        }
    };

    // Keeps the seek bar in step with playback while the audio is started
    private Runnable runnable =new Runnable() {
        @Override
        public void run() {
            try{
                // Polls without sleeping until the start button clears start_flag. Each new start
                // launches another such thread, and any exception ends the loop through the catch.
                while (start_flag==1){
                    if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
                        mSeekBar.setProgress(mediaPlayer.getCurrentPosition());
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    };

    /**
     * Inner dialog with one text field that saves a Note for the current question, at most one per
     * user and question, and increments the per-type NoteCategory counter.
     */
    class NoteDialog extends Dialog {

        public NoteDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Inflating here means the views are built when Dialog runs onCreate during the first
            // show, before the caller resizes the window.
            init();
        }

        public void init() {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.note_dialog, null);
            setContentView(view);
            final EditText note = (EditText) view.findViewById(R.id.note);
            TextView cancel = (TextView) view.findViewById(R.id.cancle);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            TextView save = (TextView) view.findViewById(R.id.save);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Needs a loaded block and non-empty text; the question is listRoot at page %
                    // 1000 at the moment Save is tapped.
                    if (listRoot.size() == 0) return;
                    if (note.getText().toString().length() == 0) {
                        Toast.makeText(TestingPageActivity.this, "新建笔记不能为空", Toast.LENGTH_SHORT).show();
                    } else {
                        AVQuery<AVObject> query = new AVQuery<>("Note");
                        query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                        query.whereEqualTo("questionID", listRoot.get(page%1000).getObjectId());
                        query.findInBackground(new FindCallback<AVObject>() {
                            @Override
                            public void done(List<AVObject> list, AVException e) {
                                // Creates a note only when this user has none for the question;
                                // otherwise the R.string.dialog toast is shown and nothing is
                                // saved.
                                if (list != null && list.size() == 0) {
                                    AVObject post = new AVObject("Note");
                                    post.put("userID", AVUser.getCurrentUser().getObjectId());
                                    post.put("note", note.getText().toString());
                                    post.put("type", type);
                                    post.put("name", listRoot.get(page%1000).get("types"));
                                    post.put("questionID", listRoot.get(page%1000).getObjectId());
                                    post.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(AVException e) {
                                            if (e == null) {
                                                Toast.makeText(TestingPageActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                                                // The dialog closes only after a successful save; on
                                                // failure it stays open with the typed text.
                                                dismiss();
                                            }
                                        }
                                    });
                                    // The category update starts in parallel with the note save.
                                    // It creates NoteCategory with the title on first use, and
                                    // otherwise only increments note_num.
                                    AVQuery<AVObject> query = new AVQuery<>("NoteCategory");
                                    query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                                    query.whereEqualTo("type", type);
                                    query.findInBackground(new FindCallback<AVObject>() {
                                        @Override
                                        public void done(List<AVObject> list, AVException e) {
                                            if (e == null && list.size() == 0) {
                                                AVObject post = new AVObject("NoteCategory");
                                                post.put("userID", AVUser.getCurrentUser().getObjectId());
                                                post.put("type", type);
                                                post.put("name", titleParam);
                                                post.increment("note_num");
                                                post.saveInBackground();
                                            } else if (e == null) {
                                                list.get(0).increment("note_num");
                                                list.get(0).saveInBackground();
                                            }
                                        }
                                    });
                                } else {
                                    Toast.makeText(TestingPageActivity.this, R.string.dialog, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    }
                }
            });
        }
    }

    /**
     * Saves the position when the activity ends and raises done_num to at least page + 1, counting
     * the current question as done. This differs from the block-boundary saves in onClick, which
     * use page; for example, leaving at page 41 stores current 41 and done at least 42.
     */
    @Override
    protected void onDestroy() {
        if (AVUser.getCurrentUser() != null) {
            AVQuery<AVUser> query = AVUser.getQuery();
            query.whereEqualTo("mobilePhoneNumber", AVUser.getCurrentUser().getMobilePhoneNumber());
            query.findInBackground(new FindCallback<AVUser>() {
                @Override
                public void done(List<AVUser> list, AVException e) {
                    if (e == null && list != null && list.size() != 0) {
                        list.get(0).put(type + "_current_num", page);
                        int doneNum = list.get(0).getInt(type + "_done_num");
                        list.get(0).put(type + "_done_num", Math.max(doneNum, page+1));
                        list.get(0).saveInBackground();
                    }
                }
            });
        }
        // Releases the player, cancels both timers and removes the elapsed-time callbacks before
        // super.onDestroy, so none of them keeps firing against this activity.
        mediaPlayer.release();
        timer.cancel();
        timerTiming.cancel();
        customHandler.removeCallbacks(updateTimerThread);
        super.onDestroy();
    }

}
