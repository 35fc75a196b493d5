/*
 * Robolectric tests for the Me tab's progress, collection (WantDo) and wrong-book screens and for
 * the shared ViewNoteActivity viewer, all run against rows seeded through the TestSupport helpers.
 * Each test starts from an empty store with one new user and seeds tables such as DoneQuestion,
 * Collection, Wrong and Note. It then opens a screen either by clicking through MainActivity
 * (fromMeTab) or directly by intent (viewNote, open). The tests check list rows, intent extras,
 * paging and which rows remain after a delete. idle() follows asynchronous saves and clicks so
 * that callbacks have run before anything is asserted.
 */
package com.lorberen.user;

import static com.lorberen.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.lorberen.R;
import com.lorberen.exam.ProgressPageActivity;
import com.lorberen.home.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.List;

/** Issue 5, jobs 6-9: progress, collections (WantDo), the wrong book and a note's question. */
@RunWith(RobolectricTestRunner.class)
public class ProgressCollectWrongTest {
    /**
     * Two subject types and their display titles; rows are seeded with these titles, so list rows
     * can be compared with them exactly.
     */
    private static final String VOC = "CET4_VOC", VOC_TITLE = "大学英语四级 词汇";
    private static final String TEM = "TEM4_VOC", TEM_TITLE = "专业英语四级 词汇";
    /**
     * ObjectId of the user signed up in setUp; seeded rows carry it as userID or userId so that
     * they belong to the current user.
     */
    private String me;

    @Before
    public void setUp() {
        // Clearing the store before signing up means each test sees only its own rows, and test
        // one's AVUser.getCurrentUser is expected to be this user.
        reset();
        me = signUp("13800000001", "secret").getObjectId();
    }

    /** Opens the Me tab of a fresh MainActivity and taps one of its rows; returns the screen it starts. */
    private static <T extends Activity> T fromMeTab(int rowId) throws Exception {
        // setup() takes the activity through create, start and resume, and the idle after it lets
        // the resume work finish before any tab is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Consumes MainActivity's own first started intent, so the next() after the row click
        // returns the row's intent and not this one.
        next(); // Welcome or Introduce
        main.findViewById(R.id.user).performClick();
        main.findViewById(rowId).performClick();
        return follow(next());
    }

    /** Seeds a Wrong row and its WrongCategory as an exam page's "add wrong" does. */
    private void addWrong(String type, String title, AVObject question) {
        // The Wrong row copies the question's "questions" text into content, so that text is what
        // the list and viewer show.
        seed("Wrong", "userID", me, "questionID", question.getObjectId(), "content", question.get("questions"),
                "type", type, "title", title);
        // The first call for a type finds no category and creates one; later calls reuse it. For
        // example, two VOC calls leave one row whose wrong_num of 2 is shown as "2题做错".
        List<AVObject> category = rows("WrongCategory", "userID", me, "type", type);
        AVObject row = category.isEmpty() ? new AVObject("WrongCategory") : category.get(0);
        row.put("userID", me);
        row.put("type", type);
        row.put("name", title);
        row.increment("wrong_num");
        row.saveInBackground();
        // Without idling, the next call's rows() lookup could run before this save and create a
        // second category for the same type.
        idle();
    }

    private static View row(ListView list, int position) {
        shadowOf(list).populateItems();
        idle();
        // populateItems lays out the list's children so that getChildAt can find them; positions
        // beyond the populated children return null.
        return list.getChildAt(position);
    }

    /**
     * The viewType extra selects the viewer's mode as these tests use it: 0 for wrong questions, 1
     * for collections and 2 for a single note.
     */
    private static Intent viewNote(String title, String type, int viewType) {
        return new Intent("android.intent.action.ViewNote").putExtra("title", title).putExtra("type", type)
                .putExtra("viewType", viewType);
    }

