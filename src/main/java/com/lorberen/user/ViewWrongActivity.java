/*
 * Lets a signed-in user page through the questions they answered wrong for one question type and
 * reveal each question's parts on demand. findAVObjects first reads the user's "Wrong" rows for
 * that type and gathers their questionID values. It then loads those objects from the class named
 * by the type and stores them in listRoot. setView renders the entry at index page: it shows only
 * the sections whose fields are non-empty, hides most answer texts and prepares the question's
 * audio. Tapping a section header flips a per-section 0/1 flag, and a background runnable moves
 * the seek bar while audio plays.
 */
package com.lorberen.user;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.lorberen.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ViewWrongActivity extends Activity implements View.OnClickListener {

    private TextView title;
    private String titleParam;
    /**
     * Zero-based index into listRoot of the question on screen; left and right move it, and
     * setView copies it into position.
     */
    private int page = 0;

    private RelativeLayout types_relative;

    private RelativeLayout sound_relative;

    private RelativeLayout sound_text_relative;

    private RelativeLayout paper_relative;

    private RelativeLayout questions_relative;

    private RelativeLayout keys_relative;

    private RelativeLayout details_relative;

    private RelativeLayout others_relative;

    private RelativeLayout translation_relative;

    private RelativeLayout all_relative;

    private RelativeLayout left,right;

    private TextView types, questions, keys, details, others, translations, sound_text;

    private TextView types_title, questions_title, keys_title, details_title, others_title, translations_title, sound_text_title;

    private ImageButton back;

    private ScrollView scroll;

    /**
     * Each flag is 0 for hidden and 1 for shown and flips with (flag + 1) % 2. questions_flag
     * starts at 1 because setView leaves the question text showing, so the first tap hides it.
     * start_flag is 1 while audio plays, and it also keeps the seek-bar runnable looping.
     */
    private int types_flag = 0, questions_flag = 1, keys_flag = 0, details_flag = 0, others_flag = 0, translation_flag = 0, start_flag = 0;

    private ImageView start;

    private SeekBar mSeekBar;

    /**
     * One player is reused for every question: setView resets and reloads it on each page change,
     * and onDestroy releases it.
     */
    private MediaPlayer mediaPlayer;

    private Dialog progressDialog;

    private RelativeLayout sound_title_relative, sound_icon_relative;

    /**
     * Index of the entry setView last rendered; the show-all handler reads its fields from this
     * entry.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_wrong);

        types_relative = (RelativeLayout) findViewById(R.id.types_relative);

        sound_relative = (RelativeLayout) findViewById(R.id.sound_relative);

        sound_text_relative = (RelativeLayout) findViewById(R.id.sound_text_relative);

        paper_relative = (RelativeLayout) findViewById(R.id.paper_relative);

        questions_relative = (RelativeLayout) findViewById(R.id.questions_relative);

        keys_relative = (RelativeLayout) findViewById(R.id.keys_relative);

        details_relative = (RelativeLayout) findViewById(R.id.details_relative);

        others_relative = (RelativeLayout) findViewById(R.id.others_relative);

        translation_relative = (RelativeLayout) findViewById(R.id.translation_relative);

        all_relative = (RelativeLayout) findViewById(R.id.all_relative);

        sound_title_relative = (RelativeLayout) findViewById(R.id.sound_title_relative);

        sound_icon_relative = (RelativeLayout) findViewById(R.id.sound_icon_relative);

        start = (ImageView) findViewById(R.id.start);
        start.setOnClickListener(this);

        mediaPlayer = new MediaPlayer();

        mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek the player. Progress set by the runnable arrives
                // with fromUser false, so it does not seek back into the audio.
                if (fromUser) {
                    // Progress is in milliseconds, because setView sets the bar's max to the
                    // player's duration and the runnable feeds it getCurrentPosition.
                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        types_relative.setOnClickListener(this);

        sound_relative.setOnClickListener(this);

        sound_text_relative.setOnClickListener(this);

        paper_relative.setOnClickListener(this);

        questions_relative.setOnClickListener(this);

        keys_relative.setOnClickListener(this);

        details_relative.setOnClickListener(this);

        others_relative.setOnClickListener(this);

        all_relative.setOnClickListener(this);

        translation_relative.setOnClickListener(this);

        title = (TextView) findViewById(R.id.title);
        titleParam = getIntent().getStringExtra("title").toString();
        title.setText(titleParam);
        // The type extra serves both as the filter on the user's wrong-answer rows and as the name
        // of the class the questions are loaded from.
        type = getIntent().getStringExtra("type").toString();

        types = (TextView) findViewById(R.id.types);

        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);

        keys = (TextView) findViewById(R.id.keys);
        details = (TextView) findViewById(R.id.details);
        others = (TextView) findViewById(R.id.others);
        sound_text = (TextView) findViewById(R.id.sound_text);

        left = (RelativeLayout) findViewById(R.id.left);
        left.setOnClickListener(this);

        right = (RelativeLayout) findViewById(R.id.right);
        right.setOnClickListener(this);

        questions = (TextView) findViewById(R.id.questions);

        translations = (TextView) findViewById(R.id.translations);

        types_title = (TextView) findViewById(R.id.types_title);
        keys_title = (TextView) findViewById(R.id.keys_title);
        details_title = (TextView) findViewById(R.id.details_title);
        others_title = (TextView) findViewById(R.id.others_title);
        translations_title = (TextView) findViewById(R.id.translations_title);
        sound_text_title = (TextView) findViewById(R.id.sound_text_title);
        questions_title = (TextView) findViewById(R.id.questions_title);

        // Starting with an empty list keeps paging and the show-all tap harmless before loading
        // finishes. For example, with size 0 the right-arrow test is 0 < -1, so nothing happens.
        listRoot = new ArrayList<>();

        scroll = (ScrollView) findViewById(R.id.scroll);

        // With no signed-in user nothing is queried, so the list stays empty and the dialog below
        // stays up until the user cancels it.
        if (AVUser.getCurrentUser() != null) {
            findAVObjects();
        }

        progressDialog = ProgressDialog.show(this, "",
                "数据加载中，请稍后...", true);
        progressDialog.setCancelable(true);
    }

    private List<AVObject> listRoot;
    private String type;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.left:
            {
                // page stops at 0. Each accepted step re-renders through setView, which also stops
                // playback and loads the new question's audio.
                if(page>0)
                {
                    page--;
                    try {
                        setView();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case R.id.right:
            {
                // page stops at the last index; for example, with three questions it can reach 2
                // but not 3.
                if(page<listRoot.size()-1)
                {
                    page++;
                    try {
                        setView();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case R.id.back: {
                this.finish();
                break;
            }
            case R.id.types_relative: {

                // types_flag starts at 0 while setView leaves the types text showing. So the first
                // tap sets it to 1 and the text stays visible, and only the second tap hides it.
                types_flag = (types_flag + 1) % 2;
                types.setVisibility(types_flag == 0 ? View.GONE : View.VISIBLE);
                types_title.setVisibility(types_flag == 0 ? View.GONE : View.VISIBLE);

                break;
            }
            case R.id.questions_relative: {
                questions_flag = (questions_flag + 1) % 2;
                questions_title.setVisibility(questions_flag == 0 ? View.GONE : View.VISIBLE);
                questions.setVisibility(questions_flag == 0 ? View.GONE : View.VISIBLE);
                break;
            }
            case R.id.translation_relative: {
                translation_flag = (translation_flag + 1) % 2;
                translations.setVisibility(translation_flag == 0 ? View.GONE : View.VISIBLE);
                translations_title.setVisibility(translation_flag == 0 ? View.GONE : View.VISIBLE);
                break;
            }
            case R.id.keys_relative: {
                keys_flag = (keys_flag + 1) % 2;
                keys_title.setVisibility(keys_flag == 0 ? View.GONE : View.VISIBLE);
                keys.setVisibility(keys_flag == 0 ? View.GONE : View.VISIBLE);
                break;
            }
            case R.id.details_relative: {
                details_flag = (details_flag + 1) % 2;
                details_title.setVisibility(details_flag == 0 ? View.GONE : View.VISIBLE);
                details.setVisibility(details_flag == 0 ? View.GONE : View.VISIBLE);
                break;
            }
            case R.id.others_relative: {
                others_flag = (others_flag + 1) % 2;
                others.setVisibility(others_flag == 0 ? View.GONE : View.VISIBLE);
                others_title.setVisibility(others_flag == 0 ? View.GONE : View.VISIBLE);
                break;
            }
            case R.id.all_relative: {
                // Shows every answer text at once, but shows each title only when the current
                // entry's field is non-empty. The toggle flags are not changed here, so a later
                // tap on a section flips from that section's earlier flag value.
                if (listRoot.size() == 0) break;
                types.setVisibility(View.VISIBLE);
                questions.setVisibility(View.VISIBLE);
                keys.setVisibility(View.VISIBLE);
                details.setVisibility(View.VISIBLE);
                translations.setVisibility(View.VISIBLE);
                others.setVisibility(View.VISIBLE);
                sound_text.setVisibility(View.VISIBLE);

                types_title.setVisibility((listRoot.get(position).getString("types") == null || listRoot.get(position).getString("types").length() == 0) ? View.GONE : View.VISIBLE);
                sound_text_title.setVisibility((listRoot.get(position).getString("tapescripts") == null || listRoot.get(position).getString("tapescripts").length() == 0) ? View.GONE : View.VISIBLE);
                questions_title.setVisibility((listRoot.get(position).getString("questions") == null || listRoot.get(position).getString("questions").length() == 0) ? View.GONE : View.VISIBLE);
                translations_title.setVisibility((listRoot.get(position).getString("translations") == null || listRoot.get(position).getString("translations").length() == 0) ? View.GONE : View.VISIBLE);
                details_title.setVisibility((listRoot.get(position).getString("details") == null || listRoot.get(position).getString("details").length() == 0) ? View.GONE : View.VISIBLE);
                others_title.setVisibility((listRoot.get(position).getString("others") == null || listRoot.get(position).getString("others").length() == 0) ? View.GONE : View.VISIBLE);
                keys_title.setVisibility((listRoot.get(position).getString("keys") == null || listRoot.get(position).getString("keys").length() == 0) ? View.GONE : View.VISIBLE);

                break;
            }
            case R.id.start: {
                // A value of 0 becomes 1 to play, and 1 becomes 0 to pause.
                start_flag = (start_flag + 1) % 2;

                if (start_flag == 1) {
                    start.setImageResource(R.mipmap.pause_icon);
                    mediaPlayer.start();
                    // Each play tap starts a fresh polling thread, which runs until start_flag
                    // next drops to 0.
                    new Thread(runnable).start();
                } else {
                    mediaPlayer.pause();
                    start.setImageResource(R.mipmap.start);
                }

                break;
            }
        }
    }

    // Keeps the seek bar in step with playback while playing
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {

            try {
                // Setting start_flag to 0, in onClick or on paging in setView, ends this loop.
                while (start_flag == 1) {
                    // The bar is updated only while the player reports that it is playing. Once a
                    // track ends, the loop keeps checking without updating the bar until
                    // start_flag changes.
                    if (null != mediaPlayer && mediaPlayer.isPlaying()) {
                        mSeekBar.setProgress(mediaPlayer.getCurrentPosition());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            }

        }

    };

    /**
     * Runs two chained background queries: first the user's "Wrong" rows for this type, then the
     * matching questions. Each query is capped at 1000 rows. Only success of the second query
     * stores the list, dismisses the dialog and renders the first page.
     */
    public void findAVObjects() {

        AVQuery<AVObject> query = new AVQuery<>("Wrong");
        query.whereEqualTo("userID", AVUser.getCurrentUser().getObjectId());
        query.whereEqualTo("type", type);
        query.limit(1000);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                if (e == null) {

                    // Collects the questionID of each wrong-answer row. A question recorded wrong
                    // more than once appears here repeatedly, but whereContainedIn still returns
                    // each matching object only once.
                    List<Object> listID = new ArrayList<>();

                    for (int i = 0; i < avObjects.size(); i++) {
                        listID.add(avObjects.get(i).get("questionID"));
                    }

                    // Load the questions referenced by the wrong-answer records
                    AVQuery<AVObject> avQuery = new AVQuery<>(type);
                    avQuery.whereContainedIn("objectId", listID).limit(1000);
                    avQuery.findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(List<AVObject> avObjects, AVException e) {

                            if (e == null) {
                                // listRoot keeps the order the server returns, which need not
                                // follow listID, so page 0 is whichever question comes back first.
                                listRoot = avObjects;
                                progressDialog.dismiss();

                                try {
                                    setView();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }

                            }
                        }
                    });

                }
            }
        });
    }

    /**
     * Renders the entry at page into the views; the declared IOException is caught inside, around
     * the player setup.
     */
    public void setView() throws IOException {

        position = page;
        // Returns without touching the views when page is outside listRoot, for example when the
        // list is empty.
        if ((position >= listRoot.size()) || position < 0) {
            return;
        }

        // Each section block is shown only when its field is non-null and non-empty, so a question
        // without a translation, for example, has no translation header to tap.
        types_relative.setVisibility((listRoot.get(position).getString("types") == null || listRoot.get(position).getString("types").length() == 0) ? View.GONE : View.VISIBLE);
        // The sound block follows the "sound" field, while the audio controls below follow the
        // "audio_file" attachment.
        sound_relative.setVisibility((listRoot.get(position).getString("sound") == null || listRoot.get(position).getString("sound").length() == 0) ? View.GONE : View.VISIBLE);
        sound_text_relative.setVisibility((listRoot.get(position).getString("tapescripts") == null || listRoot.get(position).getString("tapescripts").length() == 0) ? View.GONE : View.VISIBLE);
        paper_relative.setVisibility((listRoot.get(position).getString("paper") == null || listRoot.get(position).getString("paper").length() == 0) ? View.GONE : View.VISIBLE);
        questions_relative.setVisibility((listRoot.get(position).getString("questions") == null || listRoot.get(position).getString("questions").length() == 0) ? View.GONE : View.VISIBLE);
        keys_relative.setVisibility((listRoot.get(position).getString("keys") == null || listRoot.get(position).getString("keys").length() == 0) ? View.GONE : View.VISIBLE);
        details_relative.setVisibility((listRoot.get(position).getString("details") == null || listRoot.get(position).getString("details").length() == 0) ? View.GONE : View.VISIBLE);
        others_relative.setVisibility((listRoot.get(position).getString("others") == null || listRoot.get(position).getString("others").length() == 0) ? View.GONE : View.VISIBLE);
        translation_relative.setVisibility((listRoot.get(position).getString("translations") == null || listRoot.get(position).getString("translations").length() == 0) ? View.GONE : View.VISIBLE);

        types_title.setVisibility((listRoot.get(position).getString("types") == null || listRoot.get(position).getString("types").length() == 0) ? View.GONE : View.VISIBLE);
        questions_title.setVisibility((listRoot.get(position).getString("questions") == null || listRoot.get(position).getString("questions").length() == 0) ? View.GONE : View.VISIBLE);
        // These four titles use INVISIBLE rather than GONE, so they keep their space in the layout
        // while hidden until their section is opened.
        translations_title.setVisibility(View.INVISIBLE);
        details_title.setVisibility(View.INVISIBLE);
        others_title.setVisibility(View.INVISIBLE);
        keys_title.setVisibility(View.INVISIBLE);

        // Clearing start_flag ends any running seek-bar thread, and the play image is restored, so
        // every new page starts paused.
        start_flag = 0;
        start.setImageResource(R.mipmap.start);
        // A missing attachment becomes an empty string, which the length check below treats as
        // having no audio.
        Uri audioUri = Uri.parse((listRoot.get(position).getAVFile("audio_file") == null) ? "" : listRoot.get(position).getAVFile("audio_file").getUrl());

        if ((audioUri.toString() != null) && audioUri.toString().length() != 0) {
            sound_icon_relative.setVisibility(View.VISIBLE);
            sound_title_relative.setVisibility(View.VISIBLE);
            // reset returns the player to its idle state, which setDataSource requires once the
            // player has been used for an earlier page.
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(ViewWrongActivity.this, audioUri);
                // prepare is synchronous, so the UI thread waits here until the stream is ready.
                // The duration it then reports, in milliseconds, becomes the seek bar's range.
                mediaPlayer.prepare();
                mSeekBar.setMax(mediaPlayer.getDuration());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            sound_icon_relative.setVisibility(View.GONE);
            sound_title_relative.setVisibility(View.GONE);
            // Resetting here keeps the previous page's track from staying loaded for a question
            // that has no audio.
            mediaPlayer.reset();
        }

        types.setText(listRoot.get(position).getString("types"));
        questions.setText(listRoot.get(position).getString("questions"));
        translations.setText(listRoot.get(position).getString("translations"));
        keys.setText(listRoot.get(position).getString("keys"));
        details.setText(listRoot.get(position).getString("details"));
        sound_text.setText(listRoot.get(position).getString("tapescripts"));
        others.setText(listRoot.get(position).getString("others"));

        // The five answer texts start hidden on every page. The types and questions texts are not
        // touched, so they keep whatever visibility earlier taps gave them.
        keys.setVisibility(View.GONE);
        details.setVisibility(View.GONE);
        translations.setVisibility(View.GONE);
        sound_text.setVisibility(View.GONE);
        others.setVisibility(View.GONE);

        // Each new page starts scrolled to the top.
        scroll.fullScroll(ScrollView.FOCUS_UP);
    }

    @Override
    protected void onDestroy() {
        // Frees the player's native resources; the player object cannot be used again after this
        // call.
        mediaPlayer.release();
        super.onDestroy();
    }


}
