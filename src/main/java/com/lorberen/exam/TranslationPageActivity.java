/*
 * Shows one question at a time from a cloud table named by the "type" extra, loading it in batches
 * of up to 1000 records. It also lets a signed-in user bookmark the subject or a question, mark a
 * question as wrong, or attach a note. onCreate reads the user's saved position. findAVObjects
 * then loads the batch that holds it, counts the table and calls showProgress, which reads the
 * user's counters and posts a message so the handler refreshes the progress text. onClick moves
 * page, swapping batches at multiples of 1000, and setView renders the record at page modulo 1000
 * from listRoot. The position is written back to the user record when a batch changes and again in
 * onDestroy.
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
 * Implements OnClickListener so that one onClick switch handles every tappable view registered in
 * onCreate.
 */
public class TranslationPageActivity extends Activity implements View.OnClickListener{
    private ImageView big_image,small_image,note_image, collect_image;//字体大小、笔记、收藏
    private ImageView add_wrong_image;//立即添加至错题
    /**
     * Toggled by small_image and kept apart from bigFlag, so each size button alternates between
     * its own size and the normal size.
     */
    private int smallFlag = 0;//缩小
    private int bigFlag = 0;//放大
    private RelativeLayout all_relative;//整体布局，主要用于点击
    private RelativeLayout paper_relative,questions_relative,keys_relative,details_relative,types_relative,sound_relative,
            sound_text_relative,others_relative,translation_relative
            ,wrong,done,undone,todo;
    /**
     * Tapping left or right moves page back or forward one record.
     */
    private RelativeLayout left,right;
    /**
     * tools_relative is the expanded toolbar and tools_relative_hide is its collapsed handle.
     * Tapping the handle expands the toolbar, and message 0x1235 collapses it again three seconds
     * later.
     */
    private RelativeLayout tools_relative,tools_relative_hide;
    private TextView details_title,keys_title,questions_title,types_title;

    private ScrollView scroll;

    /**
     * Reassigned by the mark, collect and wrong-question handlers and by their nested callbacks
     * instead of being held in locals.
     */
    private AVQuery<AVObject> query;
    private AVObject post;

    private TextView keys,details,questions,types;
    private Intent intent;
    /**
     * type names both the table that is queried and the prefix of per-user fields such as type +
     * "_current_num". titleParam is the display title, which is also stored on saved bookmark,
     * wrong and category rows.
     */
    private String type,titleParam;
    /**
     * The current batch of at most 1000 records, starting at index skipNum * 1000. It stays empty
     * until the first batch arrives, so several handlers break out early when its size is 0.
     */
    private List<AVObject> listRoot;
    /**
     * Index into listRoot of the record on screen, set by setView; the all_relative handler reads
     * it instead of recomputing it from page.
     */
    private int position;
    /**
     * Zero-based index across the whole table, not only the current batch; for example, page 1234
     * means the record at index 234 of the second batch.
     */
    private int page;//题目页数
    private int totalNum;//题目总数
    /**
     * wrongNum and doneNum are copied from the user record's type + "_wrong_num" and type +
     * "_done_num" fields in showProgress.
     */
    private int wrongNum;
    private int doneNum;
    private int skipNum;//跳过1000的倍数
    /**
     * Percentage of totalNum that a capped user may page through. It is 10 for guests and read
     * from the user record otherwise; with 10 and 500 questions the limit is 50.
     */
    private int can_do_num;

    private ImageButton back,mark;
    private TextView title;
    private TextView progress_text;
    private TextView total_text;

    /**
     * Shown while a batch loads and cancelable by the user; findAVObjects dismisses it only after
     * a successful batch query.
     */
    private Dialog progressDialog;

    /**
     * Main-thread handler: 0x1234 redraws the progress text, 0x1235 collapses the toolbar and
     * 0x1236 renews timerTiming.
     */
    private Handler handler;

    /**
     * timer runs the one-shot toolbar-collapse task. timerTiming and its task post 0x1236, which
     * only recreates them. onDestroy cancels both timers.
     */
    private Timer timer,timerTiming;
    private TimerTask timerTask,timerTaskTiming;
    private int time_flag = 0;//时间进度条


    //标签布局的展开状态，点击对应布局时在0和1之间切换
    //        0-types
    private int types_flag = 0;
    //        1-questions
    private int questions_flag = 1;
    //        2-keys
    private int keys_flag = 0;
    //        3-details
    private int details_flag = 0;
    //        4-others
    private int others_flag = 0;

    private int translation_flag = 0;

