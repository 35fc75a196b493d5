/*
 * Runs the app's main screen: a three-page ViewPager (home, user, vip fragments) under a bottom
 * tab bar whose icon and text colours follow the current page. Both tab taps in onClick and swipes
 * in onPageSelected apply the same highlighting. The user and vip tabs are open only to a
 * logged-in AVUser, and the vip tab also needs a nonzero isVip on the server record. onCreate
 * counts launches in SharedPreferences to choose between the Welcome and Introduce actions.
 * onResume reloads the static vipFlag and can_do_num from the user's server record, showing a
 * progress dialog until that query returns.
 */
package com.lorberen.home;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.lorberen.R;
import com.lorberen.user.UserFragment;
import com.lorberen.util.ContextApplication;
import com.lorberen.vip.VipFragment;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements View.OnClickListener{

    private RelativeLayout home;
    private RelativeLayout user;
    private RelativeLayout vip;

    private TextView home_text;
    private TextView user_text;
    private TextView vip_text;

    private ImageView home_image;
    private ImageView user_image;
    private ImageView vip_image;
    //ViewPager模块开始
    private ViewPager viewPager;//定义PageView（页卡）
    private FragmentPagerAdapter fragmentPagerAdapter;//定义页卡内容适配器
    private List<Fragment> list = new ArrayList<Fragment>();//定义一个list来存放所有的页卡
    private HomeFragment homeFragment;
    private UserFragment userFragment;
    private VipFragment vipFragment;

    private ProgressDialog progressDialog; //数据加载提示框

    /**
     * Static, so the value outlives this instance; onResume sets it to 0 when nobody is logged in,
     * otherwise copies the server's isVip into it.
     */
    public static int vipFlag; //判断是不是会员
    /**
     * Starts at 10 and is recomputed from the server record in onResume whenever a user is logged
     * in.
     */
    public static int can_do_num = 10; //用户可以做卷子的数量

    private Intent intent;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏标题
        setContentView(R.layout.activity_main);

        ContextApplication.getInstance().addActivity(this);

        home = (RelativeLayout) findViewById(R.id.home);
        home.setOnClickListener(this);
        user = (RelativeLayout) findViewById(R.id.user);
        user.setOnClickListener(this);
        vip = (RelativeLayout) findViewById(R.id.vip);
        vip.setOnClickListener(this);

        home_image = (ImageView) findViewById(R.id.home_image);
        user_image = (ImageView) findViewById(R.id.user_image);
        vip_image = (ImageView) findViewById(R.id.vip_image);

        home_text = (TextView) findViewById(R.id.home_text);
        user_text= (TextView) findViewById(R.id.user_text);
        vip_text = (TextView) findViewById(R.id.vip_text);


        homeFragment = new HomeFragment();
        userFragment = new UserFragment();
        vipFragment = new VipFragment();




        // Page 0 is shown first and no page-change callback fires for it, so the home tab is
        // highlighted here by hand.
        home_image.setImageResource(R.mipmap.home_xz);
        home_text.setTextColor(Color.rgb(126, 195, 202));

        //ViewPager模块
        viewPager =(ViewPager) findViewById(R.id.viewPaper);//找到要实现翻页的组件
        // Swipes do not pass through onClick, so this repeats its highlighting: the selected tab
        // gets its _xz icon and teal text (126, 195, 202), the others their plain icon and gray
        // text (192, 192, 192).
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        home_image.setImageResource(R.mipmap.home_xz);
                        user_image.setImageResource(R.mipmap.user);
                        vip_image.setImageResource(R.mipmap.vip);
                        home_text.setTextColor(Color.rgb(126, 195, 202));
                        user_text.setTextColor(Color.rgb(192, 192, 192));
                        vip_text.setTextColor(Color.rgb(192, 192, 192));
                        break;
                    case 1:
                        home_image.setImageResource(R.mipmap.home);
                        user_image.setImageResource(R.mipmap.user_xz);
                        vip_image.setImageResource(R.mipmap.vip);
                        home_text.setTextColor(Color.rgb(192, 192, 192));
                        user_text.setTextColor(Color.rgb(126, 195, 202));
                        vip_text.setTextColor(Color.rgb(192, 192, 192));
                        break;
                    case 2:
                        home_image.setImageResource(R.mipmap.home);
                        user_image.setImageResource(R.mipmap.user);
                        vip_image.setImageResource(R.mipmap.vip_xz);
                        home_text.setTextColor(Color.rgb(192, 192, 192));
                        user_text.setTextColor(Color.rgb(192, 192, 192));
                        vip_text.setTextColor(Color.rgb(126, 195, 202));
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // The order of these adds fixes the page indices (0 home, 1 user, 2 vip) that
        // setCurrentItem and onPageSelected rely on.
        list.add(homeFragment);
        list.add(userFragment);
        list.add(vipFragment);
        // Serves fragments straight from list, so getCount is 3 and getItem(position) returns the
        // fragment added at that index.
        fragmentPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return list.size();
            }

            @Override
            public Fragment getItem(int position) {
                return list.get(position);
            }
        };//填充适配器
        viewPager.setAdapter(fragmentPagerAdapter);
        /*第一次启动欢迎页面，之后启动简介*/
        SharedPreferences preferences = getSharedPreferences("count", MODE_PRIVATE);
        //取出数据
        int number = preferences.getInt("count", 0);
        //存入数据
        SharedPreferences.Editor editor = preferences.edit();
        // Pre-increment, so the stored value and number agree: stored 0 becomes 1 and shows
        // Welcome; stored 1 becomes 2 and shows Introduce.
        editor.putInt("count", ++number);
        //提交修改
        editor.commit();
        // The counter is only ever incremented here, so only the first launch sees 1.
        if (number == 1) {
            //第一次启动，显示欢迎页面
            Intent it = new Intent();
            it.setAction("android.intent.action.Welcome");
            startActivity(it);

        } else {
            Intent it = new Intent();
            it.setAction("android.intent.action.Introduce");
            startActivity(it);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.home:
                // Passing false jumps straight to the page without the smooth-scroll animation.
                viewPager.setCurrentItem(0, false);
                home_image.setImageResource(R.mipmap.home_xz);
                user_image.setImageResource(R.mipmap.user);
                vip_image.setImageResource(R.mipmap.vip);
                home_text.setTextColor(Color.rgb(126, 195, 202));
                user_text.setTextColor(Color.rgb(192, 192, 192));
                vip_text.setTextColor(Color.rgb(192, 192, 192));
                break;
            case R.id.user:
                // Only a logged-in user may open the user page; anyone else is sent to the JoinVip
                // action with a slide-in transition.
                if (AVUser.getCurrentUser() != null) {
                    viewPager.setCurrentItem(1, false);
                    home_image.setImageResource(R.mipmap.home);
                    user_image.setImageResource(R.mipmap.user_xz);
                    vip_image.setImageResource(R.mipmap.vip);
                    home_text.setTextColor(Color.rgb(192, 192, 192));
                    user_text.setTextColor(Color.rgb(126, 195, 202));
                    vip_text.setTextColor(Color.rgb(192, 192, 192));
                } else {
                    /*如果用户没有登录直接点击了用户中心的话，直接跳到JoinVip页面*/
                    intent = new Intent();
                    intent.setAction("android.intent.action.JoinVip");
                    startActivity(intent);
                    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                }
                break;
            case R.id.vip:

                // The vip page needs both a login and a server record whose isVip is nonzero. The
                // tab switches inside the async callback, so it changes only once the query
                // returns; isVip 0 shows a toast and the page stays put, while an error or an
                // empty result is only logged.
                if (AVUser.getCurrentUser() != null) {
                    AVQuery<AVUser> avQuery = AVUser.getQuery();
                    avQuery.whereEqualTo("objectId",AVUser.getCurrentUser().getObjectId());
                    avQuery.findInBackground(new FindCallback<AVUser>() {
                        @Override
                        public void done(List<AVUser> list, AVException e) {
                            if(e == null && list != null && list.size() != 0){
                                if (list.get(0).getInt("isVip") == 0) {
                                    Toast.makeText(MainActivity.this, "请先注册会员", Toast.LENGTH_SHORT).show();
                                } else {
                                    viewPager.setCurrentItem(2,false);
                                    home_image.setImageResource(R.mipmap.home);
                                    user_image.setImageResource(R.mipmap.user);
                                    vip_image.setImageResource(R.mipmap.vip_xz);
                                    home_text.setTextColor(Color.rgb(192, 192, 192));
                                    user_text.setTextColor(Color.rgb(192, 192, 192));
                                    vip_text.setTextColor(Color.rgb(126, 195, 202));
                                }
                            }else {
                                Log.e("test",""+e);
                            }
                        }
                    });
                } else {
                    /*如果用户没有登录直接点击了会员中心的话，直接跳到JoinVip页面*/
                    intent = new Intent();
                    intent.setAction("android.intent.action.JoinVip");
                    startActivity(intent);
                    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                }
                break;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();


        // With nobody logged in, the adapter is reset, vipFlag is cleared, and a simulated home
        // tap moves the pager back to page 0 with home highlighted.
        if (AVUser.getCurrentUser() == null) {
            //设置适配器
            viewPager.setAdapter(fragmentPagerAdapter);
            vipFlag = 0;
            onClick(home);
        } else {
            // This query only refreshes vipFlag; the query below reads the same record again and
            // sets vipFlag as well.
            AVQuery<AVUser> avQuery = AVUser.getQuery();
            avQuery.whereEqualTo("objectId",AVUser.getCurrentUser().getObjectId());
            avQuery.findInBackground(new FindCallback<AVUser>() {
                @Override
                public void done(List<AVUser> list, AVException e) {
                    if(e == null && list != null && list.size() != 0){
                        vipFlag = list.get(0).getInt("isVip");


                    }
                }
            });
        }

        if (AVUser.getCurrentUser() != null) {
            // The dialog is dismissed at the end of the callback whether or not the query
            // succeeded, so an error or an empty result still closes it.
            final ProgressDialog dialog = ProgressDialog.show(this, "", "数据加载中，请稍后...", true);
            progressDialog = dialog;

            AVQuery<AVUser> avQuery = AVUser.getQuery();
            avQuery.whereEqualTo("objectId",AVUser.getCurrentUser().getObjectId());
            avQuery.findInBackground(new FindCallback<AVUser>() {
                @Override
                public void done(List<AVUser> list, AVException e) {
                    if(e == null && list != null && list.size() != 0){
                        // A VIP gets 100. Anyone else starts at 10 and gains 10 for isBuy10, 30
                        // for isBuy30, 10 for isCompletePerInfo == 1, 10 for isCompleteTeaInfo ==
                        // 2, plus an unconditional 10. For example, isBuy30 and isCompletePerInfo
                        // only gives 10+30+10+10 = 60, and every flag set gives 80.
                        int can_do_num_flag = 10;

                        vipFlag = list.get(0).getInt("isVip");
                        if (vipFlag == 1){
                            can_do_num_flag = 100;
                        } else {
                            if (list.get(0).getInt("isBuy10") == 1){
                                can_do_num_flag = can_do_num_flag + 10;
                            }
                            if (list.get(0).getInt("isBuy30") == 1){
                                can_do_num_flag = can_do_num_flag + 30;
                            }
                            if (list.get(0).getInt("isCompletePerInfo") == 1){
                                can_do_num_flag = can_do_num_flag + 10;
                            }
                            // This flag counts only when its value is exactly 2, not 1 like the
                            // others.
                            if (list.get(0).getInt("isCompleteTeaInfo") == 2){
                                can_do_num_flag = can_do_num_flag + 10;
                            }
                            // Every non-VIP user gets this extra 10, so the lowest count for a
                            // logged-in non-VIP is 20.
                            can_do_num_flag = can_do_num_flag + 10;
                        }

                        // The result goes both into the server record's can_do_num field, saved in
                        // the background, and into the static can_do_num used in the app.
                        list.get(0).put("can_do_num",can_do_num_flag);
                        can_do_num = can_do_num_flag;

                        list.get(0).saveInBackground();
                    }
                    dialog.dismiss();
                }
            });



        }

    }
}
