/*
 * Shows one question at a time from a cloud question table named by the intent's type extra,
 * loading that table in batches of 1000 and tracking the user's place in it. onCreate reads the
 * saved position from the current user's record, or starts a guest at 0, and findAVObjects then
 * loads the batch holding that position, counts the table and hands off to setView and
 * showProgress. The left and right taps move the shared page index, reload a neighbouring batch
 * when they cross a multiple of 1000, and cap users whose vipFlag is 0 or 2 at a percentage of the
 * table. Other taps show or hide sections of the question, play its audio, resize text, or write
 * favourites, wrong-question records and notes back to the cloud. onDestroy saves the position and
 * releases the player and the timers.
 */
package com.lorberen.exam;

import android.app.Activity;
import android.app.Dialog;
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
 * Serves as the click listener for every tappable view it wires up in onCreate, and onClick
 * dispatches on the view id.
 */
public class ProgressPageActivity extends Activity implements View.OnClickListener {
    private RelativeLayout left,right,done,undone,todo,wrong,translation_relative,
            tools_relative,tools_relative_hide,keys_relative,details_relative,others_relative,
            sound_relative,types_relative,questions_relative,sound_icon_relative,sound_text_relative,
            sound_title_relative,paper_relative,all_relative;

    /**
     * Tool buttons for text size, notes, favourites, audio play/pause and the wrong-question
     * record, each handled in onClick.
     */
    private ImageView big_image,small_image,note_image,collect_image,start,add_wrong_image;

    private ImageButton back,mark;

    private ScrollView scroll;

    private Intent intent;

    /**
     * Section headings, each paired with a body view in the next declaration; setView and the
     * section toggles set a heading and its body together.
     */
    private TextView progress_text,total_text,title,types_title,keys_title,
                     details_title,others_title,article_title,sound_text_title,
                     translations_title,questions_title;

    /**
     * Body text of the current question, filled from the question record's fields of the same
     * meaning in setView.
     */
    private TextView types,article,questions,sound_text,translations,keys,details,others;

    /**
     * The batch of up to 1000 questions currently loaded, replaced as a whole by findAVObjects; it
     * is indexed with page % 1000.
     */
    private List<AVObject> listRoot;

    /**
     * page is the index of the question in the whole table, skipNum the batch number (page /
     * 1000), and position the index inside listRoot that setView last rendered; can_do_num is a
     * percentage of the table that capped users may reach, and vipFlag holds the user's isVip
     * value, or 2 before it is read.
     */
    private int page,totalNum,wrongNum,doneNum,vipFlag,skipNum,can_do_num,position;

    private String type,titleParam;

    /**
     * timerTask hides the expanded tool bar three seconds after it is shown; each pair is rebuilt
     * in the handler after it fires.
     */
    private TimerTask timerTask,timerTaskTiming;

    private Timer timer,timerTiming;

    /**
     * Reassigned each time a batch load starts, and dismissed by the question query's callback in
     * findAVObjects.
     */
    private Dialog progressDialog;

    /**
     * Each section flag is 0 or 1 and flips on a tap of its section; questions_flag starts at 1,
     * so the first tap on the question section hides it. start_flag is 1 while audio plays and
     * also keeps the seek-bar polling loop alive.
     */
    private int smallFlag = 0,bigFlag = 0,time_flag = 0,types_flag = 0,
                questions_flag = 1,sound_text_flag = 0,keys_flag = 0,
                details_flag = 0,others_flag = 0,translation_flag = 0,start_flag = 0,
                paper_flag = 0;

    /**
     * Main-thread handler that receives the message codes from showProgress and from the two
     * timers and does the view work they need.
     */
    private Handler handler;

    /**
     * Shared query and record fields, reassigned by each favourite or wrong-question tap before
     * its query starts.
     */
    private AVQuery<AVObject> query;

    private AVObject post;

    /**
     * A single player, reset and loaded again by setView for each question and released in
     * onDestroy.
     */
    private MediaPlayer mediaPlayer;
    private SeekBar mSeekBar;
    /**
     * Uptime at onCreate, the base for the elapsed time that updateTimerThread computes.
     */
    private long startTime = 0L;
    private Handler customHandler = new Handler();
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;