    /**
     * Set to 2 in onCreate and overwritten from the user's isVip value by showProgress. The
     * right-arrow handler caps forward paging for the values 0 and 2 and for no others.
     */
    private int vipFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.translation_page);

        intent = getIntent();
        title = (TextView) findViewById(R.id.title);
        // Both the "title" and "type" extras must be present, because getStringExtra returns null
        // for a missing key and the toString call would then throw a NullPointerException.
        titleParam = intent.getStringExtra("title").toString();
        title.setText(titleParam);
        // Start point for the elapsed-time runnable that is posted at the end of onCreate.
        startTime = SystemClock.uptimeMillis();
        type = intent.getStringExtra("type").toString();
        types_title  = (TextView) findViewById(R.id.types_title);
        keys_title  = (TextView) findViewById(R.id.keys_title);
        details_title  = (TextView) findViewById(R.id.details_title);
        questions_title  = (TextView) findViewById(R.id.questions_title);

        big_image = (ImageView) findViewById(R.id.big_image);
        big_image.setOnClickListener(this);
        small_image = (ImageView) findViewById(R.id.small_image);
        small_image.setOnClickListener(this);
        note_image = (ImageView) findViewById(R.id.note_image);
        note_image.setOnClickListener(this);
        collect_image = (ImageView) findViewById(R.id.collect_image);
        collect_image.setOnClickListener(this);
        progress_text = (TextView) findViewById(R.id.progress_text);
        total_text =  (TextView) findViewById(R.id.total_text);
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
        keys = (TextView) findViewById(R.id.keys);
        details = (TextView) findViewById(R.id.details);

        listRoot = new ArrayList<AVObject>();
        scroll = (ScrollView) findViewById(R.id.scroll);

        // Blocks the screen until findAVObjects delivers the first batch; setCancelable lets back
        // dismiss it if loading never finishes.
        progressDialog = ProgressDialog.show(this, "", "数据加载中，请稍后...", true);
        progressDialog.setCancelable(true);

        // Signed-in users resume where they left off. The user row is found by phone number, and
        // its type + "_current_num" becomes page and fixes the batch: 2345 gives skipNum 2,
        // records 2000–2999 load, and setView shows entry 345. If this lookup fails, no batch is
        // requested and the dialog stays up.
        if (AVUser.getCurrentUser() != null){
            AVQuery<AVUser> query = AVUser.getQuery();
            query.whereEqualTo("mobilePhoneNumber", AVUser.getCurrentUser().getMobilePhoneNumber());
            query.findInBackground(new FindCallback<AVUser>() {
                public void done(List<AVUser> list, AVException e) {
                    if (e == null && list != null && list.size() != 0) {
                        page = list.get(0).getInt(type + "_current_num");
                        skipNum = page/1000;
                        can_do_num = list.get(0).getInt("can_do_num");
                        findAVObjects();

                        list.get(0).getInt("isVip");
                    }else{
                        Log.e("test","翻译页面验证用户出错"+e);
                    }
                }
            });
            // The toolbar starts collapsed behind its handle for signed-in users and is hidden
            // entirely for guests.
            tools_relative.setVisibility(View.GONE);
            tools_relative_hide.setVisibility(View.VISIBLE);
        }else{
            // Guests always start at the first record, may reach 10 percent of the table, and load
            // the first batch at once.
            page = 0;
            skipNum = 0;
            can_do_num = 10;
            findAVObjects();
            tools_relative.setVisibility(View.GONE);
            tools_relative_hide.setVisibility(View.GONE);
        }

        // Timer tasks run on Timer threads, so they touch the views only by posting these messages
        // to the main thread.
        handler = new  Handler(){
            public void handleMessage (Message msg) {//此方法在ui线程运行
                switch(msg.what) {
                    case 0x1234:
                        // The remaining count is the allowance minus the done count:
                        // MainActivity.can_do_num 30, totalNum 500 and doneNum 40 give 0.3 * 500 -
                        // 40 = 110. It reads MainActivity's static can_do_num, not this activity's
                        // field.
                        progress_text.setText("做错"+wrongNum+"/已做"+doneNum+"/还可做"+
                                (int)(MainActivity.can_do_num/100.0f*totalNum-doneNum));
                        // US symbols keep the decimal point a dot so parseFloat can read the
                        // string back; 40 done of 500 formats as "8.0" and shows "8.0%". The
                        // totalNum test avoids dividing by zero before the count arrives.
                        DecimalFormat df = new DecimalFormat("##.0", new DecimalFormatSymbols(Locale.US));
                        total_text.setText(Float.parseFloat(df.format(totalNum==0?0:doneNum/(float)totalNum*100.0f))+"%  "+"共"+totalNum+"题");
                        break;
                    // Collapses the toolbar, then replaces timer and its task, because a cancelled
                    // Timer cannot schedule again and a TimerTask can be scheduled only once. The
                    // next tap on the handle schedules the fresh pair.
                    case 0x1235:
                        tools_relative.setVisibility(View.GONE);
                        tools_relative_hide.setVisibility(View.VISIBLE);

                        timer.cancel();
                        timer=null;
                        timer = new Timer();
                        timerTask = new TimerTask() {
                            public void run() {
                                handler.sendEmptyMessage(0x1235);
                            }
                        };
                        break;
                    // Replaces timerTiming and its task in the same way, since the cancelled pair
                    // cannot be scheduled again.
                    case 0x1236:
                        timerTiming.cancel();
                        timerTiming=null;
                        timerTiming = new Timer();
                        timerTaskTiming = new TimerTask() {
                            public void run() {
                                handler.sendEmptyMessage(0x1236);
                            }
                        };
                        break;
                    default:
                        break;
                }

                super.handleMessage(msg);
            };
        };

        vipFlag = 2;//0代表普通用户，1代表vip用户，2代表未注册用户
        // One-shot task used by the toolbar handle; three seconds after the tap it posts 0x1235
        // from the timer thread.
        timerTask = new TimerTask() {
            public void run() {
                handler.sendEmptyMessage(0x1235);
            }
        };
        timer=new Timer();

        timerTaskTiming = new TimerTask() {
            public void run() {
                handler.sendEmptyMessage(0x1236);
            }
        };
        timerTiming=new Timer();


        // Starts the elapsed-time runnable at once; it reposts itself every second until onDestroy
        // removes it.
        customHandler.postDelayed(updateTimerThread, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of each view that onCreate registered with this listener.
        switch (v.getId()){
            case R.id.left:
                // Stepping back from the first record of a batch (page 1000, 2000, …) needs the
                // previous batch. skipNum drops by one, the position is saved, the batch is
                // reloaded, and page is decremented in the callback, so page 2000 loads records
                // 1000–1999 and moves to 1999. For guests no query runs, so page stays where it
                // is.
                if (page%1000 == 0 && page > 0){
                    skipNum = page/1000-1;
                    progressDialog = ProgressDialog.show(this, "", "数据加载中，请稍后...", true);
                    progressDialog.setCancelable(true);
                    if (AVUser.getCurrentUser() != null){
                        AVQuery<AVUser> query = AVUser.getQuery();
                        query.whereEqualTo("mobilePhoneNumber", AVUser.getCurrentUser().getMobilePhoneNumber());
                        query.findInBackground(new FindCallback<AVUser>() {
                            public void done(List<AVUser> list, AVException e) {
                                if (e == null && list != null && list.size() != 0){

                                    // Saves the current page and raises type + "_done_num" to at
                                    // least page, so a backward step never lowers the stored done
                                    // count.
                                    list.get(0).put(type+"_current_num",page);

                                    int doneNum = list.get(0).getInt(type+"_done_num");
                                    list.get(0).put(type+"_done_num",Math.max(doneNum,page));
                                    list.get(0).saveInBackground();

                                    findAVObjects();

                                    page--;
                                }


                            }
                        });

                    }
                }else {
                    // Inside a batch, a step back needs no reload; at page 0 nothing changes.
                    if (page > 0){
                        page--;
                        setView();
                    }
                }
                LogUtil.log.e("test","普通用户："+page);
                break;
            case R.id.right:
                // page is zero-based, so totalNum - 1 is the last record and the toast stops
                // paging there.
                if (page == totalNum-1){
                    Toast.makeText(this,"您已做完全部题目！",Toast.LENGTH_SHORT).show();
                }else{
                    // The record at index 999 of a batch (page 999, 1999, …) is that batch's last
                    // one, so page 999 gives skipNum 1. For signed-in users the next batch is
                    // requested while page advances below. setView therefore first runs against
                    // the old list, and the query callback renders again once the new batch
                    // arrives.
                    if (page%1000 == 999){
                        skipNum = page/1000+1;
                        progressDialog = ProgressDialog.show(this, "", "数据加载中，请稍后...", true);
                        progressDialog.setCancelable(true);
                        if (AVUser.getCurrentUser() != null){
                            AVQuery<AVUser> query = AVUser.getQuery();
                            query.whereEqualTo("mobilePhoneNumber", AVUser.getCurrentUser().getMobilePhoneNumber());
                            query.findInBackground(new FindCallback<AVUser>() {
                                public void done(List<AVUser> list, AVException e) {
                                    if (e == null && list != null && list.size() != 0){

                                        list.get(0).put(type+"_current_num",page);

                                        int doneNum = list.get(0).getInt(type+"_done_num");
                                        list.get(0).put(type+"_done_num",Math.max(doneNum,page));
                                        list.get(0).saveInBackground();

                                        findAVObjects();
                                    }
                                }
                            });

                        }
                    }
                    // The cap compares the index before incrementing: can_do_num 10 and totalNum
                    // 500 give a limit of 50.0, so page can advance to 50, and a tap at 50 shows
                    // the purchase toast.
                    if (vipFlag == 0){
                        if (page >= totalNum * (can_do_num / 100.0f)){
                            Toast.makeText(this,"普通用户已达到最大做题数量，请购买会员！",Toast.LENGTH_SHORT).show();
                        }else{
                            page++;
                        }
                        LogUtil.log.e("test", "普通用户：" + page);
                    }else if (vipFlag == 2){
                        if (page >= totalNum * (can_do_num / 100.0f)){
                            Toast.makeText(this,"未注册用户已达到最大做题数量，请注册！",Toast.LENGTH_SHORT).show();
                        }else{
                            page++;
                        }
                        LogUtil.log.e("test", "未注册：" + page);
                    }else{
                        // Any other vipFlag value advances with no cap.
                        page++;
                        LogUtil.log.e("test", "vip：" + page);
                    }

                    // Renders the record at the current page even when the cap kept page
                    // unchanged.
                    setView();

                }

                break;
            case R.id.back:
                finish();
                break;
            // Bookmarks the whole subject. A CollectionCategory row for this user and type is
            // created only when the query finds none for that pair.
            case R.id.mark:
                if (AVUser.getCurrentUser() != null){
                    query = new AVQuery<AVObject>("CollectionCategory");
                    query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                    query.whereEqualTo("categoryID",type);
                    query.findInBackground(new FindCallback<AVObject>() {
                        public void done(List<AVObject> list, AVException e) {
                            if (list != null && list.size() == 0){
                                post = new AVObject("CollectionCategory");
                                post.put("userID",AVUser.getCurrentUser().getObjectId());
                                post.put("categoryID",type);
                                post.put("content",type+"词汇");
                                post.put("type",type);
                                post.put("title",titleParam);
                                post.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        if (e == null){
                                            Toast.makeText(TranslationPageActivity.this,"收藏科目成功！",Toast.LENGTH_SHORT).show();
                                            // Swaps the mark icon only after the save succeeds, so
                                            // a failed save leaves the icon as it was.
                                            mark.setImageResource(R.mipmap.mark_no);
                                        }
                                    }
                                });
                            }else{
                                Toast.makeText(TranslationPageActivity.this,"科目已收藏，请勿重复收藏！",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }else{
                    Toast.makeText(this,"注册用户才可以享受该服务！",Toast.LENGTH_SHORT).show();
                }
                break;
            // Alternates the four text views between Const.mBigTextSize and the normal size;
            // bigFlag and smallFlag are tracked separately.
            case R.id.big_image:
                if (bigFlag == 0){
                    bigFlag = 1;
                    types.setTextSize(Const.mBigTextSize);
                    questions.setTextSize(Const.mBigTextSize);
                    keys.setTextSize(Const.mBigTextSize);
                    details.setTextSize(Const.mBigTextSize);
                }else{
                    bigFlag = 0;
                    types.setTextSize(Const.mNormalTextSize);
                    questions.setTextSize(Const.mNormalTextSize);
                    keys.setTextSize(Const.mNormalTextSize);
                    details.setTextSize(Const.mNormalTextSize);
                }
                break;
            case R.id.small_image:
                if (smallFlag == 0){
                    smallFlag = 1;
                    types.setTextSize(Const.mSmallTextSize);
                    questions.setTextSize(Const.mSmallTextSize);
                    keys.setTextSize(Const.mSmallTextSize);
                    details.setTextSize(Const.mSmallTextSize);
                }else{
                    smallFlag = 0;
                    types.setTextSize(Const.mNormalTextSize);
                    questions.setTextSize(Const.mNormalTextSize);
                    keys.setTextSize(Const.mNormalTextSize);
                    details.setTextSize(Const.mNormalTextSize);
                }
                break;
            // Bookmarks the question on screen once per user, keyed by its objectId. page % 1000
            // indexes the current batch, so page 1234 uses listRoot entry 234.
            case R.id.collect_image:
                if (AVUser.getCurrentUser() != null){
                    if (listRoot.size() == 0) break;
                    query=new AVQuery<AVObject>("Collection");
                    query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                    query.whereEqualTo("questionID",listRoot.get(page%1000).getObjectId());
                    query.findInBackground(new FindCallback<AVObject>() {
                        public void done(List<AVObject> list,AVException e) {
                            if (list != null && list.size() == 0){
                                post = new AVObject("Collection");
                                post.put("userID", AVUser.getCurrentUser().getObjectId());
                                post.put("questionID", listRoot.get(page%1000).getObjectId());
                                post.put("content", listRoot.get(page%1000).get("questions"));
                                post.put("type", type);
                                post.put("title", titleParam);
                                post.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        if (e == null){
                                            Toast.makeText(TranslationPageActivity.this,"收藏题目成功！",Toast.LENGTH_SHORT).show();
                                            mark.setImageResource(R.mipmap.mark_no);
                                        }
                                    }
                                });

                                // The CollectionIndex query starts as soon as the save is started,
                                // not from its callback. It creates this user's per-type counter
                                // row and increments collect_num on it, or increments the existing
                                // row's count and refreshes its name.
                                query=new AVQuery<AVObject>("CollectionIndex");
                                query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                                query.whereEqualTo("type",type);
                                query.findInBackground(new FindCallback<AVObject>() {
                                    public void done(List<AVObject> list,AVException e) {
                                        if (e == null && list.size() == 0){
                                            post = new AVObject("CollectionIndex");
                                            post.put("userID", AVUser.getCurrentUser().getObjectId());
                                            post.put("type",type);
                                            post.put("name",titleParam);
                                            post.increment("collect_num");
                                            post.saveInBackground();
                                        }else if (e == null){
                                            list.get(0).put("name",titleParam);
                                            list.get(0).increment("collect_num");
                                            list.get(0).saveInBackground();
                                        }
                                    }
                                });
                            }else {
                                Toast.makeText(TranslationPageActivity.this,"题目已收藏，请勿重复收藏！",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }else{
                    Toast.makeText(this,"注册用户才可以享受该服务！",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.note_image:
                if (AVUser.getCurrentUser() != null){
                    // Only signed-in users can add notes. The dialog is not cancelable, so only
                    // its own cancel and save buttons close it.
                    NoteDialog noteDialog = new NoteDialog(this);
                    noteDialog.setTitle("新建笔记");
                    noteDialog.setCancelable(false);
                    noteDialog.show();

                    // Stretches the shown dialog to the screen width while its height wraps the
                    // content.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    Window window = noteDialog.getWindow();
                    lp.copyFrom(window.getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(lp);

                }else{
                    Toast.makeText(this,"注册用户才可以享受该服务！",Toast.LENGTH_SHORT).show();

                }
                break;
            // Records the question on screen as wrong at most once per user, following the same
            // query-then-create pattern as collecting.
            case R.id.add_wrong_image:
                if (AVUser.getCurrentUser() != null){
                    if (listRoot.size() == 0) break;

                    query=new AVQuery<AVObject>("Wrong");
                    query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                    query.whereEqualTo("questionID",listRoot.get(page%1000).getObjectId());
                    query.findInBackground(new FindCallback<AVObject>() {
                        public void done(List<AVObject> list,AVException e) {
                            if (list != null && list.size() == 0){
                                post = new AVObject("Wrong");
                                post.put("userID", AVUser.getCurrentUser().getObjectId());
                                post.put("questionID", listRoot.get(page%1000).getObjectId());
                                post.put("content", listRoot.get(page%1000).get("questions"));
                                post.put("type", type);
                                post.put("title", titleParam);
                                post.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        if (e == null){
                                            Toast.makeText(TranslationPageActivity.this,"添加错题纪录成功！",Toast.LENGTH_SHORT).show();
                                            // The user's type + "_wrong_num" grows only after the
                                            // Wrong row saves; showProgress later reads it back as
                                            // wrongNum.
                                            AVUser.getCurrentUser().increment(type + "_wrong_num");
                                            AVUser.getCurrentUser().saveInBackground();
                                        }
                                    }
                                });
                                // Keeps a per-type WrongCategory row whose wrong_num grows with
                                // each new wrong question; the row is created on first use.
                                query=new AVQuery<AVObject>("WrongCategory");
                                query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                                query.whereEqualTo("type",type);
                                query.findInBackground(new FindCallback<AVObject>() {
                                    public void done(List<AVObject> list,AVException e) {
                                        if (e == null && list.size() == 0){
                                            post = new AVObject("WrongCategory");
                                            post.put("userID", AVUser.getCurrentUser().getObjectId());
                                            post.put("type",type);
                                            post.put("name",titleParam);
                                            post.increment("wrong_num");
                                            post.saveInBackground();
                                        }else if (e == null){
                                            list.get(0).put("name",titleParam);
                                            list.get(0).increment("wrong_num");
                                            list.get(0).saveInBackground();
                                        }
                                    }
                                });
                            }else{
                                Toast.makeText(TranslationPageActivity.this,"错题已添加纪录，无需重复添加",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }else{
                    Toast.makeText(this,"注册用户才可以享受该服务！",Toast.LENGTH_SHORT).show();

                }

                break;
            // Expands the toolbar and schedules its collapse three seconds later through
            // timerTask.
            case R.id.tools_relative_hide:
                tools_relative_hide.setVisibility(View.GONE);
                tools_relative.setVisibility(View.VISIBLE);
                timer.schedule(timerTask, 3000);
                break;
            case R.id.types_relative:
                // Each tap flips the flag between 0 and 1; the value 1 shows both the text and its
                // title.
                types_flag = (types_flag+1)%2;

                types.setVisibility(types_flag == 0 ? View.GONE:View.VISIBLE);
                types_title.setVisibility(types_flag == 0 ? View.GONE:View.VISIBLE);
                break;
            case R.id.questions_relative:
                // questions_flag starts at 1 because the question text is visible at first, so the
                // first tap hides it.
                questions_flag = (questions_flag+1)%2;

                questions_title.setVisibility(questions_flag == 0 ? View.GONE:View.VISIBLE);
                questions.setVisibility(questions_flag == 0 ? View.GONE:View.VISIBLE);
                break;
            case R.id.keys_relative:
                keys_flag = (keys_flag+1)%2;

                keys_title.setVisibility(keys_flag == 0 ? View.GONE:View.VISIBLE);
                keys.setVisibility(keys_flag == 0 ? View.GONE:View.VISIBLE);
                break;
            case R.id.details_relative:
                details_flag = (details_flag+1)%2;

                details_title.setVisibility(details_flag == 0 ? View.GONE:View.VISIBLE);
                details.setVisibility(details_flag == 0 ? View.GONE:View.VISIBLE);
                break;
            case R.id.all_relative:
                // Tapping the page reveals all four text views, but titles appear only for fields
                // that are non-empty in the record at position.
                if (listRoot.size() == 0) break;
                types.setVisibility(View.VISIBLE);
                questions.setVisibility(View.VISIBLE);
                keys.setVisibility(View.VISIBLE);
                details.setVisibility(View.VISIBLE);

                types_title.setVisibility(listRoot.get(position).getString("types")!= null
                        && listRoot.get(position).getString("types").length()!=0 ? View.VISIBLE:View.GONE);
                questions_title.setVisibility(listRoot.get(position).getString("questions")!= null
                        && listRoot.get(position).getString("questions").length()!=0 ? View.VISIBLE:View.GONE);
                details_title.setVisibility(listRoot.get(position).getString("details")!= null
                        && listRoot.get(position).getString("details").length()!=0 ? View.VISIBLE:View.GONE);
                keys_title.setVisibility(listRoot.get(position).getString("keys")!= null
                        && listRoot.get(position).getString("keys").length()!=0 ? View.VISIBLE:View.GONE);
                break;
        }
    }

    /**
     * Starts three independent queries whose callbacks may arrive in any order. The first loads up
     * to 1000 records from skipNum * 1000 into listRoot and renders one. The second creates the
     * user's DoneQuestion row for this type if none exists. The third counts the whole table, sets
     * totalNum and calls showProgress; for example, skipNum 2 skips 2000 records and takes
     * 2000–2999.
     */
    public void findAVObjects(){
        AVQuery<AVObject> questionQuery = new AVQuery<AVObject>(type);
        questionQuery.skip(skipNum * 1000);
        questionQuery.limit(1000);
        questionQuery.findInBackground(new FindCallback<AVObject>() {
            public void done(List<AVObject> avObjects, AVException avException) {
                if (avException == null) {
                    // listRoot is replaced only on success; after a failure the old batch and the
                    // progress dialog both remain.
                    listRoot = avObjects;
                    setView();
                    progressDialog.dismiss();
                }
            }
        });


        // Without a signed-in user the query filters by type only, and the creation step below
        // requires a user anyway.
        AVQuery<AVObject> doneQuestionQuery = new AVQuery<AVObject>("DoneQuestion");
        if (AVUser.getCurrentUser() != null){
            doneQuestionQuery.whereEqualTo("userId", AVUser.getCurrentUser().getObjectId());
        }
        doneQuestionQuery.whereEqualTo("type", type);
        doneQuestionQuery.findInBackground(new FindCallback<AVObject>() {
            public void done(List<AVObject> avObjects, AVException e) {
                if (e == null) {
                    if (avObjects != null && avObjects.size() == 0 && AVUser.getCurrentUser() != null) {

                        AVObject post = new AVObject("DoneQuestion");
                        post.put("userId", AVUser.getCurrentUser().getObjectId());
                        post.put("type", type);
                        post.put("name", titleParam);
                        post.saveInBackground();
                    }
                }
            }
        });


        // totalNum comes from this count, and showProgress runs only after it, so the bar weights
        // divide by the real total.
        AVQuery<AVObject> countQuery = new AVQuery<AVObject>(type);
        countQuery.countInBackground(new CountCallback() {
            public void done(int count, AVException e) {
                if (e == null) {
                    totalNum = count;
                    showProgress();
                }
            }
        });
    }

    public void showProgress() {
        // Guests never get here, so their progress text and bar keep their layout defaults.
        if (AVUser.getCurrentUser() != null){

            AVQuery<AVUser> query = AVUser.getQuery();
            query.whereEqualTo("mobilePhoneNumber", AVUser.getCurrentUser().getMobilePhoneNumber());
            query.findInBackground(new FindCallback<AVUser>() {
                public void done(List<AVUser> list, AVException e) {
                    if (e == null && list != null && list.size() != 0){
                        wrongNum = list.get(0).getInt(type + "_wrong_num");
                        doneNum = list.get(0).getInt(type + "_done_num");
                        // note_image becomes invisible, still keeping its space, when isVip is 0.
                        vipFlag = list.get(0).getInt("isVip");
                        note_image.setVisibility(vipFlag == 0 ? View.INVISIBLE:View.VISIBLE);

                        // Posted after wrongNum, doneNum and totalNum are set so that the handler
                        // formats the text from current values.
                        handler.sendEmptyMessage(0x1234);

                        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.MATCH_PARENT, (float)wrongNum / totalNum);
                        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.MATCH_PARENT, (float)doneNum / totalNum);

                        LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                (float) MainActivity.can_do_num / 100);

                        LinearLayout.LayoutParams param4 = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                (float)(100- MainActivity.can_do_num) / 100);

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
     * Renders the record at page modulo 1000 from listRoot, which must already hold the batch that
     * contains page; page 1234 gives position 234.
     */
    public void setView(){
        position = page >= 1000 ? page%1000 : page;
        // A position equal to the list size, as with an empty listRoot before the first batch,
        // leaves the screen unchanged.
        if (position!=listRoot.size() && position>=0){
            types_relative.setVisibility(listRoot.get(position).getString("types")!= null
                    && listRoot.get(position).getString("types").length()!=0 ? View.VISIBLE:View.GONE);
            sound_relative.setVisibility(listRoot.get(position).getString("sound")!= null
                    && listRoot.get(position).getString("sound").length()!=0 ? View.VISIBLE:View.GONE);
            sound_text_relative.setVisibility(listRoot.get(position).getString("sound_text")!= null
                    && listRoot.get(position).getString("sound_text").length()!=0 ? View.VISIBLE:View.GONE);
            paper_relative.setVisibility(listRoot.get(position).getString("paper")!= null
                    && listRoot.get(position).getString("paper").length()!=0 ? View.VISIBLE:View.GONE);
            questions_relative.setVisibility(listRoot.get(position).getString("questions")!= null
                    && listRoot.get(position).getString("questions").length()!=0 ? View.VISIBLE:View.GONE);
            keys_relative.setVisibility(listRoot.get(position).getString("keys")!= null
                    && listRoot.get(position).getString("keys").length()!=0 ? View.VISIBLE:View.GONE);
            details_relative.setVisibility(listRoot.get(position).getString("details")!= null
                    && listRoot.get(position).getString("details").length()!=0 ? View.VISIBLE:View.GONE);
            others_relative.setVisibility(listRoot.get(position).getString("others")!= null
                    && listRoot.get(position).getString("others").length()!=0 ? View.VISIBLE:View.GONE);
            // The translation container appears only for records with a non-empty "translations"
            // field.
            translation_relative.setVisibility(listRoot.get(position).getString("translations")!= null
                    && listRoot.get(position).getString("translations").length()!=0 ? View.VISIBLE:View.GONE);


            Log.e("test",""+(listRoot.get(position).getString("translations")== null
                    || listRoot.get(position).getString("translations").length()==0));
            Log.e("test",""+listRoot.get(position).getString("translations"));

            types_title.setVisibility(listRoot.get(position).getString("types")!= null
                    && listRoot.get(position).getString("types").length()!=0 ? View.VISIBLE:View.GONE);
            questions_title.setVisibility(listRoot.get(position).getString("questions")!= null
                    && listRoot.get(position).getString("questions").length()!=0 ? View.VISIBLE:View.GONE);
            // The keys and details titles are made invisible (keeping their space) and their texts
            // are set gone below, so the answer stays hidden until its tag or the page is tapped.
            details_title.setVisibility(View.INVISIBLE);
            keys_title.setVisibility(View.INVISIBLE);

            // Text is filled even for hidden views so that later toggles only change visibility.
            types.setText(listRoot.get(position).getString("types"));
            questions.setText(listRoot.get(position).getString("questions"));
            keys.setText(listRoot.get(position).getString("keys"));
            details.setText(listRoot.get(position).getString("details"));

            keys.setVisibility(View.GONE);
            details.setVisibility(View.GONE);

            // Scrolls back to the top so each new question is shown from its beginning.
            scroll.fullScroll(ScrollView.FOCUS_UP);
        }

    }

    /**
     * Set in onCreate; the runnable measures elapsed uptime from it.
     */
    private long startTime = 0L;

    private Handler customHandler = new Handler();

    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    /**
     * updatedTime is timeSwapBuff plus the uptime that has elapsed since startTime.
     */
    long updatedTime = 0L;

    /**
     * Recomputes elapsed time once a second; 3725000 ms gives secs 3725, mins 62 and hours 1, and
     * then secs 5. It reposts itself on customHandler.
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
        // Persists the position. current_num becomes page, and done_num rises to at least page +
        // 1, counting the zero-based index on screen as done, so page 49 stores at least 50.
        if (AVUser.getCurrentUser() != null){
            AVQuery<AVUser> query = AVUser.getQuery();
            query.whereEqualTo("mobilePhoneNumber", AVUser.getCurrentUser().getMobilePhoneNumber());
            query.findInBackground(new FindCallback<AVUser>() {
                public void done(List<AVUser> list, AVException e) {
                    if (e == null && list != null && list.size() != 0){

                        list.get(0).put(type+"_current_num",page);

                        int doneNum = list.get(0).getInt(type+"_done_num");
                        list.get(0).put(type+"_done_num",Math.max(doneNum,page + 1));
                        list.get(0).saveInBackground();
                    }
                }
            });
        }
        // Stops the ticking runnable and both timers so that no task posts to the handler after
        // the activity is gone.
        customHandler.removeCallbacks(updateTimerThread);
        timer.cancel();
        timerTiming.cancel();
        super.onDestroy();
    }

    /**
     * Inner dialog, so its save handler can read listRoot, page, type and titleParam from the
     * activity.
     */
    class NoteDialog extends Dialog {

        public NoteDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Builds the content in onCreate, which Dialog calls during the first show().
            init();
        }

        public  void init(){
            View view = LayoutInflater.from(getContext()).inflate(R.layout.note_dialog,
                    null);

            setContentView(view);

            final EditText note = (EditText)view.findViewById(R.id.note);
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
                    // Saving needs a loaded batch and non-empty text. Notes are keyed by the
                    // question on screen, so there is one per user and question, and a second save
                    // shows the R.string.dialog toast.
                    if (listRoot.size() == 0) return;
                if(note.getText().toString().length() == 0){
                        Toast.makeText(TranslationPageActivity.this,"新建笔记不能为空",Toast.LENGTH_SHORT).show();
                    }else{
                        AVQuery<AVObject> query=new AVQuery<AVObject>("Note");
                        query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                        query.whereEqualTo("questionID",listRoot.get(page%1000).getObjectId());
                        query.findInBackground(new FindCallback<AVObject>() {
                            public void done(List<AVObject> list,AVException e) {
                                if (list != null && list.size() == 0){
                                    AVObject post = new AVObject("Note");
                                    post.put("userID", AVUser.getCurrentUser().getObjectId());
                                    post.put("note", note.getText().toString());
                                    post.put("type", type);
                                    // The note's name is taken from the record's "types" field,
                                    // not from titleParam.
                                    post.put("name", listRoot.get(page % 1000).get("types"));
                                    post.put("questionID", listRoot.get(page%1000).getObjectId());
                                    post.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(AVException e) {
                                            if (e == null){
                                                Toast.makeText(TranslationPageActivity.this,"保存成功",Toast.LENGTH_SHORT).show();
                                                // The dialog closes only after a successful save, so
                                                // a failure leaves the typed text in place.
                                                NoteDialog.this.dismiss();
                                            }
                                        }
                                    });
                                    // Keeps a per-type NoteCategory row whose note_num grows with
                                    // each new note; the row is created on first use.
                                    AVQuery<AVObject> query=new AVQuery<AVObject>("NoteCategory");
                                    query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                                    query.whereEqualTo("type",type);
                                    query.findInBackground(new FindCallback<AVObject>() {
                                        public void done(List<AVObject> list,AVException e) {
                                            if (e == null && list.size() == 0){
                                                AVObject post = new AVObject("NoteCategory");
                                                post.put("userID", AVUser.getCurrentUser().getObjectId());
                                                post.put("type",type);
                                                post.put("name",titleParam);
                                                post.increment("note_num");
                                                post.saveInBackground();
                                            }else if (e == null){
                                                list.get(0).increment("note_num");
                                                list.get(0).saveInBackground();
                                            }
                                        }
                                    });
                                }else{
                                    Toast.makeText(TranslationPageActivity.this,R.string.dialog,Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    }
                }
            });
        }

    }
}
