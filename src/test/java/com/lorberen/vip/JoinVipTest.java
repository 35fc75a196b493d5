/*
 * Checks the VIP join flow from the main screen, with Paid.set choosing whether purchases answer
 * as paid. While unpaid, all three purchase buttons fail, the stored flags stay zero and the VIP
 * tab is refused. A paid membership sets isVip and lets the VIP tab open its note screen. A
 * visitor who never signed up is refused even when payment succeeds.
 */
package com.lorberen.vip;

import static com.lorberen.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.lorberen.R;
import com.lorberen.TestSupport;
import com.lorberen.home.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

import billing.Paid;

@RunWith(RobolectricTestRunner.class)
public class JoinVipTest {

    @Before
    public void setUp() {
        reset();
        // The paid flag is static, so it is cleared here and again in tearDown to keep one test's
        // paid answer out of the next.
        Paid.set(false);
    }

    @After
    public void tearDown() {
        Paid.set(false);
    }

    /** The app's main screen, with the welcome or introduction screen it starts set aside. */
    private static ActivityController<MainActivity> main() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        next();
        return main;
    }

    /**
     * Reads the signed-in user's row back from the store, so assertions see what was saved rather
     * than the local user object; it throws if nobody is signed in.
     */
    private static AVObject storedUser() {
        return TestSupport.rows("_User", "objectId", AVUser.getCurrentUser().getObjectId()).get(0);
    }

    @Test
    public void unpaidPurchasesChangeNothingAndPaidMembershipOpensTheVipTab() throws Exception {
        AVUser user = signUp("13800000004", "pw");
        ActivityController<MainActivity> controller = main();
        MainActivity main = controller.get();
        main.findViewById(R.id.join_vip).performClick();
        Activity join = follow(next());
        for (int id : new int[]{R.id.member, R.id.buy10, R.id.buy30}) {
            join.findViewById(id).performClick();
            // Billing.pay posts its answer to the main looper, so the looper is run before the
            // toast is read.
            idle();
            assertEquals("支付未完成", lastToast());
        }
        AVObject stored = storedUser();
        // A missing flag reads as 0 through getInt, so the sum is 0 whether the flags were never
        // written or were written as 0.
        assertEquals(0, stored.getInt("isVip") + stored.getInt("isBuy10") + stored.getInt("isBuy30"));
        main.findViewById(R.id.vip).performClick();
        idle();
        assertEquals("请先注册会员", lastToast());

        Paid.set(true);
        join.findViewById(R.id.member).performClick();
        idle();
        assertEquals("购买成功", lastToast());
        assertEquals(1, storedUser().getInt("isVip"));
        controller.pause().resume(); // back from JoinVip
        idle();
        main.findViewById(R.id.vip).performClick();
        idle();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewPaper)).getCurrentItem());
        for (android.support.v4.app.Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof VipFragment) {
                tab.getView().findViewById(R.id.note_relative).performClick();
            }
        }
        assertEquals(NoteActivity.class, follow(next()).getClass());
    }

    @Test
    public void aGuestIsRefused() throws Exception {
        // Payment is made to succeed first, so the refusal below can only come from the missing
        // sign-up.
        Paid.set(true);
        MainActivity main = main().get();
        main.findViewById(R.id.vip).performClick();
        Activity join = follow(next());
        join.findViewById(R.id.member).performClick();
        idle();
        assertEquals("您需要先注册才能享受该服务！", lastToast());
    }
}
