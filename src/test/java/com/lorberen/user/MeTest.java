/*
 * Robolectric tests for the Me tab and the screens it opens: settings, personal profile, password
 * change, teacher form, daily check-in, text documents and feedback. openMain builds MainActivity,
 * keeps the controller in main and the user fragment's view in tab, and drains the first-run
 * intents. tap clicks a row in that view and returns the next started intent, so it needs openMain
 * first. resumeMain re-runs pause and resume, so that MainActivity picks up changes made to the
 * current user. Saved state is checked by reading rows back through userRow and rows.
 */
package com.lorberen.user;

import static com.lorberen.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.lorberen.R;
import com.lorberen.home.MainActivity;
import com.lorberen.vip.DownloadSearchActivity;
import com.lorberen.vip.FeedbackActivity;
import com.lorberen.vip.JoinVipActivity;
import com.lorberen.vip.NoteActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The Me tab and its settings, profile, password, teacher form, check-in, texts and feedback. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {
    /**
     * Shared by openSetting and logsIn, so the password test logs in with the number it signed up
     * with.
     */
    private static final String PHONE = "13800000000";
    /**
     * The controller set by openMain; resumeMain needs it to pause and resume.
     */
    private ActivityController<MainActivity> main;
    /**
     * Set by openMain from the UserFragment's view; tap uses it to find rows.
     */
    private View tab;

    @Before
    public void setUp() {
        reset();
        // vipFlag is static, so a value set by an earlier test would otherwise carry over into
        // this one.
        MainActivity.vipFlag = 0;
    }

    /** Starts MainActivity and finds the Me tab's view; drops the welcome screen it starts. */
    private void openMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof UserFragment) {
                tab = f.getView();
            }
        }
        // Drains the first-run intents, so the first tap's next() returns only what that tap
        // started.
        while (next() != null) {
        }
    }

    private void resumeMain() {
        main.pause().resume();
        idle();
    }

    /**
     * Returns null when the tap was refused and started nothing.
     */
    private Intent tap(int id) {
        tab.findViewById(id).performClick();
        return next();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Needs a logged-in user, and reads the stored row rather than the cached user object.
     */
    private static AVObject userRow() {
        return rows("_User", "objectId", AVUser.getCurrentUser().getObjectId()).get(0);
    }

    /** Signs up, opens the Me tab and the settings screen. */
    private SettingActivity openSetting() throws Exception {
        signUp(PHONE, "old");
        openMain();
        return follow(tap(R.id.setting));
    }

    /**
     * The one-element array lets the anonymous callback set a result, since it can only capture
     * effectively final locals; the method returns false if the callback has not run by the time
     * idle() returns.
     */
    private static boolean logsIn(String password) {
        final boolean[] ok = {false};
        AVUser.loginByMobilePhoneNumberInBackground(PHONE, password, new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser user, AVException e) {
                ok[0] = e == null;
            }
        });
        idle();
        return ok[0];
    }

    @Test
    public void meTabGatesEntriesOnLoginAndMembership() throws Exception {
        openMain();
        // As a guest, each of these six entries must start nothing and show the sign-up toast.
        for (int id : new int[] {R.id.setting, R.id.progress_relative, R.id.want_do_relative, R.id.wrong_relative,
                R.id.attend, R.id.feedback}) {
            assertNull(tap(id));
            assertEquals("您需要先注册才能享受该服务！", lastToast());
        }

        signUp(PHONE, "pw");
        resumeMain();
        assertEquals(PHONE + "您好", ((TextView) tab.findViewById(R.id.title)).getText().toString());
        assertEquals(SettingActivity.class, follow(tap(R.id.setting)).getClass());
        assertEquals(AttendActivity.class, follow(tap(R.id.attend)).getClass());
        assertEquals(ProgressActivity.class, follow(tap(R.id.progress_relative)).getClass());
        assertEquals(WantDoActivity.class, follow(tap(R.id.want_do_relative)).getClass());
        assertEquals(WrongActivity.class, follow(tap(R.id.wrong_relative)).getClass());
        // A member who is not a VIP is refused these three rows with the membership toast.
        int[] vip = {R.id.note_relative, R.id.teacher_relative, R.id.download_relative};
        for (int id : vip) {
            assertNull(tap(id));
            assertEquals("注册会员可以享用该服务!", lastToast());
        }
        assertEquals(FeedbackActivity.class, follow(tap(R.id.feedback)).getClass());
        assertEquals(JoinVipActivity.class, follow(tap(R.id.join_vip)).getClass());
        assertEquals(DocumentActivity.class, follow(tap(R.id.service)).getClass());
        assertEquals(DocumentActivity.class, follow(tap(R.id.privacy)).getClass());
        assertEquals(DocumentActivity.class, follow(tap(R.id.copyright)).getClass());

        // isVip is set on the stored row, and a resume then opens the three VIP screens in order.
        AVObject row = userRow();
        row.put("isVip", 1);
        row.saveInBackground();
        resumeMain();
        Class<?>[] screens = {NoteActivity.class, TeacherSearchActivity.class, DownloadSearchActivity.class};
        for (int i = 0; i < vip.length; i++) {
            assertEquals(screens[i], follow(tap(vip[i])).getClass());
        }
    }

    @Test
    public void settingRowsOpenTheirScreensAndLogoutCloses() throws Exception {
        SettingActivity setting = openSetting();
        click(setting, R.id.personal_relative);
        assertEquals(PersonalInformationActivity.class, follow(next()).getClass());
        click(setting, R.id.teacher_relative);
        assertEquals(TeacherInformationActivity.class, follow(next()).getClass());
        click(setting, R.id.password_relative);
        assertEquals(ModifyPasswordActivity.class, follow(next()).getClass());

        // Logout must clear the current user and finish settings.
        click(setting, R.id.logout_relative);
        assertNull(AVUser.getCurrentUser());
        assertTrue(setting.isFinishing());
    }

    @Test
    public void personalInformationCompletesProfileAndRaisesCanDo() throws Exception {
        SettingActivity setting = openSetting();
        // Taken before the profile is completed; completing it must raise the quota by 10 in both
        // places.
        int before = MainActivity.can_do_num;
        click(setting, R.id.personal_relative);
        PersonalInformationActivity info = follow(next());
        assertEquals(PHONE, text(info, R.id.username_edit));

        // Without an email the save is refused and isCompletePerInfo stays 0.
        type(info, R.id.username_edit, "小明");
        type(info, R.id.school_edit, "北京大学");
        click(info, R.id.save_relative);
        assertEquals("您输入的信息不完整，请输入完整信息！", lastToast());
        assertEquals(0, userRow().getInt("isCompletePerInfo"));

        type(info, R.id.email_edit, "a@b.cn");
        click(info, R.id.save_relative);
        assertEquals("保存成功", lastToast());
        AVObject row = userRow();
        assertEquals("小明", row.getString("username"));
        assertEquals("北京大学", row.getString("school"));
        assertEquals("a@b.cn", row.getString("email"));
        assertEquals(1, row.getInt("isCompletePerInfo"));

        // The resume re-runs MainActivity's quota and greeting from the updated user row.
        resumeMain();
        assertEquals(before + 10, MainActivity.can_do_num);
        assertEquals(before + 10, userRow().getInt("can_do_num"));
        assertEquals("小明您好", ((TextView) tab.findViewById(R.id.title)).getText().toString());
        // Reopening the form must show the saved school.
        click(setting, R.id.personal_relative);
        assertEquals("北京大学", text(follow(next()), R.id.school_edit));
    }

    @Test
    public void modifyPasswordChecksInputAndOldPassword() throws Exception {
        SettingActivity setting = openSetting();
        click(setting, R.id.password_relative);
        ModifyPasswordActivity pw = follow(next());
        click(pw, R.id.save_relative);
        assertEquals("密码不能为空！", lastToast());

        type(pw, R.id.old_edit, "old");
        type(pw, R.id.new_edit, "new");
        // The repeat differs from the new password, so the mismatch toast is expected.
        type(pw, R.id.repeat_edit, "neu");
        click(pw, R.id.save_relative);
        assertEquals("两次输入的新密码不一致！", lastToast());

        // Now the repeat matches but the old password is wrong, so the screen stays open.
        type(pw, R.id.old_edit, "wrong");
        type(pw, R.id.repeat_edit, "new");
        click(pw, R.id.save_relative);
        assertEquals("原密码错误", lastToast());
        assertFalse(pw.isFinishing());

        type(pw, R.id.old_edit, "old");
        click(pw, R.id.save_relative);
        assertEquals("密码修改成功", lastToast());
        assertTrue(pw.isFinishing());
        // After logout only the new password may log in.
        AVUser.logOut();
        assertFalse(logsIn("old"));
        assertTrue(logsIn("new"));
    }

    @Test
    public void teacherInformationSavesOnceThenUpdates() throws Exception {
        SettingActivity setting = openSetting();
        click(setting, R.id.teacher_relative);
        TeacherInformationActivity form = follow(next());
        // Before anything is saved, the state line reads the submit label.
        assertEquals("提交审核", text(form, R.id.state_text));
        type(form, R.id.school_edit, "北京大学");
        type(form, R.id.special_edit, "听力");
        type(form, R.id.other_edit, "无");
        // Without the introduction the save is refused and no TeacherInformation row is written.
        click(form, R.id.save_relative);
        assertEquals("您输入的信息不完整，请输入完整信息！", lastToast());
        assertTrue(rows("TeacherInformation", "userID", AVUser.getCurrentUser().getObjectId()).isEmpty());

        type(form, R.id.introduce_edit, "十年教龄");
        // Choosing "no" must store open_flag as 0 and mark the teacher info complete on the user
        // row.
        form.findViewById(R.id.radioNo).performClick();
        click(form, R.id.save_relative);
        assertEquals("保存成功", lastToast());
        List<AVObject> saved = rows("TeacherInformation", "userID", AVUser.getCurrentUser().getObjectId());
        assertEquals(1, saved.size());
        assertEquals("十年教龄", saved.get(0).getString("introduce"));
        assertEquals("", saved.get(0).getString("position"));
        assertEquals(0, saved.get(0).getInt("open_flag"));
        assertEquals(1, userRow().getInt("isCompleteTeaInfo"));

        // Reopening must show the in-review state and the saved fields; saving again must update
        // the same row instead of adding another.
        click(setting, R.id.teacher_relative);
        TeacherInformationActivity again = follow(next());
        assertEquals("审核中", text(again, R.id.state_text));
        assertEquals("北京大学", text(again, R.id.school_edit));
        assertEquals("听力", text(again, R.id.special_edit));
        assertTrue(((android.widget.RadioButton) again.findViewById(R.id.radioNo)).isChecked());
        type(again, R.id.special_edit, "口语");
        click(again, R.id.save_relative);
        assertEquals("更新成功", lastToast());
        saved = rows("TeacherInformation", "userID", AVUser.getCurrentUser().getObjectId());
        assertEquals(1, saved.size());
        assertEquals("口语", saved.get(0).getString("special"));
    }

    @Test
    public void attendCountsOncePerDay() throws Exception {
        signUp(PHONE, "pw");
        openMain();
        AttendActivity attend = follow(tap(R.id.attend));
        assertEquals("已签到0天", text(attend, R.id.num_text));
        click(attend, R.id.attend);
        assertEquals("签到成功", lastToast());
        assertEquals("已签到1天", text(attend, R.id.num_text));
        // A second tap on the same day is refused, and the count stays 1.
        click(attend, R.id.attend);
        assertEquals("今天已经签到过了！", lastToast());
        assertEquals(1, userRow().getInt("attend_num"));

        AVObject row = userRow();
        // Moving the stored check-in day back lets the next tap count again, raising the count to
        // 2, and a freshly opened screen must show it.
        row.put("attend_date", "2000-01-01");
        row.saveInBackground();
        click(attend, R.id.attend);
        assertEquals(2, userRow().getInt("attend_num"));
        assertEquals("已签到2天", text(follow(tap(R.id.attend)), R.id.num_text));
    }

    @Test
    public void textScreensShowTheirOwnTitleAndText() throws Exception {
        // The document screens open without signing in.
        openMain();
        int[] ids = {R.id.service, R.id.privacy, R.id.copyright};
        String[] titles = {"服务协议", "隐私协议", "版权信息"};
        int[] texts = {R.string.service_text, R.string.privacy_text, R.string.copyright_text};
        // ids, titles and texts are parallel arrays, so each row's screen must show its own title
        // and string resource.
        for (int i = 0; i < ids.length; i++) {
            DocumentActivity page = follow(tap(ids[i]));
            assertEquals(titles[i], text(page, R.id.title));
            assertEquals(page.getString(texts[i]), text(page, R.id.text));
        }
    }

    @Test
    public void feedbackSavesARowAndCloses() throws Exception {
        signUp(PHONE, "pw");
        openMain();
        FeedbackActivity form = follow(tap(R.id.feedback));
        type(form, R.id.title_edit, "建议");
        type(form, R.id.contact_edit, "qq 123");
        type(form, R.id.content_edit, "多加听力题");
        // Submitting must save one Feedback row for the user with all three fields and close the
        // form.
        click(form, R.id.submit_relative);
        assertEquals("提交成功", lastToast());
        assertTrue(form.isFinishing());
        List<AVObject> saved = rows("Feedback", "userID", AVUser.getCurrentUser().getObjectId());
        assertEquals(1, saved.size());
        assertEquals("建议", saved.get(0).getString("title"));
        assertEquals("qq 123", saved.get(0).getString("contact"));
        assertEquals("多加听力题", saved.get(0).getString("content"));
    }
}