    /**
     * This reschedules itself every second on customHandler from onCreate until onDestroy removes
     * it. Elapsed time is timeSwapBuff plus uptime since startTime.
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

    /**
     * Runs on a thread started by the play tap and spins while start_flag is 1, copying the
     * player's position in milliseconds into the seek bar; it ends once a pause tap or setView
     * sets start_flag to 0.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                while (start_flag == 1 ){
                        if (mediaPlayer != null &&
                                mediaPlayer.isPlaying()) {
                            mSeekBar.setProgress(mediaPlayer.getCurrentPosition());
                        }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_page);
        intent = getIntent();
        title = (TextView)findViewById(R.id.title);
        // The launching intent must carry both the title and the type extras, because toString is
        // called on each value.
        titleParam = intent.getStringExtra("title").toString();
        title.setText(titleParam);
        startTime = SystemClock.uptimeMillis();
        // type names the cloud table of questions and prefixes the user fields, e.g. a type of
        // TEM4_VOC reads and writes TEM4_VOC_current_num and TEM4_VOC_done_num.
        type = intent.getStringExtra("type").toString();

        types_title = (TextView)findViewById(R.id.types_title);
        keys_title = (TextView)findViewById(R.id.keys_title);
        details_title = (TextView)findViewById(R.id.details_title);
        others_title = (TextView)findViewById(R.id.others_title);
        article_title = (TextView)findViewById(R.id.article_title);
        sound_text_title = (TextView)findViewById(R.id.sound_text_title);
        translations_title = (TextView)findViewById(R.id.translations_title);
        questions_title = (TextView)findViewById(R.id.questions_title);


        big_image =  (ImageView)findViewById(R.id.big_image);
        big_image.setOnClickListener(this);
        small_image =  (ImageView)findViewById(R.id.small_image);
        small_image.setOnClickListener(this);
        note_image =  (ImageView)findViewById(R.id.note_image);
        note_image.setOnClickListener(this);
        collect_image =  (ImageView)findViewById(R.id.collect_image);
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
        sound_relative = (RelativeLayout)findViewById(R.id.sound_relative);
        types_relative = (RelativeLayout)findViewById(R.id.types_relative);
        sound_text_relative = (RelativeLayout)findViewById(R.id.sound_text_relative);
        paper_relative = (RelativeLayout)findViewById(R.id.paper_relative);
        questions_relative = (RelativeLayout)findViewById(R.id.questions_relative);
        keys_relative = (RelativeLayout)findViewById(R.id.keys_relative);
        details_relative = (RelativeLayout)findViewById(R.id.details_relative);
        others_relative = (RelativeLayout)findViewById(R.id.others_relative);
        translation_relative = (RelativeLayout)findViewById(R.id.translation_relative);
        sound_icon_relative = (RelativeLayout)findViewById(R.id.sound_icon_relative);
        sound_title_relative = (RelativeLayout)findViewById(R.id.sound_title_relative);

        // The two vocabulary types show the sound rows from the start; setView later sets those
        // rows by whether the question has an audio file.
        if (type.equals("TEM4_VOC") || type.equals("TEM8_VOC")) {
            sound_icon_relative.setVisibility(View.VISIBLE);
            sound_title_relative.setVisibility(View.VISIBLE);
        }

        mediaPlayer = new MediaPlayer();
        mSeekBar = (SeekBar)findViewById(R.id.seek_bar);
        // The seek bar works in the same milliseconds as the player, because setView sets its
        // maximum to the player's duration.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The polling thread's setProgress calls also reach this listener with fromUser
                // false, so the check keeps them from seeking the player back to where it already
                // is.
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


        done = (RelativeLayout)findViewById(R.id.done);
        undone = (RelativeLayout)findViewById(R.id.undone);
        todo = (RelativeLayout)findViewById(R.id.todo);

        types = (TextView)findViewById(R.id.types);
        article = (TextView)findViewById(R.id.article);
        questions = (TextView)findViewById(R.id.questions);
        sound_text = (TextView)findViewById(R.id.sound_text);
        translations = (TextView)findViewById(R.id.translations);
        keys = (TextView)findViewById(R.id.keys);
        details = (TextView)findViewById(R.id.details);
        others = (TextView)findViewById(R.id.others);

        listRoot = new ArrayList<>();

        scroll = (ScrollView)findViewById(R.id.scroll);

        // Loading dialog for the first batch; findAVObjects dismisses it once the questions
        // arrive, and the user may cancel it.
        progressDialog = android.app.ProgressDialog.show(ProgressPageActivity.this, "", "数据加载中，请稍后...", true);
        progressDialog.setCancelable(true);

        //读取用户当前做题进度
        if (AVUser.getCurrentUser() != null) {
            // Looks up the current user's own record by objectId to read the saved progress for
            // this type.
            AVQuery<AVUser> query = AVUser.getQuery();
            query.whereEqualTo("objectId", AVUser.getCurrentUser().getObjectId());
            query.findInBackground(new FindCallback<AVUser>() {
                @Override
                public void done(List<AVUser> list, AVException e) {
                    if (e == null && list != null && list.size() != 0) {
                        // The saved page picks the batch to load, e.g. a saved page of 2345 gives
                        // skipNum 2, so findAVObjects loads questions 2000 to 2999 and setView
                        // shows index 345 of that batch.
                        page = list.get(0).getInt(type + "_current_num");
                        skipNum = page / 1000;
                        // Percentage of the table this user may work through; the right tap
                        // compares page against it.
                        can_do_num = list.get(0).getInt("can_do_num");
                        findAVObjects();
                        list.get(0).getInt("isVip");
                    } else {
                        Log.e("test", "单词页面验证用户出错" + e);
                    }
                }
            });

            // Logged-in users start with the tool bar collapsed and its reveal button visible.
            tools_relative.setVisibility(View.GONE);
            tools_relative_hide.setVisibility(View.VISIBLE);

        }else {
            // Guests start at the first question with a cap of 10 percent and no tool bar at all.
            page = 0;
            skipNum = 0;
            can_do_num = 10;
            findAVObjects();
            tools_relative.setVisibility(View.GONE);
            tools_relative_hide.setVisibility(View.GONE);

        }
        // Built after the user query above has only been started; showProgress, which is reached
        // from that query's callbacks, sends the 0x1234 message to this handler.
        handler = new Handler(){
            public void handleMessage(Message msg){
                if (msg.what == 0x1234){
                    // Remaining count is the capped share of the table minus what is done, e.g.
                    // can_do_num 30, totalNum 200 and doneNum 20 give 0.3 × 200 − 20 = 40.
                    progress_text.setText("做错" + wrongNum + "/" + "已做" + doneNum + "/" + "还可做"
                                      + (int)((MainActivity.can_do_num/(float)100)*totalNum - doneNum));
                    // Locale.US forces a dot as the decimal separator, which Float.parseFloat
                    // needs; e.g. 1 done out of 3 formats 33.333 as "33.3", and 0 formats as ".0",
                    // which parses to 0.0.
                    DecimalFormat df = new DecimalFormat("##.0", new DecimalFormatSymbols(Locale.US));
                    total_text.setText(Float.parseFloat(df.format(totalNum == 0 ? 0 : (doneNum/(float)totalNum)*100)) + "%  " + "共" + totalNum + "题");
                }else if (msg.what == 0x1235){
                    tools_relative.setVisibility(View.GONE);
                    tools_relative_hide.setVisibility(View.VISIBLE);
                    // A cancelled Timer cannot schedule again and a TimerTask cannot be scheduled
                    // twice, so both are replaced for the next tap on the tool bar's reveal
                    // button.
                    timer.cancel();
                    timer = null;
                    timer = new Timer();
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(0x1235);//计时完毕后前的处理
                        }
                    };
                }else if (msg.what == 0x1236){
                    // Rebuilds the second timer and its task in the same way after its task has
                    // fired.
                    timerTiming.cancel();
                    timerTiming = null;
                    timerTiming = new Timer();
                    timerTaskTiming = new TimerTask() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(0x1236);//计时完毕后前的处理
                        }
                    };
                }
                super.handleMessage(msg);
            }
        };
        // Treated as a guest until showProgress reads isVip from the user record.
        vipFlag = 2;
        // Posts to the handler instead of touching views, because TimerTask runs on the timer's
        // own thread.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0x1235);//计时完毕后前的处理
            }
        };
        timer = new Timer();
        timerTaskTiming = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0x1236);//计时完毕后前的处理
            }
        };
        timerTiming = new Timer();
        // Starts the elapsed-time loop at once; onDestroy removes it.
        customHandler.postDelayed(updateTimerThread, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left:
                // Stepping back from the first question of a batch, e.g. page 1000, loads the
                // previous batch (skipNum 0) before moving to 999.
                if (page % 1000 == 0 && page > 0){
                    skipNum = page / 1000 - 1;
                    progressDialog = android.app.ProgressDialog.show(ProgressPageActivity.this, "", "数据加载中，请稍后...", true);
                    progressDialog.setCancelable(true);
                    if (AVUser.getCurrentUser() != null) {
                        AVQuery<AVUser> query = AVUser.getQuery();
                        // Finds the user's record by phone number, saves the current page, and
                        // raises the stored done count to page if it was lower.
                        query.whereEqualTo("mobilePhoneNumber", AVUser.getCurrentUser().getMobilePhoneNumber());
                        query.findInBackground(new FindCallback<AVUser>() {
                            @Override
                            public void done(List<AVUser> list, AVException e) {
                                if (e == null && list != null && list.size() != 0) {
                                    list.get(0).put(type + "_current_num", page);
                                    int doneNum = list.get(0).getInt(type + "_done_num");
                                    list.get(0).put(type + "_done_num", Math.max(doneNum, page));
                                    list.get(0).saveInBackground();
                                    // findAVObjects only starts its queries, and page is
                                    // decremented right after it, so the reload's setView renders
                                    // page 999 as position 999 of the previous batch.
                                    findAVObjects();
                                    page--;
                                }
                            }
                        });
                    }
                }else {
                // Inside a batch, moving back only needs setView on the batch already loaded; at
                // page 0 nothing changes.
                if (page > 0) {
                    page--;
                    try {
                        setView();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                }
                LogUtil.log.e("test","普通用户：" + page);
                break;
            case R.id.right:
                // At the last index of the table the tap only shows a toast, since page must stay
                // below totalNum.
                if (page == totalNum-1){
                    Toast.makeText(this,"您已做完全部题目！",Toast.LENGTH_SHORT).show();
                }else {
                    // Stepping past the last question of a batch, e.g. page 1999, loads the next
                    // batch (skipNum 2) and saves progress; the increment below still runs at
                    // once, so the reload renders page 2000 as position 0.
                    if (page % 1000 == 999){
                        skipNum = page / 1000 + 1;
                        progressDialog = android.app.ProgressDialog.show(ProgressPageActivity.this, "", "数据加载中，请稍后...", true);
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
                    // With isVip 0 the cap is a share of the table, e.g. totalNum 500 and
                    // can_do_num 10 give 50.0, so page moves up to 50 and the tap at page 50 shows
                    // the purchase toast.
                    if (vipFlag == 0) {
                        if (page >= totalNum*(can_do_num/(float)100)){
                            Toast.makeText(this,"普通用户已达到最大做题数量，请购买会员！",Toast.LENGTH_SHORT).show();
                        }else {
                            page++;
                        }
                        LogUtil.log.e("test","普通用户：" + page);
                    }else if (vipFlag == 2){
                        if (page >= totalNum*(can_do_num/(float)100)){
                            Toast.makeText(this,"未注册用户已达到最大做题数量，请注册！",Toast.LENGTH_SHORT).show();
                        }else {
                            page++;
                        }
                        LogUtil.log.e("test","未注册：" + page);
                    }else {
                        page++;
                        LogUtil.log.e("test","vip：" + page);
                    }
                    try {
                        // Renders the new page from the loaded batch; when the cap blocks the
                        // move, it renders the same page again.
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
                if (AVUser.getCurrentUser() != null) {
                    // Marks the whole subject as a favourite, keyed by user id and type.
                    query = new AVQuery<>("CollectionCategory");
                    query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                    query.whereEqualTo("categoryID", type);
                    query.findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(List<AVObject> list, AVException e) {
                            // A new CollectionCategory record is saved only when the query returns
                            // an empty list, so a subject is saved once per user.
                            if (list != null && list.size() == 0) {
                                post = new AVObject("CollectionCategory");
                                post.put("userID", AVUser.getCurrentUser().getObjectId());
                                post.put("categoryID", type);
                                post.put("content", type + "词汇");
                                post.put("type", type);
                                post.put("title",titleParam);
                                post.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        if (e == null) {
                                            Toast.makeText(ProgressPageActivity.this, "收藏科目成功！", Toast.LENGTH_SHORT).show();
                                            // Swaps the mark icon once the save succeeds.
                                            mark.setImageResource(R.mipmap.mark_no);
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(ProgressPageActivity.this, "科目已收藏，请勿重复收藏！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }else {
                    Toast.makeText(this,"注册用户才可以享受该服务！",Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.big_image:
                // Toggles between large and normal text on seven of the body views; bigFlag and
                // smallFlag are separate, so each button's next tap depends on its own flag.
                if (bigFlag == 0) {
                    bigFlag = 1;
                    types.setTextSize(Const.mBigTextSize);
                    questions.setTextSize(Const.mBigTextSize);
                    sound_text.setTextSize(Const.mBigTextSize);
                    article.setTextSize(Const.mBigTextSize);
                    translations.setTextSize(Const.mBigTextSize);
                    keys.setTextSize(Const.mBigTextSize);
                    details.setTextSize(Const.mBigTextSize);
                }else {
                    bigFlag = 0;
                    types.setTextSize(Const.mNormalTextSize);
                    sound_text.setTextSize(Const.mNormalTextSize);
                    article.setTextSize(Const.mNormalTextSize);
                    questions.setTextSize(Const.mNormalTextSize);
                    translations.setTextSize(Const.mNormalTextSize);
                    keys.setTextSize(Const.mNormalTextSize);
                    details.setTextSize(Const.mNormalTextSize);
                }

                break;
            case R.id.small_image:
                if (smallFlag == 0){
                    smallFlag = 1;
                    types.setTextSize(Const.mSmallTextSize);
                    sound_text.setTextSize(Const.mSmallTextSize);
                    article.setTextSize(Const.mSmallTextSize);
                    questions.setTextSize(Const.mSmallTextSize);
                    translations.setTextSize(Const.mSmallTextSize);
                    keys.setTextSize(Const.mSmallTextSize);
                    details.setTextSize(Const.mSmallTextSize);
                }else {
                    smallFlag = 0;
                    types.setTextSize(Const.mNormalTextSize);
                    sound_text.setTextSize(Const.mNormalTextSize);
                    article.setTextSize(Const.mNormalTextSize);
                    questions.setTextSize(Const.mNormalTextSize);
                    translations.setTextSize(Const.mNormalTextSize);
                    keys.setTextSize(Const.mNormalTextSize);
                    details.setTextSize(Const.mNormalTextSize);
                }

                break;
            case R.id.collect_image:
                if (AVUser.getCurrentUser() != null) {
                    // Needs a loaded batch, since the question is read from listRoot at page %
                    // 1000.
                    if (listRoot.size() == 0) break;
                    query = new AVQuery<>("Collection");
                    query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                    // One Collection record per user and question; the query checks for an
                    // existing one first.
                    query.whereEqualTo("questionID", listRoot.get(page % 1000).getObjectId());
                    query.findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(List<AVObject> list, AVException e) {
                            if (list != null && list.size() == 0) {
                                post = new AVObject("Collection");
                                post.put("userID", AVUser.getCurrentUser().getObjectId());
                                post.put("questionID", listRoot.get(page % 1000).getObjectId());
                                post.put("content", listRoot.get(page % 1000).get("questions"));
                                post.put("type",type);
                                post.put("title",titleParam);
                                post.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        if (e == null) {
                                            Toast.makeText(ProgressPageActivity.this, "收藏题目成功！", Toast.LENGTH_SHORT).show();
                                            mark.setImageResource(R.mipmap.mark_no);
                                        }
                                    }
                                });

                                // Keeps a per-type CollectionIndex record for the user: created
                                // with collect_num incremented once on the first favourite, and
                                // incremented on each favourite after that.
                                query = new AVQuery<>("CollectionIndex");
                                query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                                query.whereEqualTo("type",type);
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
                                        }else if (e == null) {
                                            list.get(0).put("name", titleParam);
                                            list.get(0).increment("collect_num");
                                            list.get(0).saveInBackground();
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(ProgressPageActivity.this, "题目已收藏，请勿重复收藏！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }else {
                    Toast.makeText(this,"注册用户才可以享受该服务！",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.note_image:
                if (AVUser.getCurrentUser() != null) {
                    // The note dialog is built new on each tap and can only be closed through its
                    // own cancel or save buttons.
                    NoteDialog noteDialog = new NoteDialog(ProgressPageActivity.this);
                    noteDialog.setTitle("新建笔记");
                    noteDialog.setCancelable(false);
                    noteDialog.show();
                    //设置dialog填充屏幕
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    Window window = noteDialog.getWindow();
                    lp.copyFrom(window.getAttributes());
                    // Stretches the dialog to the full screen width while its height follows the
                    // content.
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(lp);
                }else {
                    Toast.makeText(this,"注册用户才可以享受该服务！",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.add_wrong_image:
                if (AVUser.getCurrentUser() != null) {
                    if (listRoot.size() == 0) break;
                    // One Wrong record per user and question, checked by query before saving.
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
                                            Toast.makeText(ProgressPageActivity.this, "添加错题纪录成功！", Toast.LENGTH_SHORT).show();
                                            // Increments the user's per-type wrong count, which
                                            // showProgress reads for the progress bar and text.
                                            AVUser.getCurrentUser().increment(type + "_wrong_num");
                                            AVUser.getCurrentUser().saveInBackground();
                                        }
                                    }
                                });

                                // Keeps a per-type WrongCategory counter, created on the first
                                // wrong question and incremented after that.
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
                                        }else if (e == null) {
                                            list.get(0).put("name", titleParam);
                                            list.get(0).increment("wrong_num");
                                            list.get(0).saveInBackground();
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(ProgressPageActivity.this, "错题已添加纪录，无需重复添加", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }else {
                    Toast.makeText(this,"注册用户才可以享受该服务！",Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.tools_relative_hide:
                // Expands the tool bar, and timerTask sends the message to collapse it again 3000
                // ms later.
                tools_relative_hide.setVisibility(View.GONE);
                tools_relative.setVisibility(View.VISIBLE);
                timer.schedule(timerTask, 3000);
                break;
            case R.id.types_relative:
                // Flips the flag between 0 and 1, and 1 shows both the body and its heading.
                types_flag = (types_flag+1)%2;
                types.setVisibility((types_flag == 0) ? View.GONE:View.VISIBLE);
                types_title.setVisibility((types_flag != 0) ? View.VISIBLE:View.GONE);
                break;
            case R.id.questions_relative:
                questions_flag = (questions_flag+1)%2;
                questions_title.setVisibility((questions_flag == 0) ? View.GONE:View.VISIBLE);
                questions.setVisibility((questions_flag != 0) ? View.VISIBLE:View.GONE);
                break;
            case R.id.sound_text_relative:
                sound_text_flag = (sound_text_flag+1)%2;
                sound_text_title.setVisibility((sound_text_flag == 0) ? View.GONE:View.VISIBLE);
                sound_text.setVisibility((sound_text_flag != 0) ? View.VISIBLE:View.GONE);
                break;
            case R.id.translation_relative:
                translation_flag = (translation_flag+1)%2;
                translations.setVisibility((translation_flag == 0) ? View.GONE:View.VISIBLE);
                translations_title.setVisibility((translation_flag != 0) ? View.VISIBLE:View.GONE);
                break;
            case R.id.keys_relative:
                keys_flag = (keys_flag+1)%2;
                keys_title.setVisibility((keys_flag == 0) ? View.GONE:View.VISIBLE);
                keys.setVisibility((keys_flag != 0) ? View.VISIBLE:View.GONE);
                break;
            case R.id.details_relative:
                details_flag = (details_flag+1)%2;
                details_title.setVisibility((details_flag == 0) ? View.GONE:View.VISIBLE);
                details.setVisibility((details_flag != 0) ? View.VISIBLE:View.GONE);
                break;
            case R.id.others_relative:
                others_flag = (others_flag+1)%2;
                others.setVisibility((others_flag == 0) ? View.GONE:View.VISIBLE);
                others_title.setVisibility((others_flag != 0) ? View.VISIBLE:View.GONE);
                break;
            case R.id.paper_relative:
                paper_flag = (paper_flag+1)%2;
                article_title.setVisibility((paper_flag == 0) ? View.GONE:View.VISIBLE);
                article.setVisibility((paper_flag != 0) ? View.VISIBLE:View.GONE);
                break;
            case R.id.all_relative:
                // Needs a loaded batch, because the headings are decided from the record at
                // position.
                if (listRoot.size() == 0) break;
                // Shows every body at once, while each heading below is shown only when its field
                // in the record that setView last rendered is non-empty.
                types.setVisibility(View.VISIBLE);
                questions.setVisibility(View.VISIBLE);
                article.setVisibility(View.VISIBLE);
                sound_text.setVisibility(View.VISIBLE);
                keys.setVisibility(View.VISIBLE);
                details.setVisibility(View.VISIBLE);
                translations.setVisibility(View.VISIBLE);
                others.setVisibility(View.VISIBLE);

                types_title.setVisibility((listRoot.get(position).getString("types") != null && listRoot.get(position).getString("types").length() != 0) ? View.VISIBLE:View.GONE);
                article_title.setVisibility((listRoot.get(position).getString("texts") != null && listRoot.get(position).getString("texts").length() != 0) ? View.VISIBLE:View.GONE);
                questions_title.setVisibility((listRoot.get(position).getString("questions") != null && listRoot.get(position).getString("questions").length() != 0) ? View.VISIBLE:View.GONE);
                sound_text_title.setVisibility((listRoot.get(position).getString("tapescripts") != null && listRoot.get(position).getString("tapescripts").length() != 0 ) ? View.VISIBLE:View.GONE);
                translations_title.setVisibility((listRoot.get(position).getString("translations") != null && listRoot.get(position).getString("translations").length() != 0) ? View.VISIBLE:View.GONE);
                details_title.setVisibility((listRoot.get(position).getString("details") != null && listRoot.get(position).getString("details").length() != 0) ? View.VISIBLE:View.GONE);
                others_title.setVisibility((listRoot.get(position).getString("others") != null && listRoot.get(position).getString("others").length() != 0) ? View.VISIBLE:View.GONE);
                keys_title.setVisibility((listRoot.get(position).getString("keys") != null && listRoot.get(position).getString("keys").length() != 0) ? View.VISIBLE:View.GONE);
                break;
            case R.id.start:
                // The first tap sets start_flag to 1 and plays; the next one sets it to 0 and
                // pauses.
                start_flag = (start_flag+1)%2;
                if (start_flag == 1){
                    start.setImageResource(R.mipmap.pause_icon);
                    // Starts the polling thread before the player so the seek bar follows from the
                    // first moment.
                    new Thread(runnable).start();
                    mediaPlayer.start();
                }else {
                    // With start_flag at 0 the polling thread's loop ends on its next check.
                    mediaPlayer.pause();
                    start.setImageResource(R.mipmap.start);
                }
                break;
        }
    }

    /**
     * 得到云端的数据
     */
    public void findAVObjects() {
        // The question table is the cloud class named by type.
        AVQuery<AVObject> questionQuery = new AVQuery<AVObject>(type);
        // Skip and limit together fetch batch skipNum, e.g. skipNum 2 returns questions 2000 to
        // 2999, fewer if the table ends sooner.
        questionQuery.skip(skipNum*1000);  //每页1000条，跳过之前的页
        questionQuery.limit(1000);
        questionQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                        // The whole batch is replaced before setView, which reads it at page %
                        // 1000.
                        listRoot = list;
                        try {
                            setView();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        // Dismisses whichever loading dialog was last assigned to the field,
                        // whether it came from onCreate or from a left or right tap.
                        progressDialog.dismiss();
                }
            }
        });

        // Ensures a DoneQuestion record exists for this user and type; the user filter is added
        // only when someone is logged in.
        AVQuery<AVObject> doneQuestionQuery = new AVQuery<>("DoneQuestion");
        if (AVUser.getCurrentUser() != null){
            doneQuestionQuery.whereEqualTo("userId", AVUser.getCurrentUser().getObjectId());
        }
        doneQuestionQuery.whereEqualTo("type",type);
        doneQuestionQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // Creates the record only when none was found and a user is logged in, so guests
                // never write one.
                if (e == null && list != null && list.size() == 0 && AVUser.getCurrentUser() != null) {
                    AVObject post = new AVObject("DoneQuestion");
                    post.put("userId", AVUser.getCurrentUser().getObjectId());
                    post.put("type", type);
                    post.put("name", titleParam);
                    post.saveInBackground();
                }
            }
        });

        // Counts the whole table, independent of the batch, and feeds totalNum to the right tap's
        // end and cap checks and to showProgress.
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
     * 进度条显示错题，已做，可做
     */
    public void showProgress() {
        // Runs only for logged-in users, so for guests the progress text and the bar weights stay
        // at their layout defaults.
        if (AVUser.getCurrentUser() != null) {
            AVQuery<AVUser> query = AVUser.getQuery();
            query.whereEqualTo("objectId", AVUser.getCurrentUser().getObjectId());
            query.findInBackground(new FindCallback<AVUser>() {
                @Override
                public void done(List<AVUser> list, AVException e) {
                    if (e == null && list != null && list.size() != 0) {
                        wrongNum = list.get(0).getInt(type + "_wrong_num");
                        doneNum = list.get(0).getInt(type + "_done_num");
                        // Replaces the initial vipFlag of 2 with the user's isVip, which the right
                        // tap then uses for its cap.
                        vipFlag = list.get(0).getInt("isVip");

                        // Users with isVip 0 get the note button hidden, with its space kept in
                        // the layout.
                        note_image.setVisibility(vipFlag == 0 ? View.INVISIBLE:View.VISIBLE);
                        // Hands the text update to the handler, which formats counts and the
                        // percentage from the fields just set.
                        handler.sendEmptyMessage(0x1234);

                        // Bar weights are fractions of the table, e.g. totalNum 200, wrongNum 10
                        // and doneNum 40 give 0.05 and 0.2; with MainActivity.can_do_num 30 the
                        // last two segments get 0.3 and 0.7.
                        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, (float) wrongNum / totalNum);
                        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, (float) doneNum / totalNum);
                        // These two weights read the static MainActivity.can_do_num, while the
                        // right tap's cap reads this activity's own can_do_num field.
                        LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, MainActivity.can_do_num/(float)100);
                        LinearLayout.LayoutParams param4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, (100-MainActivity.can_do_num)/(float)100);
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
     * 设置页面所有view视图
     */
    public void setView() throws IOException {
        // For any non-negative page this equals page % 1000, e.g. 2345 gives 345.
        position = (page >= 1000) ? page % 1000 : page;
        // Skips rendering when position equals the batch size, such as an empty batch with page 0.
        if (position != listRoot.size() && position >= 0) {
            // Each section row is visible only when its field in the record is non-null and
            // non-empty.
            types_relative.setVisibility((listRoot.get(position).getString("types") != null && listRoot.get(position).getString("types").length() != 0) ? View.VISIBLE:View.GONE);
            sound_relative.setVisibility((listRoot.get(position).getString("sound") != null && listRoot.get(position).getString("sound").length() != 0) ? View.VISIBLE:View.GONE);
            sound_text_relative.setVisibility((listRoot.get(position).getString("tapescripts") != null && listRoot.get(position).getString("tapescripts").length() != 0 ) ? View.VISIBLE:View.GONE);
            paper_relative.setVisibility((listRoot.get(position).getString("texts")!= null && listRoot.get(position).getString("texts").length() != 0) ? View.VISIBLE:View.GONE);
            questions_relative.setVisibility((listRoot.get(position).getString("questions") != null && listRoot.get(position).getString("questions").length() != 0) ? View.VISIBLE:View.GONE);
            keys_relative.setVisibility((listRoot.get(position).getString("keys") != null && listRoot.get(position).getString("keys").length() != 0) ? View.VISIBLE:View.GONE);
            details_relative.setVisibility((listRoot.get(position).getString("details") != null && listRoot.get(position).getString("details").length() != 0) ? View.VISIBLE:View.GONE);
            others_relative.setVisibility((listRoot.get(position).getString("others") != null && listRoot.get(position).getString("others").length() != 0) ? View.VISIBLE:View.GONE);
            translation_relative.setVisibility((listRoot.get(position).getString("translations") != null && listRoot.get(position).getString("translations").length() != 0) ? View.VISIBLE:View.GONE);

            types_title.setVisibility((listRoot.get(position).getString("types") != null && listRoot.get(position).getString("types").length() != 0) ? View.VISIBLE:View.GONE);
            questions_title.setVisibility((listRoot.get(position).getString("questions") != null && listRoot.get(position).getString("questions").length() != 0) ? View.VISIBLE:View.GONE);
            translations_title.setVisibility((listRoot.get(position).getString("translations") != null && listRoot.get(position).getString("translations").length() != 0) ? View.VISIBLE:View.GONE);
            article_title.setVisibility((listRoot.get(position).getString("texts") != null && listRoot.get(position).getString("texts").length() != 0) ? View.VISIBLE:View.GONE);
            // These four headings keep their space while hidden, and their bodies are set to GONE
            // further down, so only a toggle tap reveals them.
            details_title.setVisibility(View.INVISIBLE);
            sound_text_title.setVisibility(View.INVISIBLE);
            others_title.setVisibility(View.INVISIBLE);
            keys_title.setVisibility(View.INVISIBLE);

            // Resets the play state for the new question, which also ends any running polling
            // loop.
            start_flag = 0;
            start.setImageResource(R.mipmap.start);
            // A question without an audio file gives an empty URI, which takes the branch that
            // hides the sound rows.
            Uri uri = Uri.parse((listRoot.get(position).getAVFile("audio_file") == null) ? "" : listRoot.get(position).getAVFile("audio_file").getUrl());
            if (uri.toString() != null && uri.toString().length() != 0) {
                sound_icon_relative.setVisibility(View.VISIBLE);
                sound_title_relative.setVisibility(View.VISIBLE);
                // The player must be reset to its idle state before it accepts a new data source.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(this, uri);
                    // prepare() is synchronous, so it waits on the remote file before returning. An
                    // IOException from loading is printed here, and the texts below are still set.
                    mediaPlayer.prepare();
                    // Gives the seek bar the track length in milliseconds to match the positions
                    // the polling thread writes.
                    mSeekBar.setMax(mediaPlayer.getDuration());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else {
                sound_icon_relative.setVisibility(View.GONE);
                sound_title_relative.setVisibility(View.GONE);
                // Clears the previous question's audio so a later play tap has nothing left over
                // to play.
                mediaPlayer.reset();
            }


            // Missing fields leave the matching view with empty text.
            types.setText(listRoot.get(position).getString("types"));
            questions.setText(listRoot.get(position).getString("questions"));
            article.setText(listRoot.get(position).getString("texts"));
            translations.setText(listRoot.get(position).getString("translations"));
            keys.setText(listRoot.get(position).getString("keys"));
            sound_text.setText(listRoot.get(position).getString("tapescripts"));
            details.setText(listRoot.get(position).getString("details"));
            others.setText(listRoot.get(position).getString("others"));

            // Keys, details, other notes and the audio script start hidden on each question, until
            // their section is tapped or all sections are shown.
            keys.setVisibility(View.GONE);
            details.setVisibility(View.GONE);
            others.setVisibility(View.GONE);
            sound_text.setVisibility(View.GONE);

            // Returns to the top so each new question starts at its first line.
            scroll.fullScroll(ScrollView.FOCUS_UP);
        }
    }

    /**
     * Dialog for writing a note on the current question; it reads the activity's listRoot, page,
     * type and titleParam directly.
     */
    class NoteDialog extends Dialog{

        public NoteDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Inflates and wires the layout when the dialog is created, which happens on show().
            init();
        }

        public void init(){
            View view = LayoutInflater.from(getContext()).inflate(R.layout.note_dialog, null);
            setContentView(view);
            final EditText note = (EditText)view.findViewById(R.id.note);
            TextView cancel = (TextView)view.findViewById(R.id.cancle);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            TextView save = (TextView)view.findViewById(R.id.save);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no batch loaded there is no question to attach a note to, so save does
                    // nothing.
                    if (listRoot.size() == 0) return;
                    if (note.getText().toString().length() == 0){
                        Toast.makeText(ProgressPageActivity.this,"新建笔记不能为空",Toast.LENGTH_SHORT).show();
                    }else {

                        // One note per user and question: the query checks for an existing one
                        // before saving.
                        AVQuery<AVObject> query = new AVQuery<>("Note");
                        query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                        query.whereEqualTo("questionID", listRoot.get(page % 1000).getObjectId());
                        query.findInBackground(new FindCallback<AVObject>() {
                            @Override
                            public void done(List<AVObject> list, AVException e) {
                                if (list != null && list.size() == 0) {
                                    AVObject post = new AVObject("Note");
                                    post.put("userID", AVUser.getCurrentUser().getObjectId());
                                    post.put("note", note.getText().toString());
                                    post.put("type",type);
                                    // Stores the question's types field as the note's name, while
                                    // the category record below uses titleParam.
                                    post.put("name",listRoot.get(page % 1000).get("types"));
                                    post.put("questionID", listRoot.get(page % 1000).getObjectId());
                                    post.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(AVException e) {
                                            if (e == null){
                                                Toast.makeText(ProgressPageActivity.this,"保存成功",Toast.LENGTH_SHORT).show();
                                                // The dialog closes only after the save succeeds, so
                                                // a failed save leaves the typed text in place.
                                                dismiss();
                                            }
                                        }
                                    });

                                    // Keeps a per-type NoteCategory counter, created with note_num
                                    // incremented once on the first note and incremented on later
                                    // ones.
                                    AVQuery<AVObject> query = new AVQuery<>("NoteCategory");
                                    query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                                    query.whereEqualTo("type",type);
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
                                            }else if (e == null) {
                                                list.get(0).increment("note_num");
                                                list.get(0).saveInBackground();
                                            }
                                        }
                                    });
                                }else {
                                    // An existing note for this question only shows a toast, and
                                    // the dialog stays open.
                                    Toast.makeText(ProgressPageActivity.this, R.string.dialog, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }

                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Saves progress for logged-in users; the query only starts here and finishes after the
        // activity is gone, using the page and type values the fields hold.
        if (AVUser.getCurrentUser() != null) {
            AVQuery<AVUser> query = AVUser.getQuery();
            query.whereEqualTo("objectId", AVUser.getCurrentUser().getObjectId());
            query.findInBackground(new FindCallback<AVUser>() {
                @Override
                public void done(List<AVUser> list, AVException e) {
                    if (e == null && list != null && list.size() != 0) {
                        list.get(0).put(type + "_current_num", page);
                        int doneNum = list.get(0).getInt(type + "_done_num");
                        // On exit the current question counts as done, e.g. page 49 with a stored
                        // done count of 30 saves 50, while a stored count of 60 stays 60.
                        list.get(0).put(type + "_done_num", Math.max(doneNum, page + 1));
                        list.get(0).saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                if (e != null) {
                                    Log.e("test", "单词页面字段更新异常" + e);
                                }
                            }
                        });
                    } else {
                        Log.e("test", "单词页面字段更新异常" + e);
                    }
                }
            });

        }
        // Frees the player, stops both timers and removes the elapsed-time loop, so none of them
        // keeps running after the activity ends.
        mediaPlayer.release();
        timer.cancel();
        timerTiming.cancel();
        customHandler.removeCallbacks(updateTimerThread);
        super.onDestroy();
    }
}
