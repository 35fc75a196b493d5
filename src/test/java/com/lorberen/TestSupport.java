package com.lorberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.Backend;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SignUpCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Test helpers: run posted callbacks, seed rows, sign a user in, and follow a started intent. */
public class TestSupport {

    public static void reset() {
        Backend.reset();
    }

    /** Runs what is posted to the main thread, the stand-in's callbacks among it. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves a row as an admin would: seed("CET4_VOC", "questions", "q1", ...). */
    public static AVObject seed(String table, Object... keyValues) {
        AVObject row = new AVObject(table);
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put((String) keyValues[i], keyValues[i + 1]);
        }
        row.saveInBackground();
        idle();
        return row;
    }

    /**
     * Seeds a question table with n rows; every text field of a question holds its name and number
     * ("questions1", "keys1", ...), as the exam pages read them.
     */
    public static void seedQuestions(String type, int n) {
        String[] fields = {"types", "questions", "keys", "details", "others", "translations", "texts", "paper",
                "sound", "sound_text", "tapescripts", "audios"};
        for (int i = 1; i <= n; i++) {
            AVObject row = new AVObject(type);
            for (String field : fields) {
                row.put(field, field + i);
            }
            row.saveInBackground();
        }
        idle();
    }

    /** The stored rows of a table whose fields equal the given key/value pairs. */
    public static List<AVObject> rows(String table, Object... keyValues) {
        AVQuery<AVObject> query = new AVQuery<AVObject>(table).limit(1000);
        for (int i = 0; i < keyValues.length; i += 2) {
            query.whereEqualTo((String) keyValues[i], keyValues[i + 1]);
        }
        final List<AVObject> found = new ArrayList<AVObject>();
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                found.addAll(list);
            }
        });
        idle();
        return found;
    }

    /** The stored row of an object, read back as a query would. */
    public static AVObject stored(AVObject object) {
        return rows(object.getClassName(), "objectId", object.getObjectId()).get(0);
    }

    /** Signs up (and so logs in) a user with the given phone number as username. */
    public static AVUser signUp(String phone, String password) {
        AVUser user = new AVUser();
        user.setUsername(phone);
        user.setPassword(password);
        user.setMobilePhoneNumber(phone);
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(AVException e) {
            }
        });
        idle();
        return AVUser.getCurrentUser();
    }

    /** The next activity started from the app. */
    public static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Resolves a started intent through the manifest and starts what it resolves to; the controller
     * lets a test leave (destroy) the screen.
     */
    public static <T extends Activity> ActivityController<T> start(Intent intent) throws ClassNotFoundException {
        assertNotNull("an activity was started", intent);
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull("resolves through the manifest: " + intent.getAction(), ri);
        @SuppressWarnings("unchecked")
        Class<T> cls = (Class<T>) Class.forName(ri.activityInfo.name);
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller;
    }

    /** Resolves a started intent through the manifest and starts what it resolves to. */
    public static <T extends Activity> T follow(Intent intent) throws ClassNotFoundException {
        return TestSupport.<T>start(intent).get();
    }

    /** Starts the screen registered under android.intent.action.<name>. */
    public static <T extends Activity> T open(String name, String... extras) throws ClassNotFoundException {
        Intent intent = new Intent("android.intent.action." + name);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return follow(intent);
    }

    /** Taps a view that has a listener, and runs what the tap posts. */
    public static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** A guest on three questions: 10 % lets one step right, and the next step is refused. */
    public static void guestStopsAtTheQuota(Activity guest) {
        assertEquals("questions1", text(guest, R.id.questions));
        click(guest, R.id.right);
        assertEquals("questions2", text(guest, R.id.questions));
        click(guest, R.id.right);
        assertEquals("未注册用户已达到最大做题数量，请注册！", lastToast());
        assertEquals("questions2", text(guest, R.id.questions));
    }

    /** The keys row shows the current question's keys and hides them again. */
    public static void keysToggle(Activity page, String keys) {
        View body = page.findViewById(R.id.keys);
        assertEquals(View.GONE, body.getVisibility());
        click(page, R.id.keys_relative);
        assertEquals(View.VISIBLE, body.getVisibility());
        assertEquals(keys, text(page, R.id.keys));
        click(page, R.id.keys_relative);
        assertEquals(View.GONE, body.getVisibility());
    }

    /** The signed-in user has done a question of a type whose table now holds none. */
    public static void doneOneOf(String type) {
        AVUser user = AVUser.getCurrentUser();
        user.put(type + "_done_num", 1);
        user.saveInBackground();
        idle();
    }

    /** Show-all, collect and add-wrong on a page whose question list is empty: no crash. */
    public static void tapWithNothingLoaded(Activity page) {
        click(page, R.id.all_relative);
        click(page, R.id.collect_image);
        click(page, R.id.add_wrong_image);
    }

    /** A member opened on question 4000 pages into the fifth chunk of 1000 and back. */
    public static void crossesTheFifthChunk(Activity page) {
        assertEquals("questions4000", text(page, R.id.questions));
        click(page, R.id.right);
        assertEquals("questions4001", text(page, R.id.questions));
        click(page, R.id.left);
        assertEquals("questions4000", text(page, R.id.questions));
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
