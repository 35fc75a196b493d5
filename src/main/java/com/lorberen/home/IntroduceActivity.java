/*
 * Shows the introduce layout without a title bar for three seconds and then closes. Whenever it is
 * destroyed and no AVUser is logged in, it launches the Initial action.
 */
package com.lorberen.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.avos.avoscloud.AVUser;
import com.lorberen.R;

import java.util.Timer;
import java.util.TimerTask;

public class IntroduceActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.introduce);
        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                finish();
            }
        };
        Timer timer = new Timer();
        // The delay is in milliseconds, so 3000 means three seconds.
        timer.schedule(task, 3000);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        AVUser user = AVUser.getCurrentUser();
        if (user == null)
        {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.Initial");
            startActivity(intent);
        }
    }
}
