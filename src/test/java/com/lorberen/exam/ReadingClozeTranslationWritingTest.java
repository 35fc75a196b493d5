/*
 * Robolectric tests for the Reading, Cloze, Translation and Writing exam pages. checkPage runs one
 * page first as a guest and then as a signed-in user, taking the page's own section row and body
 * and, for Reading and Writing, a picture on the first question. Separate tests cover the share
 * text under a German locale with nothing left scheduled after leaving, taps on an empty table,
 * paging past question 4000, and audio that fails to load. The backend is reset before each test,
 * and every save or query is idled so its callback has run before the next assertion.
 */
package com.lorberen.exam;

import static com.lorberen.TestSupport.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

/** Issue 3, job 3, for the Reading, Cloze, Translation and Writing pages. */
@RunWith(RobolectricTestRunner.class)
public class ReadingClozeTranslationWritingTest {

    /**
     * Used only as the path the picture tap passes on; the picture screen is not opened, so the
     * file need not exist.
     */
    private static final String PIC = "file:///sdcard/p1.png";
    private static final String[][] PAGES = {{"ReadingPage", "CET4_REA"}, {"ClozePage", "CET4_CLO"},
            {"TranslationPage", "CET4_TRA"}, {"WritingPage", "TOEFL_WRI"}};

    @Before
    public void setUp() {
        // Each test starts on an empty store, so rows("_User").get(0) and the DoneQuestion counts
        // see only this test's rows.
        reset();
    }

    @Test
    public void readingPage() throws Exception {
        // The arguments give the action, the table, the title, the section row and body this page
        // toggles, and whether the first question gets a picture.
        checkPage("ReadingPage", "CET4_REA", "CET 4 大学英语四级 阅读", R.id.paper_relative, R.id.article, true);
    }

    @Test
    public void clozePage() throws Exception {
        checkPage("ClozePage", "CET4_CLO", "CET 4 大学英语四级 完形填空", R.id.translation_relative, R.id.translations, false);
    }

    @Test
    public void translationPage() throws Exception {
        checkPage("TranslationPage", "CET4_TRA", "CET 4 大学英语四级 翻译", R.id.details_relative, R.id.details, false);
    }

    @Test
    public void writingPage() throws Exception {
        checkPage("WritingPage", "TOEFL_WRI", "TOEFL 托福 写作", R.id.sound_text_relative, R.id.sound_text, true);
    }

    /** A comma-decimal locale shows the progress percentage; leaving a page leaves no ticker behind. */
    @Test
    public void progressInGermanLocaleAndNothingLeftAfterLeaving() throws Exception {
        Locale old = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            signUp("13800000001", "secret");
            for (String[] p : PAGES) {
                seedQuestions(p[1], 3);
                // The title t is arbitrary; only the share text and the ticker are checked here.
                ActivityController<Activity> page = open(p[0], p[1], "t");
                assertEquals("0.0%  共3题", text(page.get(), R.id.total_text));
                page.pause().stop().destroy();
                idle();
                // The page name is the failure message, so a failure shows which page left work
                // scheduled.
                assertEquals(p[0], Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
            }
        } finally {
            Locale.setDefault(old);
        }
    }

    /** On a type with no questions, the share shows 0, and show-all, collect, add-wrong and a note save do nothing. */
    @Test
    public void emptyTypeTapsSaveNothing() throws Exception {
        signUp("13800000001", "secret");
        for (String[] p : PAGES) {
            // Marks one done question in an empty table; the share must still read 0.0% of 0.
            doneOneOf(p[1]);
            Activity a = open(p[0], p[1], "t").get();
            assertEquals("0.0%  共0题", text(a, R.id.total_text));
            tapWithNothingLoaded(a);
            click(a, R.id.note_image);
            Dialog note = ShadowDialog.getLatestDialog();
            ((EditText) note.findViewById(R.id.note)).setText("n");
            // Saving a note with no question loaded must write no Note row.
            note.findViewById(R.id.save).performClick();
            idle();
        }
        // The sum of the three tables is zero only if no tap on any of the four pages saved a row.
        assertEquals(0, rows("Collection").size() + rows("Wrong").size() + rows("Note").size());
    }

    /** Past question 4000 the page loads the fifth chunk and pages back into the fourth. */
    @Test
    public void clozeChunkPast4000() throws Exception {
        seedQuestions("CET4_CLO", 4002);
        AVUser user = signUp("13800000001", "secret");
        user.put("isVip", 1);
        // The zero-based index 3999 opens on questions4000, the last row of the fourth chunk; one
        // step right needs the fifth chunk, which holds index 4000.
        user.put("CET4_CLO_current_num", 3999);
        user.saveInBackground();
        idle();
        Activity a = open("ClozePage", "CET4_CLO", "t").get();
        crossesTheFifthChunk(a);
    }

