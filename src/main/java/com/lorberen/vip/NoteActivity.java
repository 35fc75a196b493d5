/*
 * Lists the NoteCategory rows whose userID is the current user's objectId, through the inner
 * MyAdapter. The loading dialog is shown once in onCreate. The query runs from onResume, so both
 * on first opening and on each return. Its callback fills the adapter, attaches the adapter and
 * the row click handler, and dismisses the dialog. A row tap sends the category's name, type,
 * objectId and two download flags to the NoteDownload action.
 */
package com.lorberen.vip;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.lorberen.R;

import java.util.List;

/**
 * Lists the current user's note categories (one per question table). A row opens the notes of that
 * category for download.
 */
public class NoteActivity extends Activity implements View.OnClickListener {
    private ImageButton back;
    private ListView note_list;
    private MyAdapter myAdapter;

    /**
     * Shown in onCreate and dismissed by the query callback; it can also be cancelled by the user.
     */
    private ProgressDialog progressDialog;

    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.note);

        back = (ImageButton) this.findViewById(R.id.back);
        back.setOnClickListener(this);

        progressDialog = ProgressDialog.show(this, "", "数据加载中，请稍后...", true);
        // Cancelable, so the user can close the dialog without waiting for the query.
        progressDialog.setCancelable(true);

        // Created empty; it has no list until the first query result arrives, and the list view
        // gets it only after that.
        myAdapter = new MyAdapter();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

    /** Reloads on every return, so the download flags and counts changed by NoteDownload show. */
    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so this is where the first load happens too.
        findAVObjects();
    }

    public void findAVObjects() {
        AVQuery<AVObject> query = new AVQuery<AVObject>("NoteCategory");
        query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());//查询条件
        query.findInBackground(new FindCallback<AVObject>() {
            public void done(List<AVObject> avObjects, AVException e) {
                // On a failed query the list is null, so the screen stays empty; the dialog is
                // still dismissed below.
                if (avObjects != null) {
                    myAdapter.setList(avObjects);
                    // The list view is looked up and given the adapter here, once data exists, not
                    // in onCreate.
                    note_list = (ListView) findViewById(R.id.note_list);
                    note_list.setAdapter(myAdapter);

                    note_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The adapter's getItem returns the AVObject itself, so the row's
                            // category comes straight back from the parent view.
                            AVObject avObject = (AVObject) parent.getItemAtPosition(position);
                            intent = new Intent();
                            // name and type must be present on every category, since toString on a
                            // missing value would throw.
                            intent.putExtra("title", avObject.get("name").toString());
                            intent.putExtra("type", avObject.get("type").toString());
                            intent.putExtra("objectId", avObject.getObjectId());
                            // NoteDownload reads both flags as strings.
                            intent.putExtra("isAllDown", String.valueOf(avObject.getInt("isAllDown")));
                            intent.putExtra("isPartDown", String.valueOf(avObject.getInt("isPartDown")));
                            intent.setAction("android.intent.action.NoteDownload");
                            startActivity(intent);
                            // Slides the new screen in from the right, to match how the VIP tab
                            // opens this list.
                            overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                        }
                    });
                }
                // Runs whether or not rows came back, so the dialog never stays up after a reply.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Shows each category's name and note count; it reads setList's list directly, so setList must
     * run before the adapter is attached.
     */
    public class MyAdapter extends BaseAdapter {
        List<AVObject> list;

        public int getCount() {
            // Same size as the list from the last query, so the rows follow the most recent reply.
            return list.size();
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            // The position serves as the id; the rows have no separate numeric key.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated for every call and convertView is not reused, so each row
            // is built from scratch.
            View view = LayoutInflater.from(NoteActivity.this).inflate(R.layout.note_category_item, null);
            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(list.get(position).get("name").toString());

            TextView num = (TextView) view.findViewById(R.id.num);
            // getInt gives 0 when note_num is missing, so such a category shows a count of 0.
            num.setText(list.get(position).getInt("note_num") + "条笔记");
            return view;
        }

        /**
         * Keeps the caller's list itself, not a copy.
         */
        public void setList(List<AVObject> list) {
            this.list = list;
        }
    }
}
