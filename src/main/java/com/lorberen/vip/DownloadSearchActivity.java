/*
 * Searches Download records by a substring of either the title or the teacher field and lists the
 * matches. The field is chosen from a popup menu that updates both the label and the type field;
 * tapping the search label shows a loading dialog and calls findAVObjects, which reads the current
 * edit text. When results arrive they are handed to MyAdapter, the list view is bound, and tapping
 * a row opens the detail screen with its title, objectId and PDF file name.
 */
package com.lorberen.vip;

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

public class DownloadSearchActivity extends Activity implements
		View.OnClickListener {

	private ImageButton back;
	private TextView table_text;
	private TextView search_text;
	private EditText search_edit;
	private ListView download_list;

	/**
	 * Created once in onCreate; each search replaces its list.
	 */
	private MyAdapter myAdapter;
	private PopupMenu popupMenu;
	private Intent intent;
	private ProgressDialog progressDialog;

	/**
	 * Name of the Download field the search filters on; it starts as title and only the popup menu
	 * changes it.
	 */
	private String type = "title";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.download_search);

		back = (ImageButton) this.findViewById(R.id.back);
		back.setOnClickListener(this);

		table_text = (TextView) this.findViewById(R.id.table_text);
		table_text.setOnClickListener(this);

		search_text = (TextView) this.findViewById(R.id.search_text);
		search_text.setOnClickListener(this);
		
		search_edit = (EditText) this.findViewById(R.id.search_edit);

		myAdapter = new MyAdapter();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.table_text:
			// A new popup is built on every tap, anchored to the label it relabels.
			popupMenu = new PopupMenu(this, table_text);
			getMenuInflater().inflate(R.menu.download_select,
					popupMenu.getMenu());
			popupMenu
					.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
							case R.id.name:
								table_text.setText("名称");
								type = "title";
								break;
							case R.id.teacher:
								table_text.setText("提供者");
								type = "teacher";
								break;
							default:
								break;
							}
							// Returns false, so the click is not reported as handled.
							return false;
						}
					});
			popupMenu.show();
			break;
		case R.id.search_text:
			// The dialog is dismissed at the end of the query callback, whether or not results
			// came back.
			progressDialog = ProgressDialog.show(DownloadSearchActivity.this, "", "数据加载中，请稍后...", true);
			progressDialog.setCancelable(true);
			findAVObjects();
			
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	public void findAVObjects() {
		
		AVQuery<AVObject> avQuery = new AVQuery<AVObject>("Download");
		// whereContains matches records whose chosen field contains the typed text as a substring.
		avQuery.whereContains(type, search_edit.getText().toString());
		avQuery.findInBackground(new FindCallback<AVObject>() {

			@Override
			public void done(List<AVObject> avObjects, AVException e) {
				// A null list leaves the previous results on screen; only the dialog is closed.
				if (avObjects != null) {
					myAdapter.setList(avObjects);
					// The list view is looked up, and the adapter and click listener set, again on
					// every search that returns a list.
					download_list = (ListView) findViewById(R.id.download_list);
					download_list.setAdapter(myAdapter);

					download_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							AVObject avObject = (AVObject) parent
									.getItemAtPosition(position);
							intent = new Intent();
							intent.putExtra("title", avObject.get("title")
									.toString());
							intent.putExtra("id", avObject.getObjectId());
							// pdfName is the file's _name metadata plus .pdf, the same name the
							// detail screen saves to; each record needs a pdf_file for this to
							// work.
							intent.putExtra("pdfName", avObject
									.getAVFile("pdf_file").getMetaData()
									.get("_name")
									+ ".pdf");
							intent.setAction("android.intent.action.DownloadDetail");
							startActivity(intent);
						}
					});
				}
				progressDialog.dismiss();
			}
		});
	}

	public class MyAdapter extends BaseAdapter {

		/**
		 * Set by setList; getCount reads it directly, so setList must run before the adapter is
		 * attached.
		 */
		List<AVObject> list;

		public void setList(List<AVObject> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused; each record needs
			// title, introduce and teacher values, since each is converted with toString.
			View view = LayoutInflater.from(DownloadSearchActivity.this)
					.inflate(R.layout.download_search_item , null);
			

			TextView name = (TextView) view.findViewById(R.id.name);
			name.setText(list.get(position).get("title").toString());
			
			TextView introduce = (TextView) view.findViewById(R.id.introduce);
			introduce.setText(list.get(position).get("introduce").toString());

			TextView teacher = (TextView) view.findViewById(R.id.teacher);
			// The teacher name is shown after a fixed label prefix.
			teacher.setText("提供者：" + list.get(position).get("teacher").toString());
			return view;
		}

	}
}