    @Test
    public void progressShowsEachOpenedSubjectAndLongPressOpensIt() throws Exception {
        seedQuestions(VOC, 40);
        seedQuestions(TEM, 30);
        seed("DoneQuestion", "userId", me, "type", VOC, "name", VOC_TITLE);
        seed("DoneQuestion", "userId", me, "type", TEM, "name", TEM_TITLE);
        // Another user's row must not be listed, so the adapter count of 3 covers only VOC, TEM
        // and CET4_NONE.
        seed("DoneQuestion", "userId", "someone else", "type", VOC, "name", VOC_TITLE);
        // A type with no seeded questions but one done question, used to check the zero-total row.
        seed("DoneQuestion", "userId", me, "type", "CET4_NONE", "name", "t");
        AVUser user = AVUser.getCurrentUser();
        user.put("CET4_NONE_done_num", 1);
        user.put(VOC + "_done_num", 4);
        // Two increments give 2 wrong out of 40 questions, which is the "2题" count and the 5%
        // share asserted below.
        user.increment(VOC + "_wrong_num");
        user.increment(VOC + "_wrong_num");
        user.saveInBackground();
        idle();

        ProgressActivity progress = fromMeTab(R.id.progress_relative);
        ListView list = (ListView) progress.findViewById(R.id.done_list);
        assertEquals(3, list.getAdapter().getCount());
        // MainActivity's resume sets can_do_num to 20 (%) for a plain user: 20% of 40 less 4 done = 4
        View voc = row(list, 0);
        assertEquals(VOC_TITLE, text(voc, R.id.title));
        assertEquals("总体量：40题", text(voc, R.id.total));
        assertEquals("还可做：4题", text(voc, R.id.can_do));
        assertEquals("已完成：4题", text(voc, R.id.done));
        assertEquals("做    错：2题", text(voc, R.id.wrong));
        assertEquals("已做错5%", text(voc, R.id.wrong_text));
        View tem = row(list, 1);
        assertEquals("总体量：30题", text(tem, R.id.total));
        // TEM: 20% of 30 is 6, minus 0 done, gives 6.
        assertEquals("还可做：6题", text(tem, R.id.can_do));
        assertEquals("已完成：0题", text(tem, R.id.done));
        // A subject whose questions are all gone shows no share instead of crashing
        View none = list.getAdapter().getView(2, null, list);
        idle();
        assertEquals("已完成0%", text(none, R.id.done_text));

        assertEquals(View.GONE, voc.findViewById(R.id.progress).getVisibility());
        shadowOf(list).performItemClick(0);
        // The child is looked up again after the click instead of reusing voc, and the row's
        // progress panel should now be visible.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.progress).getVisibility());

        // The long-click listener is called directly with TEM's row at position 1. It should open
        // ProgressPageActivity for that subject's title and type.
        list.getOnItemLongClickListener().onItemLongClick(list, tem, 1, 1);
        Intent page = next();
        assertEquals(ProgressPageActivity.class, follow(page).getClass());
        assertEquals(TEM_TITLE, page.getStringExtra("title"));
        assertEquals(TEM, page.getStringExtra("type"));
    }

