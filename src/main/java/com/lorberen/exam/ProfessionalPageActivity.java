/*
 * Shows the exam questions of one subject one at a time and lets the user page through them,
 * reveal answer sections, play attached audio, and save collections, wrong-question records and
 * notes. The questions come from a cloud class named by the "type" extra, in segments of 1000
 * rows. onCreate reads the user's saved position, then findAVObjects loads the segment and counts
 * all questions; their callbacks fill listRoot and totalNum and trigger showProgress, which fills
 * the progress fields. page is the absolute question index shared by onClick, setView and
 * onDestroy, and setView maps it into listRoot to redraw the screen. Paging across a segment
 * boundary saves the position and reloads through findAVObjects, and onDestroy writes the position
 * back and stops the timers and playback.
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

/**
 * Acts as its own click listener: onClick dispatches on the view id of every control registered in
 * onCreate.
 */
public class ProfessionalPageActivity extends Activity implements View.OnClickListener {
    private ImageButton back, mark;
    private RelativeLayout left, right, wrong, done, undone, todo;
    private RelativeLayout tools_relative, tools_relative_hide;
    private RelativeLayout types_relative, questions_relative,all_relative, keys_relative, details_relative, others_relative,sound_relative,sound_text_relative,
            paper_relative, translation_relative,sound_icon_relative,sound_title_relative;
    private ImageView big_image, small_image, note_image, collect_image, add_wrong_image, start;
    private TextView title, progress_text, total_text, types, questions, keys, details, others,types_title,questions_title,keys_title,details_title,others_title;
    /**
     * page is the zero-based index across all questions of the subject, and skipNum is the
     * 1000-row segment held in listRoot. can_do_num is the percentage of questions the user may
     * reach. vipFlag selects the quota rule in onClick: 0 is a regular user, 2 is unregistered,
     * and any other value has no limit. wrongNum, doneNum and totalNum feed the progress bar and
     * text.
     */
    private int page, skipNum, wrongNum, doneNum, totalNum, can_do_num, vipFlag;
    /**
     * type names both the cloud class holding the questions and the prefix of the per-subject user
     * fields, such as type + "_current_num". titleParam is the display title saved alongside
     * collections and notes.
     */
    private String type, titleParam;
    /**
     * post and query are shared by several click handlers; each handler overwrites them before
     * sending its own request.
     */
    private AVObject post;
    private AVQuery<AVObject> query;
    private ScrollView scroll;
    /**
     * Each *_flag toggles between 0 and 1 through (flag + 1) % 2, and for the section flags 1
     * means the text is shown. questions_flag starts at 1 while the others start at 0. position is
     * the listRoot index computed by setView. start_flag is 1 while audio is playing, and it also
     * keeps the seek bar thread looping.
     */
    private int smallFlag = 0, bigFlag = 0, time_flag = 0, types_flag = 0, questions_flag = 1, keys_flag = 0, details_flag = 0,
            others_flag = 0, translation_flag = 0, position, start_flag = 0;
    /**
     * timer and timerTask hide the tools bar three seconds after it is shown. A cancelled Timer
     * cannot schedule again and a TimerTask cannot be scheduled twice, so the handler rebuilds
     * both after each use.
     */
    private Timer timer, timerTiming;
    private TimerTask timerTask, timerTaskTiming;
    private Handler handler;
    /**
     * Shown before each segment load and dismissed only when findAVObjects receives the questions.
     */
    private Dialog progressDialog;
    private Intent intent;
    /**
     * Holds only the current segment, at most 1000 questions, so every lookup by page goes through
     * page % 1000.
     */
    private List<AVObject> listRoot;
    private MediaPlayer mediaPlayer;
    private SeekBar mSeekBar;
    /**
     * Elapsed-time bookkeeping for updateTimerThread: startTime is the uptime mark set in
     * onCreate, and timeSwapBuff is added to each measurement.
     */
    private long startTime = 0L;
    private Handler customHandler = new Handler();
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    /**
     * Ticks once per second on customHandler, from its first post in onCreate until onDestroy
     * removes it.
     */
    private Runnable updateTimerThread = new Runnable() {

        public void run() {

            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            // The total splits into whole units; for example 3725000 ms gives 3725 seconds, 62
            // minutes, 1 hour and 5 leftover seconds.
            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            int hours = mins / 60;
            secs = secs % 60;
            // Reposting itself makes the runnable repeat every second.
            customHandler.postDelayed(this, 1000);
        }

    };

