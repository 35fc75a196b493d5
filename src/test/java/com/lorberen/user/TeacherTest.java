/*
 * Robolectric test of the teacher search and detail screens over three seeded Teacher rows.
 * search() types a query, taps search, idles and reads the name text of every adapter row, while
 * marks() counts TeacherMark rows through an asynchronous query. The test searches by name,
 * switches the search field to city through a popup menu, opens teacher details and toggles the
 * mark, first while signed in and then after logging out.
 */
package com.lorberen.user;

import static com.lorberen.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.lorberen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TeacherTest {

    @Before
    public void setUp() {
        reset();
        // Only the first teacher has every field filled in, because the detail assertions check
        // all of them.
        seed("Teacher", "name", "张三", "city", "北京", "college", "北大", "specialty", "写作", "major", "英语",
                "phone", "110", "introduction", "十年教龄");
        seed("Teacher", "name", "李四", "city", "上海", "college", "复旦", "specialty", "听力");
        seed("Teacher", "name", "张伟", "city", "上海", "college", "交大", "specialty", "口语");
    }

    private static List<String> search(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.search_edit)).setText(text);
        activity.findViewById(R.id.search_text).performClick();
        idle();
        ListView list = (ListView) activity.findViewById(R.id.teacher_list);
        List<String> names = new ArrayList<>();
        // Rows are built with getView(i, null, list), so the names can be read without laying out
        // the list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name_text)).getText()
                    .toString());
        }
        return names;
    }

    private static int marks() {
        // A one-element array lets the anonymous callback write a result, since it can only
        // capture effectively final locals. If the callback has not run by the time idle returns,
        // the count stays 0.
        final int[] n = {0};
        new AVQuery<AVObject>("TeacherMark").findInBackground(new FindCallback<AVObject>() {
            public void done(List<AVObject> list, AVException e) {
                n[0] = list.size();
            }
        });
        idle();
        return n[0];
    }

    @Test
    public void searchByNameAndCityThenViewAndMarkATeacher() throws Exception {
        // Marking requires a signed-in user; the logOut at the end checks the refusal.
        AVUser user = signUp("13800000002", "pw");
        Activity search = open("Teacher");
        assertEquals(java.util.Arrays.asList("张三", "张伟"), search(search, "张"));

        search.findViewById(R.id.table_text).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's city item switches the search field, and the field label should change to
        // match.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.city));
        assertEquals("城市", text(search, R.id.table_text));
        assertEquals(java.util.Arrays.asList("李四", "张伟"), search(search, "上海"));
        // A teacher without a name is still listed with empty name text, and its detail page still
        // opens.
        seed("Teacher", "city", "广州", "college", "中大"); // a row without a name
        assertEquals(java.util.Arrays.asList(""), search(search, "广州"));
        shadowOf((ListView) search.findViewById(R.id.teacher_list)).performItemClick(0);
        assertEquals("中大", text(follow(next()), R.id.college_text));
        assertEquals(java.util.Arrays.asList("张三"), search(search, "北京"));

        shadowOf((ListView) search.findViewById(R.id.teacher_list)).performItemClick(0);
        Activity teacher = follow(next());
        assertEquals("张三老师", text(teacher, R.id.name));
        assertEquals("北京", text(teacher, R.id.city_text));
        assertEquals("北大", text(teacher, R.id.college_text));
        assertEquals("英语", text(teacher, R.id.major_text));
        assertEquals("110", text(teacher, R.id.phone_text));
        assertEquals("写作", text(teacher, R.id.specialty_text));
        assertEquals("十年教龄", text(teacher, R.id.introduction_text));

        // The mark button toggles: the first tap adds a TeacherMark row and the second removes it.
        teacher.findViewById(R.id.mark).performClick();
        idle();
        assertEquals("收藏教师成功！", lastToast());
        assertEquals(1, marks());
        teacher.findViewById(R.id.mark).performClick();
        idle();
        assertEquals("取消收藏教师成功", lastToast());
        assertEquals(0, marks());

        AVUser.logOut();
        // Once logged out, a tap is refused with a toast and no row is written.
        teacher.findViewById(R.id.mark).performClick();
        idle();
        assertEquals("注册用户才可以享受该服务！", lastToast());
        assertEquals(0, marks());
    }
}