    @Test
    public void wantDoListsCollectionsOpensThemAndRemovesThem() throws Exception {
        seedQuestions(VOC, 3);
        List<AVObject> questions = rows(VOC);
        // Questions 0 and 2 of 3 are collected, so the viewer pages from "questions1" straight to
        // "questions3" and skips the uncollected one.
        for (int i : new int[] {0, 2}) {
            seed("Collection", "userID", me, "questionID", questions.get(i).getObjectId(),
                    "content", questions.get(i).get("questions"), "type", VOC, "title", VOC_TITLE);
        }
        // The "收藏2题" count on the set row comes from this index row's collect_num and not from
        // counting Collection rows.
        seed("CollectionIndex", "userID", me, "type", VOC, "name", VOC_TITLE, "collect_num", 2);
        // A whole collected subject, which appears in the second (category) list.
        seed("CollectionCategory", "userID", me, "categoryID", TEM, "content", TEM + "词汇", "type", TEM,
                "title", TEM_TITLE);

        WantDoActivity wantDo = fromMeTab(R.id.want_do_relative);
        ListView questionList = (ListView) wantDo.findViewById(R.id.question_list);
        ListView categoryList = (ListView) wantDo.findViewById(R.id.category_list);
        View set = row(questionList, 0);
        assertEquals(VOC_TITLE, text(set, R.id.title));
        assertEquals("收藏2题", text(set, R.id.num));
        View subject = row(categoryList, 0);
        assertEquals(TEM_TITLE, text(subject, R.id.title));

        shadowOf(questionList).performItemClick(0);
        Intent intent = next();
        // A collected set opens the viewer in mode 1.
        assertEquals(1, intent.getIntExtra("viewType", -1));
        ViewNoteActivity note = follow(intent);
        assertEquals(VOC_TITLE, text(note, R.id.title));
        assertEquals("questions1", text(note, R.id.questions));
        note.findViewById(R.id.right).performClick();
        assertEquals("questions3", text(note, R.id.questions));

        shadowOf(categoryList).performItemClick(0);
        Intent page = next();
        assertEquals(ProgressPageActivity.class, follow(page).getClass());
        assertEquals(TEM_TITLE, page.getStringExtra("title"));
        assertEquals(TEM, page.getStringExtra("type"));

        // Unmarking the set should delete both Collection rows and the index row, and empty the
        // list.
        set.findViewById(R.id.mark).performClick();
        idle();
        assertEquals("取消收藏成功！", lastToast());
        assertTrue(rows("Collection").isEmpty());
        assertTrue(rows("CollectionIndex").isEmpty());
        assertEquals(0, questionList.getAdapter().getCount());
        row(categoryList, 0).findViewById(R.id.mark).performClick();
        idle();
        assertTrue(rows("CollectionCategory").isEmpty());
        assertEquals(0, categoryList.getAdapter().getCount());
    }

