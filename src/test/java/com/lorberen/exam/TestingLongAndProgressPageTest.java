/*
 * Robolectric tests that open the Testing, LongAndDifficult and Progress question pages by intent
 * action, against question rows and a user that each test seeds itself. They check paging, key
 * toggling, text-size steps, audio and picture controls, the total line under a comma locale, and
 * that taps on an empty table write no rows. pageWorks holds the shared body of the three page
 * tests: a logged-in pass that leaves and reopens the page, then a guest pass. It uses the local
 * start rather than open, because leaving the page needs the ActivityController to drive pause,
 * stop and destroy.
 */
package com.lorberen.exam;

import static com.lorberen.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.lorberen.R;
import com.lorberen.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

/** The Testing, LongAndDifficult and Progress pages (issue 4, jobs 1, 3 and 4). */
@RunWith(RobolectricTestRunner.class)
public class TestingLongAndProgressPageTest {

    /**
     * Action suffixes that the total and empty-table tests loop over with identical extras, so a
     * page added here joins both checks.
     */
    private static final String[] PAGES = {"TestingPage", "LongAndDifficultPage", "ProgressPage"};

    @Before
    public void setUp() {
        // Every test seeds its own rows and user after this call, so none relies on what an
        // earlier test left behind.
        reset();
    }

    @Test
    public void testingPageShowsPagesAndResumes() throws Exception {
        // The three page tests differ only in action, type and title; the type is both the table
        // that pageWorks seeds and the prefix of the progress fields it reads back.
        pageWorks("TestingPage", "CET4_TES", "CET4 测试");
    }

    @Test
    public void longAndDifficultPageShowsPagesAndResumes() throws Exception {
        pageWorks("LongAndDifficultPage", "CET4_LON", "CET4 长难句");
    }

    @Test
    public void progressPageShowsPagesAndResumes() throws Exception {
        pageWorks("ProgressPage", "CET4_REA", "CET4 阅读");
    }

    @Test
    public void testingPagePlaysAudioAndOpensPicture() throws Exception {
        String audio = "file:///sdcard/a.mp3";
        String picture = "file:///sdcard/p.png";
        // Robolectric's shadow player must know a data source before the page can set it; this
        // registers a 60000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // One question row that carries both an audio file and a picture file, so the sound row
        // and the picture control both have something to act on.
        seed("CET4_TES", "questions", "q1", "tapescripts", "t1", "audio_file", new AVFile("a.mp3", audio),
                "picture_file", new AVFile("p.png", picture));
        Activity page = open("TestingPage", "title", "CET4 测试", "type", "CET4_TES");
        assertEquals(View.VISIBLE, page.findViewById(R.id.sound_icon_relative).getVisibility());
        // The page's private player is read by reflection so that its play and pause state can be
        // checked directly.
        MediaPlayer player = ReflectionHelpers.getField(page, "mediaPlayer");

        // The start control toggles: the first tap must play and the second must pause.
        click(page, R.id.start);
        assertTrue(player.isPlaying());
        click(page, R.id.start);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        click(page, R.id.sound_text_relative);
        assertEquals(View.VISIBLE, page.findViewById(R.id.sound_text).getVisibility());

        // The picture tap is expected to start the ViewPic action, with the picture's URL in the
        // "path" extra.
        click(page, R.id.pic);
        Intent viewPic = next();
        assertEquals("android.intent.action.ViewPic", viewPic.getAction());
        assertEquals(picture, viewPic.getStringExtra("path"));
    }

    @Test
    public void progressPageResumesWhereTheWordPageLeftAndSmallTextIs13() throws Exception {
        seedQuestions("CET4_VOC", 3);
        AVUser user = signUp("13800000002", "123456");
        // as the Word page leaves them after question 2: its onDestroy and its DoneQuestion row
        user.put("CET4_VOC_current_num", 1);
        user.put("CET4_VOC_done_num", 2);
        user.saveInBackground();
        seed("DoneQuestion", "userId", user.getObjectId(), "type", "CET4_VOC", "name", "CET4 词汇");

        // The title and type come from the DoneQuestion row, the way a progress list would open
        // it; the stored current_num of 1 must show "questions2", because the text numbers start
        // at 1 where the index starts at 0.
        AVObject done = rows("DoneQuestion", "userId", user.getObjectId()).get(0);
        Activity page = open("ProgressPage", "title", done.getString("name"), "type", done.getString("type"));
        assertEquals("CET4 词汇", text(page, R.id.title));
        assertEquals("questions2", text(page, R.id.questions));
        assertEquals("texts2", text(page, R.id.article));

        // From the default size, one small tap must give 13 sp on both the article and the
        // questions.
        click(page, R.id.small_image);
        assertEquals(13f, sp(page, R.id.article), 0.01f);
        assertEquals(13f, sp(page, R.id.questions), 0.01f);
        // The page already has a DoneQuestion row for this type, so opening it must not add a
        // second one.
        assertEquals(1, rows("DoneQuestion", "userId", user.getObjectId()).size());
    }

    @Test
    public void totalShowsInACommaLocale() throws Exception {
        // The old default is restored in finally, so later tests in the same JVM do not run under
        // the German locale.
        Locale old = Locale.getDefault();
        // Germany writes decimals with a comma, so a percentage built with default-locale
        // formatting would read "0,0%"; the assertion needs the dot form.
        Locale.setDefault(Locale.GERMANY);
        try {
            seedQuestions("CET4_LON", 3);
            signUp("13800000003", "123456");
            for (String action : PAGES) {
                // No questions done out of 3 seeded must read "0.0%", then two spaces, then the
                // total count.
                assertEquals("0.0%  共3题", text(open(action, "title", "t", "type", "CET4_LON"), R.id.total_text));
            }
        } finally {
            Locale.setDefault(old);
        }
    }

