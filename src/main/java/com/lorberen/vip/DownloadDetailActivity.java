/*
 * Loads one Download record's intro image and handles four clickable views: back, collect, preview
 * and download. Collecting and downloading both first run a server query keyed on the current user
 * and this record's objectId, and add a row (DownloadCollection or DownloadLog) only when that
 * query returns an empty list. Downloading chains asynchronous steps: the DownloadLog check, a
 * fetch of the Download record, a fetch of its pdf_file bytes, then a write to external storage
 * followed by a second DownloadLog check and insert. The notification builder and the progress
 * dialog are fields shared by these callbacks, and one notification id, 102, is reused so the
 * finished state replaces the in-progress one.
 */
package com.lorberen.vip;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetDataCallback;
import com.lorberen.R;
import com.lorberen.util.StatusUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Detail screen for one "Download" record, identified by the intent extras "title", "id" and
 * "pdfName". It lets the user collect the record, preview it, or save its PDF under external
 * storage in the lorberen folder.
 */
public class DownloadDetailActivity extends Activity implements
		View.OnClickListener {

	private TextView title;
	private ImageButton back;
	private ImageView mark;
	private Button preview;
	private Button download;
	private ImageView introduce;
	/**
	 * Shown by the download button and dismissed from inside the nested callbacks; it is
	 * cancelable, so the user can hide it while the work continues.
	 */
	private ProgressDialog progressDialog;
	private NotificationManager mNotificationManager;
	/**
	 * Configured once in onCreate and switched to the finished state after a download; any later
	 * notify reuses whatever state it then holds.
	 */
	private NotificationCompat.Builder mBuilder;

	private String titleParam;
	/**
	 * objectId of the Download record; every server query on this screen filters on it.
	 */
	private String id;

	private Intent intent;

	/**
	 * Used to build the notification's view intent in getDefaultIntent and stored as pdf_name when
	 * the record is collected.
	 */
	private String pdfName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.download_detail);

		titleParam = getIntent().getStringExtra("title");
		id = getIntent().getStringExtra("id");
		pdfName = getIntent().getStringExtra("pdfName");
		
		title = (TextView) this.findViewById(R.id.title);
		title.setText(titleParam);

		back = (ImageButton) this.findViewById(R.id.back);
		back.setOnClickListener(this);

		mark = (ImageView) this.findViewById(R.id.mark);
		mark.setOnClickListener(this);

		preview = (Button) this.findViewById(R.id.preview);
		preview.setOnClickListener(this);

		download = (Button) this.findViewById(R.id.download);
		download.setOnClickListener(this);

		introduce = (ImageView) this.findViewById(R.id.introduce);

		// The record is fetched here only to show its intro image; if the query fails or finds
		// nothing, the image view keeps its layout content.
		AVQuery<AVObject> avQuery = new AVQuery<AVObject>("Download");
		avQuery.whereEqualTo("objectId", id);
		avQuery.findInBackground(new FindCallback<AVObject>() {

			@Override
			public void done(List<AVObject> avObjects, AVException e) {
				if (e == null
						&& (avObjects != null && avObjects.size() != 0)) {
					AVFile file = avObjects.get(0).getAVFile("image_introduce");
					String picUrl = file.getUrl();

					// ImageLoader is a singleton, so it is initialized with a default
					// configuration before displayImage is called.
					ImageLoader.getInstance().init(
							ImageLoaderConfiguration
									.createDefault(DownloadDetailActivity.this));
					ImageLoader.getInstance().displayImage(picUrl, introduce,
							StatusUtils.normalImageOptions);
				}
			}
		});
		
		// The builder starts in the in-progress state, with an indeterminate bar from
		// setProgress(0, 0, true) and a tap action from getDefaultIntent(0); nothing appears until
		// notify is called after the PDF bytes arrive.
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setWhen(System.currentTimeMillis())// 通知产生的时间，会在通知信息里显示
				.setContentIntent(getDefaultIntent(0)).setPriority(//设置该通知优先级
				    Notification.PRIORITY_DEFAULT).setAutoCancel(true)//设置这个标志当用户单击面板就可以让通知将自动取消
				.setOngoing(false)//ture，设置他为一个正在进行的通知。他们通常是用来表示一个后台任务,用户积极参与(如播放音乐)或以某种方式正在等待,因此占用设备(如一个文件下载,同步操作,主动网络连接)
				.setDefaults(Notification.DEFAULT_ALL)// 向通知添加声音、闪灯和振动效果的最简单、最一致的方式是使用当前的用户默认设置，使用defaults属性，可以组合
			    .setSmallIcon(R.mipmap.mark_no);// 设置通知小ICON
		mBuilder.setContentTitle("正在下载").setContentText("进度:")
				.setTicker("开始下载").setProgress(0, 0, true);
		
		// Used with the fixed id 102 for both the start and the finished notification.
		mNotificationManager = (NotificationManager) DownloadDetailActivity.this
				.getSystemService(DownloadDetailActivity.this.NOTIFICATION_SERVICE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.mark:
			// Re-reads the record to get its objectId, which equals id when found, and pairs it
			// with the current user's objectId; AVUser.getCurrentUser() must be non-null here.
			AVQuery<AVObject> query = new AVQuery<AVObject>("Download");
			query.whereEqualTo("objectId", id);
			query.findInBackground(new FindCallback<AVObject>() {
				@Override
				public void done(List<AVObject> avObjects, AVException e) {
					if (e == null
							&& (avObjects != null && avObjects.size() != 0)) {
						final String data_id = avObjects.get(0).getObjectId();
						final String user_id = AVUser.getCurrentUser()
								.getObjectId();

						// The (data_id, user_id) pair acts as the collection key: a row is added
						// only when no row with both values exists.
						AVQuery<AVObject> avQuery = new AVQuery<AVObject>(
								"DownloadCollection");
						avQuery.whereEqualTo("data_id", data_id);
						avQuery.whereEqualTo("user_id", user_id);
						avQuery.findInBackground(new FindCallback<AVObject>() {

							@Override
							public void done(List<AVObject> avObjects,
									AVException e) {
								if (e == null && avObjects != null
										&& avObjects.size() == 0) {
									AVObject avObject = new AVObject(
											"DownloadCollection");
									avObject.put("data_id", data_id);
									avObject.put("user_id", user_id);
									avObject.put("title", titleParam);
									avObject.put("pdf_name", pdfName);
									avObject.saveInBackground();
									Toast.makeText(DownloadDetailActivity.this,
											"收藏成功！", Toast.LENGTH_SHORT).show();
								} else {
									// This branch also runs when the lookup fails or returns null,
									// so the duplicate message can appear on a query error too.
									Toast.makeText(DownloadDetailActivity.this,
											"您已收藏该资料，请勿重复收藏！", Toast.LENGTH_SHORT)
											.show();
								}
							}
						});
					}
				}
			});
			break;
		case R.id.preview:
			// Opens the preview screen through an implicit action string, passing the record's
			// objectId; the slide animation is applied right after startActivity.
			intent = new Intent();
			intent.setAction("android.intent.action.Preview");
			intent.putExtra("objectId", id);
			startActivity(intent);
			overridePendingTransition(R.anim.enter_from_right,
					R.anim.exit_to_left);
			break;
		case R.id.download:
			// The dialog is dismissed once the bytes arrive, when the record cannot be found, or
			// when a log row already exists.
			progressDialog = ProgressDialog.show(DownloadDetailActivity.this,
					"", "数据加载中，请稍后...", true);
			progressDialog.setCancelable(true);

			// A DownloadLog row for this user and record means the PDF was already saved; only an
			// empty result lets the download go on.
			AVQuery<AVObject> downloadLogQuery = new AVQuery<AVObject>(
					"DownloadLog");
			downloadLogQuery.whereEqualTo("user_id", AVUser.getCurrentUser()
					.getObjectId());
			downloadLogQuery.whereEqualTo("download_id", id);
			downloadLogQuery.findInBackground(new FindCallback<AVObject>() {

				@Override
				public void done(List<AVObject> avObjects, AVException e) {
					if (e == null && avObjects != null && avObjects.size() == 0) {
						AVQuery<AVObject> avQuery = new AVQuery<AVObject>(
								"Download");
						avQuery.whereEqualTo("objectId", id);
						avQuery.findInBackground(new FindCallback<AVObject>() {

							@Override
							public void done(final List<AVObject> avObjects,
									AVException e) {
								// Stop with the dialog closed if the record can no longer be
								// found.
								if (e != null || avObjects == null || avObjects.size() == 0) {
									progressDialog.dismiss();
									return;
								}
								final AVFile file = avObjects.get(0)
										.getAVFile("pdf_file");
								// Fetches the whole file into memory as one byte array; the
								// remaining steps run only when e is null.
								file.getDataInBackground(new GetDataCallback() {
									public void done(byte[] data, AVException e) {
										if (e == null) {
											progressDialog.dismiss();

											// This first notify shows the in-progress state built
											// in onCreate.
											mNotificationManager
													.notify(102,
															mBuilder.build());

											BufferedOutputStream bos = null;
											FileOutputStream fos = null;
											// For example, a "_name" of "abc" gives <external
											// storage>/lorberen/abc.pdf.
											String outPath = Environment
													.getExternalStorageDirectory()
													+ "/lorberen/"
													+ file.getMetaData()
															.get("_name")
													+ ".pdf";
											try {
												// The lorberen folder, with any missing parents, is
												// created before the output stream opens, since
												// FileOutputStream cannot create a missing
												// directory.
												File mydir = new File(
														Environment
																.getExternalStorageDirectory()
																+ "/lorberen/");
												if (!mydir.exists()) {
													mydir.mkdirs();
												}

												File outFile = new File(
														outPath);

												// The file name comes from the pdf_file metadata
												// _name, while the notification intent uses the
												// pdfName extra; the search screen passes _name plus
												// .pdf as pdfName, so both point to the same file
												// when this screen is started from there.
												fos = new FileOutputStream(
														outFile);
												bos = new BufferedOutputStream(
														fos);
												// The array is written in one call; any buffered
												// bytes reach the file no later than bos.close() in
												// the finally block.
												bos.write(data);
												Toast.makeText(
														DownloadDetailActivity.this,
														"下载完成",
														Toast.LENGTH_SHORT)
														.show();

												// setProgress(0, 0, false) removes the bar, and
												// notifying again with id 102 replaces the earlier
												// notification instead of adding a second one.
												mBuilder.setContentText(
														"下载完成")
														.setContentIntent(
																getDefaultIntent(0))
														.setContentTitle(
																"下载完成")
														.setProgress(0, 0,
																false);

												mNotificationManager
														.notify(102,
																mBuilder.build());
												
												// DownloadLog is checked again just before
												// inserting, using the fetched record's objectId, so
												// a row is added only if none exists yet.
												AVQuery<AVObject> logQuery = new AVQuery<AVObject>("DownloadLog");
												logQuery.whereEqualTo("user_id", AVUser.getCurrentUser().getObjectId());
												logQuery.whereEqualTo("download_id", avObjects.get(0).getObjectId());
												logQuery.findInBackground(new FindCallback<AVObject>() {
													
													@Override
													public void done(List<AVObject> logObjects, AVException e) {
														if(e == null && logObjects.size() == 0) {
															AVObject avObject = new AVObject(
																	"DownloadLog");
															avObject.put(
																	"user_id",
																	AVUser.getCurrentUser()
																			.getObjectId());
															avObject.put(
																	"download_id",
																	avObjects.get(
																			0)
																			.getObjectId());
															// The log row's name is copied from the record's
															// title field.
															avObject.put(
																	"name",
																	avObjects.get(
																			0)
																			.get("title"));
															avObject.saveInBackground();
															Toast.makeText(
																	DownloadDetailActivity.this,
																	"下载完成，请返回下载列表查看！",
																	Toast.LENGTH_SHORT)
																	.show();
														}
													}
												});
											} catch (Exception er) {
												// A failure while writing is only printed; the
												// finally block still closes both streams.
												er.printStackTrace();
											} finally {
												// bos is closed first so its buffer is flushed into
												// fos; fos is then closed on its own in case bos was
												// never created.
												if (bos != null) {
													try {
														bos.close();
													} catch (IOException er) {
														er.printStackTrace();
													}
												}
												if (fos != null) {
													try {
														fos.close();
													} catch (IOException er) {
														er.printStackTrace();
													}
												}

											}
										}
									}
								});
							}
						});
					} else {
						// Reached when a log row exists and also when the DownloadLog query fails
						// or returns null.
						progressDialog.dismiss();
						Toast.makeText(DownloadDetailActivity.this,
								"您以下载过该资料，请勿重复下载！", Toast.LENGTH_SHORT).show();
					}
				}
			});
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}
	
	/**
	 * Builds a PendingIntent that views lorberen/<pdfName> as application/pdf. The file does not
	 * need to exist yet, since it is only resolved when tapped. The request code is fixed at 1,
	 * and the caller's flags are passed through unchanged.
	 */
	public PendingIntent getDefaultIntent(int flags){
        // Same lorberen folder the download writes into, joined with the pdfName extra.
        File file_pdf = new File(Environment
				.getExternalStorageDirectory()
				+ "/lorberen/"
				+ pdfName);
		Uri uri = Uri.fromFile(file_pdf);

		Intent intent_pdf = new Intent(Intent.ACTION_VIEW);
		intent_pdf.setDataAndType(uri, "application/pdf");
		intent_pdf.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent= PendingIntent.getActivity(this, 1, intent_pdf, flags);
        return pendingIntent;
    }
}
