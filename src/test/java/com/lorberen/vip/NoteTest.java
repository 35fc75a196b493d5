/*
 * Exercises the notes screens on Robolectric. It covers the Note list of categories with their
 * counts and the NoteDownloadActivity list of one category's notes. It covers PDF downloads of one
 * note, of all content or of part of it into the lorberen folder, and it covers deleting notes and
 * downloads that cannot finish. Each test starts from reset() with a signed-up user and two seeded
 * questions, then writes notes straight into the store through note(). Results are checked in
 * stored rows, in freshly built row views, in text iText extracts from the PDFs and in the
 * finished-download notification's intent.
 */
package com.lorberen.vip;

import static com.lorberen.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.lorberen.R;
import com.lorberen.user.ViewNoteActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoteTest {

    /**
     * Serves as the class the questions are seeded into, as the type field of each Note and
     * NoteCategory row, and as the prefix of the whole-category PDF names.
     */
    private static final String TYPE = "CET4_VOC";
    private AVUser user;
    private List<AVObject> questions;
    private final File dir = new File(Environment.getExternalStorageDirectory(), "lorberen");

    @Before
    public void setUp() {
        reset();
        user = signUp("13800000001", "pw");
        seedQuestions(TYPE, 2);
        // Read back in stored order; the assertions rely on the first question's fields reading
        // questions1 and keys1, and the second's reading questions2, keys2 and types2.
        questions = rows(TYPE);
    }

    /** Saves a note on a question as the exam pages do: a Note row, and its category's count raised. */
    private void note(AVObject question, String text) {
        // The note's name is copied from the question's types field, which the download list shows
        // as the row title.
        seed("Note", "userID", user.getObjectId(), "note", text, "type", TYPE, "name", question.get("types"),
                "questionID", question.getObjectId());
        List<AVObject> categories = rows("NoteCategory", "userID", user.getObjectId(), "type", TYPE);
        // Only the first note of this user and type creates the category; later notes raise the
        // first one found, so two notes give note_num 2, shown as 2条笔记.
        AVObject category = categories.isEmpty() ? new AVObject("NoteCategory") : categories.get(0);
        if (categories.isEmpty()) {
            category.put("userID", user.getObjectId());
            category.put("type", TYPE);
            category.put("name", "CET4 词汇");
        }
        category.increment("note_num");
        category.saveInBackground();
        idle();
    }

    private static View row(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.note_list);
        // The adapter builds the row afresh with no view to reuse, so each call shows current
        // data; tests call row again after a click instead of keeping an old view.
        return list.getAdapter().getView(position, null, list);
    }

    /** The Note list as the app opens it, and its first row opened. */
    private NoteDownloadActivity openNotes() throws Exception {
        Activity notes = open("Note");
        shadowOf((ListView) notes.findViewById(R.id.note_list)).performItemClick(0);
        return follow(next());
    }

    private static String pdfText(File file) throws Exception {
        PdfReader reader = new PdfReader(file.getPath());
        StringBuilder text = new StringBuilder();
        // iText numbers pages from 1; the newline between pages keeps words on two pages from
        // running together.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(PdfTextExtractor.getTextFromPage(reader, page)).append('\n');
        }
        reader.close();
        return text.toString();
    }

    /** The file the finished-download notification opens. */
    private static String notified() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the notification posted with id 102 and returns the data path of the intent its
        // content intent holds; it throws if no such notification was posted.
        return shadowOf(shadowOf(nm).getNotification(102).contentIntent).getSavedIntent().getData().getPath();
    }

    @Test
    public void noteListShowsCategoryAndOpensItsNotes() throws Exception {
        note(questions.get(0), "first note");
        note(questions.get(1), "second note");
        Activity notes = open("Note");
        View category = row(notes, 0);
        assertEquals("CET4 词汇", text(category, R.id.title));
        assertEquals("2条笔记", text(category, R.id.num));

        shadowOf((ListView) notes.findViewById(R.id.note_list)).performItemClick(0);
        Intent intent = next();
        assertEquals("android.intent.action.NoteDownload", intent.getAction());
        // Nothing has been downloaded yet, so the flag arrives as the string 0.
        assertEquals("0", intent.getStringExtra("isAllDown"));
        NoteDownloadActivity download = follow(intent);
        assertEquals("CET4 词汇笔记下载", ((TextView) download.findViewById(R.id.title)).getText().toString());
        ListView list = (ListView) download.findViewById(R.id.note_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("first note", text(row(download, 0), R.id.note));
        assertEquals("types2", text(row(download, 1), R.id.title));

        shadowOf(list).performItemClick(1);
        intent = next();
        assertEquals(ViewNoteActivity.class, follow(intent).getClass());
        assertEquals(questions.get(1).getObjectId(), intent.getStringExtra("questionID"));
        assertEquals(2, intent.getIntExtra("viewType", 0));
    }

    @Test
    public void oneNoteDownloadsAsPdfAndThenOpensIt() throws Exception {
        note(questions.get(0), "first note");
        NoteDownloadActivity activity = openNotes();
        assertEquals("点击下载", text(row(activity, 0), R.id.download));
        row(activity, 0).findViewById(R.id.download).performClick();
        idle();

        // The single-note PDF is named after the note text.
        File pdf = new File(dir, "first note.pdf");
        String text = pdfText(pdf);
        assertTrue(text, text.contains("questions1") && text.contains("first note"));
        assertEquals("下载完成", lastToast());
        assertEquals(pdf.getPath(), notified());
        assertEquals(1, rows("Note").get(0).getInt("downloadFlag"));
        assertEquals("打开文件", text(row(activity, 0), R.id.download));

        // A second click on the same button opens the saved file with ACTION_VIEW instead of
        // writing it again.
        row(activity, 0).findViewById(R.id.download).performClick();
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(pdf.getPath(), view.getData().getPath());
    }

    @Test
    public void allAndPartPdfsPairEachNoteWithItsQuestion() throws Exception {
        // Notes are saved on the second question first, yet both PDFs list the first question's
        // note first, so their order does not follow save order.
        note(questions.get(1), "note on two");
        note(questions.get(0), "note on one");
        // Clears PDFs already in the folder so the files read below are the ones this test writes.
        deleteAll(dir);
        NoteDownloadActivity activity = openNotes();

        activity.findViewById(R.id.all).performClick();
        idle();
        File all = new File(dir, TYPE + "_全部内容笔记.pdf");
        String text = pdfText(all);
        // The full PDF gives each note, then its question, then its keys; the part PDF below has
        // the same pairs without the keys.
        assertInOrder(text, "note on one", "questions1", "keys1", "note on two", "questions2", "keys2");
        assertEquals(all.getPath(), notified());
        assertEquals(1, rows("NoteCategory").get(0).getInt("isAllDown"));
        assertEquals("打开全部内容", ((TextView) activity.findViewById(R.id.all)).getText().toString());

        activity.findViewById(R.id.part).performClick();
        idle();
        File part = new File(dir, TYPE + "_部分内容笔记.pdf");
        text = pdfText(part);
        assertInOrder(text, "note on one", "questions1", "note on two", "questions2");
        assertFalse(text.contains("keys1"));
        assertEquals(part.getPath(), notified());
        assertEquals(1, rows("NoteCategory").get(0).getInt("isPartDown"));

        activity.findViewById(R.id.all).performClick();
        assertEquals(all.getPath(), next().getData().getPath());
        // the list hands the stored flags on as strings
        Activity notes = open("Note");
        shadowOf((ListView) notes.findViewById(R.id.note_list)).performItemClick(0);
        assertEquals("1", next().getStringExtra("isPartDown"));
    }

    @Test
    public void deletingNotesLowersAndThenRemovesTheCategory() throws Exception {
        note(questions.get(0), "first note");
        note(questions.get(1), "second note");
        NoteDownloadActivity activity = openNotes();

        // The mark button deletes a note: the first click takes the stored count from 2 to 1, and
        // the second takes it to 0 and removes the category row itself.
        row(activity, 0).findViewById(R.id.mark).performClick();
        idle();
        assertEquals("删除笔记成功！", lastToast());
        assertEquals(1, rows("Note").size());
        assertEquals(1, ((ListView) activity.findViewById(R.id.note_list)).getAdapter().getCount());
        assertEquals("second note", text(row(activity, 0), R.id.note));
        assertEquals(1, rows("NoteCategory").get(0).getInt("note_num"));

        row(activity, 0).findViewById(R.id.mark).performClick();
        idle();
        assertEquals(0, rows("Note").size());
        assertEquals(0, rows("NoteCategory").size());
    }

    @Test
    public void aPdfThatCannotBeWrittenIsNotShownOrSavedAsDone() throws Exception {
        note(questions.get(0), "first note");
        NoteDownloadActivity activity = openNotes();
        deleteAll(dir);
        // createNewFile must succeed so the test knows the plain file really took the folder's
        // place.
        assertTrue(dir.createNewFile()); // a file where the folder belongs: no PDF can be written
        try {
            activity.findViewById(R.id.all).performClick();
            activity.findViewById(R.id.part).performClick();
            idle();
            assertEquals("开始下载！", lastToast());
            assertEquals("下载题目全部内容", ((TextView) activity.findViewById(R.id.all)).getText().toString());
            assertEquals("仅下载题目中的题", ((TextView) activity.findViewById(R.id.part)).getText().toString());
            AVObject category = rows("NoteCategory").get(0);
            assertEquals(0, category.getInt("isAllDown") + category.getInt("isPartDown"));
        } finally {
            // Runs even when an assertion fails, so the blocking file does not stay where the
            // folder belongs.
            dir.delete();
        }
    }

    @Test
    public void aNoteWhoseQuestionIsGoneDownloadsNothing() throws Exception {
        note(questions.get(0), "first note");
        questions.get(0).deleteInBackground();
        idle();
        NoteDownloadActivity activity = openNotes();
        row(activity, 0).findViewById(R.id.download).performClick();
        idle();
        assertEquals(0, rows("Note").get(0).getInt("downloadFlag"));
        assertEquals("点击下载", text(row(activity, 0), R.id.download));
    }

    private static void assertInOrder(String text, String... parts) {
        // Each part is searched from one past where the previous part started, so parts must
        // appear in the given order. For text "ab ab" and parts ab, ab the matches are 0 and 3. A
        // missing part gives -1, which fails next > at.
        int at = -1;
        for (String part : parts) {
            int next = text.indexOf(part, at + 1);
            assertTrue(part + " after position " + at + " in:\n" + text, next > at);
            at = next;
        }
    }

    private static void deleteAll(File file) {
        // listFiles gives null for a plain file or a missing path, so this also handles those; the
        // result of delete is not checked.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
