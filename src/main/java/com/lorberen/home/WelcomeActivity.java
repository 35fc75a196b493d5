/*
 * Shows a three-page welcome pager built from inflated layouts, with a row of bottom dots tracking
 * the current page. A button on the last page closes the screen and, if no user is logged in,
 * starts the Initial action.
 */
package com.lorberen.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.avos.avoscloud.AVUser;
import com.lorberen.R;
import com.lorberen.util.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends Activity {
    private ViewPager vp;
    private ViewPagerAdapter vpAdapter;
    private List<View> views;
    // 底部小点
    private ImageView[] dots;
    //立即进入首页
    private RelativeLayout jumpToHome;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏标题
        setContentView(R.layout.welcome_page);
        LayoutInflater inflater = LayoutInflater.from(this);
        views = new ArrayList<View>();
        // Page order matters: dots is sized from views.size(), and the jump button is looked up on
        // index 2, the last page.
        views.add(inflater.inflate(R.layout.welcome1, null));
        views.add(inflater.inflate(R.layout.welcome2, null));
        views.add(inflater.inflate(R.layout.welcome3, null));
        /*为立即进入首页绑定监听事件*/

        jumpToHome = (RelativeLayout)views.get(2).findViewById(R.id.jumpIntoHome);
        jumpToHome.setOnClickListener(new JumpIntoHomeListener());
        // 初始化Adapter
        vpAdapter = new ViewPagerAdapter(views, this);
        // The dots are plain views in welcome_page found by id, one per inflated page; they are
        // not part of the pager.
        vp = (ViewPager) findViewById(R.id.welcomePageViewPaper);
        vp.setAdapter(vpAdapter);
        // 绑定回调
        vp.setOnPageChangeListener(new SwitchPageChangeListener());
        //设置底部3个小点
        dots = new ImageView[views.size()];
        // 找到底部的小圆点
        dots[0] = (ImageView)this.findViewById(R.id.one);
        dots[1] = (ImageView)this.findViewById(R.id.two);
        dots[2] = (ImageView)this.findViewById(R.id.three);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 绑定点击事件
     * 从WelcomePage跳到主页面
     */
    class JumpIntoHomeListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Finishing first returns to the previous activity; a logged-in user gets nothing
            // more, while anyone else is also sent to the Initial action.
            WelcomeActivity.this.finish();
            AVUser user = AVUser.getCurrentUser();
            if (user == null) {
                Intent it = new Intent();
                it.setAction("android.intent.action.Initial");
                startActivity(it);
            }
        }

    }

    /**
     * 适配指引页面的底部小点
     */
    class SwitchPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }


        /**
         * Marks the selected page's dot green and every other dot gray. For example, at position
         * 1, dot 1 turns green and dots 0 and 2 turn gray.
         */
        @Override
        public void onPageSelected(int position) {
            // 循环设置当前页的标记图

            int length = dots.length;
            for (int i = 0; i < length; i++) {
                // 改变当前背景图片的状态
                dots[position].setImageResource(R.mipmap.dot_green);
                // 将其他原点的状态变得不同
                if (position != i) {
                    dots[i].setImageResource(R.mipmap.dot_gray);
                }
            }
        }

    }
}
