/*
 * Shows up to five images attached to one record of the Download class on the cloud backend,
 * chosen by the objectId passed in the launching intent. onCreate binds the five image views and
 * the back button, initializes the shared ImageLoader, then starts an asynchronous query. Its
 * callback reads five file fields from the first match and hands each URL to the loader with the
 * shared display options.
 */
package com.lorberen.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.lorberen.R;
import com.lorberen.util.StatusUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class PreviewActivity extends Activity implements OnClickListener {
	private String objectId;
	private ImageButton back;
	private ImageView image_one, image_two, image_three, image_four,image_five;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);
		objectId = getIntent().getStringExtra("objectId");
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		image_one = (ImageView) findViewById(R.id.image_one);
		image_two = (ImageView) findViewById(R.id.image_two);
		image_three = (ImageView) findViewById(R.id.image_three);
		image_four = (ImageView) findViewById(R.id.image_four);
		image_five = (ImageView) findViewById(R.id.image_five);
		// Must run before the query callback calls displayImage, which uses this same global
		// loader instance.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
				
		AVQuery<AVObject> avQuery = new AVQuery<AVObject>("Download");
		avQuery.whereEqualTo("objectId",objectId);
		avQuery.findInBackground(new FindCallback<AVObject>(){
			public void done(List<AVObject> avObjects, AVException e){
				// On a query error or an empty result nothing is loaded, and the five views keep
				// whatever the layout gives them.
				if(e==null) {
					if(avObjects!=null&&avObjects.size()!=0) {
						// Only the first match is read, and each file field name mirrors the view
						// it fills.
						String url_one = avObjects.get(0).getAVFile("image_one").getUrl();
						String url_two = avObjects.get(0).getAVFile("image_two").getUrl();
						String url_three = avObjects.get(0).getAVFile("image_three").getUrl();
						String url_four = avObjects.get(0).getAVFile("image_four").getUrl();
						String url_five = avObjects.get(0).getAVFile("image_five").getUrl();
						ImageLoader.getInstance().displayImage(url_one, image_one,StatusUtils.normalImageOptions);
						ImageLoader.getInstance().displayImage(url_two, image_two,StatusUtils.normalImageOptions);
						ImageLoader.getInstance().displayImage(url_three, image_three,StatusUtils.normalImageOptions);
						ImageLoader.getInstance().displayImage(url_four, image_four,StatusUtils.normalImageOptions);
						ImageLoader.getInstance().displayImage(url_five, image_five,StatusUtils.normalImageOptions);
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Back closes this screen and returns no result to the caller.
			finish();
			break;
		default:
			break;
		}
	}
}
