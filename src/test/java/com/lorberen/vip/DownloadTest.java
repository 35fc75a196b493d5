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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.lorberen.R;
import com.lorberen.TestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * The rule creates a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AVUser user;
    private AVObject guide;
    /**
     * Where the download is expected to land: the AVFile name "guide" plus ".pdf" under the app
     * folder on external storage; pdf_name below expects the same name.
     */
    private final File pdf = new File(Environment.getExternalStorageDirectory(), "lorberen/guide.pdf");

    @Before
    public void setUp() throws Exception {
        reset();
        user = signUp("13800000003", "pw");
        File source = tmp.newFile("source.pdf");
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(source));
        document.open();
        document.add(new Paragraph("Writing guide inside"));
        document.close();
        // The introduce image is shown on the detail screen; the other five are shown in the
        // preview.
        String[] images = {"image_introduce", "image_one", "image_two", "image_three", "image_four", "image_five"};
        guide = new AVObject("Download");
        guide.put("title", "TEM8 写作指南");
        guide.put("introduce", "范文与讲解");
        guide.put("teacher", "张三");
        guide.put("pdf_file", new AVFile("guide", "file://" + source.getPath()));
        for (String image : images) {
            File png = tmp.newFile(image + ".png");
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
            guide.put(image, new AVFile(image, "file://" + png.getPath()));
        }
        guide.saveInBackground();
        // The second row's title does not contain the search text, so detail() sees exactly one
        // result.
        seed("Download", "title", "CET4 词汇精讲", "introduce", "词汇", "teacher", "李四",
                "pdf_file", new AVFile("words", "file:///nowhere/words.pdf"));
    }

    /** Runs the main thread's callbacks until the condition holds (files are read on other threads). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // 200 rounds of 20 ms allow about four seconds; idle() each round delivers what background
        // threads posted to the main thread.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("waited in vain", condition.call());
    }

    private static Callable<Boolean> shown(final ImageView image) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return image.getDrawable() != null;
            }
        };
    }

    private static Callable<Boolean> rows(final String table, final int n) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // True only for an exact row count, so an extra log row would keep the wait
                // failing.
                return TestSupport.rows(table).size() == n;
            }
        };
    }

    private DownloadDetailActivity detail() throws Exception {
        Activity search = open("Download");
        ((EditText) search.findViewById(R.id.search_edit)).setText("写作");
        search.findViewById(R.id.search_text).performClick();
        idle();
        ListView list = (ListView) search.findViewById(R.id.download_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("TEM8 写作指南", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("提供者：张三", ((TextView) row.findViewById(R.id.teacher)).getText().toString());
        shadowOf(list).performItemClick(0);
        return follow(next());
    }

    @Test
    public void searchDetailDownloadPreviewAndCollect() throws Exception {
        DownloadDetailActivity detail = detail();
        assertEquals("TEM8 写作指南", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        await(shown((ImageView) detail.findViewById(R.id.introduce)));

        detail.findViewById(R.id.download).performClick();
        // The DownloadLog row is written once the download completes, so it serves as the signal
        // to check the file.
        await(rows("DownloadLog", 1));
        assertEquals("下载完成，请返回下载列表查看！", lastToast());
        PdfReader reader = new PdfReader(pdf.getPath());
        assertTrue(PdfTextExtractor.getTextFromPage(reader, 1).contains("Writing guide inside"));
        reader.close();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 102's content intent should wrap an intent whose data path is the saved
        // PDF.
        assertEquals(pdf.getPath(), shadowOf(shadowOf(nm).getNotification(102).contentIntent).getSavedIntent()
                .getData().getPath());
        AVObject log = TestSupport.rows("DownloadLog").get(0);
        assertEquals(user.getObjectId(), log.get("user_id"));
        assertEquals(guide.getObjectId(), log.get("download_id"));
        // A second tap finds the existing log row and refuses with a toast, leaving the count at
        // 1.
        detail.findViewById(R.id.download).performClick();
        idle();
        assertEquals("您以下载过该资料，请勿重复下载！", lastToast());
        assertEquals(1, TestSupport.rows("DownloadLog").size());

        detail.findViewById(R.id.preview).performClick();
        Intent intent = next();
        // The preview is given only the record's objectId and loads the five images itself.
        assertEquals(guide.getObjectId(), intent.getStringExtra("objectId"));
        Activity preview = follow(intent);
        for (int id : new int[]{R.id.image_one, R.id.image_two, R.id.image_three, R.id.image_four, R.id.image_five}) {
            await(shown((ImageView) preview.findViewById(id)));
        }

        detail.findViewById(R.id.mark).performClick();
        idle();
        assertEquals("收藏成功！", lastToast());
        AVObject collected = TestSupport.rows("DownloadCollection", "user_id", user.getObjectId()).get(0);
        assertEquals(guide.getObjectId(), collected.get("data_id"));
        // The collection stores the record id and the file name the download used.
        assertEquals("guide.pdf", collected.get("pdf_name"));
        detail.findViewById(R.id.mark).performClick();
        idle();
        assertEquals("您已收藏该资料，请勿重复收藏！", lastToast());
        assertEquals(1, TestSupport.rows("DownloadCollection").size());
    }

    @Test
    public void aDownloadLoggedMeanwhileIsNotLoggedTwice() throws Exception {
        DownloadDetailActivity detail = detail();
        detail.findViewById(R.id.download).performClick();
        // another tap's download finishes first, after this one's first log check and before its file
        // arrives (the stand-in answers that check when it is asked, so the row is seeded before idling)
        seed("DownloadLog", "user_id", user.getObjectId(), "download_id", guide.getObjectId(), "name", "TEM8 写作指南");
        // Waits for the file and a completion toast, which differs from the longer one in the
        // first test. It then idles so that any late log save would have landed before the count
        // is checked.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return pdf.exists() && "下载完成".equals(lastToast());
            }
        });
        idle();
        assertEquals(1, TestSupport.rows("DownloadLog").size());
    }

    @Test
    public void aRecordRemovedBeforeItsDownloadLeavesNoDialogUp() throws Exception {
        DownloadDetailActivity detail = detail();
        // The record is deleted after the detail screen has loaded it but before download is
        // tapped.
        guide.deleteInBackground();
        idle();
        detail.findViewById(R.id.download).performClick();
        idle();
        // The progress dialog must be dismissed and no log row written when the record is gone.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, TestSupport.rows("DownloadLog").size());
    }
}