    /** An audio file that cannot be loaded still shows the question's texts. */
    @Test
    public void writingAudioFailureStillShowsTheQuestion() throws Exception {
        String url = "http://example.com/bad.mp3";
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)),
                new IOException("x"));
        seedQuestions("TOEFL_WRI", 3);
        // The second row gets the audio, so the failure occurs when paging to question 2.
        AVObject second = rows("TOEFL_WRI").get(1);
        second.put("audio_file", new AVFile("bad.mp3", url));
        second.saveInBackground();
        idle();
        Activity a = open("WritingPage", "TOEFL_WRI", "t").get();
        // No user is signed in, and the guest limit allows this one step right.
        click(a, R.id.right);
        assertEquals("questions2", text(a, R.id.questions));
    }

    /**
     * As a guest, then as a signed-in user: paging, a section row that shows and hides its body, show-all,
     * the text-size buttons, saving the place on leaving and resuming there, and the one DoneQuestion row.
     */
    private void checkPage(String name, String type, String title, int sectionRow, int sectionBody, boolean pic) throws Exception {
        seedQuestions(type, 3);
        if (pic) {
            // The picture goes on the first question, so the guest sees it as soon as the page
            // opens.
            AVObject first = rows(type).get(0);
            first.put("picture_file", new AVFile("p1.png", PIC));
            first.saveInBackground();
            idle();
        }

        // a guest: opens on the first question without crashing, then 10% of 3 questions lets one step right
        Activity guest = open(name, type, title).get();
        if (pic) {
            // Only the started intent is checked: its action and the path extra.
            click(guest, R.id.pic);
            Intent view = next();
            assertEquals("android.intent.action.ViewPic", view.getAction());
            assertEquals(PIC, view.getStringExtra("path"));
        }
        guestStopsAtTheQuota(guest);
        // A guest visit writes no DoneQuestion row.
        assertEquals(0, rows("DoneQuestion").size());

        // a signed-in user whose can_do_num MainActivity has set
        AVUser user = signUp("13800000001", "secret");
        user.put("can_do_num", 100);
        user.saveInBackground();
        idle();
        ActivityController<Activity> page = open(name, type, title);
        Activity a = page.get();
        assertEquals(title, text(a, R.id.title));
        assertEquals("questions1", text(a, R.id.questions));
        click(a, R.id.right);
        click(a, R.id.right);
        assertEquals("questions3", text(a, R.id.questions));
        click(a, R.id.left);
        assertEquals("questions2", text(a, R.id.questions));

        keysToggle(a, "keys2");
        // The page-specific section row must show its body when tapped.
        click(a, sectionRow);
        assertEquals(View.VISIBLE, a.findViewById(sectionBody).getVisibility());
        click(a, R.id.all_relative);
        assertEquals(View.VISIBLE, a.findViewById(R.id.keys).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.details_title).getVisibility());

        // Tapping the hide row shows the tools row.
        click(a, R.id.tools_relative_hide);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tools_relative).getVisibility());
        TextView questions = (TextView) a.findViewById(R.id.questions);
        float sp = a.getResources().getDisplayMetrics().scaledDensity;
        // Sizes are scaled by scaledDensity: big gives 23 sp, big again 17 sp, then small 13 sp.
        click(a, R.id.big_image);
        assertEquals(23 * sp, questions.getTextSize(), 0.01);
        click(a, R.id.big_image);
        assertEquals(17 * sp, questions.getTextSize(), 0.01);
        click(a, R.id.small_image);
        assertEquals(13 * sp, questions.getTextSize(), 0.01);

        // leaving saves the place, reopening resumes there
        click(a, R.id.back);
        assertTrue(a.isFinishing());
        page.pause().stop().destroy();
        idle();
        // Only one user exists on the reset backend, so the first _User row is this user.
        AVUser saved = (AVUser) rows("_User").get(0);
        // The user stopped on questions2: index 1 zero-based, with 2 questions reached.
        assertEquals(1, saved.getInt(type + "_current_num"));
        assertEquals(2, saved.getInt(type + "_done_num"));
        // Reopening resumes on questions2.
        assertEquals("questions2", text(open(name, type, title).get(), R.id.questions));

        // Only the signed-in user wrote a DoneQuestion row, with their id, the table type and the
        // page title.
        List<AVObject> done = rows("DoneQuestion");
        assertEquals(1, done.size());
        assertEquals(user.getObjectId(), done.get(0).getString("userId"));
        assertEquals(type, done.get(0).getString("type"));
        assertEquals(title, done.get(0).getString("name"));
    }

    /** Starts the page registered under the action, with the extras the detail screen sends. */
    private static ActivityController<Activity> open(String name, String type, String title) throws Exception {
        // Builds the intent with the title and type extras and starts the activity the action
        // resolves to.
        Intent intent = new Intent("android.intent.action." + name).putExtra("title", title).putExtra("type", type);
        return TestSupport.start(intent);
    }
}
