/*
 * Robolectric tests for the app's start-up and home screen. They cover the launcher's first-run
 * Welcome screen, the timed Introduce screen, registration and login, the home tab's exam panels,
 * and the gating of the Me and VIP tabs on login and membership. They also check the can_do_num
 * quota that MainActivity works out from the user's flags on resume, and logout. main() builds a
 * visible MainActivity and drops the first-run intent; the local click idles the main looper for a
 * second after each tap. assertRefused and vipTab locate the VIP fragment's view and check that,
 * for a non-member, its rows show a toast and start nothing.
 */
package com.lorberen.home;

import static com.lorberen.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.lorberen.R;
import com.lorberen.TestSupport;
import com.lorberen.user.TeacherSearchActivity;
import com.lorberen.vip.DownloadSearchActivity;
import com.lorberen.vip.JoinVipActivity;
import com.lorberen.vip.NoteActivity;
import com.lorberen.vip.VipFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() {
        reset();
    }

    /**
     * Each call builds a fresh activity, so it picks up whatever user and flags are saved at that
     * moment.
     */
    private MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        next(); // Welcome or Introduce
        return main;
    }

    @Test
    public void startOpensWelcomeFirstAndIntroduceLater() throws Exception {
        // The manifest must resolve the launcher intent for the app's package to MainActivity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.lorberen");
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(main, 0).activityInfo.name);
        // The first build must open Welcome and a second build in the same test must open
        // Introduce, so the first-run mark lasts across activity instances.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_one).getVisibility());
        assertEquals(WelcomeActivity.class, follow(next()).getClass());

        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(IntroduceActivity.class, follow(next()).getClass());
    }

    @Test
    public void welcomeDotsFollowThePageAndEnteringOpensInitial() throws Exception {
        WelcomeActivity welcome = open("Welcome");
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.welcomePageViewPaper);
        // The welcome pager has three pages; moving to the last one must turn the third dot green
        // and the first dot gray.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        ImageView three = (ImageView) welcome.findViewById(R.id.three);
        ImageView one = (ImageView) welcome.findViewById(R.id.one);
        assertEquals(R.mipmap.dot_green, shadowOf(three.getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.dot_gray, shadowOf(one.getDrawable()).getCreatedFromResId());

        // The enter button on the last page must finish Welcome and open Initial.
        pager.getChildAt(2).findViewById(R.id.jumpIntoHome).performClick();
        assertTrue(welcome.isFinishing());
        assertEquals(InitialActivity.class, follow(next()).getClass());
    }

    @Test
    public void introduceClosesAfterThreeSecondsAndOpensInitialForAGuest() throws Exception {
        ActivityController<IntroduceActivity> c = Robolectric.buildActivity(IntroduceActivity.class).setup();
        assertFalse(c.get().isFinishing());
        // Sleeps 3500 ms of real time, half a second past the three-second close, before expecting
        // the page to be finishing; the test therefore always takes at least that long.
        Thread.sleep(3500);
        assertTrue(c.get().isFinishing());
        // Destroyed before the started intent is followed, as leaving the screen would do.
        c.destroy();
        assertEquals(InitialActivity.class, follow(next()).getClass());
    }

    /**
     * Fills both fields, taps the given button and idles, so the login or register callback has
     * run before anything is asserted.
     */
    private void enter(InitialActivity initial, String phone, String password, int button) {
        ((EditText) initial.findViewById(R.id.phone_edit)).setText(phone);
        ((EditText) initial.findViewById(R.id.password_edit)).setText(password);
        initial.findViewById(button).performClick();
        idle();
    }

    @Test
    public void initialRegistersLogsInAndRefusesBadInput() throws Exception {
        InitialActivity initial = open("Initial");
        // Registering with a phone number must use it as both the username and the mobile number,
        // and must close the screen.
        enter(initial, "13800000000", "secret", R.id.register);
        assertTrue(initial.isFinishing());
        assertEquals("13800000000", AVUser.getCurrentUser().getUsername());
        assertEquals("13800000000", AVUser.getCurrentUser().getMobilePhoneNumber());

        AVUser.logOut();
        initial = open("Initial");
        // A wrong password keeps the screen open, leaves no current user and shows the error
        // toast.
        enter(initial, "13800000000", "wrong", R.id.login);
        assertFalse(initial.isFinishing());
        assertNull(AVUser.getCurrentUser());
        assertEquals("手机号或密码错误", lastToast());

        // An empty password is refused with a separate toast.
        enter(initial, "13800000000", "", R.id.login);
        assertFalse(initial.isFinishing());
        assertEquals("手机号和密码不能为空！", lastToast());

        enter(initial, "13800000000", "secret", R.id.login);
        assertTrue(initial.isFinishing());
        assertEquals("13800000000", AVUser.getCurrentUser().getUsername());
    }

    /**
     * This member hides the statically imported click by name, which is why the settings screen
     * further down calls TestSupport.click explicitly; idling one second lets work the tap posted
     * run first.
     */
    private void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void homeTabSwitchesPanelsAndOpensExamDetails() {
        MainActivity main = main();
        // The inland button must show its panel and hide the first one; each panel switch is
        // checked by visibility.
        click(main, R.id.inland_exam);
        assertEquals(View.VISIBLE, main.findViewById(R.id.relative_two).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.linear_one).getVisibility());
        click(main, R.id.practical_english_two);
        assertEquals(View.VISIBLE, main.findViewById(R.id.relative_four).getVisibility());
        click(main, R.id.tips);
        assertEquals("暂时无内容，敬请期待！", lastToast());
        click(main, R.id.foreign_exam_four);
        assertEquals(View.VISIBLE, main.findViewById(R.id.relative_three).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.relative_four).getVisibility());

        // The foreign row passes "TOFEL" as its title and "TOEFL" as its type; both values are
        // asserted exactly as given.
        click(main, R.id.tofel);
        Intent foreign = next();
        assertEquals("android.intent.action.ExamForeignDetail", foreign.getAction());
        assertEquals("TOFEL", foreign.getStringExtra("title"));
        assertEquals("TOEFL", foreign.getStringExtra("type"));
        // Goes back to the inland panel before tapping kaoyan.
        click(main, R.id.inland_exam_three);
        click(main, R.id.kaoyan);
        Intent inland = next();
        assertEquals("android.intent.action.ExamInlandDetail", inland.getAction());
        assertEquals("考研英语", inland.getStringExtra("title"));
        assertEquals("GET", inland.getStringExtra("type"));
    }

    @Test
    public void tabsAreGatedOnLoginAndMembership() throws Exception {
        MainActivity main = main();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPaper);
        // A guest tapping the Me tab gets JoinVip, and the pager stays on page 0.
        click(main, R.id.user);
        assertEquals(JoinVipActivity.class, follow(next()).getClass());
        assertEquals(0, pager.getCurrentItem());

        // A new MainActivity is needed after sign-up, because the tabs are gated on the user found
        // when the activity is built and resumed.
        signUp("13900000000", "pw");
        main = main();
        pager = (ViewPager) main.findViewById(R.id.viewPaper);
        click(main, R.id.user);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("13900000000您好", ((TextView) main.findViewById(R.id.title)).getText().toString());
        // A member who is not a VIP is refused the VIP tab with a toast and stays on page 1.
        click(main, R.id.vip);
        assertEquals("请先注册会员", lastToast());
        assertEquals(1, pager.getCurrentItem());

        // Once isVip is saved, the next tap moves to page 2 without a rebuild, so the check reads
        // the current user when tapped.
        AVUser.getCurrentUser().put("isVip", 1);
        AVUser.getCurrentUser().saveInBackground();
        click(main, R.id.vip);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void resumeStoresCanDoNumFromTheUsersFlags() {
        // With both buy flags and both info flags set to 1, the stored quota must be 70; teacher
        // info at 2 raises it to 80, and isVip brings it to 100 and sets vipFlag.
        AVUser user = signUp("13700000000", "pw");
        user.put("isBuy10", 1);
        user.put("isBuy30", 1);
        user.put("isCompletePerInfo", 1);
        user.put("isCompleteTeaInfo", 1);
        user.saveInBackground();
        main();
        // The quota must be written both to the user row and to the static MainActivity field.
        assertEquals(70, stored(user).getInt("can_do_num"));
        assertEquals(70, MainActivity.can_do_num);

        user.put("isCompleteTeaInfo", 2);
        user.saveInBackground();
        main();
        assertEquals(80, stored(user).getInt("can_do_num"));

        user.put("isVip", 1);
        user.saveInBackground();
        main();
        assertEquals(100, stored(user).getInt("can_do_num"));
        assertEquals(1, MainActivity.vipFlag);
    }

    @Test
    public void vipTabRowsStartNoteTeacherAndDownload() throws Exception {
        AVUser user = signUp("13600000000", "pw");
        user.put("isVip", 1);
        user.saveInBackground();
        MainActivity main = main();
        click(main, R.id.vip);
        // The VIP tab's rows are searched in the fragment's own view, not the activity's.
        View vipTab = vipTab(main);
        Class<?>[] screens = {NoteActivity.class, TeacherSearchActivity.class, DownloadSearchActivity.class};
        int[] rows = {R.id.note_relative, R.id.teacher_relative, R.id.download_relative};
        for (int i = 0; i < rows.length; i++) {
            vipTab.findViewById(rows[i]).performClick();
            assertEquals(screens[i], follow(next()).getClass());
        }
    }

    @Test
    public void aSwipeToTheVipTabIsRefusedForANonMember() {
        signUp("13500000000", "pw");
        MainActivity main = main();
        assertRefused(main);
    }

    @Test
    public void logoutDropsMembershipAndReturnsToHome() throws Exception {
        AVUser user = signUp("13400000000", "pw");
        user.put("isVip", 1);
        user.saveInBackground();
        // The controller is kept so that the activity can be paused and resumed after logging out
        // in settings.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup().visible();
        idle();
        next();
        MainActivity main = c.get();
        click(main, R.id.user);
        click(main, R.id.setting);
        Activity setting = follow(next());
        TestSupport.click(setting, R.id.logout_relative);
        // The pause and resume make MainActivity re-read the logged-out user; it must return to
        // the home page, with the home label in the accent color and the Me label gray.
        c.pause().resume();
        idle();
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewPaper)).getCurrentItem());
        assertEquals(Color.rgb(126, 195, 202), ((TextView) main.findViewById(R.id.home_text)).getCurrentTextColor());
        assertEquals(Color.rgb(192, 192, 192), ((TextView) main.findViewById(R.id.user_text)).getCurrentTextColor());
        // After logout a swipe to the VIP tab must be refused, just as for a non-member.
        assertRefused(main);
    }

    @Test
    public void resumingAgainBeforeTheUserArrivesLeavesNoDialogUp() {
        signUp("13300000000", "pw");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Setup and two more resumes each show a dialog before the user arrives, three in all, and
        // none may still be showing once the looper idles.
        c.pause().resume().pause().resume();
        idle();
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    /** Swipes to the VIP page: each row refuses and starts nothing. */
    private static void assertRefused(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.viewPaper)).setCurrentItem(2);
        idle();
        View vipTab = vipTab(main);
        for (int row : new int[] {R.id.note_relative, R.id.teacher_relative, R.id.download_relative}) {
            // performClick returns true, so a listener handled the tap even though no screen
            // starts.
            assertTrue(vipTab.findViewById(row).performClick());
            assertEquals("注册会员可以享用该服务!", lastToast());
            assertNull(next());
        }
    }

    /**
     * Returns null when no VipFragment is attached; callers would then fail on findViewById.
     */
    private static View vipTab(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof VipFragment) {
                return f.getView();
            }
        }
        return null;
    }
}
