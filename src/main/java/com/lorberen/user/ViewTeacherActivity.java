/*
 * Shows one teacher's profile, loaded from the cloud "Teacher" class by the object id passed in
 * the launching intent, and lets a signed-in user bookmark or unbookmark that teacher. onCreate
 * binds the views, starts findAVObjects and then shows a progress dialog. The query callback
 * stores the fetched record in avObject, fills the text fields from it and dismisses the dialog.
 * onClick's mark branch depends on that stored record, so bookmarking does nothing until the load
 * has succeeded. Bookmarks are rows of a separate "TeacherMark" class keyed by the current user's
 * id and this teacher's id.
 */
package com.lorberen.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.lorberen.R;

import java.util.List;

public class ViewTeacherActivity extends Activity implements View.OnClickListener {

    /**
     * Object id of the teacher record, taken from the intent and used both to fetch the teacher
     * and as the teacherID of bookmark rows.
     */
    private String id;
    private String titleParam;
    private TextView name;
    private ImageView mark;

    private ImageButton back;

    private TextView city_text;
    private TextView college_text;
    private TextView major_text;
    private TextView phone_text;
    private TextView mail_text;
    private TextView qq_text;
    private TextView microblog_text;
    private TextView wechat_text;

    private TextView department_text;
    private TextView position_text;
    private TextView specialty_text;
    private TextView othergood_text;

    private TextView introduction_text;

    /**
     * The fetched teacher record; it stays null until findAVObjects succeeds, and onClick copies
     * its name and specialty into a new bookmark.
     */
    AVObject avObject;

    private ProgressDialog progressDialog;
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_teacher);

        intent = getIntent();

        name = (TextView) findViewById(R.id.name);
        // Both extras must be present in the launching intent, because calling toString on a
        // missing extra throws here before any view is filled.
        id = intent.getStringExtra("id").toString();
        titleParam = intent.getStringExtra("title").toString();
        // The heading is built from the title extra with a fixed suffix appended, not from the
        // name in the fetched record.
        name.setText(titleParam + "老师");

        city_text = (TextView) findViewById(R.id.city_text);
        college_text = (TextView) findViewById(R.id.college_text);
        major_text = (TextView) findViewById(R.id.major_text);
        phone_text = (TextView) findViewById(R.id.phone_text);
        mail_text = (TextView) findViewById(R.id.mail_text);
        qq_text = (TextView) findViewById(R.id.qq_text);
        microblog_text = (TextView) findViewById(R.id.microblog_text);
        wechat_text = (TextView) findViewById(R.id.wechat_text);

        department_text = (TextView) findViewById(R.id.department_text);
        position_text = (TextView) findViewById(R.id.position_text);
        specialty_text = (TextView) findViewById(R.id.specialty_text);
        othergood_text = (TextView) findViewById(R.id.othergood_text);

        introduction_text = (TextView) findViewById(R.id.introduction_text);

        mark = (ImageView) findViewById(R.id.mark);
        mark.setOnClickListener(this);

        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);

        // The query runs in the background, so the dialog shown next stays up until the query's
        // callback dismisses it. Only the success path dismisses it, and setCancelable lets the
        // user close it by hand otherwise.
        findAVObjects();
        progressDialog = ProgressDialog.show(this, "",
                "数据加载中，请稍后...", true);
        progressDialog.setCancelable(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mark: {
                // Without the loaded teacher record there is nothing to copy into a bookmark, so
                // taps before the load completes do nothing.
                if (avObject == null) break;

                final AVObject post = new AVObject("TeacherMark");
                // Guests only get a notice, since every bookmark row is tied to the current user's
                // object id.
                if (AVUser.getCurrentUser() != null) {

                    // Toggle the bookmark: add it if absent, otherwise remove the existing one
                    AVQuery<AVObject> avQuery = new AVQuery<>("TeacherMark");
                    avQuery.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
                    avQuery.whereEqualTo("teacherID", id);
                    avQuery.findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(List<AVObject> avObjects, AVException e) {
                            if (e == null) {

                                // An empty result means this user has no bookmark for this teacher
                                // yet, so a new row is saved with the teacher's name and specialty
                                // copied in. A non-empty result is treated as an existing
                                // bookmark, and its first row is removed.
                                if (avObjects != null && avObjects.size() == 0) {

                                    post.put("userID", AVUser.getCurrentUser().getObjectId());
                                    post.put("teacherID", id);
                                    post.put("specialty", avObject.getString("specialty"));
                                    post.put("name", avObject.getString("name"));
                                    post.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(AVException e) {
                                            if (e == null) {
                                                Toast.makeText(ViewTeacherActivity.this, "收藏教师成功！", Toast.LENGTH_SHORT).show();
                                                // The icon changes only after a successful save; a
                                                // failed save leaves the icon as it was and shows no
                                                // message.
                                                mark.setImageResource(R.mipmap.mark_no);
                                            }
                                        }
                                    });
                                } else {
                                    // The removal toast appears only once the delete has
                                    // succeeded.
                                    avObjects.get(0).deleteInBackground(new DeleteCallback() {
                                        @Override
                                        public void done(AVException e) {
                                            if (e == null) {
                                                Toast.makeText(ViewTeacherActivity.this, "取消收藏教师成功", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                    avObjects.get(0).saveInBackground();
                                }

                            }
                        }
                    });

                } else {
                    Toast.makeText(ViewTeacherActivity.this, "注册用户才可以享受该服务！", Toast.LENGTH_SHORT).show();
                }


                break;
            }
            case R.id.back: {
                this.finish();
                break;
            }
        }
    }

    /**
     * Fetches the teacher by objectId and, on success, copies thirteen string fields into their
     * matching views. On error the views stay empty and the progress dialog stays open.
     */
    public void findAVObjects() {

        AVQuery<AVObject> avQuery = new AVQuery<>("Teacher");
        avQuery.whereEqualTo("objectId", id);

        avQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {

                if (e == null) {

                    // objectId is unique, so at most one row can match and index 0 is the teacher.
                    avObject = avObjects.get(0);

                    city_text.setText(avObject.getString("city"));
                    college_text.setText(avObject.getString("college"));
                    major_text.setText(avObject.getString("major"));
                    phone_text.setText(avObject.getString("phone"));
                    mail_text.setText(avObject.getString("mail"));
                    qq_text.setText(avObject.getString("qq"));
                    microblog_text.setText(avObject.getString("microblog"));
                    wechat_text.setText(avObject.getString("wechat"));

                    department_text.setText(avObject.getString("department"));
                    position_text.setText(avObject.getString("position"));
                    specialty_text.setText(avObject.getString("specialty"));
                    othergood_text.setText(avObject.getString("othergood"));

                    introduction_text.setText(avObject.getString("introduction"));
                    progressDialog.dismiss();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
