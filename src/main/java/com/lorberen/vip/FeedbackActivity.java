/*
 * Collects a title, content and contact from three text fields and saves them as one Feedback
 * record tagged with the current user's objectId. The screen closes with a toast only after the
 * save reports no error; on failure it stays open and nothing is shown.
 */
package com.lorberen.vip;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.lorberen.R;

public class FeedbackActivity extends Activity implements View.OnClickListener{
	
	private EditText title_edit;
	private EditText content_edit;
	private EditText contact_edit;
	private RelativeLayout submit_relative;
	private ImageButton back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.feedback);
		
		back = (ImageButton) this.findViewById(R.id.back);
		back.setOnClickListener(this);
		
		title_edit = (EditText) this.findViewById(R.id.title_edit);
		// The edit fields route their clicks to onClick, where they fall to the default case, so
		// these taps do nothing extra.
		title_edit.setOnClickListener(this);
		
		content_edit = (EditText) this.findViewById(R.id.content_edit);
		content_edit.setOnClickListener(this);
		
		contact_edit = (EditText) this.findViewById(R.id.contact_edit);
		contact_edit.setOnClickListener(this);
		
		submit_relative = (RelativeLayout) this.findViewById(R.id.submit_relative);
		submit_relative.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
	    switch(v.getId())
        {
            case R.id.back:
            	finish();
                break;
            case R.id.submit_relative:
            	AVObject avObject = new AVObject("Feedback");
            	// Requires a logged-in user, since getObjectId is called on getCurrentUser()
            	// directly; empty fields are saved as empty strings.
            	avObject.put("userID", AVUser.getCurrentUser().getObjectId());
            	avObject.put("title", title_edit.getText().toString());
            	avObject.put("contact", contact_edit.getText().toString());
            	avObject.put("content", content_edit.getText().toString());
            	avObject.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            Toast.makeText(FeedbackActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }

                });
                break;
            default:
                break;
        }
	}
}