    @Test
    public void aFailingAudioStillShowsTheNextQuestion() throws Exception {
        String audio = "file:///sdcard/broken.mp3";
        // Registering an IOException makes setting this source fail; the page must still move on
        // to the question that holds it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(audio), new IOException("x"));
        seed("CET4_TES", "questions", "questions1");
        seed("CET4_TES", "questions", "questions2", "audio_file", new AVFile("b.mp3", audio));
        for (String action : new String[] {"TestingPage", "ProgressPage"}) {
            Activity page = open(action, "title", "CET4 测试", "type", "CET4_TES");
            // Right moves from questions1 to questions2, whose audio is the broken one.
            click(page, R.id.right);
            assertEquals("questions2", text(page, R.id.questions));
        }
    }

    @Test
    public void tapsOnAnEmptyTableSaveNothing() throws Exception {
        signUp("13800000004", "123456");
        doneOneOf("CET4_NONE");
        for (String action : PAGES) {
            Activity page = open(action, "title", "t", "type", "CET4_NONE");
            assertEquals("0.0%  共0题", text(page, R.id.total_text));
            tapWithNothingLoaded(page);
            // The note dialog is filled and saved even though no question is loaded, to show that
            // the save writes no Note row.
            click(page, R.id.note_image);
            Dialog note = ShadowDialog.getLatestDialog();
            ((EditText) note.findViewById(R.id.note)).setText("n");
            note.findViewById(R.id.save).performClick();
            // Idles before the next page opens, so any save these taps queued would have landed
            // before the final count.
            idle();
        }
        // The three tables are summed over all three pages, so a single stray row from any page
        // fails the test.
        assertEquals(0, rows("Collection").size() + rows("Wrong").size() + rows("Note").size());
    }

    /** Job 1 for one page: logged in, then as a guest; leaving the page leaves nothing scheduled. */
    private void pageWorks(String action, String type, String title) throws Exception {
        // Three questions, and a VIP user so that the logged-in pass can be contrasted with the
        // guest pass that follows logout.
        seedQuestions(type, 3);
        AVUser user = signUp("13800000001", "123456");
        user.put("isVip", 1);
        user.saveInBackground();
        idle();

        ActivityController<Activity> controller = start(action, title, type);
        Activity page = controller.get();
        assertEquals(title, text(page, R.id.title));
        assertEquals("questions1", text(page, R.id.questions));
        // Two taps right reach questions3 and one left comes back, so the page is left at index 1;
        // that index is what must be saved.
        click(page, R.id.right);
        click(page, R.id.right);
        assertEquals("questions3", text(page, R.id.questions));
        click(page, R.id.left);
        assertEquals("questions2", text(page, R.id.questions));

        keysToggle(page, "keys2");

        // The sizes are asserted as given: one big tap gives 23 sp, then big, big and small give
        // 13 sp, and one more small leaves the keys at 17 sp.
        click(page, R.id.big_image);
        assertEquals(23f, sp(page, R.id.questions), 0.01f);
        click(page, R.id.big_image);
        click(page, R.id.small_image);
        assertEquals(13f, sp(page, R.id.questions), 0.01f);
        click(page, R.id.small_image);
        assertEquals(17f, sp(page, R.id.keys), 0.01f);

        // Back must finish the page; the controller then runs the rest of the lifecycle, so the
        // page's destroy path stores progress.
        click(page, R.id.back);
        assertTrue(page.isFinishing());
        controller.pause().stop().destroy();
        idle();
        // After destroy and idle, the paused main looper reports Duration.ZERO when nothing is
        // scheduled, so any delayed callback the page left behind would fail this check.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        AVObject saved = rows("_User", "objectId", user.getObjectId()).get(0);
        // Progress is stored on the user row under the type prefix: current_num 1 is the
        // questions2 index the page was left on.
        assertEquals(1, saved.getInt(type + "_current_num"));
        assertEquals(2, saved.getInt(type + "_done_num"));

        // Reopening must resume at questions2, and after two opens there must still be only one
        // DoneQuestion row for this user and type.
        assertEquals("questions2", text(start(action, title, type).get(), R.id.questions));
        List<AVObject> done = rows("DoneQuestion", "userId", user.getObjectId(), "type", type);
        assertEquals(1, done.size());
        assertEquals(title, done.get(0).getString("name"));

        // After logout the guest pass runs, and the DoneQuestion count for the type stays at 1, so
        // a guest adds no row.
        AVUser.logOut();
        guestStopsAtTheQuota(start(action, title, type).get());
        assertEquals(1, rows("DoneQuestion", "type", type).size());
    }

    /** Like TestSupport.open, keeping the controller so that the page can be left (destroyed). */
    private static ActivityController<Activity> start(String action, String title, String type) throws Exception {
        // Every page action is "android.intent.action." plus its suffix; the title and type extras
        // are what each page reads.
        Intent intent = new Intent("android.intent.action." + action).putExtra("title", title).putExtra("type", type);
        return TestSupport.start(intent);
    }

    /**
     * Divides the pixel text size by scaledDensity, so the asserted sizes are in sp whatever the
     * screen density.
     */
    private static float sp(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getTextSize()
                / activity.getResources().getDisplayMetrics().scaledDensity;
    }
}
