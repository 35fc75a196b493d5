/*
 * Builds the VIP tab's layout, whose three rows share one click handler. The handler refuses every
 * tap while MainActivity.vipFlag is 0; otherwise it starts the activity declared for the row's
 * action and slides it in from the right.
 */
package com.lorberen.vip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorberen.R;
import com.lorberen.home.MainActivity;

/**
 * The VIP tab. The pager can also be swiped to it, so each row checks membership as the Me tab's rows do.
 */
public class VipFragment extends Fragment implements View.OnClickListener {

    private RelativeLayout note_relative;
    private RelativeLayout teacher_relative;
    private RelativeLayout download_relative;
    /**
     * Rebuilt on every tap, so no extras from an earlier launch are carried over.
     */
    private Intent intent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.vip_fragment, container, false);

        note_relative = (RelativeLayout) v.findViewById(R.id.note_relative);
        note_relative.setOnClickListener(this);

        teacher_relative = (RelativeLayout) v.findViewById(R.id.teacher_relative);
        teacher_relative.setOnClickListener(this);

        download_relative = (RelativeLayout) v.findViewById(R.id.download_relative);
        download_relative.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        // Checked before the switch, so the single flag gates all three rows alike.
        if (MainActivity.vipFlag == 0) {
            Toast.makeText(getActivity(), "注册会员可以享用该服务!", Toast.LENGTH_SHORT).show();
            return;
        }
        switch (v.getId()) {
            case R.id.note_relative://笔记下载
                intent = new Intent();
                // An implicit action; the activity declaring it in its intent filter is the one
                // that opens.
                intent.setAction("android.intent.action.Note");
                startActivity(intent);
                // Called on the host activity, because the transition applies to the activity's
                // own window.
                getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                break;
            case R.id.teacher_relative://在线教师
                intent = new Intent();
                intent.setAction("android.intent.action.Teacher");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                break;
            case R.id.download_relative://资料下载
                intent = new Intent();
                intent.setAction("android.intent.action.Download");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                break;
        }
    }
}
