/*
 * Robolectric tests for the Professional, Logic, Inference and Corrector exam pages, each opened
 * through the action <name>Page with a title and a question-table type. signIn signs a plain user
 * up and then runs the home screen, so the user's stored fields are in place before any page
 * opens. pageJob checks one page as that user and then, after a second backend reset, as a guest.
 * The remaining tests cover collecting, audio playback and failure, the share text under a German
 * locale, taps on an empty table, and paging across a chunk boundary.
 */
package com.lorberen.exam;

import static com.lorberen.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.lorberen.R;
import com.lorberen.TestSupport;
import com.lorberen.home.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.Locale;


@RunWith(RobolectricTestRunner.class)
public class ProfessionalLogicInferenceCorrectorTest {

    /**
     * Each pair holds an action prefix (Page is appended in open) and its question table.
     */
    private static final String[][] PAGES = {{"Professional", "PRO_PRO"}, {"Logic", "GMAT_LOG"},
            {"Inference", "GRE_INF"}, {"Corrector", "TEM8_COR"}};

    @Before
    public void setUp() {
        // Clears the backend before each test, so row counts such as a single DoneQuestion or
        // CollectionIndex row hold.
        reset();
    }

    @Test
    public void professionalPagesAndSavesProgress() throws Exception {
        // The class argument lets pageJob check that the manifest maps the action to this
        // activity.
        pageJob("Professional", "PRO_PRO", ProfessionalPageActivity.class);
    }

    @Test
    public void logicPagesAndSavesProgress() throws Exception {
        pageJob("Logic", "GMAT_LOG", LogicPageActivity.class);
    }

    @Test
    public void inferencePagesAndSavesProgress() throws Exception {
        pageJob("Inference", "GRE_INF", InferencePageActivity.class);
    }

    @Test
    public void correctorPagesAndSavesProgress() throws Exception {
        pageJob("Corrector", "TEM8_COR", CorrectorPageActivity.class);
    }

    @Test
    public void inferenceCountsCollectedQuestionsNotTheSubject() throws Exception {
        seedQuestions("GRE_INF", 3);
        // A plain signed-in user, not a member; collecting does not need membership.
        String user = signIn();
        Activity page = open("Inference", "GRE_INF").get();

        click(page, R.id.collect_image);
        assertEquals("收藏题目成功！", lastToast());
        assertEquals(1, rows("Collection", "userID", user, "type", "GRE_INF").size());
        assertEquals(1, rows("CollectionIndex", "userID", user, "type", "GRE_INF").get(0).getInt("collect_num"));
        // Collecting one question adds a Collection row and a CollectionIndex count of 1, but no
        // subject row.
        assertEquals(0, rows("CollectionCategory").size());

        // Marking the subject adds only the CollectionCategory row; the question counts stay as
        // they were.
        click(page, R.id.mark);
        assertEquals("收藏科目成功！", lastToast());
        assertEquals(1, rows("CollectionCategory", "userID", user, "categoryID", "GRE_INF").size());
        assertEquals(1, rows("CollectionIndex").get(0).getInt("collect_num"));
        assertEquals(1, rows("Collection").size());
    }

