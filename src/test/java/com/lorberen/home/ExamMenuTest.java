/*
 * Robolectric tests for the path from the home screen into an exam's detail screen and from there
 * to each question page. They check the action, "title" and "type" extras of every started intent.
 * SECTIONS fixes the detail screen's rows, and checkMenu pairs each menu row with the exam type it
 * must pass on.
 */
package com.lorberen.home;

import static com.lorberen.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.lorberen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExamMenuTest {

    /** The detail screen's rows, in the order of DESIGN.md: row id, page action, section name, type suffix. */
    private static final Object[][] SECTIONS = {
            {R.id.word, "WordPage", "词汇", "VOC"}, {R.id.listening, "ListeningPage", "听力", "LIS"},
            {R.id.speaking, "SpeakingPage", "口语", "SPE"}, {R.id.reading, "ReadingPage", "阅读", "REA"},
            {R.id.cloze, "ClozePage", "完形填空", "CLO"}, {R.id.translation, "TranslationPage", "翻译", "TRA"},
            {R.id.writing, "WritingPage", "写作", "WRI"}, {R.id.professional, "ProfessionalPage", "专业英语", "PRO"},
            {R.id.logic, "LogicPage", "逻辑", "LOG"}, {R.id.inference, "InferencePage", "推理", "INF"},
            {R.id.corrector, "CorrectorPage", "改错", "COR"}, {R.id.testing, "TestingPage", "测试", "TES"},
            {R.id.long_and_difficult, "LongAndDifficultPage", "长难句", "LON"}};

    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void homeRowOpensDetailWhoseRowsOpenTheirPages() throws Exception {
        // Building MainActivity starts the first-run screens, so the loop drains those intents
        // before the exam row is tapped.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (next() != null) { // the welcome screen
        }
        main.findViewById(R.id.cet4).performClick();
        // The detail screen's title is what each section's title is built from.
        Activity detail = follow(next());
        assertEquals("CET 4 大学英语四级", text(detail, R.id.title));
        // Each row must start "android.intent.action." plus the page name, with the detail title,
        // a space and the section name as title, and "CET4_" plus the suffix as type.
        for (Object[] s : SECTIONS) {
            detail.findViewById((Integer) s[0]).performClick();
            Intent page = next();
            assertEquals("android.intent.action." + s[1], page.getAction());
            assertEquals("CET 4 大学英语四级 " + s[2], page.getStringExtra("title"));
            assertEquals("CET4_" + s[3], page.getStringExtra("type"));
        }
        // The word page is actually started once, to check that it shows the title passed in the
        // intent.
        detail.findViewById(R.id.word).performClick();
        assertEquals("CET 4 大学英语四级 词汇", text(follow(next()), R.id.title));
    }

    @Test
    public void menuRowsOpenDetailWithTheirOwnType() throws Exception {
        // Seven inland rows and eight foreign rows; the type lists follow the same order, so tofel
        // must pass "TOEFL", kaoyan "GET" and zhicheng "PRO".
        int[] inland = {R.id.cet4, R.id.cet6, R.id.tem4, R.id.tem8, R.id.bec, R.id.kaoyan, R.id.zhicheng};
        int[] foreign = {R.id.ielts, R.id.tofel, R.id.gre, R.id.gmat, R.id.sat, R.id.act, R.id.ssat, R.id.bft};
        checkMenu("ExamInland", inland, "CET4", "CET6", "TEM4", "TEM8", "BEC", "GET", "PRO");
        checkMenu("ExamForeign", foreign, "IELTS", "TOEFL", "GRE", "GMAT", "SAT", "ACT", "SSAT", "BFT");

        // The GRE detail must join its type to the section suffix with an underscore, giving
        // "GRE_LIS" for listening.
        open("ExamForeign", "title", "国外考试").findViewById(R.id.gre).performClick();
        Activity detail = follow(next());
        assertEquals("GRE", text(detail, R.id.title));
        detail.findViewById(R.id.listening).performClick();
        assertEquals("GRE_LIS", next().getStringExtra("type"));
    }

    /**
     * types must hold at least rows.length entries, since types[i] is read for each row.
     */
    private static void checkMenu(String menu, int[] rows, String... types) throws Exception {
        Activity a = open(menu, "title", menu);
        assertEquals(menu, text(a, R.id.title));
        for (int i = 0; i < rows.length; i++) {
            a.findViewById(rows[i]).performClick();
            Intent detail = next();
            // Each menu's detail action is the menu name followed by "Detail".
            assertEquals("android.intent.action." + menu + "Detail", detail.getAction());
            assertEquals(types[i], detail.getStringExtra("type"));
        }
    }
}
