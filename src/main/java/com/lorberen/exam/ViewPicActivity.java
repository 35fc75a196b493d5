/*
 * Shows one image in a zoomable view. onCreate reads the "path" extra and, only when it is
 * non-empty, passes it to the shared ImageLoader with the display options from StatusUtils. The
 * back button just closes the screen.
 */
package com.lorberen.exam;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.lorberen.R;
import com.lorberen.util.StatusUtils;
import com.lorberen.util.ZoomImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ViewPicActivity extends Activity{
	private ImageButton mBack;
	private ZoomImageView mZoomImageView;
	private String mImageUri;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_pic);
		mBack = (ImageButton) findViewById(R.id.back);
		mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mZoomImageView = (ZoomImageView) findViewById(R.id.pic);
		mImageUri = getIntent().getStringExtra("path");
		
		// A null or empty "path" skips loading, so the zoom view stays as the layout defines it.
		if(mImageUri != null && mImageUri.length() != 0){
			// displayImage needs a configured loader, so the singleton is initialised with this
			// context's defaults right before the call.
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
			ImageLoader.getInstance().displayImage(mImageUri, mZoomImageView, StatusUtils.normalImageOptions);
		}
	}
	
}