    @Test
    public void wrongBookListsSetsPagesTheirQuestionsAndDeletesASet() throws Exception {
        seedQuestions(VOC, 3);
        seedQuestions(TEM, 1);
        List<AVObject> questions = rows(VOC);
        // Questions 1 and 2 are marked wrong, so the viewer starts at "questions2".
        addWrong(VOC, VOC_TITLE, questions.get(1));
        addWrong(VOC, VOC_TITLE, questions.get(2));
        addWrong(TEM, TEM_TITLE, rows(TEM).get(0));

        WrongActivity wrong = fromMeTab(R.id.wrong_relative);
        ListView list = (ListView) wrong.findViewById(R.id.wrong_list);
        View set = row(list, 0);
        assertEquals(VOC_TITLE, text(set, R.id.title));
        assertEquals("2题做错", text(set, R.id.num));
        assertEquals("1题做错", text(row(list, 1), R.id.num));

        shadowOf(list).performItemClick(0);
        Intent intent = next();
        // A wrong set opens the viewer in mode 0.
        assertEquals(0, intent.getIntExtra("viewType", -1));
        ViewNoteActivity note = follow(intent);
        assertEquals("questions2", text(note, R.id.questions));
        note.findViewById(R.id.right).performClick();
        assertEquals("questions3", text(note, R.id.questions));
        // Paging right at the last question stays on that question, and paging left steps back.
        note.findViewById(R.id.right).performClick();
        assertEquals("questions3", text(note, R.id.questions));
        note.findViewById(R.id.left).performClick();
        assertEquals("questions2", text(note, R.id.questions));

        // Deleting the VOC set removes its Wrong and WrongCategory rows but leaves the TEM set, so
        // one list row remains.
        set.findViewById(R.id.mark).performClick();
        idle();
        assertEquals("删除错题成功！", lastToast());
        assertTrue(rows("Wrong", "type", VOC).isEmpty());
        assertTrue(rows("WrongCategory", "type", VOC).isEmpty());
        assertEquals(1, rows("Wrong", "type", TEM).size());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void wrongQuestionsPastTheDefaultQueryLimitAreAllShown() throws Exception {
        // With 101 wrong rows, 100 right taps from the first question reach the 101st. This passes
        // only if the viewer loads more than AVQuery's default limit of 100.
        seedQuestions(VOC, 101);
        for (AVObject question : rows(VOC)) {
            seed("Wrong", "userID", me, "questionID", question.getObjectId(), "type", VOC, "title", VOC_TITLE);
        }
        ViewNoteActivity note = follow(viewNote(VOC_TITLE, VOC, 0));
        for (int i = 0; i < 100; i++) {
            note.findViewById(R.id.right).performClick();
        }
        assertEquals("questions101", text(note, R.id.questions));
    }

    @Test
    public void aNoteShowsItsOneQuestionAndTheNoteText() throws Exception {
        seedQuestions(VOC, 3);
        // Index 1 is the second seeded question, whose text and types fields end in 2.
        AVObject question = rows(VOC).get(1);
        seed("Note", "userID", me, "note", "记住这个词", "type", VOC, "name", question.get("types"),
                "questionID", question.getObjectId());
        // the intent NoteDownloadActivity sends for a tapped note
        AVObject item = rows("Note").get(0);
        // The title comes from the note's name, which was seeded from the question's types field.
        ViewNoteActivity note = follow(viewNote(item.get("name").toString(), item.get("type").toString(), 2)
                .putExtra("questionID", item.get("questionID").toString())
                .putExtra("note", item.get("note").toString()));
        assertEquals("types2", text(note, R.id.title));
        assertEquals("questions2", text(note, R.id.questions));
        assertEquals("记住这个词", text(note, R.id.note));
        assertEquals(View.VISIBLE, note.findViewById(R.id.note_title).getVisibility());
        // A note holds one question, so paging right keeps it.
        note.findViewById(R.id.right).performClick();
        assertEquals("questions2", text(note, R.id.questions));
    }

    @Test
    public void showAllWithNothingLoadedLeavesEachViewerAsItIs() throws Exception {
        // Three viewers are opened with no rows seeded, so each has nothing loaded when the all
        // button is tapped.
        for (Activity page : new Activity[] {follow(viewNote(VOC_TITLE, VOC, 0)),
                open("ViewWrong", "title", VOC_TITLE, "type", VOC), open("ViewCollection", "title", VOC_TITLE, "type", VOC)}) {
            click(page, R.id.all_relative);
            assertEquals(View.GONE, page.findViewById(R.id.keys).getVisibility());
        }
    }

    private static DataSource audio(String url) {
        // ShadowMediaPlayer matches registered media by DataSource. The viewers' player must set
        // its source from the same URL for these entries to apply.
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url));
    }

    @Test
    public void wrongViewersShowTheTranscriptAndPageOnFromAnyAudio() throws Exception {
        String[] urls = {"http://example.com/w1.mp3", "http://example.com/w2.mp3", "http://example.com/w3.mp3"};
        // Two playable 60-second clips; the third URL throws IOException when it is loaded.
        ShadowMediaPlayer.addMediaInfo(audio(urls[0]), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(audio(urls[1]), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addException(audio(urls[2]), new IOException("x")); // fails to load
        // Each wrong question carries a tapescript and an audio file, so the viewers show the
        // transcript area.
        for (int i = 1; i <= 3; i++) {
            addWrong(VOC, VOC_TITLE, seed(VOC, "questions", "questions" + i, "tapescripts", "tapescripts" + i,
                    "audio_file", new AVFile("w.mp3", urls[i - 1])));
        }
        for (Activity page : new Activity[] {open("ViewWrong", "title", VOC_TITLE, "type", VOC),
                follow(viewNote(VOC_TITLE, VOC, 0))}) {
            assertEquals(View.VISIBLE, page.findViewById(R.id.sound_text_relative).getVisibility());
            // The player is read once before any clicks, so the isPlaying check below assumes the
            // page keeps the same player instance across pages.
            MediaPlayer player = ReflectionHelpers.getField(page, "mediaPlayer");
            click(page, R.id.start);
            click(page, R.id.right);
            assertEquals("questions2", text(page, R.id.questions));
            click(page, R.id.start); // plays the new page, not a pause
            assertTrue(player.isPlaying());
            click(page, R.id.start);
            // Moving to the third page, whose audio fails to load, must still update the question
            // text.
            click(page, R.id.right);
            assertEquals("questions3", text(page, R.id.questions));
        }
    }
}
