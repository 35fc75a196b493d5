/*
 * Lists the signed-in user's notes of one question type and exports them as PDF files into a
 * lorberen folder on external storage. onCreate reads title, type, objectId and two download flags
 * from the launching Intent, then findAVObjects loads the matching Note records into MyAdapter.
 * The two header buttons either build one PDF from all notes of the type (full or partial question
 * fields) or open that PDF, and each row can delete its note or export or open a single-note PDF.
 * Every export is a chain of LeanCloud (AVOS) background queries that shares mBuilder and
 * notification id 102, then stores a done flag remotely: isAllDown or isPartDown on a
 * NoteCategory, downloadFlag on a Note. pdfBaseName, set by each export, picks the file a tap on
 * the notification opens.
 */
package com.lorberen.vip;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FindCallback;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;
import com.lorberen.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NoteDownloadActivity extends Activity implements View.OnClickListener {
	private ImageButton back;
	private MyAdapter myAdapter;
	private TextView title;
	private ListView note_list;
	private String typeParam, titleParam;
	private ProgressDialog progressDialog;
	private TextView all_text,part_text;
	/**
	 * Note text of the row whose download button was clicked last; the single-note export uses it
	 * as the PDF file name.
	 */
	private String mDownloadName;             
	private Intent intent;
	/**
	 * Parallel lists filled together from the same Note, so index j in questionIDs and index j in
	 * noteList belong to one note; both are rebuilt on every header download.
	 */
	private List<String> questionIDs;
	private List<String> noteList;
	/**
	 * pdfBaseName is the PDF name without ".pdf" that getDefaultIntent opens; it stays null until
	 * an export finishes. objectId names the NoteCategory whose flags the header exports update.
	 */
	private String pdfBaseName,objectId;
	/**
	 * 0 means not exported yet, so the matching header button downloads; any other value makes it
	 * open the existing file. Both start from Intent extras and are set to 1 after a finished
	 * export.
	 */
	private int isAllDown=0,isPartDown=0; 
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotificationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.note_download);
		title = (TextView) findViewById(R.id.title);
		// getStringExtra gives null for a missing extra, and toString on it throws. The launching
		// Intent must carry title, type, objectId, isAllDown and isPartDown as strings, and the
		// last two must parse as integers.
		titleParam = getIntent().getStringExtra("title").toString();
		title.setText(titleParam + "笔记下载");
		typeParam = getIntent().getStringExtra("type").toString();
		objectId = getIntent().getStringExtra("objectId").toString();
		isAllDown=Integer.parseInt(getIntent().getStringExtra("isAllDown").toString());
		isPartDown=Integer.parseInt(getIntent().getStringExtra("isPartDown").toString());
		all_text = (TextView) findViewById(R.id.all);
		all_text.setOnClickListener(this);
		// The flag picks the label, so the same button reads as download or as open depending on
		// the state passed in.
		all_text.setText(isAllDown==0?"下载题目全部内容":"打开全部内容");
		part_text=(TextView) findViewById(R.id.part);
		part_text.setOnClickListener(this);
		part_text.setText(isPartDown==0?"仅下载题目中的题":"打开部分内容");
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		// The dialog stays up until the callback in findAVObjects dismisses it; being cancelable
		// lets the user close it earlier.
		progressDialog = ProgressDialog.show(NoteDownloadActivity.this, "", "数据加载中，请稍后...", true);// 生成ProgressDialog
		progressDialog.setCancelable(true);
		myAdapter = new MyAdapter();
		// Starting state for every export notification: an indeterminate bar (0, 0, true). The
		// content intent is rebuilt with getDefaultIntent after each export, once pdfBaseName
		// names the new file.
		mBuilder = new NotificationCompat.Builder(NoteDownloadActivity.this);
		mBuilder.setWhen(System.currentTimeMillis())
		.setContentIntent(getDefaultIntent(0))
		.setPriority(Notification.PRIORITY_DEFAULT)
		.setAutoCancel(true).setOngoing(false)
		.setDefaults(Notification.DEFAULT_ALL)
		.setSmallIcon(R.mipmap.mark_no);
		mBuilder.setContentTitle("正在下载").setContentText("进度:").setTicker("开始下载").setProgress(0, 0, true);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Runs last because its callback uses myAdapter and progressDialog, which must already
		// exist.
		findAVObjects();

	}
	/**
	 * Builds the tap action that opens lorberen/<pdfBaseName>.pdf on external storage in a PDF viewer.
	 * Every call uses request code 1.
	 */
	public PendingIntent getDefaultIntent(int flags){
	
		File file=new File(Environment.getExternalStorageDirectory()+"/lorberen/"+pdfBaseName+".pdf");
		Uri path=Uri.fromFile(file);
		Intent intent=new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(path, "application/pdf");
		// The same Intent shape is repeated inline by the open branches in onClick and getView,
		// which start it directly instead of through a PendingIntent.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent=PendingIntent.getActivity(this, 1, intent, flags);
		return pendingIntent;

	}

	/**
	 * Returns the File for filePath only when its canonical path lies under dirPath, and otherwise
	 * throws FileNotFoundException. File names here come from note text or a type and may contain
	 * "../". For example, "../x.pdf" under "/sdcard/lorberen/" resolves to "/sdcard/x.pdf" and is
	 * refused. The File returned is not canonicalized, and nothing is created on disk.
	 */
	private static File fileInDir(String dirPath, String filePath) throws IOException {
		File file = new File(filePath);
		// The trailing separator keeps a sibling path such as "/sdcard/lorberen2/a.pdf" from
		// passing the prefix test against "/sdcard/lorberen".
		String base = new File(dirPath).getCanonicalPath() + File.separator;
		// getCanonicalPath resolves ".." and symlinks even for a file that does not exist yet, so
		// the check works before the PDF is written.
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new FileNotFoundException(filePath);
		}
		return file;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		case R.id.back:
			finish();
			break;
		case R.id.all:
			// Download branch: notes of this type, then their questions, then one PDF holding
			// every question field plus its note.
			if(isAllDown==0){//下载题目全部内容
				Toast.makeText(NoteDownloadActivity.this, "开始下载！",Toast.LENGTH_SHORT).show();
				// The lists are new on each click, so a repeated download does not append to the
				// previous run's data.
				questionIDs=new ArrayList<String>();
				noteList=new ArrayList<String>();
				AVQuery<AVObject> notesQuery = new AVQuery<AVObject>("Note");
				// AVUser.getCurrentUser() is dereferenced here and in the other queries, so a user
				// must be signed in.
				notesQuery.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
				notesQuery.whereEqualTo("type", typeParam);
				notesQuery.findInBackground(new FindCallback<AVObject>() {
					public void done(List<AVObject> notes, AVException e) {
						// On an error or no notes nothing more happens: there is no notification
						// and no message after the start toast.
						if (e == null && notes != null && notes.size() != 0) {
							for(int j=0;j<notes.size();j++){
								// Every Note must carry questionID and note, since toString is
								// called on both.
								questionIDs.add(notes.get(j).get("questionID").toString());
								noteList.add(notes.get(j).get("note").toString());
							}
							// The query above filters on type equal to typeParam, so noteType
							// equals typeParam. The file written here therefore has the same name
							// the open branch builds from typeParam.
							final String noteType=notes.get(0).get("type").toString();
							// The questions live in a class whose name is the type value, and
							// whereContainedIn fetches all of them in one query by the collected
							// IDs.
							AVQuery<AVObject> query = new AVQuery<AVObject>(notes.get(0).get("type").toString());
							query.whereContainedIn("objectId", questionIDs);
							query.findInBackground(new FindCallback<AVObject>() {
								public void done(final List<AVObject> list, AVException e) {
									if (e == null && list != null && list.size() != 0) {
										// The progress notification is posted only once questions
										// were found.
										mNotificationManager.notify(102, mBuilder.build());
										Document document=new Document();
										// For a type "T" the path ends in lorberen/T_全部内容笔记.pdf.
										// It is passed through fileInDir, which refuses a type
										// that resolves outside the folder.
										String outPath=Environment.getExternalStorageDirectory()+"/lorberen/"+noteType+"_全部内容笔记.pdf";
										// FileOutputStream does not create parent folders, so the
										// folder is made first; mkdirs just returns false when it
										// already exists.
										new File(Environment.getExternalStorageDirectory()+"/lorberen/").mkdirs();
										try {
											PdfWriter.getInstance(document, new FileOutputStream(fileInDir(Environment.getExternalStorageDirectory()+"/lorberen/", outPath)));
											// STSong-Light with UniGB-UCS2-H is an iText CJK font
											// that is not embedded, so the Chinese text can be
											// drawn without a font file in the app.
											BaseFont baseFont=BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
											Font fontChinese=new Font(baseFont,12,Font.NORMAL);
											document.open();
											for(int i=0;i<list.size();i++){
												String questions,keys,others,types,translations,details;
												// A missing field becomes "", so every Paragraph
												// gets a non-null string.
												if(list.get(i).get("questions")==null){
													questions="";
												}else{
													questions=list.get(i).get("questions").toString();
												}
												if(list.get(i).get("keys")==null){
													keys="";
												}else{
													keys=list.get(i).get("keys").toString();
												}
												if(list.get(i).get("others")==null){
													others="";
												}else{
													others=list.get(i).get("others").toString();
												}
												if(list.get(i).get("types")==null){
													types="";
												}else{
													types=list.get(i).get("types").toString();
												}
												if(list.get(i).get("translations")==null){
													translations="";
												}else{
													translations=list.get(i).get("translations").toString();
												}
												if(list.get(i).get("details")==null){
													details="";
												}else{
													details=list.get(i).get("details").toString();
												}
												File mydir=new File(Environment.getExternalStorageDirectory()+"/lorberen/");
												if(!mydir.exists()){
													mydir.mkdirs();
												}
												document.add(new Paragraph("笔记",fontChinese));
												// Maps each question back to its note through the
												// parallel lists. Example: questionIDs [q1, q2] and
												// noteList [n1, n2]; the question with objectId q2
												// gives index 1 and prints n2. indexOf returns the
												// first match, so when two notes share a question,
												// only the first note's text is printed.
												document.add(new Paragraph(noteList.get(questionIDs.indexOf(list.get(i).getObjectId())),fontChinese));
												document.add(new Paragraph(questions,fontChinese));
												document.add(new Paragraph("答案",fontChinese));
												document.add(new Paragraph(keys,fontChinese));
												document.add(new Paragraph("    ",fontChinese));
												document.add(new Paragraph(others,fontChinese));
												document.add(new Paragraph("题类",fontChinese));
												document.add(new Paragraph(types,fontChinese));
												document.add(new Paragraph("翻译",fontChinese));
												document.add(new Paragraph(translations,fontChinese));
												document.add(new Paragraph("详解",fontChinese));
												document.add(new Paragraph(details,fontChinese));
												document.add(new Paragraph("   ",fontChinese));
												document.add(new Paragraph("   ",fontChinese));
											}
										} catch (FileNotFoundException e1) {
											e1.printStackTrace();
											return;
										} catch (IOException e1) {
											e1.printStackTrace();
											return;
										} catch (DocumentException e1) {
											e1.printStackTrace();
											return;
										}
										// close completes the PDF, so the flag and label below
										// change only after the file is finished.
										document.close();
										// Flips the button to open mode locally; the NoteCategory
										// update below stores the same flag remotely.
										isAllDown = 1;
										pdfBaseName = noteType+"_全部内容笔记";
										all_text.setText("打开全部内容");
										Toast.makeText(NoteDownloadActivity.this, "下载完成",
												Toast.LENGTH_SHORT).show();
										// Sets isAllDown to 1 on the NoteCategory whose objectId
										// came in the launching Intent; a failed lookup is
										// silently ignored.
										AVQuery<AVObject> query = new AVQuery<AVObject>("NoteCategory");
										query.whereEqualTo("objectId", objectId);
										query.findInBackground(new FindCallback<AVObject>() {
											@Override
											public void done(List<AVObject> list, AVException e) {
												if (e == null && list != null && list.size() != 0) {
													list.get(0).put("isAllDown", 1);
													list.get(0).saveInBackground();
												}
											}
										});
										// The content intent is rebuilt after pdfBaseName is set
										// so a tap opens the new file; reusing id 102 replaces the
										// in-progress notification.
										mBuilder.setContentText("下载完成")
										.setContentIntent(getDefaultIntent(0))
										.setContentTitle("下载完成") // 设置下载的标题
										.setProgress(0, 0, false);// 设置进度条
										mNotificationManager.notify(102, mBuilder.build());
									}
								}
							});
						}
					}

				});


			}else{//打开全部内容
				// Rebuilds the name from typeParam, which matches the name written by the download
				// branch. startActivity throws ActivityNotFoundException when no app handles
				// application/pdf.
				File file=new File(Environment.getExternalStorageDirectory()+"/lorberen/"+typeParam+"_全部内容笔记.pdf");
				Uri path=Uri.fromFile(file);
				Intent intent=new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(path, "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			break;
		case R.id.part:
			// Same chain as the full download, but the PDF holds only the questions and others
			// fields with the note, and the flag updated is isPartDown.
			if(isPartDown==0){//下载题目部分内容
				Toast.makeText(NoteDownloadActivity.this, "开始下载！",Toast.LENGTH_SHORT).show();
				questionIDs=new ArrayList<String>();
				noteList=new ArrayList<String>();
				AVQuery<AVObject> notesQuery = new AVQuery<AVObject>("Note");
				notesQuery.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
				notesQuery.whereEqualTo("type", typeParam);
				notesQuery.findInBackground(new FindCallback<AVObject>() {
					public void done(List<AVObject> notes, AVException e) {
						if (e == null && notes != null && notes.size() != 0) {
							for(int j=0;j<notes.size();j++){
								questionIDs.add(notes.get(j).get("questionID").toString());
								noteList.add(notes.get(j).get("note").toString());
							}
							// The Note query filters on typeParam, so noteType equals typeParam,
							// and the file name matches the one the open branch builds.
							final String noteType=notes.get(0).get("type").toString();
							AVQuery<AVObject> query = new AVQuery<AVObject>(notes.get(0).get("type").toString());
							query.whereContainedIn("objectId", questionIDs);
							query.findInBackground(new FindCallback<AVObject>() {
								public void done(List<AVObject> list, AVException e) {
									if (e == null && list != null && list.size() != 0) {
										mNotificationManager.notify(102, mBuilder.build());
										Document document=new Document();
										// The partial suffix keeps this file apart from the
										// full-content PDF of the same type.
										String outPath=Environment.getExternalStorageDirectory()+"/lorberen/"+noteType+"_部分内容笔记.pdf";
										new File(Environment.getExternalStorageDirectory()+"/lorberen/").mkdirs();
										try {
											PdfWriter.getInstance(document, new FileOutputStream(fileInDir(Environment.getExternalStorageDirectory()+"/lorberen/", outPath)));
											BaseFont baseFont=BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
											Font fontChinese=new Font(baseFont,12,Font.NORMAL);
											document.open();
											for(int i=0;i<list.size();i++){
												String questions,others,types;
												if(list.get(i).get("questions")==null){
													questions="";
												}else{
													questions=list.get(i).get("questions").toString();
												}
												if(list.get(i).get("others")==null){
													others="";
												}else{
													others=list.get(i).get("others").toString();
												}
												if(list.get(i).get("types")==null){
													types="";
												}else{
													types=list.get(i).get("types").toString();
												}
												File mydir=new File(Environment.getExternalStorageDirectory()+"/lorberen/");
												if(!mydir.exists()){
													mydir.mkdirs();
												}
												document.add(new Paragraph("笔记",fontChinese));
												// Same parallel-list lookup as the full export: the
												// question's objectId gives the index of its note in
												// noteList.
												document.add(new Paragraph(noteList.get(questionIDs.indexOf(list.get(i).getObjectId())),fontChinese));
												document.add(new Paragraph(questions,fontChinese));
												document.add(new Paragraph("    ",fontChinese));
												document.add(new Paragraph(others,fontChinese));
												document.add(new Paragraph("   ",fontChinese));
												document.add(new Paragraph("   ",fontChinese));
											}
										} catch (FileNotFoundException e1) {
											e1.printStackTrace();
											return;
										} catch (IOException e1) {
											e1.printStackTrace();
											return;
										} catch (DocumentException e1) {
											e1.printStackTrace();
											return;
										}
										document.close();
										isPartDown = 1;
										pdfBaseName = noteType+"_部分内容笔记";
										// Unlike the full export, the remote isPartDown update is
										// queued before the label and toast change; both happen in
										// the same callback.
										AVQuery<AVObject> query = new AVQuery<AVObject>("NoteCategory");
										query.whereEqualTo("objectId", objectId);
										query.findInBackground(new FindCallback<AVObject>() {
											@Override
											public void done(List<AVObject> list, AVException e) {
												if (e == null && list != null && list.size() != 0) {
													list.get(0).put("isPartDown", 1);
													list.get(0).saveInBackground();
												}
											}
										});
										part_text.setText("打开部分内容");
										Toast.makeText(NoteDownloadActivity.this, "下载完成",
												Toast.LENGTH_SHORT).show();
										mBuilder.setContentText("下载完成")
										.setContentIntent(getDefaultIntent(0))
										.setContentTitle("下载完成") // 设置下载的标题
										.setProgress(0, 0, false);// 设置进度条
										mNotificationManager.notify(102, mBuilder.build());
									}
								}
							});
						}
					}

				});


			}else{//打开部分内容
				// Opens the partial PDF by the name built from typeParam, without checking that
				// the file exists.
				File file=new File(Environment.getExternalStorageDirectory()+"/lorberen/"+typeParam+"_部分内容笔记.pdf");
				Uri path=Uri.fromFile(file);
				Intent intent=new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(path, "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			break;
		}
	}

	/**
	 * 刷新函数
	 */
	public void findAVObjects() {

		// Reloads the user's notes of typeParam; it runs at startup, after a row delete and after
		// a single-note export, so the rows and their download labels follow the server.
		AVQuery<AVObject> query = new AVQuery<AVObject>("Note");
		query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
		query.whereEqualTo("type", typeParam);
		query.findInBackground(new FindCallback<AVObject>() {
			public void done(List<AVObject> list, AVException e) {
				// The error is not checked. A null list keeps the adapter's old data, and the
				// dialog is dismissed in both cases.
				if (list != null) {
					myAdapter.setList(list);
					// The ListView lookup, adapter and item listener are set again on every
					// refresh.
					note_list = (ListView) findViewById(R.id.note_list);
					note_list.setAdapter(myAdapter);
					myAdapter.notifyDataSetChanged();
					note_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
							// Opens the note through the custom action
							// "android.intent.action.ViewNote" with viewType 2. The item must
							// carry name, type, questionID and note; unlike getView, there is no
							// fallback for a missing name.
							AVObject item = (AVObject)adapter.getItemAtPosition(position);
							intent = new Intent();
							intent.putExtra("title", item.get("name").toString());
							intent.putExtra("type", item.get("type").toString());
							intent.putExtra("questionID", item.get("questionID").toString());
							intent.putExtra("note", item.get("note").toString());
							intent.putExtra("viewType", 2);
							intent.setAction("android.intent.action.ViewNote");
							startActivity(intent);
						}
					});
				}
				progressDialog.dismiss();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Adapter over the current Note list. setList must be called before the ListView asks for the
	 * count, since getCount dereferences list; findAVObjects sets the list before attaching the
	 * adapter.
	 */
	public class MyAdapter extends BaseAdapter {
		List<AVObject> list;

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
			// The position serves as the id, so ids are not stable across refreshes.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so each row gets
			// fresh listeners bound to its own position.
			View view = LayoutInflater.from(NoteDownloadActivity.this).inflate(R.layout.note_download_item, null);
			TextView title = (TextView) view.findViewById(R.id.title);
			TextView note = (TextView) view.findViewById(R.id.note);
			ImageView mark = (ImageView) view.findViewById(R.id.mark);
			// Deleting a note takes three steps: remove the Note matching the user and this row's
			// objectId, refresh the list, then lower note_num on the user's NoteCategory of this
			// type.
			mark.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AVQuery<AVObject> query = new AVQuery<AVObject>("Note");
					query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
					query.whereEqualTo("objectId", list.get(position).getObjectId());
					query.deleteAllInBackground(new DeleteCallback() {
						public void done(AVException e) {
							if (e == null) {
								findAVObjects();
								Toast.makeText(NoteDownloadActivity.this, "删除笔记成功！",
										Toast.LENGTH_SHORT).show();
								AVQuery<AVObject> query = new AVQuery<AVObject>("NoteCategory");
								query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
								query.whereEqualTo("type", typeParam);
								query.findInBackground(new FindCallback<AVObject>() {
									public void done(List<AVObject> list, AVException e) {
										// list.size() is called whenever e is null, so the query
										// must return a list on success.
										if (e == null && list.size() != 0) {
											int num = list.get(0).getInt("note_num");
											// Example: note_num 3 is saved as 2; with note_num 1
											// or lower the category record is deleted instead.
											if(num<=1){
												list.get(0).deleteInBackground();
												list.get(0).saveInBackground();
											}else{
												list.get(0).put("note_num", num - 1);
												list.get(0).saveInBackground();
											}

										}
									}
								});
							}
						}
					});
				}
			});

			note.setText(list.get(position).get("note").toString());
			// Captured at bind time so the PDF body uses the note text shown in this row.
			final String noteParam=list.get(position).get("note").toString();
			title.setText(list.get(position).get("name") == null ? "笔记" : list.get(position).get("name").toString());
			final TextView download=(TextView) view.findViewById(R.id.download);
			// 0 selects the download label and action; any other value opens the file named after
			// the note text.
			final int downloadFlag=list.get(position).getInt("downloadFlag");
			if(downloadFlag==0){
				download.setText("点击下载");
			}else{
				download.setText("打开文件");
			}
			download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The note text becomes the file name. Example: note "abc" is written to
					// lorberen/abc.pdf, and fileInDir refuses text that resolves outside that
					// folder.
					mDownloadName=list.get(position).get("note").toString();
					if(downloadFlag==0){
						mNotificationManager.notify(102, mBuilder.build());
						String type=list.get(position).get("type").toString();
						// As in the header exports, the question class is named by the note's type
						// and the record is looked up by its questionID.
						AVQuery<AVObject> query = new AVQuery<AVObject>(type);
						final String questionId=list.get(position).get("questionID").toString();
						query.whereEqualTo("objectId", questionId);
						query.findInBackground(new FindCallback<AVObject>() {
							public void done(List<AVObject> list, AVException e) {
								// Only a non-null, non-empty list is checked; an empty result does
								// nothing and leaves the notification in its in-progress state.
								if (list!= null && list.size() != 0) {
									String questions,keys,others,types,translations,details;
									if(list.get(0).get("questions")==null){
										questions="";
									}else{
										questions=list.get(0).get("questions").toString();
									}
									if(list.get(0).get("keys")==null){
										keys="";
									}else{
										keys=list.get(0).get("keys").toString();
									}
									if(list.get(0).get("others")==null){
										others="";
									}else{
										others=list.get(0).get("others").toString();
									}
									if(list.get(0).get("types")==null){
										types="";
									}else{
										types=list.get(0).get("types").toString();
									}
									if(list.get(0).get("translations")==null){
										translations="";
									}else{
										translations=list.get(0).get("translations").toString();
									}
									if(list.get(0).get("details")==null){
										details="";
									}else{
										details=list.get(0).get("details").toString();
									}
									// Set before writing so the getDefaultIntent call below points
									// the notification at this file.
									NoteDownloadActivity.this.pdfBaseName=mDownloadName;
									Document document=new Document();
									File mydir=new File(Environment.getExternalStorageDirectory()+"/lorberen/");
									if(!mydir.exists()){
										mydir.mkdirs();
									}
									String outPath=Environment.getExternalStorageDirectory()+"/lorberen/"+mDownloadName+".pdf";
									try {
										PdfWriter.getInstance(document, new FileOutputStream(fileInDir(Environment.getExternalStorageDirectory()+"/lorberen/", outPath)));
										document.open();
										BaseFont baseFont=BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
										Font fontChinese=new Font(baseFont,12,Font.NORMAL);
										document.add(new Paragraph("问题",fontChinese));
										document.add(new Paragraph(questions,fontChinese));
										document.add(new Paragraph("答案",fontChinese));
										document.add(new Paragraph(keys,fontChinese));
										document.add(new Paragraph("其他",fontChinese));
										document.add(new Paragraph(others,fontChinese));
										document.add(new Paragraph("题类",fontChinese));
										document.add(new Paragraph(types,fontChinese));
										document.add(new Paragraph("翻译",fontChinese));
										document.add(new Paragraph(translations,fontChinese));
										document.add(new Paragraph("详解",fontChinese));
										document.add(new Paragraph(details,fontChinese));
										// The user's note goes last, after every question field.
										document.add(new Paragraph("笔记",fontChinese));
										document.add(new Paragraph(noteParam,fontChinese));
										document.close();
										Toast.makeText(NoteDownloadActivity.this, "下载完成",
												Toast.LENGTH_SHORT).show();
										mBuilder.setContentText("下载完成")
										.setContentIntent(getDefaultIntent(0))
										.setContentTitle("下载完成") // 设置下载的标题
										.setProgress(0, 0, false);// 设置进度条
										mNotificationManager.notify(102, mBuilder.build());
										// Marks the first Note of this user with this questionID
										// as downloaded, then refreshes so the row's label
										// switches to open.
										AVQuery<AVObject> query = new AVQuery<AVObject>("Note");
										query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
										query.whereEqualTo("questionID", questionId);
										query.findInBackground(new FindCallback<AVObject>() {
											@Override
											public void done(List<AVObject> list, AVException e) {
												if (e == null && list.size() != 0) {
													Log.e("test", "Join in find method");
													list.get(0).put("downloadFlag", 1);
													list.get(0).saveInBackground();
													findAVObjects();
												}
											}
										});
									} catch (DocumentException e1) {
										e1.printStackTrace();
									} catch (FileNotFoundException e1) {
										e1.printStackTrace();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
								}
							}
						});
					}else{
						// Opens the file by the row's current note text, the same name the export
						// above wrote to.
						File file=new File(Environment.getExternalStorageDirectory()+"/lorberen/"+list.get(position).get("note").toString()+".pdf");
						Uri path=Uri.fromFile(file);
						Intent intent=new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(path, "application/pdf");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}
			});
			return view;
		}

		/**
		 * Only replaces the reference; the caller must call notifyDataSetChanged to redraw.
		 */
		public void setList(List<AVObject> list) {
			this.list = list;
		}
	}

}