    /**
     * Binds the views and reads the "title" and "type" extras. It then starts the user lookup that
     * decides the starting question, and prepares the handler and timers. Both extras must be
     * present, because toString is called on them directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.professional_page);
        intent = getIntent();
        title = (TextView) findViewById(R.id.title);
        titleParam = intent.getStringExtra("title").toString();
        title.setText(titleParam);
        // Starting mark for the elapsed-time runnable.
        startTime = SystemClock.uptimeMillis();

        type = intent.getStringExtra("type").toString();
        types_title = (TextView) findViewById(R.id.types_title);
        keys_title = (TextView) findViewById(R.id.keys_title);
        details_title = (TextView) findViewById(R.id.details_title);
        others_title = (TextView) findViewById(R.id.others_title);
        questions_title = (TextView) findViewById(R.id.questions_title);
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
        start = (ImageView) findViewById(R.id.start);
        start.setOnClickListener(this);
        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);
        add_wrong_image = (ImageView) findViewById(R.id.add_wrong_image);
        add_wrong_image.setOnClickListener(this);
        mark = (ImageButton) findViewById(R.id.mark);
        mark.setOnClickListener(this);
        left = (RelativeLayout) findViewById(R.id.left);
        left.setOnClickListener(this);
        right = (RelativeLayout) findViewById(R.id.right);
        right.setOnClickListener(this);
        wrong = (RelativeLayout) findViewById(R.id.wrong);
        tools_relative = (RelativeLayout) findViewById(R.id.tools_relative);
        tools_relative_hide = (RelativeLayout) findViewById(R.id.tools_relative_hide);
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
        sound_icon_relative = (RelativeLayout) findViewById(R.id.sound_icon_relative);
        sound_title_relative = (RelativeLayout) findViewById(R.id.sound_title_relative);
        // For this subject the audio controls start visible; setView later shows or hides them per
        // question.
        if (type.equals("TOEFL_WRI")) {
            sound_icon_relative.setVisibility(View.VISIBLE);
            sound_title_relative.setVisibility(View.VISIBLE);
        }
        // One MediaPlayer serves every question; setView resets it and loads each new audio file
        // into it.
        mediaPlayer = new MediaPlayer();
        mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress from the playback thread also arrives here, with fromUser false.
                // Only drags by the user move the player; otherwise it would seek to its own
                // position over and over.
                if (fromUser) {
                    mediaPlayer.seekTo(progress);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        done = (RelativeLayout) findViewById(R.id.done);
        undone = (RelativeLayout) findViewById(R.id.undone);
        todo = (RelativeLayout) findViewById(R.id.todo);

        types = (TextView) findViewById(R.id.types);
        questions = (TextView) findViewById(R.id.questions);
        keys = (TextView) findViewById(R.id.keys);
        details = (TextView) findViewById(R.id.details);
        others = (TextView) findViewById(R.id.others);

        listRoot = new ArrayList<>();
        scroll = (ScrollView) findViewById(R.id.scroll);
        // Cancelable so the user can dismiss it if the load never finishes; findAVObjects
        // dismisses it on success.
        progressDialog = ProgressDialog.show(ProfessionalPageActivity.this, "", "数据加载中，请稍后...", true);
        progressDialog.setCancelable(true);
        // Signed-in users resume from their stored position. Guests always start at the first
        // question with a 10 percent quota.
        if (AVUser.getCurrentUser() != null) {
//            查询用户信息
            AVQuery<AVUser> query = AVUser.getQuery();
            query.whereEqualTo("objectId", AVUser.getCurrentUser().getObjectId());
            query.findInBackground(new FindCallback<AVUser>() {
                public void done(List<AVUser> list, AVException e) {
                    if (e == null && list != null && list.size() != 0) {
                        // The stored index selects the segment to load. For example, 2345 gives
                        // skipNum 2, so rows 2000 to 2999 are fetched and setView shows row 345.
                        page = list.get(0).getInt(type + "_current_num");
                        skipNum = page / 1000;
                        // The percentage of totalNum this user may reach; onClick compares page
                        // against it before advancing.
                        can_do_num = list.get(0).getInt("can_do_num");
                        findAVObjects();
                        list.get(0).getInt("isVip");
                    } else {
                        Log.e("test", "写作页面验证用户出错" + e);
                    }
                }
            });

            // The tools bar starts hidden. Signed-in users get the handle that reveals it; guests
            // get neither.
            tools_relative.setVisibility(View.GONE);
            tools_relative_hide.setVisibility(View.VISIBLE);
        } else {
            // Guest defaults: first question, first segment and a 10 percent quota.
            page = 0;
            skipNum = 0;
            can_do_num = 10;
            findAVObjects();
            tools_relative.setVisibility(View.GONE);
            tools_relative_hide.setVisibility(View.GONE);
        }
        // Bound to the main thread, so timer callbacks and the progress refresh can touch views
        // through it. 0x1234 redraws the progress text, 0x1235 hides the tools bar, and 0x1236
        // rebuilds the second timer.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0x1234) {
                    // The remaining count is the quota share of all questions minus those done.
                    // For example, quota 30, totalNum 200 and doneNum 25 give 60 - 25 = 35.
                    progress_text.setText("做错" + wrongNum + "/已做" + doneNum + "/还可做" + (int) ((float) MainActivity.can_do_num / 100 * totalNum - doneNum));
                    // The US symbols keep the decimal point a period, so Float.parseFloat can read
                    // the formatted text back. With doneNum 25 of 200 this shows "12.5%  共200题";
                    // with totalNum 0 the value is 0 and it shows 0.0%.
                    DecimalFormat df = new DecimalFormat("##.0", new DecimalFormatSymbols(Locale.US));
                    total_text.setText(Float.parseFloat(df.format(totalNum == 0 ? 0 : (float) doneNum / totalNum * 100)) + "%  共" + totalNum + "题");
                } else if (msg.what == 0X1235) {
                    // Fired three seconds after the tools bar is opened; it folds the bar back to
                    // the handle.
                    tools_relative.setVisibility(View.GONE);
                    tools_relative_hide.setVisibility(View.VISIBLE);
                    // The old Timer is cancelled and a fresh Timer and task are built, so the next
                    // tap on the handle can schedule again.
                    timer.cancel();
                    timer = null;
                    timer = new Timer();
                    timerTask = new TimerTask() {
                        public void run() {
                            handler.sendEmptyMessage(0x1235);
                        }
                    };
                } else if (msg.what == 0X1236) {
                    // The same rebuild for timerTiming, which onDestroy cancels.
                    timerTiming.cancel();
                    timerTiming = null;
                    timerTiming = new Timer();
                    timerTaskTiming = new TimerTask() {
                        public void run() {
                            handler.sendEmptyMessage(0x1236);
                        }
                    };
                }
                super.handleMessage(msg);
            }
        };
        // Treats everyone as unregistered until showProgress reads isVip for a signed-in user;
        // guests keep this value.
        vipFlag = 2;
        timerTask = new TimerTask() {
            public void run() {
                handler.sendEmptyMessage(0x1235);
            }
        };
        timer = new Timer();
        timerTaskTiming = new TimerTask() {
            public void run() {
                handler.sendEmptyMessage(0x1236);
            }
        };
        timerTiming = new Timer();
        // Starts the once-per-second runnable immediately.
        customHandler.postDelayed(updateTimerThread, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Navigation buttons change page and redraw through setView, and crossing a 1000-question
     * boundary reloads a segment. The collect, wrong and note buttons write to the cloud only for
     * signed-in users, and only after checking for an existing record.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                // Stepping back from the first question of a segment reloads the previous segment.
                if (page % 1000 == 0 && page > 0) {
                    // For page 1000 this gives skipNum 0. The callback saves the position, starts
                    // loading rows 0 to 999 and moves page to 999, which setView shows once the
                    // rows arrive. The reload and the step back happen only for signed-in users.
                    skipNum = page / 1000 - 1;
                    progressDialog = ProgressDialog.show(ProfessionalPageActivity.this, "", "数据加载中，请稍后...", true);
                    progressDialog.setCancelable(true);
                    //            查询用户信息
                    if (AVUser.getCurrentUser() != null) {
                        AVQuery<AVUser> query = AVUser.getQuery();
                        query.whereEqualTo("objectId", AVUser.getCurrentUser().getObjectId());
                        query.findInBackground(new FindCallback<AVUser>() {
                            public void done(List<AVUser> list, AVException e) {
                                if (e == null && list != null && list.size() != 0) {
                                    list.get(0).put(type + "_current_num", page);
                                    int doneNum = list.get(0).getInt(type + "_done_num");
                                    // done_num only grows: the larger of the stored value and the
                                    // current index is kept.
                                    list.get(0).put(type + "_done_num", Math.max(doneNum, page));
                                    list.get(0).saveInBackground();
                                    findAVObjects();
                                    page--;
                                }
                            }
                        });
                    }
                } else if (page > 0) {
                    // Inside a segment the previous question is already in listRoot, so only a
                    // redraw is needed.
                    page--;
                    try {
                        setView();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                LogUtil.log.e("test", "普通用户：" + page);
                break;
            case R.id.right:
                // page is zero-based, so totalNum - 1 is the last question.
                if (page == totalNum - 1) {
                    Toast.makeText(ProfessionalPageActivity.this, "您已做完全部题目！", Toast.LENGTH_SHORT).show();
                    break;
                } else if (page % 1000 == 999) {
                    // At the last row of a segment, for example page 999, skipNum becomes 1 and
                    // rows 1000 to 1999 are requested. page is read when the user callback runs,
                    // so the saved position can already include the increment made below.
                    skipNum = page / 1000 + 1;
                    progressDialog = ProgressDialog.show(ProfessionalPageActivity.this, "", "数据加载中，请稍后...", true);
                    progressDialog.setCancelable(true);
//                    查询用户信息
                    if (AVUser.getCurrentUser() != null) {
                        AVQuery<AVUser> query = AVUser.getQuery();
                        query.whereEqualTo("objectId", AVUser.getCurrentUser().getObjectId());
                        query.findInBackground(new FindCallback<AVUser>() {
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
                // The quota uses the percentage in can_do_num: with totalNum 200 and can_do_num 10
                // the limit is 20, so page stops advancing once it reaches 20. vipFlag 0 gets the
                // regular-user message and 2 the unregistered one; any other value advances
                // without a limit.
                if (vipFlag == 0) {
                    if (page >= totalNum * ((float) can_do_num / 100)) {
                        Toast.makeText(ProfessionalPageActivity.this, "普通用户已达到最大做题数量，请购买会员！", Toast.LENGTH_SHORT).show();
                    } else {
                        page++;
                    }
                    LogUtil.log.e("test", "普通用户：" + page);
                } else if (vipFlag == 2) {
                    if (page >= totalNum * ((float) can_do_num / 100)) {
                        Toast.makeText(ProfessionalPageActivity.this, "未注册用户已达到最大做题数量，请注册！", Toast.LENGTH_SHORT).show();
                    } else {
                        page++;
                    }
                    LogUtil.log.e("test", "未注册：" + page);
                } else {
                    page++;
                    LogUtil.log.e("test", "vip：" + page);
                }
                // setView runs even when the quota blocked the move, leaving the same question on
                // screen.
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
                // Collects the whole subject. A CollectionCategory row for this user and type is
                // created only when none exists, so a second tap reports that the subject is
                // already collected.
                if (AVUser.getCurrentUser() != null) {
                    query = new AVQuery<>("CollectionCategory");
                    query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                    query.whereEqualTo("categoryID", type);
                    query.findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(List<AVObject> list, AVException e) {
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
                                            Toast.makeText(ProfessionalPageActivity.this, "收藏科目成功！", Toast.LENGTH_SHORT).show();
                                            mark.setImageResource(R.mipmap.mark_no);
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(ProfessionalPageActivity.this, "科目已收藏，请勿重复收藏！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(this, "注册用户才可以享受该服务！", Toast.LENGTH_SHORT).show();
                }
                break;
            // big_image and small_image keep separate flags. Each switches its own size on, then
            // back to normal, and a later tap on the other one overrides the text size.
            case R.id.big_image:
                if (bigFlag == 0) {
                    bigFlag = 1;
                    types.setTextSize(Const.mBigTextSize);
                    questions.setTextSize(Const.mBigTextSize);
                    keys.setTextSize(Const.mBigTextSize);
                    details.setTextSize(Const.mBigTextSize);
                    others.setTextSize(Const.mBigTextSize);
                } else {
                    bigFlag = 0;
                    types.setTextSize(Const.mNormalTextSize);
                    questions.setTextSize(Const.mNormalTextSize);
                    keys.setTextSize(Const.mNormalTextSize);
                    details.setTextSize(Const.mNormalTextSize);
                    others.setTextSize(Const.mNormalTextSize);
                }
                break;
            case R.id.small_image:
                if (smallFlag == 0) {
                    smallFlag = 1;
                    types.setTextSize(Const.mSmallTextSize);
                    questions.setTextSize(Const.mSmallTextSize);
                    others.setTextSize(Const.mSmallTextSize);
                    keys.setTextSize(Const.mSmallTextSize);
                    details.setTextSize(Const.mSmallTextSize);
                } else {
                    smallFlag = 0;
                    types.setTextSize(Const.mNormalTextSize);
                    questions.setTextSize(Const.mNormalTextSize);
                    others.setTextSize(Const.mNormalTextSize);
                    keys.setTextSize(Const.mNormalTextSize);
                    details.setTextSize(Const.mNormalTextSize);
                }
                break;
            case R.id.collect_image:
                // Collects the current question, and the Collection lookup by user and question
                // prevents duplicates. On a new record, the CollectionIndex counter for this type
                // is created with collect_num 1 or incremented. That update runs alongside the
                // save, not after it.
                if (AVUser.getCurrentUser() != null) {
                    // Nothing can be collected before the segment has loaded.
                    if (listRoot.size() == 0) break;
                    query = new AVQuery<>("Collection");
                    query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                    query.whereEqualTo("questionID", listRoot.get(page % 1000).getObjectId());
                    query.findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(List<AVObject> list, AVException e) {
                            if (list != null && list.size() == 0) {
                                post = new AVObject("Collection");
                                post.put("userID", AVUser.getCurrentUser().getObjectId());
                                post.put("questionID", listRoot.get(page % 1000).getObjectId());
                                post.put("content", listRoot.get(page % 1000).get("questions"));
                                post.put("type", type);
                                post.put("title", titleParam);
                                post.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        if (e == null) {
                                            Toast.makeText(ProfessionalPageActivity.this, "收藏题目成功！", Toast.LENGTH_SHORT).show();
                                            mark.setImageResource(R.mipmap.mark_no);
                                        }
                                    }
                                });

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
                                Toast.makeText(ProfessionalPageActivity.this, "题目已收藏，请勿重复收藏！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(this, "注册用户才可以享受该服务！", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.note_image:
                // Opens the note editor for the current question. The dialog is not cancelable, so
                // only its own buttons close it.
                if (AVUser.getCurrentUser() != null) {
                    if (listRoot.size() == 0) break;
                    NoteDialog noteDialog = new NoteDialog(ProfessionalPageActivity.this);
                    noteDialog.setTitle("新建笔记");
                    noteDialog.setCancelable(false);
                    noteDialog.show();
                    // The window size is set after show(), so the dialog spans the screen width
                    // while its height follows the content.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    Window window = noteDialog.getWindow();
                    lp.copyFrom(window.getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(lp);
                } else {
                    Toast.makeText(this, "注册用户才可以享受该服务！", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.add_wrong_image:
                // Records the current question as wrong, once per user and question. A successful
                // save also increments the user's type + "_wrong_num", which showProgress reads.
                // The WrongCategory counter for the type is created or incremented in parallel.
                if (AVUser.getCurrentUser() != null) {
                    if (listRoot.size() == 0) break;
                    query = new AVQuery<>("Wrong");
                    query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                    query.whereEqualTo("questionID", listRoot.get(page % 1000).getObjectId());
                    query.findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(List<AVObject> list, AVException e) {
                            if (list != null && list.size() == 0) {
                                post = new AVObject("Wrong");
                                post.put("userID", AVUser.getCurrentUser().getObjectId());
                                post.put("questionID", listRoot.get(page % 1000).getObjectId());
                                post.put("content", listRoot.get(page % 1000).get("questions"));
                                post.put("type", type);
                                post.put("title", titleParam);
                                post.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        if (e == null) {
                                            Toast.makeText(ProfessionalPageActivity.this, "添加错题纪录成功！", Toast.LENGTH_SHORT).show();
                                            AVUser.getCurrentUser().increment(type + "_wrong_num");
                                            AVUser.getCurrentUser().saveInBackground();
                                        }
                                    }
                                });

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
                                Toast.makeText(ProfessionalPageActivity.this, "错题已添加纪录，无需重复添加", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(this, "注册用户才可以享受该服务！", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tools_relative_hide:
                // Reveals the tools bar and schedules timerTask to hide it after 3000 ms through
                // message 0x1235.
                tools_relative_hide.setVisibility(View.GONE);
                tools_relative.setVisibility(View.VISIBLE);
                timer.schedule(timerTask, 3000);
                break;
            case R.id.types_relative:
                // Each section header flips its flag, showing the text and its title when the flag
                // is 1 and hiding both when it is 0.
                types_flag = (types_flag + 1) % 2;
                types.setVisibility(types_flag == 0 ? View.GONE : View.VISIBLE);
                types_title.setVisibility(types_flag == 0 ? View.GONE : View.VISIBLE);
                break;
            case R.id.questions_relative:
                questions_flag = (questions_flag + 1) % 2;
                questions_title.setVisibility(questions_flag == 0 ? View.GONE : View.VISIBLE);
                questions.setVisibility(questions_flag == 0 ? View.GONE : View.VISIBLE);
                break;
            case R.id.keys_relative:
                keys_flag = (keys_flag + 1) % 2;
                keys_title.setVisibility(keys_flag == 0 ? View.GONE : View.VISIBLE);
                keys.setVisibility(keys_flag == 0 ? View.GONE : View.VISIBLE);
                break;
            case R.id.details_relative:
                details_flag = (details_flag + 1) % 2;
                details_title.setVisibility(details_flag == 0 ? View.GONE : View.VISIBLE);
                details.setVisibility(details_flag == 0 ? View.GONE : View.VISIBLE);
                break;
            case R.id.others_relative:
                others_flag = (others_flag + 1) % 2;
                others.setVisibility(others_flag == 0 ? View.GONE : View.VISIBLE);
                others_title.setVisibility(others_flag == 0 ? View.GONE : View.VISIBLE);
                break;
            case R.id.all_relative:
                // Reveals every section at once for the question last drawn by setView, whose
                // index is in position. Titles appear only for fields that are neither null nor
                // empty.
                if (listRoot.size() == 0) break;
                types.setVisibility(View.VISIBLE);
                questions.setVisibility(View.VISIBLE);
                keys.setVisibility(View.VISIBLE);
                details.setVisibility(View.VISIBLE);
                others.setVisibility(View.VISIBLE);
                types_title.setVisibility((listRoot.get(position).getString("types") == null ? "" : listRoot.get(position).getString("types")).length() == 0 ? View.GONE : View.VISIBLE);
                questions_title.setVisibility((listRoot.get(position).getString("questions") == null ? "" : listRoot.get(position).getString("questions")).length() == 0 ? View.GONE : View.VISIBLE);
                details_title.setVisibility((listRoot.get(position).getString("details") == null ? "" : listRoot.get(position).getString("details")).length() == 0 ? View.GONE : View.VISIBLE);
                others_title.setVisibility((listRoot.get(position).getString("others") == null ? "" : listRoot.get(position).getString("others")).length() == 0 ? View.GONE : View.VISIBLE);
                keys_title.setVisibility((listRoot.get(position).getString("keys") == null ? "" : listRoot.get(position).getString("keys")).length() == 0 ? View.GONE : View.VISIBLE);
                break;
            case R.id.start:
                // Toggles playback. Starting also launches the thread that mirrors the playback
                // position onto the seek bar; pausing sets start_flag to 0, which ends that
                // thread's loop.
                start_flag = (start_flag + 1) % 2;
                if (start_flag == 1) {
                    start.setImageResource(R.mipmap.pause_icon);
                    new Thread(runnable).start();
                    mediaPlayer.start();
                } else {
                    mediaPlayer.pause();
                    start.setImageResource(R.mipmap.start);
                }
        }
    }

    /**
     * Note editor tied to the current question through page. Saving stores at most one Note per
     * user and question, and bumps the NoteCategory counter for the type.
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

        /**
         * Inflates the note layout and wires its cancel and save buttons. It is called from
         * onCreate, so the views exist before the dialog is shown.
         */
        public void init() {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.note_dialog, null);
            setContentView(view);
            EditText note = (EditText) view.findViewById(R.id.note);
            TextView cancel = (TextView) view.findViewById(R.id.cancle);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NoteDialog.this.dismiss();
                }
            });
            TextView save = (TextView) view.findViewById(R.id.save);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty text is rejected before any request is made.
                    if (note.getText().toString().length() == 0) {
                        Toast.makeText(ProfessionalPageActivity.this, "新建笔记不能为空", Toast.LENGTH_SHORT).show();
                    } else {
                        AVQuery<AVObject> query = new AVQuery<>("Note");
                        query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                        query.whereEqualTo("questionID", listRoot.get(page % 1000).getObjectId());
                        query.findInBackground(new FindCallback<AVObject>() {
                            @Override
                            public void done(List<AVObject> list, AVException e) {
                                // A new note is created only for a question that has none;
                                // otherwise the R.string.dialog message is shown.
                                if (list != null && list.size() == 0) {
                                    AVObject post = new AVObject("Note");
                                    post.put("userID", AVUser.getCurrentUser().getObjectId());
                                    post.put("note", note.getText().toString());
                                    post.put("type", type);
                                    post.put("name", listRoot.get(page % 1000).get("types"));
                                    post.put("questionID", listRoot.get(page % 1000).getObjectId());
                                    post.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(AVException e) {
                                            // If the save fails the dialog stays open, keeping the
                                            // typed text.
                                            if (e == null) {
                                                Toast.makeText(ProfessionalPageActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                                                NoteDialog.this.dismiss();
                                            }
                                        }
                                    });

                                    // NoteCategory counts notes per user and type: a new row
                                    // starts at note_num 1, and an existing row is incremented.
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
                                    Toast.makeText(ProfessionalPageActivity.this, R.string.dialog, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            });
        }
    }


    /**
     * Starts three independent background requests whose callbacks may arrive in any order. They
     * fetch the current segment of questions, ensure a DoneQuestion marker exists for the user and
     * type, and fetch the total question count, which then triggers showProgress.
     */
    public void findAVObjects() {
//        查询当前分段的题目（每段1000题）
        AVQuery<AVObject> questionQuery = new AVQuery<>(type);
        // skipNum selects a 1000-row window. For example, skipNum 2 skips 2000 rows and returns
        // rows 2000 to 2999, or fewer in the last segment.
        questionQuery.skip(skipNum * 1000);
        questionQuery.limit(1000);
        questionQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    // The whole segment replaces listRoot before setView redraws. The loading
                    // dialog closes only on success, so a failed load leaves it up until the user
                    // cancels it.
                    listRoot = list;
                    try {
                        setView();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    progressDialog.dismiss();
                } else {
                    Log.e("test", e + "写作页面");
                }
            }
        });
        AVQuery<AVObject> doneQuestionQuery = new AVQuery<>("DoneQuestion");
        // Without a signed-in user the query is not filtered by user, but the callback then saves
        // nothing.
        if (AVUser.getCurrentUser() != null) {
            doneQuestionQuery.whereEqualTo("userId", AVUser.getCurrentUser().getObjectId());
        }
        doneQuestionQuery.whereEqualTo("type", type);
        doneQuestionQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null && list != null && AVUser.getCurrentUser() != null) {
                    // One DoneQuestion row per user and type is created the first time the subject
                    // is opened.
                    if (list.size() == 0) {
                        AVObject avObject = new AVObject("DoneQuestion");
                        avObject.put("userId", AVUser.getCurrentUser().getObjectId());
                        avObject.put("type", type);
                        avObject.put("name", titleParam);
                        avObject.saveInBackground();
                    }
                }
            }
        });
        AVQuery<AVObject> countQuery = new AVQuery<>(type);
        countQuery.countInBackground(new CountCallback() {
            @Override
            public void done(int count, AVException e) {
                if (e == null) {
                    // totalNum drives the quota checks, the last-question test and the progress
                    // weights, and it stays 0 until this count returns.
                    totalNum = count;
                    showProgress();
                }
            }
        });
    }

    /**
     * For signed-in users, refetches the user to read the wrong and done counts and isVip. It then
     * redraws the progress text through the handler and resizes the four bar segments by weight.
     * Guests get no progress display and keep vipFlag 2.
     */
    public void showProgress() {
        if (AVUser.getCurrentUser() != null) {
            AVQuery<AVUser> query = AVUser.getQuery();
            query.whereEqualTo("objectId", AVUser.getCurrentUser().getObjectId());
            query.findInBackground(new FindCallback<AVUser>() {
                public void done(List<AVUser> list, AVException e) {
                    if (e == null && list != null && list.size() != 0) {
                        wrongNum = list.get(0).getInt(type + "_wrong_num");
                        doneNum = list.get(0).getInt(type + "_done_num");
                        vipFlag = list.get(0).getInt("isVip");
                        // Regular users (isVip 0) cannot see the note button; as INVISIBLE it
                        // still keeps its space in the layout.
                        note_image.setVisibility(vipFlag == 0 ? View.INVISIBLE : View.VISIBLE);
                        handler.sendEmptyMessage(0X1234);
                        // Each bar segment's weight is its share of the whole. wrongNum 10 and
                        // doneNum 25 of 200 give 0.05 and 0.125, and a can_do_num of 30 gives 0.3
                        // for the reachable part and 0.7 for the rest.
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
     * Draws the question at page from the loaded segment. Sections whose field is null or empty
     * are hidden, the keys, details and others texts start hidden, audio is loaded when the row
     * has a file, and the scroll view returns to the top. If position equals the number of loaded
     * rows, the screen is left as it is.
     */
    public void setView() throws IOException {
        // For a non-negative page this equals page % 1000; for example, page 2345 gives 345.
        position = page >= 1000 ? page % 1000 : page;
        // position equals listRoot.size() when page runs one past the rows of a short last
        // segment, for example 350 rows and page 1350. In that case the redraw is skipped.
        if (position != listRoot.size() && position >= 0) {
            types_relative.setVisibility((listRoot.get(position).getString("types") == null ? "" : listRoot.get(position).getString("types")).length() == 0 ? View.GONE : View.VISIBLE);
            sound_relative.setVisibility((listRoot.get(position).getString("sound") == null ? "" : listRoot.get(position).getString("sound")).length() == 0 ? View.GONE : View.VISIBLE);
            sound_text_relative.setVisibility((listRoot.get(position).getString("sound_text") == null ? "" : listRoot.get(position).getString("sound_text")).length() == 0 ? View.GONE : View.VISIBLE);
            paper_relative.setVisibility((listRoot.get(position).getString("paper") == null ? "" : listRoot.get(position).getString("paper")).length() == 0 ? View.GONE : View.VISIBLE);
            questions_relative.setVisibility((listRoot.get(position).getString("questions") == null ? "" : listRoot.get(position).getString("questions")).length() == 0 ? View.GONE : View.VISIBLE);
            keys_relative.setVisibility((listRoot.get(position).getString("keys") == null ? "" : listRoot.get(position).getString("keys")).length() == 0 ? View.GONE : View.VISIBLE);
            details_relative.setVisibility((listRoot.get(position).getString("details") == null ? "" : listRoot.get(position).getString("details")).length() == 0 ? View.GONE : View.VISIBLE);
            others_relative.setVisibility((listRoot.get(position).getString("others") == null ? "" : listRoot.get(position).getString("others")).length() == 0 ? View.GONE : View.VISIBLE);
            translation_relative.setVisibility((listRoot.get(position).getString("translations") == null ? "" : listRoot.get(position).getString("translations")).length() == 0 ? View.GONE : View.VISIBLE);

            types_title.setVisibility((listRoot.get(position).getString("types") == null ? "" : listRoot.get(position).getString("types")).length() == 0 ? View.GONE : View.VISIBLE);
            questions_title.setVisibility((listRoot.get(position).getString("questions") == null ? "" : listRoot.get(position).getString("questions")).length() == 0 ? View.GONE : View.VISIBLE);
            // These titles are set INVISIBLE rather than GONE, so they keep their space until a
            // header tap or all_relative reveals them.
            details_title.setVisibility(View.INVISIBLE);
            others_title.setVisibility(View.INVISIBLE);
            keys_title.setVisibility(View.INVISIBLE);
            // The audio URL comes from the row's audio_file; a row without a file gives an empty
            // string, which hides the audio controls.
            String audio_url = listRoot.get(position).getAVFile("audio_file") == null ? "" : listRoot.get(position).getAVFile("audio_file").getUrl();
            Uri uri = Uri.parse(audio_url);
            if (uri.toString() == null || uri.toString().length() == 0) {
                sound_icon_relative.setVisibility(View.GONE);
                sound_title_relative.setVisibility(View.GONE);
                // reset returns the player to its idle state, so no audio from the previous
                // question stays loaded.
                mediaPlayer.reset();
            } else {
                sound_icon_relative.setVisibility(View.VISIBLE);
                sound_title_relative.setVisibility(View.VISIBLE);
                // MediaPlayer accepts setDataSource only in its idle state, so a player that
                // already holds a source must be reset first.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(ProfessionalPageActivity.this, uri);
                    // prepare blocks until the source is ready. The seek bar max is then set to
                    // the duration in milliseconds, so seek bar progress and player position share
                    // one scale.
                    mediaPlayer.prepare();
                    mSeekBar.setMax(mediaPlayer.getDuration());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            types.setText(listRoot.get(position).getString("types"));
            questions.setText(listRoot.get(position).getString("questions"));
            keys.setText(listRoot.get(position).getString("keys"));
            details.setText(listRoot.get(position).getString("details"));
            others.setText(listRoot.get(position).getString("others"));
            // These answer texts start hidden on every question.
            keys.setVisibility(View.GONE);
            details.setVisibility(View.GONE);
            others.setVisibility(View.GONE);
            // Each newly drawn question starts scrolled to the top.
            scroll.fullScroll(ScrollView.FOCUS_UP);
        }
    }

    /**
     * Runs on the thread started by the play button and copies the playback position to the seek
     * bar for as long as start_flag is 1. The pause button and onDestroy end it by clearing the
     * flag.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            try {
                while (start_flag == 1) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mSeekBar.setProgress(mediaPlayer.getCurrentPosition());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Saves progress and releases resources. The stored done_num takes page + 1 because page is
     * zero-based; for example, leaving at page 24 records at least 25. The save runs in the
     * background after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        if (AVUser.getCurrentUser() != null) {
            AVQuery<AVUser> query = AVUser.getQuery();
            query.whereEqualTo("objectId", AVUser.getCurrentUser().getObjectId());
            query.findInBackground(new FindCallback<AVUser>() {
                @Override
                public void done(List<AVUser> list, AVException e) {
                    if (e == null && list != null && list.size() != 0) {
                        list.get(0).put(type + "_current_num", page);
                        int doneNum = list.get(0).getInt(type + "_done_num");
                        list.get(0).put(type + "_done_num", Math.max(doneNum, page + 1));
                        list.get(0).saveInBackground();
                    } else {
                        Log.e("test", "职称英语页面onDestroy" + e);
                    }
                }
            });
        }
        // Stops the repeating runnable and cancels both Timers, so none of them fires after the
        // activity is destroyed.
        customHandler.removeCallbacks(updateTimerThread);
        timer.cancel();
        timerTiming.cancel();
        // Clearing the flag ends the seek bar thread's loop before the player is released.
        start_flag = 0;
        mediaPlayer.release();
        super.onDestroy();
    }
}
