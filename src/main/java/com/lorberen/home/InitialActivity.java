/*
 * Signs a user in or up with the cloud backend's AVUser API from a phone-and-password form.
 * onCreate binds both buttons to one onClick, which reads and checks the two fields once and then
 * branches on the button id. Both backend calls run in the background and answer through a
 * callback, where a toast reports the result and only success closes the screen, returning to the
 * screen that opened it.
 */
package com.lorberen.home;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.SignUpCallback;
import com.lorberen.R;

/**
 * Log in or register with a mobile phone number and a password. Either closes the screen on success.
 */
public class InitialActivity extends Activity implements View.OnClickListener {

    private EditText phone_edit;
    private EditText password_edit;
    private Button login;
    private Button register;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏标题
        setContentView(R.layout.initial);

        phone_edit = (EditText) findViewById(R.id.phone_edit);
        password_edit = (EditText) findViewById(R.id.password_edit);
        login = (Button) findViewById(R.id.login);
        login.setOnClickListener(this);
        register = (Button) findViewById(R.id.register);
        register.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String phone = phone_edit.getText().toString();
        String password = password_edit.getText().toString();
        // Checked before the switch, so a zero-length field stops both login and registration
        // before any request is made.
        if (phone.equals("") || password.equals("")) {
            Toast.makeText(InitialActivity.this, "手机号和密码不能为空！", Toast.LENGTH_SHORT).show();
            return;
        }
        switch (view.getId()) {
            case R.id.login://登录
                // The callback does not inspect e, so any failure, including a network error, gets
                // the same wrong phone-or-password toast.
                AVUser.loginByMobilePhoneNumberInBackground(phone, password, new LogInCallback<AVUser>() {
                    @Override
                    public void done(AVUser avUser, AVException e) {
                        if (e == null) {
                            Toast.makeText(InitialActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(InitialActivity.this, "手机号或密码错误", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            case R.id.register://注册
                // The phone number is stored both as the username and as the mobile number, so the
                // phone-number login above finds the account by the same value.
                AVUser user = new AVUser();
                user.setUsername(phone);
                user.setPassword(password);
                user.setMobilePhoneNumber(phone);
                user.signUpInBackground(new SignUpCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            Toast.makeText(InitialActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            // Unlike login, registration shows the backend's own error text, for
                            // example when the number is already taken.
                            Toast.makeText(InitialActivity.this, "注册失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
        }
    }
}
