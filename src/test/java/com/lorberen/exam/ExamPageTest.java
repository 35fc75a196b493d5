/*
 * Robolectric tests that open the word, listening and speaking exam pages through
 * manifest-resolved intents and check paging, the show-and-hide sections, text size, saved
 * progress, collections, wrong answers, notes, audio playback and the picture viewer. The backend
 * is reset before each test, and every asynchronous save or query is followed by an idle of the
 * main looper so its callback has run before the next assertion. Most tests follow the same order:
 * seed question rows, sign a user in, start the page, tap views, then read rows back from the
 * store. pageWorks runs one page first as a guest and then as a member, and the three page tests
 * pass it a different action and table.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.lorberen.R;
import com.lorberen.TestSupport;
import com.lorberen.util.ZoomImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ExamPageTest {

    @Before
    public void setUp() {
        // Every count asserted below assumes an empty store and no signed-in user at the start,
        // such as exactly one DoneQuestion row or one CollectionCategory row.
        reset();
    }

    /** Starts the page registered under android.intent.action.<page>, as the detail screen's row does. */
    private static ActivityController<Activity> start(String page, String type) throws Exception {
        // The title extra is what the page shows in R.id.title and writes as the name of the
        // DoneQuestion, CollectionIndex and NoteCategory rows. The type extra names the question
        // table and the prefix of user fields such as CET4_VOC_current_num.
        Intent intent = new Intent("android.intent.action." + page).putExtra("title", "CET 4 " + page)
                .putExtra("type", type);
        // TestSupport.start fails the test if no activity in the manifest answers the action, then
        // sets the page up and runs its posted work.
        return TestSupport.start(intent);
    }

    /**
     * Signs up a user, which also makes them current, and saves isVip as 1. The save is idled
     * before any page opens, so the page reads the member flag; with it, pageWorks pages past the
     * guest limit to the third question.
     */
    private static AVUser vip() {
        AVUser user = signUp("13800000000", "secret");
        user.put("isVip", 1);
        user.saveInBackground();
        idle();
        return user;
    }

    /**
     * Returns a View visibility constant (VISIBLE or GONE) for the assertions to compare.
     */
    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** Issue 3 job 3 on one page: guest first (a table nobody has opened), then a signed-in user. */
    private void pageWorks(String page, String type) throws Exception {
        // Three rows: under the guest limit of 10 % the guest can step from questions1 to
        // questions2, and the next step is refused.
        seedQuestions(type, 3);
        ActivityController<Activity> c = start(page, type);
        guestStopsAtTheQuota(c.get());
        // Leaving as a guest must not write progress; nobody is signed in, so no DoneQuestion row
        // may appear.
        c.pause().stop().destroy();
        assertTrue(rows("DoneQuestion").isEmpty());

        // From here on the member is the current user, so the same action now opens a page without
        // the guest limit.
        AVUser user = vip();
        c = start(page, type);
        Activity a = c.get();
        assertEquals("CET 4 " + page, text(a, R.id.title));
        assertEquals("questions1", text(a, R.id.questions));
        click(a, R.id.right);
        assertEquals("questions2", text(a, R.id.questions));
        click(a, R.id.left);
        assertEquals("questions1", text(a, R.id.questions));
        click(a, R.id.right);
        click(a, R.id.right);
        assertEquals("questions3", text(a, R.id.questions));
        // A step past the last of three questions shows the all-done toast instead of moving on.
        click(a, R.id.right);
        assertEquals("您已做完全部题目！", lastToast());

        // The keys body starts hidden; its row toggles it, and while it is shown it holds keys3
        // because the third question is current.
        assertEquals(View.GONE, shown(a, R.id.keys));
        click(a, R.id.keys_relative);
        assertEquals(View.VISIBLE, shown(a, R.id.keys));
        assertEquals(View.VISIBLE, shown(a, R.id.keys_title));
        assertEquals("keys3", text(a, R.id.keys));
        click(a, R.id.keys_relative);
        assertEquals(View.GONE, shown(a, R.id.keys));
        // Hiding the questions body and then tapping show-all must bring back both the questions
        // and details bodies.
        click(a, R.id.questions_relative);
        assertEquals(View.GONE, shown(a, R.id.questions));
        click(a, R.id.all_relative);
        assertEquals(View.VISIBLE, shown(a, R.id.questions));
        assertEquals(View.VISIBLE, shown(a, R.id.details));

        // getTextSize returns pixels, so the expected sizes in sp are scaled by scaledDensity:
        // big_image gives 23 sp, and small_image after it gives 13 sp.
        float sp = a.getResources().getDisplayMetrics().scaledDensity;
        TextView questions = (TextView) a.findViewById(R.id.questions);
        click(a, R.id.big_image);
        assertEquals(23 * sp, questions.getTextSize(), 0.01);
        click(a, R.id.small_image);
        assertEquals(13 * sp, questions.getTextSize(), 0.01);

        // Leaving through pause, stop and destroy, then idling, runs the saves the page posts on
        // the way out.
        c.pause().stop().destroy();
        idle();
        // Duration.ZERO from getNextScheduledTaskTime means nothing is left on the main looper, so
        // any repeating task the page posted must be removed when it is destroyed.
        assertEquals("no ticker left after leaving", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // Reads the user back from the store rather than from the in-memory object, so only saved
        // values count.
        AVObject saved = rows("_User", "objectId", user.getObjectId()).get(0);
        // current_num is the zero-based index of the current question: questions3 is index 2.
        // done_num counts the 3 questions reached.
        assertEquals(2, saved.getInt(type + "_current_num"));
        assertEquals(3, saved.getInt(type + "_done_num"));
        // Reopening must resume at the saved index, so it shows questions3 rather than questions1.
        a = start(page, type).get();
        assertEquals("questions3", text(a, R.id.questions));
        List<AVObject> done = rows("DoneQuestion", "type", type);
        // The member opened the page twice, but only one DoneQuestion row exists for this type,
        // carrying the user id and the page title.
        assertEquals(1, done.size());
        assertEquals(user.getObjectId(), done.get(0).getString("userId"));
        assertEquals("CET 4 " + page, done.get(0).getString("name"));
    }

    @Test
    public void wordPage() throws Exception {
        pageWorks("WordPage", "CET4_VOC");
    }

    @Test
    public void listeningPage() throws Exception {
        pageWorks("ListeningPage", "CET4_LIS");
    }

    @Test
    public void speakingPage() throws Exception {
        pageWorks("SpeakingPage", "CET4_SPE");
    }

    /**
     * Each pair holds an action suffix and its question table; the locale, audio and empty-table
     * tests loop over all three.
     */
    private static final String[][] PAGES = {{"WordPage", "CET4_VOC"}, {"ListeningPage", "CET4_LIS"},
            {"SpeakingPage", "CET4_SPE"}};

    @Test
    public void shareShowsUnderACommaLocale() throws Exception {
        // Saved here and restored in finally, so the German default does not leak into later
        // tests.
        Locale old = Locale.getDefault();
        // German formats decimals with a comma, yet the expected share text below uses a point.
        // The page's percentage must therefore not follow the default locale's separator.
        Locale.setDefault(Locale.GERMANY);
        try {
            vip();
            for (String[] p : PAGES) {
                seedQuestions(p[1], 3);
                // The member has done nothing yet, so the share is 0.0% of the 3 seeded questions.
                assertEquals("0.0%  共3题", text(start(p[0], p[1]).get(), R.id.total_text));
            }
        } finally {
            Locale.setDefault(old);
        }
    }

    @Test
    public void audioThatFailsStillShowsTheQuestion() throws Exception {
        String audio = "http://example.com/missing.mp3";
        // Registers the URL so that Robolectric's media player throws this IOException when a
        // player is given it as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(audio), new IOException("x"));
        for (String[] p : PAGES) {
            seedQuestions(p[1], 3);
            // Only the second row gets the audio, so the failure occurs when paging to question 2,
            // not when the page opens.
            AVObject second = rows(p[1]).get(1);
            second.put("audio_file", new AVFile("missing.mp3", audio));
            second.saveInBackground();
            idle();
            Activity a = start(p[0], p[1]).get();
            // No user is signed in here; the single step the guest limit allows is enough to reach
            // the question with the broken audio.
            click(a, R.id.right);
            assertEquals("questions2", text(a, R.id.questions));
        }
    }

    @Test
    public void emptyTableTapsSaveNothing() throws Exception {
        vip();
        for (String[] p : PAGES) {
            // Marks one done question in a table that holds none. The share must still read 0.0%
            // of 0, not a value from dividing 1 by 0.
            doneOneOf(p[1]);
            Activity a = start(p[0], p[1]).get();
            assertEquals("0.0%  共0题", text(a, R.id.total_text));
            tapWithNothingLoaded(a);
            click(a, R.id.note_image);
            // After the note tap, the latest dialog must hold no note field, so no note editor
            // opens when no question is loaded.
            assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.note));
        }
        // No tap on any of the three empty pages may have saved a collected question or a wrong
        // answer.
        assertTrue(rows("Collection").isEmpty());
        assertTrue(rows("Wrong").isEmpty());
    }

    /**
     * Leaves the member on the second of three word questions, so the saved rows carry questions2
     * and types2.
     */
    private Activity wordPageOfVip() throws Exception {
        seedQuestions("CET4_VOC", 3);
        vip();
        Activity a = start("WordPage", "CET4_VOC").get();
        click(a, R.id.right);
        return a;
    }

    @Test
    public void collectSubjectOnce() throws Exception {
        Activity a = wordPageOfVip();
        String me = AVUser.getCurrentUser().getObjectId();
        // mark collects the whole subject as a CollectionCategory row keyed by userID and
        // categoryID (the type). A second tap gives the already-collected toast.
        click(a, R.id.mark);
        assertEquals("收藏科目成功！", lastToast());
        List<AVObject> subject = rows("CollectionCategory", "userID", me, "categoryID", "CET4_VOC");
        assertEquals(1, subject.size());
        assertEquals("CET 4 WordPage", subject.get(0).getString("title"));
        assertEquals("CET4_VOC", subject.get(0).getString("type"));
        click(a, R.id.mark);
        assertEquals("科目已收藏，请勿重复收藏！", lastToast());
        // Counts the whole table, unfiltered, so not even a row under another key was added by the
        // repeated tap.
        assertEquals(1, rows("CollectionCategory").size());
    }

    @Test
    public void collectQuestionCountsItsIndex() throws Exception {
        Activity a = wordPageOfVip();
        String me = AVUser.getCurrentUser().getObjectId();
        // collect_image stores the current question: its text as content, and as questionID the
        // objectId of the row at index 1, the second seeded question.
        click(a, R.id.collect_image);
        assertEquals("收藏题目成功！", lastToast());
        List<AVObject> collected = rows("Collection", "userID", me);
        assertEquals(1, collected.size());
        assertEquals("questions2", collected.get(0).getString("content"));
        assertEquals(rows("CET4_VOC").get(1).getObjectId(), collected.get(0).getString("questionID"));
        click(a, R.id.collect_image);
        assertEquals("题目已收藏，请勿重复收藏！", lastToast());
        click(a, R.id.right);
        click(a, R.id.collect_image);
        // Collecting question 3 after question 2 keeps a single CollectionIndex row per user and
        // type. Its collect_num is 2; the refused duplicate tap did not count.
        List<AVObject> index = rows("CollectionIndex", "userID", me, "type", "CET4_VOC");
        assertEquals(1, index.size());
        assertEquals(2, index.get(0).getInt("collect_num"));
        assertEquals("CET 4 WordPage", index.get(0).getString("name"));
    }

    @Test
    public void markWrongCountsCategoryAndUser() throws Exception {
        Activity a = wordPageOfVip();
        String me = AVUser.getCurrentUser().getObjectId();
        click(a, R.id.add_wrong_image);
        assertEquals("添加错题纪录成功！", lastToast());
        List<AVObject> wrong = rows("Wrong", "userID", me);
        assertEquals(1, wrong.size());
        assertEquals("questions2", wrong.get(0).getString("content"));
        click(a, R.id.add_wrong_image);
        assertEquals("错题已添加纪录，无需重复添加", lastToast());
        click(a, R.id.right);
        click(a, R.id.add_wrong_image);
        // Wrong answers are counted twice over: in the WrongCategory row for the type and in the
        // user's CET4_VOC_wrong_num. Both are 2, the repeated tap on question 2 counted once.
        List<AVObject> category = rows("WrongCategory", "userID", me, "type", "CET4_VOC");
        assertEquals(1, category.size());
        assertEquals(2, category.get(0).getInt("wrong_num"));
        assertEquals(2, rows("_User", "objectId", me).get(0).getInt("CET4_VOC_wrong_num"));
    }

    /**
     * Opens the note dialog, types the text, taps save inside the dialog and idles so the save has
     * run before the caller asserts.
     */
    private static void writeNote(Activity a, String text) {
        click(a, R.id.note_image);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.note)).setText(text);
        dialog.findViewById(R.id.save).performClick();
        idle();
    }

    @Test
    public void noteOncePerQuestion() throws Exception {
        Activity a = wordPageOfVip();
        String me = AVUser.getCurrentUser().getObjectId();
        writeNote(a, "remember");
        assertEquals("保存成功", lastToast());
        List<AVObject> notes = rows("Note", "userID", me);
        assertEquals(1, notes.size());
        assertEquals("remember", notes.get(0).getString("note"));
        // The Note row takes its name from the question's types field (types2), while the
        // NoteCategory row below takes the page title.
        assertEquals("types2", notes.get(0).getString("name"));
        writeNote(a, "again");
        // A second note on the same question is refused with the R.string.dialog message; the row
        // count and note_num stay at 1.
        assertEquals(a.getString(R.string.dialog), lastToast());
        assertEquals(1, rows("Note").size());
        List<AVObject> category = rows("NoteCategory", "userID", me, "type", "CET4_VOC");
        assertEquals(1, category.size());
        assertEquals(1, category.get(0).getInt("note_num"));
        assertEquals("CET 4 WordPage", category.get(0).getString("name"));
    }

    @Test
    public void listeningPlaysAudioAndOpensPicture() throws Exception {
        String audio = "http://example.com/cet4.mp3";
        // Registers the URL as media lasting 60000 ms with no preparation delay, so the player can
        // prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A file URL to an image resource in the source tree, so the picture screen has a real
        // file to decode. The relative path resolves against the working directory the tests run
        // in.
        String picture = "file://" + new File("src/main/res/mipmap/start.png").getAbsolutePath();
        seedQuestions("CET4_LIS", 3);
        AVObject first = rows("CET4_LIS").get(0);
        first.put("audio_file", new AVFile("cet4.mp3", audio));
        first.put("picture_file", new AVFile("start.png", picture));
        first.saveInBackground();
        idle();

        Activity a = start("ListeningPage", "CET4_LIS").get();
        assertEquals(View.VISIBLE, shown(a, R.id.sound_icon_relative));
        // Reads the page's private player through reflection to check its real playing state, not
        // only the icon.
        Field f = ListeningPageActivity.class.getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        MediaPlayer player = (MediaPlayer) f.get(a);
        click(a, R.id.start);
        assertTrue(player.isPlaying());
        // While playing, the start button shows the pause icon; a second tap pauses the player,
        // and its shadow state becomes PAUSED.
        assertEquals(R.mipmap.pause_icon, shadowOf(((ImageView) a.findViewById(R.id.start)).getDrawable()).getCreatedFromResId());
        click(a, R.id.start);
        assertFalse(player.isPlaying());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());

        assertEquals(View.VISIBLE, shown(a, R.id.pic));
        // Tapping the picture starts ViewPic with the picture URL in the path extra; follow then
        // opens that screen.
        click(a, R.id.pic);
        Intent view = next();
        assertEquals("android.intent.action.ViewPic", view.getAction());
        assertEquals(picture, view.getStringExtra("path"));
        Activity pic = follow(view);
        ZoomImageView zoom = (ZoomImageView) pic.findViewById(R.id.pic);
        // The image may load off the main thread, so the loop waits up to 100 × 50 ms = 5 s,
        // idling each time to run any posted result, and stops as soon as a drawable appears.
        for (int i = 0; i < 100 && zoom.getDrawable() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull("the picture shows", zoom.getDrawable());
    }
}
