/*
 * Sells membership and two extra question shares. The three buttons call one buy method with the
 * name of a user field, which is also the product name handed to Billing.pay. buy needs a
 * signed-in user, waits for the payment callback, and only after payment writes 1 to that field
 * and saves the user in the background, reporting each outcome with a toast.
 */
package com.lorberen.vip;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.lorberen.R;

import billing.Billing;

/**
 * Membership and the two extra shares of questions. Each is paid through the billing service; once
 * paid, its user field (isVip, isBuy10, isBuy30) is set to 1 and saved.
 */
public class JoinVipActivity extends Activity implements View.OnClickListener {

    private ImageButton back;
    /**
     * The three purchase buttons; each is bound to onClick and picks the field that buy sets.
     */
    private TextView member;
    private TextView buy10;
    private TextView buy30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏标题
        setContentView(R.layout.join_vip);

        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);
        member = (TextView) findViewById(R.id.member);
        member.setOnClickListener(this);
        buy10 = (TextView) findViewById(R.id.buy10);
        buy10.setOnClickListener(this);
        buy30 = (TextView) findViewById(R.id.buy30);
        buy30.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each purchase case passes only a field name; buy does all of the work.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.member://会员
                buy("isVip");
                break;
            case R.id.buy10://加购10%
                buy("isBuy10");
                break;
            case R.id.buy30://加购30%
                buy("isBuy30");
                break;
        }
    }

    /** Pays for the product named by its user field, and on payment sets that field to 1. */
    private void buy(final String field) {
        // Checked before payment, so a guest is never charged for a purchase that has no user to
        // record it on.
        if (AVUser.getCurrentUser() == null) {
            Toast.makeText(JoinVipActivity.this, "您需要先注册才能享受该服务！", Toast.LENGTH_SHORT).show();
            return;
        }
        // The field name doubles as the product name, so Billing.pay must know isVip, isBuy10 and
        // isBuy30.
        Billing.pay(field, new Billing.PayCallback() {
            @Override
            public void done(boolean paid) {
                // An unpaid or cancelled payment leaves the user unchanged.
                if (!paid) {
                    Toast.makeText(JoinVipActivity.this, "支付未完成", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The flag is set on the local current user first, so it reads 1 at once, and then
                // it is sent to the backend by the save.
                AVUser.getCurrentUser().put(field, 1);
                AVUser.getCurrentUser().saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            Toast.makeText(JoinVipActivity.this, "购买成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(JoinVipActivity.this, "购买失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
