/*
 * Shows cloze-exam questions one at a time from the backend class named by the "type" extra,
 * loading them in chunks of 1000 and keeping the user's place on their user record. onCreate reads
 * the saved position, then findAVObjects loads the chunk holding it, makes sure a DoneQuestion
 * record exists, and counts the questions; setView renders the entry at page % 1000 and
 * showProgress fills the progress bars. The left and right handlers move page, reloading the
 * neighbouring chunk at chunk edges, and gate forward moves by vipFlag and can_do_num. Other
 * buttons save collections, wrong-question records and notes, or toggle sections; onDestroy writes
 * the position back. page, skipNum, listRoot and totalNum are the state these methods share.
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

public class ClozePageActivity extends Activity implements View.OnClickListener{

    /**
     * Scrolled back to the top by setView each time a new question is rendered.
     */
    private ScrollView scroll;

    //查询参数
    private int totalNum;
    /**
     * Read in showProgress from the user field type + "_done_num"; feeds the progress text and the
     * width of the done bar.
     */
    private int doneNum;
    /**
     * Read in showProgress from type + "_wrong_num"; sizes the wrong bar and appears in the
     * progress text.
     */
    private int wrongNum;
    /**
     * Percentage of totalNum a limited user may reach. It comes from the user record, or is 10
     * when nobody is logged in. For example, totalNum 500 and can_do_num 10 give a limit of 50.
     */
    private int can_do_num;

    /**
     * 0 and 2 take the limited branches of the right button and any other value is unlimited. It
     * is set to 2 in onCreate and replaced by the user's isVip only when showProgress runs for a
     * logged-in user.
     */
    private int vipFlag;
    /**
     * Names the question class that is queried and prefixes the per-user fields such as type +
     * "_current_num".
     */
    private String type;
    private String titleParam;
    /**
     * Index into listRoot of the question on screen. setView sets it and all_relative reads it.
     */
    private int position;
    /**
     * Global index of the current question across all chunks. The chunk is page / 1000 and the
     * index inside it is page % 1000; for example, page 2345 is entry 345 of chunk 2.
     */
    private int page;
    /**
     * Chunk number that findAVObjects loads; it skips skipNum * 1000 rows.
     */
    private int skipNum;
    /**
     * Each size flag flips only itself. After big and then small, bigFlag is still 1, so the next
     * big click sets normal size rather than big.
     */
    private int smallFlag = 0;
    private int bigFlag = 0;
    private int time_flag = 0;
    /**
     * Visibility toggles for the answer sections: 0 is hidden and 1 is shown. questions_flag
     * starts at 1 because setView shows the question text.
     */
    private int types_flag = 0;
    private int questions_flag = 1;
    private int keys_flag = 0;
    private int details_flag = 0;
    private int others_flag = 0;
    private int translation_flag = 0;
    private int paper_flag = 0;

    /**
     * Uptime at onCreate. updateTimerThread measures elapsed time from here.
     */
    private long startTime = 0;
    /**
     * Runs updateTimerThread on the main thread.
     */
    private Handler customHandler = new Handler();
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;

    private ImageButton back;
    private ImageButton mark;
    private TextView title;

    private RelativeLayout left;
    private RelativeLayout right;

    private RelativeLayout tools_relative;
    private RelativeLayout tools_relative_hide;
    private RelativeLayout types_relative;
    private RelativeLayout all_relative;
    private RelativeLayout sound_relative;
    private RelativeLayout sound_text_relative;
    private RelativeLayout paper_relative;
    private RelativeLayout translation_relative;
    private RelativeLayout questions_relative;
    private RelativeLayout keys_relative;
    private RelativeLayout details_relative;
    private RelativeLayout others_relative;
    private RelativeLayout todo;
    private TextView total_text;

    private ImageView big_image;
    private ImageView small_image;
    private ImageView note_image;
    private ImageView collect_image;
    private ImageView add_wrong_image;

    private TextView progress_text;

    private RelativeLayout wrong;
    private RelativeLayout done;
    private RelativeLayout undone;

    private TextView types;
    private TextView questions;
    private TextView translations;
    private TextView keys;
    private TextView details;
    private TextView others;

    private TextView types_title;
    private TextView questions_title;
    private TextView translations_title;
    private TextView keys_title;
    private TextView details_title;
    private TextView others_title;

    /**
     * Holds the current chunk of at most 1000 questions. It starts empty so the size checks work
     * before the first load, and findAVObjects replaces it as a whole.
     */
    private List<AVObject> listRoot;
    /**
     * A new dialog is shown for each chunk load and dismissed only when the chunk query succeeds.
     */
    private Dialog progressDialog;
    /**
     * Shared by several save callbacks and overwritten by each new record they build.
     */
    private AVObject post;
    private Intent intent;

    /**
     * Reused by the mark, collect and wrong-question handlers, and reassigned again inside their
     * callbacks.
     */
    private AVQuery<AVObject> query;

    /**
     * A java.util.Timer cannot be scheduled again after cancel(), and a TimerTask runs only once.
     * So each pair is rebuilt in the handler after it fires.
     */
    private Timer timer;
    private TimerTask timerTask;
    private Timer timerTiming;
    private TimerTask timerTaskTiming;
    /**
     * Timer threads post to this main-thread handler so that view changes happen on the UI thread.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cloze_page);
        // Both the "title" and "type" extras must be present, because the results of
        // getStringExtra are dereferenced right away.
        intent=getIntent();
        title = (TextView)findViewById(R.id.title);
        titleParam = intent.getStringExtra("title").toString();
        title.setText(titleParam);

        startTime = SystemClock.uptimeMillis();

        type = intent.getStringExtra("type").toString();
        types_title = (TextView)findViewById(R.id.types_title);
        keys_title = (TextView)findViewById(R.id.keys_title);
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
        translation_relative = (RelativeLayout)findViewById(R.id.translation_relative);
        translation_relative.setOnClickListener(this);

        done = (RelativeLayout)findViewById(R.id.done);
        undone = (RelativeLayout)findViewById(R.id.undone);
        todo = (RelativeLayout)findViewById(R.id.todo);

        types = (TextView)findViewById(R.id.types);
        questions = (TextView)findViewById(R.id.questions);
        translations = (TextView)findViewById(R.id.translations);
        keys = (TextView)findViewById(R.id.keys);
        details = (TextView)findViewById(R.id.details);
        others = (TextView)findViewById(R.id.others);

        // Starts empty so that the listRoot.size() == 0 guards in the click handlers hold until
        // the first chunk arrives.
        listRoot = new ArrayList<>();
        scroll = (ScrollView)findViewById(R.id.scroll);

        //加载进度对话框
        progressDialog = ProgressDialog.show(this, "", "数据加载中，请稍后...", true);
        // Cancelable, so a failed load does not trap the user behind the dialog.
        progressDialog.setCancelable(true);

        //进行查询
        if (AVUser.getCurrentUser()!=null) {
            AVQuery<AVUser> query = AVUser.getQuery();
            query.whereEqualTo("objectId", AVUser.getCurrentUser().getObjectId());
            query.findInBackground(new FindCallback<AVUser>() {
                    @Override
                    public void done(List<AVUser> list, AVException e) {
                        if (e == null && list !=null && list.size() != 0) {
                            //阅读进度当前位置
                            page = list.get(0).getInt(type + "_current_num");
                            skipNum = page / 1000;

                            can_do_num = list.get(0).getInt("can_do_num");

                            findAVObjects();
                            list.get(0).getInt("isVip");
                        }
                        else{
                            Log.e("test", "阅读页面验证用户出错" + e);
                        }
                    }
            });
            // Logged-in users get the collapsed tool bar with its expand strip. Anonymous users
            // get neither (below).
            tools_relative.setVisibility(View.GONE);
            tools_relative_hide.setVisibility(View.VISIBLE);
        }
        else{
            // Anonymous readers always start at the first question with a 10 percent limit.
            page = 0;
            skipNum = 0;
            can_do_num = 10;
            findAVObjects();
            tools_relative.setVisibility(View.GONE);
            tools_relative_hide.setVisibility(View.GONE);
        }

        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Remaining count is MainActivity.can_do_num percent of totalNum minus doneNum,
                // truncated; for example, 30, 200 and 25 give 60 − 25 = 35. The percent uses US
                // symbols so the decimal point is '.', which Float.parseFloat needs: 25/200 gives
                // "12.5%  共200题". A zero total yields ".0", which parses to 0.0.
                if (msg.what == 4660){
                    progress_text.setText("做错" + wrongNum + "/已做" + doneNum + "/还可做" + (int)((MainActivity.can_do_num / 100f) * totalNum - doneNum));
                    DecimalFormat df = new DecimalFormat("##.0", new DecimalFormatSymbols(Locale.US));
                    total_text.setText(Float.parseFloat(df.format(totalNum == 0 ? 0 : (float)doneNum/(float)totalNum*100) + "") + "%  共" + totalNum + "题");
                }
                else if (msg.what == 4661) {
                    tools_relative.setVisibility(View.GONE);
                    tools_relative_hide.setVisibility(View.VISIBLE);
                    timer.cancel();
                    timer = null;
                    timer = new Timer();
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(4661);
                        }
                    };
                }
                else if (msg.what == 4662) {
                    timerTiming.cancel();
                    timerTiming = null;
                    timerTiming = new Timer();
                    timerTaskTiming = new TimerTask() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(4662);
                        }
                    };
                }
                super.handleMessage(msg);
            }
        };

        // Limited "unregistered" mode until showProgress reads the real isVip value.
        vipFlag = 2;

        // The task is only scheduled when the tool bar is expanded, through tools_relative_hide.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(4661);
            }
        };
        timer = new Timer();

        timerTaskTiming = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(4662);
            }
        };
        timerTiming = new Timer();

        // Starts the once-a-second elapsed-time loop immediately.
        customHandler.postDelayed(updateTimerThread, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.left:
                // Multiples of 1000 above 0 are the first index of a chunk. Stepping back from
                // them needs the previous chunk, and every other page steps back within listRoot.
                if (page % 1000 != 0 || page == 0) {
                    // Stops at the first question, so page never goes below 0.
                    if (page > 0) {
                        page--;
                        setView();
                    }
                }
                else{
                    // page is a positive multiple of 1000 here. For example, page 2000 gives
                    // skipNum 1, which loads entries 1000–1999. The page-- below runs before that
                    // query answers, so the chunk is rendered at 1999, which is index 999.
                    skipNum = page / 1000 - 1;
                    //加载进度对话框
                    progressDialog = ProgressDialog.show(this, "", "数据加载中，请稍后...", true);
                    progressDialog.setCancelable(true);

                    if (AVUser.getCurrentUser()!=null) {
                        AVQuery<AVUser> query = AVUser.getQuery();
                        query.whereEqualTo("objectId", AVUser.getCurrentUser().getObjectId());
                        query.findInBackground(new FindCallback<AVUser>() {
                            @Override
                            public void done(List<AVUser> list, AVException e) {
                                if (e == null && list != null && list.size() != 0) {
                                    // Saves the position before reloading. _done_num only grows,
                                    // so stepping back never lowers it.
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
                }
                LogUtil.log.e("test", "普通用户：" + page);
                break;

            case R.id.right:
                // The last question has global index totalNum − 1.
                if (page == totalNum - 1){
                    Toast.makeText(ClozePageActivity.this, "您已做完全部题目！", Toast.LENGTH_SHORT).show();
                }
                else {
                    // The last entry of a chunk, such as 999, asks for chunk page / 1000 + 1. When
                    // the new chunk arrives, its callback calls setView again.
                    if (page % 1000 == 999){
                        skipNum = page / 1000 + 1;
                        //加载进度对话框
                        progressDialog = ProgressDialog.show(this, "", "数据加载中，请稍后...", true);
                        progressDialog.setCancelable(true);

                        if (AVUser.getCurrentUser()!=null) {
                            AVQuery<AVUser> query = AVUser.getQuery();
                            query.whereEqualTo("objectId", AVUser.getCurrentUser().getObjectId());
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
                    // Limited users may advance only while page is below totalNum * can_do_num /
                    // 100. With totalNum 500 and can_do_num 10, a move from page 50 is refused
                    // with a toast.
                    if (vipFlag == 0) {
                        if (page >= (totalNum * (can_do_num / 100f))){
                            Toast.makeText(ClozePageActivity.this, "普通用户已达到最大做题数量，请购买会员！", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            page++;
                        }
                        LogUtil.log.e("test", "普通用户：" + page);
                    }
                    else if (vipFlag == 2){
                        if (page >= (totalNum * (can_do_num / 100f))){
                            Toast.makeText(ClozePageActivity.this, "未注册用户已达到最大做题数量，请注册！", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            page++;
                        }
                        LogUtil.log.e("test", "未注册：" + page);
                    }
                    else {
                        page++;
                        LogUtil.log.e("test", "vip：" + page);
                    }

                    // Runs even when the move was refused, which re-renders the current question.
                    setView();
                }
                break;

            case R.id.back:
                finish();
                break;

            case R.id.mark:
                // Files the subject once per user and type: a CollectionCategory record is created
                // only when the lookup finds none.
                if (AVUser.getCurrentUser()!=null) {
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
                                            Toast.makeText(ClozePageActivity.this, "收藏科目成功！", Toast.LENGTH_SHORT).show();
                                            mark.setImageResource(R.mipmap.mark_no);
                                        }
                                    }
                                });
                            }
                            else{
                                Toast.makeText(ClozePageActivity.this, "科目已收藏，请勿重复收藏！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                else{
                    Toast.makeText(ClozePageActivity.this, "注册用户才可以享受该服务！", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.big_image:
                // Only these five text views are resized; others keeps its size.
                if(bigFlag == 0) {
                    bigFlag = 1;
                    types.setTextSize(Const.mBigTextSize);
                    questions.setTextSize(Const.mBigTextSize);
                    translations.setTextSize(Const.mBigTextSize);
                    keys.setTextSize(Const.mBigTextSize);
                    details.setTextSize(Const.mBigTextSize);
                }
                else {
                    bigFlag = 0;
                    types.setTextSize(Const.mNormalTextSize);
                    questions.setTextSize(Const.mNormalTextSize);
                    translations.setTextSize(Const.mNormalTextSize);
                    keys.setTextSize(Const.mNormalTextSize);
                    details.setTextSize(Const.mNormalTextSize);
                }
                break;
            case R.id.small_image:
                if(smallFlag == 0) {
                    smallFlag = 1;
                    types.setTextSize(Const.mSmallTextSize);
                    questions.setTextSize(Const.mSmallTextSize);
                    translations.setTextSize(Const.mSmallTextSize);
                    keys.setTextSize(Const.mSmallTextSize);
                    details.setTextSize(Const.mSmallTextSize);
                }
                else {
                    smallFlag = 0;
                    types.setTextSize(Const.mNormalTextSize);
                    questions.setTextSize(Const.mNormalTextSize);
                    translations.setTextSize(Const.mNormalTextSize);
                    keys.setTextSize(Const.mNormalTextSize);
                    details.setTextSize(Const.mNormalTextSize);
                }
                break;
            case R.id.collect_image:
                // Needs a loaded chunk because the question is taken from listRoot at page % 1000.
                if (AVUser.getCurrentUser()!=null) {
                    if (listRoot.size() == 0) break;
                    query = new AVQuery<AVObject>("Collection");
                    query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                    query.whereEqualTo("questionID", listRoot.get(page % 1000).getObjectId());
                    query.findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(List<AVObject> list, AVException e) {
                            // Saves the question only if this user has not collected it already,
                            // then bumps the per-type CollectionIndex counter.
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
                                            Toast.makeText(ClozePageActivity.this, "收藏题目成功！", Toast.LENGTH_SHORT).show();
                                            mark.setImageResource(R.mipmap.mark_no);
                                        }
                                    }
                                });
                                query = new AVQuery<AVObject>("CollectionIndex");
                                query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                                query.whereEqualTo("type", type);
                                query.findInBackground(new FindCallback<AVObject>() {
                                    @Override
                                    public void done(List<AVObject> list, AVException e) {
                                        // A new index record starts its collect_num through
                                        // increment(), so its first count is 1. An existing record
                                        // is renamed and incremented.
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
                            }
                            else{
                                Toast.makeText(ClozePageActivity.this, "题目已收藏，请勿重复收藏！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                else{
                    Toast.makeText(ClozePageActivity.this, "注册用户才可以享受该服务！", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.note_image:
                // The dialog cannot be cancelled by touching outside or Back; it closes through
                // its own buttons or after a successful save.
                if (AVUser.getCurrentUser()!=null) {
                    NoteDialog noteDialog = new NoteDialog(this);
                    noteDialog.setTitle("新建笔记");
                    noteDialog.setCancelable(false);
                    noteDialog.show();

                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    Window dialogWindow = noteDialog.getWindow();
                    lp.copyFrom(dialogWindow.getAttributes());
                    // Widens the dialog to the screen width and lets its height follow its
                    // content.
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    dialogWindow.setAttributes(lp);
                }
                else{
                    Toast.makeText(ClozePageActivity.this, "注册用户才可以享受该服务！", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.add_wrong_image:
                if (AVUser.getCurrentUser()!=null) {
                    // Needs a loaded chunk for the same reason as collecting.
                    if (listRoot.size() == 0) break;
                    query = new AVQuery<AVObject>("Wrong");
                    query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                    query.whereEqualTo("questionID", listRoot.get(page % 1000).getObjectId());
                    query.findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(List<AVObject> list, AVException e) {
                            // Adds a Wrong record only once per user and question. On a successful
                            // save, the user's type + "_wrong_num" is incremented, which
                            // showProgress later reads.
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
                                            Toast.makeText(ClozePageActivity.this, "添加错题纪录成功！", Toast.LENGTH_SHORT).show();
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
                                        // Keeps one WrongCategory per user and type: it is created
                                        // with wrong_num at 1, or the existing one is incremented.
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
                            }
                            else{
                                Toast.makeText(ClozePageActivity.this, "错题已添加纪录，无需重复添加", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                else{
                    Toast.makeText(ClozePageActivity.this, "注册用户才可以享受该服务！", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tools_relative_hide:
                // The expand strip disappears while the tool bar is open, so the task cannot be
                // scheduled twice before the 4661 branch rebuilds it.
                tools_relative_hide.setVisibility(View.GONE);
                tools_relative.setVisibility(View.VISIBLE);
                timer.schedule(timerTask, 3000);
                break;
            case R.id.types_relative:
                // (flag + 1) % 2 flips between 0 and 1. The body and its title are shown or hidden
                // together.
                types_flag = (types_flag + 1) % 2;
                types.setVisibility(types_flag == 0 ? View.GONE : View.VISIBLE);
                types_title.setVisibility(types_flag == 0 ? View.GONE : View.VISIBLE);
                break;
            case R.id.questions_relative:
                questions_flag = (questions_flag + 1) % 2;
                questions_title.setVisibility(questions_flag == 0 ? View.GONE : View.VISIBLE);
                questions.setVisibility(questions_flag == 0 ? View.GONE : View.VISIBLE);
                break;
            case R.id.translation_relative:
                translation_flag = (translation_flag + 1) % 2;
                translations.setVisibility(translation_flag == 0 ? View.GONE : View.VISIBLE);
                translations_title.setVisibility(translation_flag == 0 ? View.GONE : View.VISIBLE);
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
                // Shows every answer body. Titles appear only for fields that hold non-empty text
                // in the entry last rendered by setView.
                if (listRoot.size() == 0) break;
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
        }
    }

    //笔记弹窗
    class NoteDialog extends Dialog{

        /**
         * Note editor bound to the question on screen; it reads listRoot and page from the
         * activity.
         */
        public NoteDialog(Context context) {
            super(context);
        }
        /**
         * init runs when the dialog is first created, so the layout and listeners exist before it
         * appears.
         */
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            init();
        }
        public void init()
        {
            //设置窗口布局
            final View view=LayoutInflater. from(getContext()).inflate(R.layout.note_dialog, null);
            setContentView(view);

            final EditText note = (EditText)view.findViewById(R.id.note);

            //添加点击事件
            TextView cancel=(TextView)view.findViewById(R.id.cancle);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NoteDialog.this.dismiss();
                }
            });
            TextView save=(TextView)view.findViewById(R.id.save);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a loaded chunk there is no question to attach the note to.
                    if (listRoot.size() == 0) return;
                    if (note.getText().toString().length() == 0){
                        Toast.makeText(ClozePageActivity.this, "新建笔记不能为空", Toast.LENGTH_SHORT).show();
                    }
                    else{
                        // Allows one note per user and question. An existing note shows a toast
                        // instead of being replaced.
                        AVQuery<AVObject> query = new AVQuery<AVObject>("Note");
                        query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                        query.whereEqualTo("questionID", listRoot.get(page % 1000).getObjectId());
                        query.findInBackground(new FindCallback<AVObject>() {
                            @Override
                            public void done(List<AVObject> list, AVException e) {
                                if (list != null && list.size() == 0) {
                                    AVObject post = new AVObject("Note");
                                    post.put("userID", AVUser.getCurrentUser().getObjectId());
                                    post.put("note", note.getText().toString());
                                    post.put("type", type);
                                    // The note's name is the question's "types" text, and its
                                    // questionID ties it to the entry at page % 1000.
                                    post.put("name", listRoot.get(page % 1000).get("types"));
                                    post.put("questionID", listRoot.get(page % 1000).getObjectId());
                                    post.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(AVException e) {
                                            if(e == null){
                                                Toast.makeText(ClozePageActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                                                // The dialog closes only after a successful save, so
                                                // a failed save leaves the text in place.
                                                NoteDialog.this.dismiss();
                                            }
                                        }
                                    });
                                    // Keeps one NoteCategory per user and type, with note_num
                                    // starting at 1 and incremented for later notes.
                                    AVQuery<AVObject> query = new AVQuery<AVObject>("NoteCategory");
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
                                }
                                else {
                                    Toast.makeText(ClozePageActivity.this, "笔记已建立，请至会员界面删除本题笔记后可重建笔记", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private Runnable updateTimerThread = new Runnable() {
        public void run() {

            // timeSwapBuff stays 0 in the code shown, so updatedTime equals the time since
            // onCreate. For example, 3,725,000 ms gives 3725 secs, 62 mins and 1 hour, with secs
            // reduced to 5.
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            int hours = mins / 60;
            secs = secs % 60;
            // Re-posting itself every second keeps the loop running until onDestroy removes it.
            customHandler.postDelayed(this, 1000);
        }

    };

    /**
     * Starts three independent background queries. Their callbacks may arrive in any order.
     */
    public void findAVObjects() {

        AVQuery<AVObject> questionQuery = new AVQuery<AVObject>(type);
        // Loads at most 1000 rows starting at skipNum * 1000; for example, skipNum 2 covers
        // entries 2000–2999. On an error the progress dialog stays open until cancelled.
        questionQuery.skip(skipNum * 1000);
        questionQuery.limit(1000);
        questionQuery.findInBackground(new FindCallback<AVObject>() {
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    listRoot = list;
                    setView();
                    progressDialog.dismiss();
                }
            }
        });

        AVQuery<AVObject> doneQuestionQuery = new AVQuery<AVObject>("DoneQuestion");
        // Without a logged-in user only the type filter applies, and the create branch below is
        // skipped.
        if (AVUser.getCurrentUser()!=null) {
            doneQuestionQuery.whereEqualTo("userId", AVUser.getCurrentUser().getObjectId());
        }
        doneQuestionQuery.whereEqualTo("type", type);
        doneQuestionQuery.findInBackground(new FindCallback<AVObject>() {
            public void done(List<AVObject> list, AVException e) {
                // Creates the DoneQuestion record only when this user has none for the type.
                if (e == null && list != null && list.size() == 0 && AVUser.getCurrentUser() != null) {
                    AVObject post = new AVObject("DoneQuestion");
                    post.put("userId", AVUser.getCurrentUser().getObjectId());
                    post.put("type", type);
                    post.put("name", titleParam);
                    post.saveInBackground();
                }
            }
        });

        AVQuery<AVObject> countQuery = new AVQuery<AVObject>(type);
        countQuery.countInBackground(new CountCallback() {
            @Override
            public void done(int count, AVException e) {
                if (e == null) {
                    // The count must be stored before showProgress, which divides by totalNum for
                    // the bar weights.
                    totalNum = count;
                    showProgress();
                }
            }
        });
    }

    public void showProgress(){
        // Does nothing for anonymous readers, so their vipFlag stays 2.
        if (AVUser.getCurrentUser()!=null) {
            AVQuery<AVUser> query = AVUser.getQuery();
            query.whereEqualTo("objectId", AVUser.getCurrentUser().getObjectId());
            query.findInBackground(new FindCallback<AVUser>() {
                @Override
                public void done(List<AVUser> list, AVException e) {
                    if (e == null && list != null && list.size() != 0) {
                        wrongNum = list.get(0).getInt(type + "_wrong_num");
                        doneNum = list.get(0).getInt(type + "_done_num");
                        // An isVip of 0 also hides the note button.
                        vipFlag = list.get(0).getInt("isVip");

                        note_image.setVisibility(vipFlag == 0 ? View.INVISIBLE : View.VISIBLE);

                        handler.sendEmptyMessage(4660);

                        LinearLayout.LayoutParams wrong_param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, (float)wrongNum / (float)totalNum);
                        LinearLayout.LayoutParams done_param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, (float)doneNum / (float)totalNum);
                        LinearLayout.LayoutParams undone_param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, (float)MainActivity.can_do_num / (float)(100));
                        LinearLayout.LayoutParams todo_param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, (float)(100 - MainActivity.can_do_num) / (float)(100));

                        wrong.setLayoutParams(wrong_param);
                        done.setLayoutParams(done_param);
                        undone.setLayoutParams(undone_param);
                        todo.setLayoutParams(todo_param);
                    }
                }
            });
        }
    }

    //更新页面内容
    public void setView(){
        // For page below 1000 this equals page % 1000, so in practice position is always page %
        // 1000.
        position = page >= 1000 ? page % 1000 : page;

        // Renders nothing when position equals the chunk size; for example, an empty chunk with
        // page 0.
        if (position != listRoot.size() && position >= 0) {

            // Each section row is shown only when its field holds non-empty text.
            types_relative.setVisibility(listRoot.get(position).getString("types") != null && listRoot.get(position).getString("types").length() != 0 ? View.VISIBLE : View.GONE);
            sound_relative.setVisibility(listRoot.get(position).getString("sound") != null && listRoot.get(position).getString("sound").length() != 0 ? View.VISIBLE : View.GONE);
            sound_text_relative.setVisibility(listRoot.get(position).getString("sound_text") != null && listRoot.get(position).getString("sound_text").length() != 0 ? View.VISIBLE : View.GONE);
            paper_relative.setVisibility(listRoot.get(position).getString("texts") != null && listRoot.get(position).getString("texts").length() != 0 ? View.VISIBLE : View.GONE);
            questions_relative.setVisibility(listRoot.get(position).getString("questions") != null && listRoot.get(position).getString("questions").length() != 0 ? View.VISIBLE : View.GONE);
            keys_relative.setVisibility(listRoot.get(position).getString("keys") != null && listRoot.get(position).getString("keys").length() != 0 ? View.VISIBLE : View.GONE);
            details_relative.setVisibility(listRoot.get(position).getString("details") != null && listRoot.get(position).getString("details").length() != 0 ? View.VISIBLE : View.GONE);
            others_relative.setVisibility(listRoot.get(position).getString("others") != null && listRoot.get(position).getString("others").length() != 0 ? View.VISIBLE : View.GONE);
            translation_relative.setVisibility(listRoot.get(position).getString("translations") != null && listRoot.get(position).getString("translations").length() != 0 ? View.VISIBLE : View.GONE);

            types_title.setVisibility(listRoot.get(position).getString("types") != null && listRoot.get(position).getString("types").length() != 0 ? View.VISIBLE : View.GONE);
            questions_title.setVisibility(listRoot.get(position).getString("questions") != null && listRoot.get(position).getString("questions").length() != 0 ? View.VISIBLE : View.GONE);
            // Answer titles keep their space but stay invisible until their section is toggled or
            // all_relative is tapped.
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

            // Answers start hidden for every new question, and the view then returns to the top.
            keys.setVisibility(View.GONE);
            details.setVisibility(View.GONE);
            translations.setVisibility(View.GONE);
            others.setVisibility(View.GONE);
            scroll.fullScroll(ScrollView.FOCUS_UP);
        }
    }

    @Override
    protected void onDestroy() {
        // Saves the position. _done_num becomes at least page + 1, so the question on screen
        // counts as done; for example, page 49 gives 50.
        if (AVUser.getCurrentUser()!=null) {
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
                    }
                }
            });


        }
        // Removing the runnable ends the self-reposting timer loop; cancelling both timers ends
        // their threads.
        customHandler.removeCallbacks(updateTimerThread);
        timer.cancel();
        timerTiming.cancel();
        super.onDestroy();
    }
}
