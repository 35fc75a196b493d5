/*
 * Lets the user search the backend's "Teacher" records by one field and lists the matches; tapping
 * a match opens a teacher detail screen through an implicit intent action. onCreate wires the
 * views and onClick sends each tap to going back, starting a search or choosing the search field.
 * The popup menu writes the chosen backend column into type, and findAVObjects reads it when it
 * builds the query. The search click shows progressDialog before calling findAVObjects, whose
 * callback fills MyAdapter, attaches it to the list and dismisses that dialog.
 */
package com.lorberen.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.lorberen.R;

import java.util.List;

public class TeacherSearchActivity extends Activity implements View.OnClickListener{

    private ImageButton back;
    private TextView table_text;
    private EditText search_edit;
    private TextView search_text;
    private PopupMenu popupMenu;
    private ListView teacher_list;
    private MyAdapter myAdapter;
    private Intent intent;

    /**
     * Backend column name used as the query key; the popup sets it to one of name, specialty, city
     * or college, and the default lets a search run before the menu is ever opened.
     */
    private String type="name";  //查询方式，默认为名字

    /**
     * A new dialog is created on each search click, and the query callback dismisses it whether or
     * not results arrived.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.teacher_search);

        back=(ImageButton)findViewById(R.id.back);
        back.setOnClickListener(this);

        table_text=(TextView)findViewById(R.id.table_text);
        table_text.setOnClickListener(this);

        search_text=(TextView)findViewById(R.id.search_text);
        search_text.setOnClickListener(this);

        search_edit=(EditText)findViewById(R.id.search_edit);

        // Created once with no list; each successful search gives it a new list, and it is
        // attached to the ListView only in the query callback.
        myAdapter=new MyAdapter();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back://返回
                finish();
                break;
            case R.id.search_text://查询
                // Being cancelable lets the user close the wait dialog, but the background query
                // keeps running and its callback still calls dismiss.
                progressDialog = ProgressDialog.show(TeacherSearchActivity.this, "", "数据加载中，请稍后...", true);
                progressDialog.setCancelable(true);
                findAVObjects();
                break;
            case R.id.table_text://筛选
                // A fresh popup anchored to the field label is built on every tap.
                popupMenu=new PopupMenu(this,table_text);
                getMenuInflater().inflate(R.menu.teacher_select,popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()){
                            case R.id.name:
                                table_text.setText("姓名");
                                type="name";
                                break;
                            case R.id.good_at:
                                table_text.setText("擅长");
                                type="specialty";
                                break;
                            case R.id.city:
                                table_text.setText("城市");
                                type="city";
                                break;
                            case R.id.college:
                                table_text.setText("院校");
                                type="college";
                                break;
                        }
                        // Returning false marks the click as not consumed; the label and type are
                        // already updated by then.
                        return false;
                    }
                });
                popupMenu.show();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Needs the dialog created by the search click, because the callback dismisses it.
     * whereContains matches records whose chosen column contains the typed text, so city with "an"
     * would match any city value that includes "an".
     */
    public void findAVObjects() {
        AVQuery<AVObject> avQuery = new AVQuery<AVObject>("Teacher");
        avQuery.whereContains(type,search_edit.getText().toString());
        // Caps one search at 1000 records, with no paging beyond that.
        avQuery.setLimit(1000);
        avQuery.findInBackground(new FindCallback<AVObject>() {

            @Override
            public void done(List<AVObject> list, AVException e) {
                // A null list leaves the previous results on screen; the exception is not
                // otherwise inspected.
                if (list != null) {
                    myAdapter.setList(list);
                    // The view lookup, adapter attach and item listener are repeated on every
                    // successful search, and setAdapter makes the list redraw from the new data.
                    teacher_list=(ListView)findViewById(R.id.teacher_list);
                    teacher_list.setAdapter(myAdapter);
                    teacher_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            //跳转到该老师的详细信息
                            AVObject obj = (AVObject)parent.getItemAtPosition(position);
                            intent=new Intent();
                            // A missing name becomes an empty title; the objectId is what
                            // identifies the record for the detail screen.
                            intent.putExtra("title",obj.get("name")==null?"":obj.get("name").toString());
                            intent.putExtra("id",obj.getObjectId());
                            intent.setAction("android.intent.action.ViewTeacher");
                            startActivity(intent);

                        }
                    });
                }
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Adapter over the latest query results, one row per AVObject.
     */
    public class MyAdapter extends BaseAdapter {

        List<AVObject> list;

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the ID, so an ID is only meaningful for the current list.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(TeacherSearchActivity.this).inflate(R.layout.teacher_search_item, null);
            TextView name_text = (TextView) view.findViewById(R.id.name_text);
            // Each of the four columns falls back to an empty string when the record has no value
            // for it.
            name_text.setText(list.get(position).get("name")==null?"":list.get(position).get("name").toString());

            TextView city_text=(TextView) view.findViewById(R.id.city_text);
            city_text.setText(list.get(position).get("city")==null?"":list.get(position).get("city").toString());

            TextView college_text=(TextView) view.findViewById(R.id.college_text);
            college_text.setText(list.get(position).get("college")==null?"":list.get(position).get("college").toString());

            TextView good_at_text=(TextView) view.findViewById(R.id.good_at_text);
            good_at_text.setText(list.get(position).get("specialty") == null ? "" : list.get(position).get("specialty").toString());

            return view;
        }

        /**
         * Only swaps the reference and does not notify observers; the caller re-sets the adapter
         * afterwards so the list reloads.
         */
        public void setList(List<AVObject> list){
            this.list=list;
        }
    }
}
