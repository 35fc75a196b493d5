/*
 * Shows the rows of the cloud class named by the intent's "type" extra one at a time, pages
 * through them, and records the user's progress, favourites, wrong answers and notes back to the
 * cloud. onCreate reads the extras and wires the views. It then finds the starting page, from the
 * logged-in user's saved "<type>_current_num" or from 0 for an anonymous user, and calls
 * findAVObjects. findAVObjects loads a window of up to 1000 rows at skipNum * 1000 into listRoot,
 * and setView shows the row at page % 1000. A parallel count query sets totalNum and calls
 * showProgress, which reads the user's counters and vipFlag and posts a message to the main-thread
 * handler that redraws the progress text. page, skipNum, listRoot, totalNum and vipFlag are shared
 * by all of these callbacks and by onClick, and onDestroy saves page back to the user record.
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
 * Every click on the wired views goes through onClick. The question index is kept in two forms:
 * the absolute page and the position inside the loaded window.
 */
public class LogicPageActivity extends Activity implements
        View.OnClickListener {
    private ImageButton back, mark;
    private RelativeLayout left, right, wrong, done, undone, todo;

    private TextView title, types, types_title, questions, questions_title,
            keys, keys_title, details, details_title, others, others_title,
            translations, translations_title;
    private RelativeLayout all_relative, tools_relative, tools_relative_hide, types_relative,
            sound_relative, sound_text_relative, paper_relative,
            questions_relative, keys_relative, details_relative,
            others_relative, translation_relative;
    private ImageView big_image, small_image, add_wrong_image, note_image,
            collect_image;

    /**
     * Each flag tracks only its own button. After big then small, bigFlag is still 1, so the next
     * big click resets the text to normal size instead of enlarging it.
     */
    private int smallFlag = 0, bigFlag = 0;
    private Dialog progressDialog;
    private Intent intent;
    private String type;
    private ScrollView scroll;
    /**
     * The section flags flip between 0 and 1 through (flag + 1) % 2. questions_flag starts at 1
     * because the question text starts out visible, so the first click hides it.
     */
    private int time_flag = 0, types_flag = 0, questions_flag = 1,
            keys_flag = 0, details_flag = 0, others_flag = 0,
            translation_flag = 0, paper_flag = 0;
    /**
     * Holds the currently loaded window of at most 1000 rows. findAVObjects replaces it wholesale,
     * and the other code indexes it with page % 1000.
     */
    private List<AVObject> listRoot;
    /**
     * page is the zero-based index across the whole class and skipNum is the 1000-row window that
     * holds it; for example, page 2345 gives skipNum 2 and position 345. can_do_num is a
     * percentage of totalNum that capped users may reach.
     */
    private int page, skipNum, can_do_num;
    private String titleParam;
    private AVObject post;
    private AVQuery<AVObject> query;
    private TextView progress_text, total_text;
    /**
     * totalNum comes from the count query; doneNum and wrongNum come from the user's
     * "<type>_done_num" and "<type>_wrong_num" fields in showProgress.
     */
    private int totalNum, doneNum, wrongNum;
    private Handler handler;
    /**
     * Stays 2 until showProgress overwrites it with the user's "isVip". Values 0 and 2 apply the
     * can_do_num cap in onClick, and any other value pages freely.
     */
    private int vipFlag;

    /**
     * timer and timerTask hide the tools bar 3 s after it is shown. Both are rebuilt in the
     * handler after each run, because a cancelled Timer cannot schedule again and a TimerTask
     * cannot be scheduled twice.
     */
    private TimerTask timerTask, timerTaskTiming;
    private Timer timer, timerTiming;
    /**
     * Index into listRoot computed by the last setView; all_relative reads it.
     */
    private int position;

    /**
     * Uptime base for the elapsed-time loop, set in onCreate just before the loop is first posted.
     */
    private long startTime = 0;

    //runs without a timer by reposting this handler at the end of the runnable
    private Handler customHandler = new Handler();

    /**
     * timeSwapBuff is added to the time since startTime, so elapsed time carried in from elsewhere
     * can be added to updatedTime.
     */
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;

    /**
     * Runs on the main thread once per second. It computes elapsed time as uptime minus startTime
     * plus timeSwapBuff and splits it into hours, minutes and seconds; for example, 125000 ms
     * gives secs 125, mins 2, and then secs 5.
     */
    private Runnable updateTimerThread = new Runnable() {

        public void run() {

            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            int hours = mins / 60;
            secs = secs % 60;

            // Reposting itself keeps the loop going, and it only ends when onDestroy removes the
            // callback.
            customHandler.postDelayed(this, 1000);
        }

    };

    /**
     * Setup runs in this order: extras, views, loading dialog, then the starting page and the
     * first load, then the handler and timers. The handler exists before any cloud callback can
     * post to it, because those callbacks return on the main thread after onCreate has finished.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logic_page);
        intent = getIntent();
        title = (TextView) findViewById(R.id.title);
        // A missing "title" or "type" extra makes getStringExtra return null, and the toString
        // call then throws.
        titleParam = intent.getStringExtra("title").toString();
        title.setText(titleParam);

        //获得开始时间（毫秒）
        startTime = SystemClock.uptimeMillis();

        type = intent.getStringExtra("type").toString();
        types_title = (TextView) findViewById(R.id.types_title);
        keys_title = (TextView) findViewById(R.id.keys_title);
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

        progress_text = (TextView) findViewById(R.id.progress_text);
        total_text = (TextView) findViewById(R.id.total_text);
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

        done = (RelativeLayout) findViewById(R.id.done);
        undone = (RelativeLayout) findViewById(R.id.undone);
        todo = (RelativeLayout) findViewById(R.id.todo);

        types = (TextView) findViewById(R.id.types);
        questions = (TextView) findViewById(R.id.questions);
        translations = (TextView) findViewById(R.id.translations);
        keys = (TextView) findViewById(R.id.keys);
        details = (TextView) findViewById(R.id.details);
        others = (TextView) findViewById(R.id.others);

        listRoot = new ArrayList<AVObject>();
        scroll = (ScrollView) findViewById(R.id.scroll);
        // The dialog stays up until the row query in findAVObjects succeeds and dismisses it.
        // Making it cancelable lets the user close it if that query fails.
        progressDialog = ProgressDialog.show(LogicPageActivity.this, "", "数据加载中，请稍后...", true);
        progressDialog.setCancelable(true);

        // A logged-in user's record is looked up again by phone number so that the latest saved
        // position is used. The first load waits for that lookup.
        if (AVUser.getCurrentUser() != null) {
            AVQuery<AVUser> query = AVUser.getQuery();
            query.whereEqualTo("mobilePhoneNumber", AVUser.getCurrentUser().getMobilePhoneNumber());
            query.findInBackground(new FindCallback<AVUser>() {
                @Override
                public void done(List<AVUser> list, AVException e) {
                    if (e == null && list != null && list.size() != 0) {
                        // Resumes at the saved absolute index; for example, a saved 1500 loads
                        // window 1 (rows 1000 to 1999) and setView shows row 500 of it.
                        page = list.get(0).getInt(type + "_current_num");
                        skipNum = page / 1000;
                        can_do_num = list.get(0).getInt("can_do_num");
                        findAVObjects();
                        list.get(0).getInt("isVip");
                    } else {
                        Log.e("test", "阅读页面验证用户出错" + e);
                    }
                }
            });

            // Logged-in users get the collapsed tools handle, which can be tapped to show the
            // tools bar; anonymous users get neither the bar nor the handle.
            tools_relative.setVisibility(View.GONE);
            tools_relative_hide.setVisibility(View.VISIBLE);
        } else {
            // Anonymous users start at the first row with a 10 percent cap, which the vipFlag of 2
            // set below enforces in onClick.
            page = 0;
            skipNum = 0;
            can_do_num = 10;
            findAVObjects();

            tools_relative.setVisibility(View.GONE);
            tools_relative_hide.setVisibility(View.GONE);
        }

        // Created on the main thread, so Timer threads and cloud callbacks can touch views safely
        // by sending messages here.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0x1234) {
                    // The remaining count is MainActivity.can_do_num percent of totalNum minus
                    // doneNum; for example, 30, 200 and 25 give 60 - 25 = 35.
                    progress_text.setText("做错" + wrongNum + "/已做" + doneNum + "/还可做"
                            + (int) (MainActivity.can_do_num / 100f * totalNum - doneNum));
                    // Formatting with Locale.US keeps '.' as the decimal separator so that
                    // Float.parseFloat can read the result back. For example, 25 of 200 gives
                    // "12.5", and 0 gives ".0", which parses to 0.0.
                    DecimalFormat df = new DecimalFormat("##.0", new DecimalFormatSymbols(Locale.US));
                    total_text.setText(Float.parseFloat(df.format(totalNum == 0 ? 0 : doneNum * 1f / totalNum * 100)) + "%  共" +
                            totalNum + "题");
                } else if (msg.what == 0x1235) {
                    // The hide step that timerTask requested. The timer and task are rebuilt so
                    // that the next tap on the handle can schedule them again.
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
                    // Rebuilds timerTiming and its task in the same way as the 0x1235 branch.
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

        // Until showProgress reports the real value, paging is capped as for an unregistered user.
        vipFlag = 2;

        // The TimerTask runs on the Timer's own thread, so it only sends a message and the handler
        // does the view work.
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

        //调用计时器
        customHandler.postDelayed(updateTimerThread, 0);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Paging, toolbar and visibility toggles act on the shared fields; the collect,
        // wrong-answer and note actions write cloud objects for the current row.
        switch (v.getId()) {
            case R.id.left:
                // At the first row of a window (page 1000, 2000, ...) the previous window has to
                // be fetched. For example, page 1000 gives skipNum 0.
                if (page % 1000 == 0 && page > 0) {
                    skipNum = page / 1000 - 1;
                    progressDialog = ProgressDialog.show(LogicPageActivity.this, "", "数据加载中，请稍后...", true);
                    progressDialog.setCancelable(true);
                    if (AVUser.getCurrentUser() != null) {
                        AVQuery<AVUser> query = AVUser.getQuery();
                        query.whereEqualTo("mobilePhoneNumber", AVUser.getCurrentUser().getMobilePhoneNumber());
                        query.findInBackground(new FindCallback<AVUser>() {
                            @Override
                            public void done(List<AVUser> list, AVException e) {
                                if (e == null && list != null && list.size() != 0) {
                                    // Saves the position before moving. "_done_num" only grows,
                                    // because it keeps the larger of the stored value and page.
                                    list.get(0).put(type + "_current_num", page);
                                    int doneNum = list.get(0).getInt(type + "_done_num");
                                    list.get(0).put(type + "_done_num", Math.max(doneNum, page));
                                    list.get(0).saveInBackground();
                                    // findAVObjects only starts queries, so page-- runs before its
                                    // row callback. That callback's setView then sees page 999 and
                                    // shows the last row of window 0.
                                    findAVObjects();
                                    page--;
                                }
                            }
                        });
                    }
                } else {
                    // Within a window, moving back only needs a redraw. At page 0, nothing
                    // changes.
                    if (page > 0) {
                        page--;
                        setView();
                    }
                }
                LogUtil.log.e("test", "普通用户：" + page);
                break;
            case R.id.right:
                // page is zero-based, so totalNum - 1 is the last row.
                if (page == totalNum - 1) {
                    Toast.makeText(LogicPageActivity.this, "您已做完全部题目！", Toast.LENGTH_SHORT).show();
                } else {
                    // At the last row of a window (999, 1999, ...) the next window is fetched. For
                    // example, page 999 gives skipNum 1, and after the increment below page 1000
                    // maps to position 0 of the new rows.
                    if (page % 1000 == 999) {
                        skipNum = page / 1000 + 1;
                        progressDialog = ProgressDialog.show(LogicPageActivity.this, "", "数据加载中，请稍后...", true);
                        progressDialog.setCancelable(true);
                        if (AVUser.getCurrentUser() != null) {
                            AVQuery<AVUser> query = AVUser.getQuery();
                            query.whereEqualTo("mobilePhoneNumber", AVUser.getCurrentUser().getMobilePhoneNumber());
                            query.findInBackground(new FindCallback<AVUser>() {
                                @Override
                                public void done(List<AVUser> list, AVException e) {
                                    if (e == null && list != null && list.size() != 0) {
                                        // This callback runs after the page++ below, so it stores
                                        // the incremented page.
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

                    // The cap compares page with totalNum * can_do_num / 100. For example, 200
                    // rows at 10 percent give 20.0, so page can step from 19 to 20 but not past
                    // it, and indexes 0 to 20 can be shown.
                    if (vipFlag == 0) {
                        if (page >= totalNum * (can_do_num / 100f)) {
                            Toast.makeText(LogicPageActivity.this, "普通用户已达到最大做题数量，请购买会员！", Toast.LENGTH_SHORT).show();
                        } else {
                            page++;
                        }
                        LogUtil.log.e("test", "普通用户：" + page);
                    } else if (vipFlag == 2) {
                        if (page >= totalNum * (can_do_num / 100f)) {
                            Toast.makeText(LogicPageActivity.this, "未注册用户已达到最大做题数量，请注册！", Toast.LENGTH_SHORT).show();
                        } else {
                            page++;
                        }
                        LogUtil.log.e("test", "未注册：" + page);
                    } else {
                        page++;
                        LogUtil.log.e("test", "vip：" + page);
                    }
                    // Redraws from the current listRoot. When a new window was requested above,
                    // the fetch callback redraws again once the new rows arrive.
                    setView();
                }
                break;
            case R.id.back:
                finish();
                break;
            case R.id.mark:
                // Collecting the whole category is keyed by user objectId and type, so it succeeds
                // at most once per pair. A failed query returns a null list and takes the "already
                // collected" branch.
                if (AVUser.getCurrentUser() != null) {
                    query = new AVQuery<AVObject>("CollectionCategory");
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
                                            Toast.makeText(LogicPageActivity.this, "收藏科目成功！", Toast.LENGTH_SHORT).show();
                                            // The mark icon changes only after the save succeeds.
                                            mark.setImageResource(R.mipmap.mark_no);
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(LogicPageActivity.this, "科目已收藏，请勿重复收藏！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(LogicPageActivity.this, "注册用户才可以享受该服务！", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.big_image:
                // Toggles between big and normal size for the five text views; "others" keeps its
                // size.
                if (bigFlag == 0) {
                    bigFlag = 1;
                    types.setTextSize(Const.mBigTextSize);
                    questions.setTextSize(Const.mBigTextSize);
                    translations.setTextSize(Const.mBigTextSize);
                    keys.setTextSize(Const.mBigTextSize);
                    details.setTextSize(Const.mBigTextSize);
                } else {
                    bigFlag = 0;
                    types.setTextSize(Const.mNormalTextSize);
                    questions.setTextSize(Const.mNormalTextSize);
                    translations.setTextSize(Const.mNormalTextSize);
                    keys.setTextSize(Const.mNormalTextSize);
                    details.setTextSize(Const.mNormalTextSize);
                }
                break;
            case R.id.small_image:
                if (smallFlag == 0) {
                    smallFlag = 1;
                    types.setTextSize(Const.mSmallTextSize);
                    questions.setTextSize(Const.mSmallTextSize);
                    translations.setTextSize(Const.mSmallTextSize);
                    keys.setTextSize(Const.mSmallTextSize);
                    details.setTextSize(Const.mSmallTextSize);
                } else {
                    smallFlag = 0;
                    types.setTextSize(Const.mNormalTextSize);
                    questions.setTextSize(Const.mNormalTextSize);
                    translations.setTextSize(Const.mNormalTextSize);
                    keys.setTextSize(Const.mNormalTextSize);
                    details.setTextSize(Const.mNormalTextSize);
                }
                break;
            case R.id.collect_image:
                if (AVUser.getCurrentUser() != null) {
                    // With no rows loaded there is no current question to reference.
                    if (listRoot.size() == 0) break;
                    query = new AVQuery<AVObject>("Collection");
                    query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                    // The question is identified by its objectId at page % 1000 in the loaded
                    // window. The callbacks read page again when they run, so they use whatever
                    // page is current by then.
                    query.whereEqualTo("questionID", listRoot.get(page % 1000).getObjectId());
                    query.findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(List<AVObject> list, AVException e) {
                            // A question is collected at most once per user. A null list, from a
                            // failed query, is treated like a duplicate.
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
                                            Toast.makeText(LogicPageActivity.this, "收藏题目成功！", Toast.LENGTH_SHORT).show();
                                            mark.setImageResource(R.mipmap.mark_no);
                                        }
                                    }
                                });

                                // This overwrites the shared query field. The index counter update
                                // starts right away and does not wait for the Collection save
                                // above.
                                query = new AVQuery<AVObject>("CollectionIndex");
                                query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                                query.whereEqualTo("type", type);
                                query.findInBackground(new FindCallback<AVObject>() {
                                    @Override
                                    public void done(List<AVObject> list, AVException e) {
                                        // The first collection for a type creates its
                                        // CollectionIndex row with collect_num incremented. Later
                                        // collections increment the existing first match and
                                        // refresh its name.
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
                                Toast.makeText(LogicPageActivity.this, "题目已收藏，请勿重复收藏！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(LogicPageActivity.this, "注册用户才可以享受该服务！", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.note_image:
                if (AVUser.getCurrentUser() != null) {
                    // The dialog reads listRoot at page % 1000 when saving, so it needs loaded
                    // rows.
                    if (listRoot.size() == 0) break;
                    NoteDialog noteDialog = new NoteDialog(LogicPageActivity.this);
                    noteDialog.setTitle("新建笔记");
                    noteDialog.setCancelable(false);
                    noteDialog.show();
                    // The window attributes are changed after show(), once the dialog's window has
                    // been created, so that it fills the screen width and wraps its height.
                    android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams();
                    Window window = noteDialog.getWindow();
                    lp.copyFrom(window.getAttributes());
                    lp.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(lp);
                } else {
                    Toast.makeText(LogicPageActivity.this, "注册用户才可以享受该服务！", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.add_wrong_image:
                if (AVUser.getCurrentUser() != null) {
                    if (listRoot.size() == 0) break;
                    query = new AVQuery<AVObject>("Wrong");
                    query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                    // Wrong-answer records are keyed by user and question objectId, in the same
                    // way as collections.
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
                                            Toast.makeText(LogicPageActivity.this, "添加错题纪录成功！", Toast.LENGTH_SHORT)
                                                    .show();
                                            // The user's own "<type>_wrong_num" is bumped only
                                            // after the Wrong row saves, and showProgress reads it
                                            // back.
                                            AVUser.getCurrentUser().increment(type + "_wrong_num");
                                            AVUser.getCurrentUser().saveInBackground();
                                        }
                                    }
                                });

                                query = new AVQuery<AVObject>("WrongCategory");
                                query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                                query.whereEqualTo("type", type);
                                query.findInBackground(new FindCallback<AVObject>() {
                                    @Override
                                    public void done(List<AVObject> list, AVException e) {
                                        // Keeps one WrongCategory row per user and type whose
                                        // wrong_num counts the recorded questions, created on the
                                        // first wrong answer.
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
                                Toast.makeText(LogicPageActivity.this, "错题已添加纪录，无需重复添加", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(LogicPageActivity.this, "注册用户才可以享受该服务！", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tools_relative_hide:
                // The handle is hidden while the bar shows, so it cannot be tapped again before
                // the handler has rebuilt timer and timerTask.
                tools_relative_hide.setVisibility(View.GONE);
                tools_relative.setVisibility(View.VISIBLE);

                //执行定时器，3秒后恢复隐藏
                timer.schedule(timerTask, 3000);
                break;
            // text control
            case R.id.types_relative:
                // Each section toggle flips its flag and shows or hides the body and its title
                // together.
                types_flag = (types_flag + 1) % 2;
                types.setVisibility(types_flag == 0 ? View.GONE : View.VISIBLE);
                types_title
                        .setVisibility(types_flag != 0 ? View.VISIBLE : View.GONE);
                break;
            case R.id.questions_relative:
                questions_flag = (questions_flag + 1) % 2;
                questions_title.setVisibility(questions_flag == 0 ? View.GONE : View.VISIBLE);
                questions.setVisibility(questions_flag != 0 ? View.VISIBLE : View.GONE);
                break;
            case R.id.translation_relative:
                translation_flag = (translation_flag + 1) % 2;
                translations.setVisibility(translation_flag == 0 ? View.GONE : View.VISIBLE);
                translations_title
                        .setVisibility(translation_flag != 0 ? View.VISIBLE : View.GONE);
                break;
            case R.id.keys_relative:
                keys_flag = (keys_flag + 1) % 2;
                keys_title.setVisibility(keys_flag == 0 ? View.GONE : View.VISIBLE);
                keys.setVisibility(keys_flag != 0 ? View.VISIBLE : View.GONE);
                break;
            case R.id.details_relative:
                details_flag = (details_flag + 1) % 2;
                details_title.setVisibility(details_flag == 0 ? View.GONE : View.VISIBLE);
                details.setVisibility(details_flag != 0 ? View.VISIBLE : View.GONE);
                break;
            case R.id.others_relative:
                others_flag = (others_flag + 1) % 2;
                others.setVisibility(others_flag == 0 ? View.GONE : View.VISIBLE);
                others_title.setVisibility(others_flag != 0 ? View.VISIBLE : View.GONE);
                break;
            case R.id.all_relative:
                // Reveals every body and shows each title only when its field on the current row
                // is non-empty. It uses position from the last setView.
                if (listRoot.size() == 0) break;
                types.setVisibility(View.VISIBLE);
                questions.setVisibility(View.VISIBLE);
                keys.setVisibility(View.VISIBLE);
                details.setVisibility(View.VISIBLE);
                translations.setVisibility(View.VISIBLE);
                others.setVisibility(View.VISIBLE);

                types_title.setVisibility(listRoot.get(position).getString("types") != null
                        && listRoot.get(position).getString("types").length() != 0 ? View.VISIBLE : View.GONE);
                questions_title.setVisibility(listRoot.get(position).getString("questions") != null
                        && listRoot.get(position).getString("questions").length() != 0 ? View.VISIBLE : View.GONE);
                translations_title.setVisibility(listRoot.get(position).getString("translations") != null
                        && listRoot.get(position).getString("translations").length() != 0 ? View.VISIBLE : View.GONE);
                details_title.setVisibility(listRoot.get(position).getString("details") != null
                        && listRoot.get(position).getString("details").length() != 0 ? View.VISIBLE : View.GONE);
                others_title.setVisibility(listRoot.get(position).getString("others") != null
                        && listRoot.get(position).getString("others").length() != 0 ? View.VISIBLE : View.GONE);
                keys_title.setVisibility(listRoot.get(position).getString("keys") != null
                        && listRoot.get(position).getString("keys").length() != 0 ? View.VISIBLE : View.GONE);
                break;
        }
    }

    /**
     * Starts three independent queries whose callbacks can arrive in any order: the row window,
     * the per-user DoneQuestion marker and the total count. Callers must set skipNum and, for the
     * redraw, page before calling.
     */
    public void findAVObjects() {
        AVQuery<AVObject> questionQuery = new AVQuery<AVObject>(type);
        // skip and limit select one 1000-row window; for example, skipNum 2 returns rows 2000 to
        // 2999, or fewer at the end of the class.
        questionQuery.skip(skipNum * 1000);
        questionQuery.limit(1000);
        questionQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    // The window is replaced before the redraw so that setView indexes the new
                    // rows. On an error the old list and the dialog stay.
                    listRoot = list;
                    setView();
                    progressDialog.dismiss();
                }
            }
        });

        AVQuery<AVObject> doneQuestionQuery = new AVQuery<AVObject>("DoneQuestion");
        if (AVUser.getCurrentUser() != null) {
            doneQuestionQuery.whereEqualTo("userId", AVUser.getCurrentUser().getObjectId());
        }
        // Without a logged-in user the query has no userId filter, but the create step below still
        // requires a user.
        doneQuestionQuery.whereEqualTo("type", type);
        doneQuestionQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // Creates one DoneQuestion row per user and type the first time that type is
                // opened.
                if (e == null && list != null && list.size() == 0 && AVUser.getCurrentUser() != null) {
                    AVObject post = new AVObject("DoneQuestion");
                    post.put("userId", AVUser.getCurrentUser().getObjectId());
                    post.put("type", type);
                    post.put("name", titleParam);
                    post.saveInBackground();
                }
            }
        });

        //counts the number of each category
        AVQuery<AVObject> countQuery = new AVQuery<AVObject>(type);
        // Counts every row of the class; totalNum drives the end check, the cap and the progress
        // display.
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
     * Only runs for a logged-in user, so anonymous users keep vipFlag 2 and see no progress.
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
                        // From here on, vipFlag decides the paging cap in onClick. A value of 0
                        // also hides the note button.
                        vipFlag = list.get(0).getInt("isVip");
                        note_image.setVisibility(vipFlag == 0 ? View.INVISIBLE : View.VISIBLE);
                        // The text update goes through the handler, which builds the progress and
                        // percentage strings.
                        handler.sendEmptyMessage(0x1234);

                        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.MATCH_PARENT, wrongNum / (float) totalNum);

                        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.MATCH_PARENT, doneNum / (float) totalNum);

                        LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.MATCH_PARENT, MainActivity.can_do_num / 100f);

                        LinearLayout.LayoutParams param4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.MATCH_PARENT, (100 - MainActivity.can_do_num) / 100f);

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
     * Maps the absolute page into the window and shows only the sections whose fields are
     * non-empty. Keys, details, translations and others stay hidden until the user toggles them.
     */
    public void setView() {
        // For page 1000 and above this is page % 1000, and below 1000 it is page itself, so it
        // always equals page % 1000 for non-negative page.
        position = page >= 1000 ? page % 1000 : page;

        // Guards against reading past the end of the loaded rows; for example, a last window of 37
        // rows with page 2037 gives position 37 and nothing is drawn.
        if (position == listRoot.size() || position < 0) {
            return;
        } else {
            types_relative
                    .setVisibility(listRoot.get(position).getString("types") != null
                            && listRoot.get(position).getString("types").length() != 0 ? View.VISIBLE
                            : View.GONE);
            sound_relative
                    .setVisibility(listRoot.get(position).getString("sound") != null
                            && listRoot.get(position).getString("sound").length() != 0 ? View.VISIBLE
                            : View.GONE);
            sound_text_relative
                    .setVisibility(listRoot.get(position).getString("sound_text") != null
                            && listRoot.get(position).getString("sound_text").length() != 0 ? View.VISIBLE
                            : View.GONE);
            paper_relative
                    .setVisibility(listRoot.get(position).getString("texts") != null
                            && listRoot.get(position).getString("texts").length() != 0 ? View.VISIBLE
                            : View.GONE);
            questions_relative.setVisibility(listRoot.get(position).getString("questions") != null
                    && listRoot.get(position).getString("questions").length() != 0 ? View.VISIBLE
                    : View.GONE);
            keys_relative
                    .setVisibility(listRoot.get(position).getString("keys") != null
                            && listRoot.get(position).getString("keys").length() != 0 ? View.VISIBLE
                            : View.GONE);
            details_relative.setVisibility(listRoot.get(position).getString("details") != null
                    && listRoot.get(position).getString("details").length() != 0 ? View.VISIBLE
                    : View.GONE);
            others_relative.setVisibility(listRoot.get(position).getString("others") != null
                    && listRoot.get(position).getString("others").length() != 0 ? View.VISIBLE
                    : View.GONE);
            translation_relative.setVisibility(listRoot.get(position).getString("translations") != null
                    && listRoot.get(position).getString("translations").length() != 0 ? View.VISIBLE
                    : View.GONE);

            types_title.setVisibility(listRoot.get(position).getString("types") != null
                    && listRoot.get(position).getString("types").length() != 0 ? View.VISIBLE
                    : View.GONE);
            questions_title.setVisibility(listRoot.get(position).getString("questions") != null
                    && listRoot.get(position).getString("questions").length() != 0 ? View.VISIBLE
                    : View.GONE);
            // INVISIBLE rather than GONE keeps the space of these titles in the layout while their
            // bodies are collapsed.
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

            keys.setVisibility(View.GONE);
            details.setVisibility(View.GONE);
            translations.setVisibility(View.GONE);
            others.setVisibility(View.GONE);

        }
        // Reached only when a row was drawn, so each new question starts scrolled to the top.
        scroll.fullScroll(ScrollView.FOCUS_UP);
    }

    @Override
    protected void onDestroy() {
        // Saves the final position. The done count uses page + 1 because page is zero-based, so
        // leaving while on index 24 records at least 25.
        if (AVUser.getCurrentUser() != null) {
            AVQuery<AVUser> query = AVUser.getQuery();
            query.whereEqualTo("mobilePhoneNumber", AVUser.getCurrentUser().getMobilePhoneNumber());
            query.findInBackground(new FindCallback<AVUser>() {
                @Override
                public void done(List<AVUser> list, AVException e) {
                    if (e == null && list != null && list.size() != 0) {
                        list.get(0).put(type + "_current_num", page);
                        int doneNum = list.get(0).getInt(type + "_done_num");
                        list.get(0).put(type + "_done_num", Math.max(doneNum, page + 1));
                        list.get(0).saveInBackground();
                    }
                }
            });
        }
        // Stops the one-second loop and both timers so that nothing keeps posting once the
        // activity has gone.
        customHandler.removeCallbacks(updateTimerThread);
        timer.cancel();
        timerTiming.cancel();
        super.onDestroy();
    }

    /**
     * Uses the outer activity's page, listRoot, type and titleParam, so a note attaches to the
     * question shown when Save is pressed.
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
         * Inflates the note layout with a null parent, so the dialog's own window decides its
         * size, which onClick then widens.
         */
        public void init() {
            View view = LayoutInflater.from(getContext()).inflate(
                    R.layout.note_dialog, null);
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
                    // An empty note is rejected before any query is made.
                    if (note.getText().toString().length() == 0) {
                        Toast.makeText(LogicPageActivity.this, "新建笔记不能为空", Toast.LENGTH_SHORT).show();
                    } else {
                        AVQuery<AVObject> query = new AVQuery<AVObject>("Note");
                        query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                        // Only one note per user and question is allowed; a duplicate shows the
                        // R.string.dialog toast instead.
                        query.whereEqualTo("questionID", listRoot.get(page % 1000).getObjectId());
                        query.findInBackground(new FindCallback<AVObject>() {
                            @Override
                            public void done(List<AVObject> list, AVException e) {
                                if (list != null && list.size() == 0) {
                                    AVObject post = new AVObject("Note");
                                    post.put("userID", AVUser.getCurrentUser().getObjectId());
                                    post.put("note", note.getText().toString());
                                    post.put("type", type);
                                    // The note's "name" is the question's "types" text, while
                                    // NoteCategory below uses the page title.
                                    post.put("name", listRoot.get(page % 1000).get("types"));
                                    post.put("questionID", listRoot.get(page % 1000).getObjectId());
                                    post.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(AVException e) {
                                            if (e == null) {
                                                Toast.makeText(LogicPageActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                                                // The dialog closes only after a successful save, so
                                                // the text is kept if saving fails.
                                                NoteDialog.this.dismiss();
                                            }
                                        }
                                    });

                                    AVQuery<AVObject> query = new AVQuery<AVObject>("NoteCategory");
                                    query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                                    query.whereEqualTo("type", type);
                                    query.findInBackground(new FindCallback<AVObject>() {
                                        @Override
                                        public void done(List<AVObject> list, AVException e) {
                                            // Keeps one NoteCategory row per user and type whose
                                            // note_num counts the saved notes, created on the
                                            // first note.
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
                                    // Shown both for an existing note and for a failed query,
                                    // which returns a null list.
                                    Toast.makeText(LogicPageActivity.this, R.string.dialog, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

}