    @Test
    public void professionalAudioPlaysAndPauses() throws Exception {
        String url = "http://example.com/pro1.mp3";
        // Registers the first URL as 60000 ms of playable media, built from the context and a Uri.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Seeds only the questions text and the audio file; the other text fields are absent from
        // these rows.
        seed("PRO_PRO", "questions", "questions1", "audio_file", new AVFile("pro1.mp3", url));
        String broken = "http://example.com/pro2.mp3";
        // The second question's audio throws an IOException when it is loaded.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(broken)),
                new IOException("x"));
        seed("PRO_PRO", "questions", "questions2", "audio_file", new AVFile("pro2.mp3", broken));
        signIn();
        Activity page = open("Professional", "PRO_PRO").get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.sound_icon_relative).getVisibility());
        // The seek bar's maximum must equal the 60000 ms duration registered for the first
        // question's audio.
        assertEquals(60000, ((SeekBar) page.findViewById(R.id.seek_bar)).getMax());
        // ReflectionHelpers reads the page's private mediaPlayer field.
        MediaPlayer player = ReflectionHelpers.getField(page, "mediaPlayer");
        ImageView start = (ImageView) page.findViewById(R.id.start);

        click(page, R.id.start);
        assertTrue(player.isPlaying());
        assertEquals(R.mipmap.pause_icon, shadowOf(start.getDrawable()).getCreatedFromResId());
        click(page, R.id.start);
        assertFalse(player.isPlaying());
        // After the second tap the button returns to the start icon.
        assertEquals(R.mipmap.start, shadowOf(start.getDrawable()).getCreatedFromResId());

        // The next question's audio cannot be opened: its texts still show.
        click(page, R.id.right);
        assertEquals("questions2", text(page, R.id.questions));
    }

    @Test
    public void doneShareShowsInAGermanLocale() throws Exception {
        Locale old = Locale.getDefault();
        // Under German the expected "0.0%" still has a point, so the share must not use the
        // locale's comma.
        Locale.setDefault(Locale.GERMANY);
        try {
            signIn();
            for (String[] p : PAGES) {
                seedQuestions(p[1], 3);
                assertEquals("0.0%  共3题", text(open(p[0], p[1]).get(), R.id.total_text));
            }
        } finally {
            Locale.setDefault(old);
        }
    }

    @Test
    public void tapsOnAnEmptyTableSaveNothing() throws Exception {
        signIn();
        for (String[] p : PAGES) {
            // Each table is empty, yet the user has one done question in it; the share must read
            // 0.0% of 0.
            doneOneOf(p[1]);
            Activity page = open(p[0], p[1]).get();
            assertEquals("0.0%  共0题", text(page, R.id.total_text));
            tapWithNothingLoaded(page);
        }
        // No tap on an empty page may save a collected question or a wrong answer.
        assertEquals(0, rows("Collection").size());
        assertEquals(0, rows("Wrong").size());
    }

    @Test
    public void aMemberPagesAcrossTheFifthChunk() throws Exception {
        signIn();
        AVUser user = AVUser.getCurrentUser();
        // isVip is only put here; the save inside the loop stores it together with the saved
        // position.
        user.put("isVip", 1);
        // Only the Professional and Inference pages are run, the first and third entries of PAGES.
        for (String[] p : new String[][] {PAGES[0], PAGES[2]}) {
            // 4002 rows: index 3999 (questions4000) is the last row of the fourth chunk of 1000,
            // and index 4000 (questions4001) is the first row of the fifth.
            seedQuestions(p[1], 4002);
            // The zero-based index 3999 makes the page open on questions4000.
            user.put(p[1] + "_current_num", 3999);
            user.saveInBackground();
            idle();
            Activity page = open(p[0], p[1]).get();
            crossesTheFifthChunk(page);
        }
    }

    /** Issue 4's job 1 for one page: paging, sections, text size, saved progress, and the guest quota. */
    private void pageJob(String name, String type, Class<?> cls) throws Exception {
        seedQuestions(type, 3);
        String user = signIn();
        ActivityController<Activity> controller = open(name, type);
        Activity page = controller.get();
        // The resolved activity must be exactly the expected class, not just any page that answers
        // the action.
        assertEquals(cls, page.getClass());
        assertEquals("questions1", text(page, R.id.questions));
        // The types field of the first row is shown in R.id.types.
        assertEquals("types1", text(page, R.id.types));
        click(page, R.id.right);
        assertEquals("questions2", text(page, R.id.questions));
        click(page, R.id.left);
        assertEquals("questions1", text(page, R.id.questions));
        click(page, R.id.right);

        // The member is now on question 2, so the keys body must show keys2.
        keysToggle(page, "keys2");
        click(page, R.id.questions_relative);
        assertEquals(View.GONE, page.findViewById(R.id.questions).getVisibility());
        click(page, R.id.all_relative);
        // After the questions body was hidden, show-all must make the keys, details and questions
        // bodies visible.
        assertEquals(View.VISIBLE, page.findViewById(R.id.keys).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.details).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.questions).getVisibility());

        TextView questions = (TextView) page.findViewById(R.id.questions);
        click(page, R.id.big_image);
        // Compared as raw pixel sizes, without scaledDensity. Taps of big then small then small
        // must give 23, 13 and 17, pinning the sequence the page steps through.
        assertEquals(23f, questions.getTextSize(), 0.01);
        click(page, R.id.small_image);
        assertEquals(13f, questions.getTextSize(), 0.01);
        click(page, R.id.small_image);
        assertEquals(17f, questions.getTextSize(), 0.01);

        // Back must finish the page; destroy and idle then run the saves posted on leaving.
        click(page, R.id.back);
        assertTrue(page.isFinishing());
        controller.destroy();
        idle();
        // Nothing may remain scheduled on the main looper once the page is gone.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        AVObject saved = rows("_User", "objectId", user).get(0);
        // The user stopped on questions2: index 1 zero-based, with 2 questions reached.
        assertEquals(1, saved.getInt(type + "_current_num"));
        assertEquals(2, saved.getInt(type + "_done_num"));

        // Reopening resumes on questions2, and the user still has one DoneQuestion row for this
        // type.
        assertEquals("questions2", text(open(name, type).get(), R.id.questions));
        assertEquals(1, rows("DoneQuestion", "userId", user, "type", type).size());

        // A guest on a fresh backend: no DoneQuestion row to find, 10 % of 3 questions, so page 1 is the last.
        reset();
        seedQuestions(type, 3);
        // With nobody signed in, the guest reaches questions2 and is then refused; no DoneQuestion
        // row is written.
        guestStopsAtTheQuota(open(name, type).get());
        assertEquals(0, rows("DoneQuestion").size());
    }

    /** Signs a plain user up; the home screen then writes the user's can_do_num (20 %) as the app does. */
    private static String signIn() {
        // The user has the phone number as username and is current after signing up.
        signUp("13800000000", "secret");
        // Sets up the home screen and idles, so its write to the user has run before the id is
        // returned.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The returned id filters the rows in the assertions.
        return AVUser.getCurrentUser().getObjectId();
    }

    /** Starts the page registered under android.intent.action.<name>Page, as the detail screen's rows do. */
    private static ActivityController<Activity> open(String name, String type) throws Exception {
        // The title extra here is the text 测试 followed by the name; these tests do not assert on
        // the title.
        Intent intent = new Intent("android.intent.action." + name + "Page")
                .putExtra("title", "测试 " + name).putExtra("type", type);
        return TestSupport.start(intent);
    }
}
