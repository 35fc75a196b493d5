package com.lorberen.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVUser;
import com.lorberen.R;
import com.lorberen.home.MainActivity;

public class UserFragment extends Fragment implements View.OnClickListener {

    private TextView setting;
    private RelativeLayout progress_relative;
    private RelativeLayout want_do_relative;
    private RelativeLayout wrong_relative;
    private RelativeLayout note_relative;
    private RelativeLayout teacher_relative;
    private RelativeLayout download_relative;
    /**
     * Replaced on every launching click, so it only ever holds the most recently started intent.
     */
    private Intent intent;
    private TextView title;
    private TextView attend;
    private TextView feedback;
    private TextView service;
    private TextView privacy;
    private TextView copyright;
    private TextView join_vip;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View v=inflater.inflate(R.layout.user_fragment,container,false);
        title=(TextView)v.findViewById(R.id.title);
        copyright=(TextView)v.findViewById(R.id.copyright);
        feedback=(TextView)v.findViewById(R.id.feedback);
        service=(TextView)v.findViewById(R.id.service);
        privacy=(TextView)v.findViewById(R.id.privacy);
        copyright.setOnClickListener(this);
        feedback.setOnClickListener(this);
        service.setOnClickListener(this);
        privacy.setOnClickListener(this);

        // Any new clickable item needs both a listener registration here and a matching case in
        // onClick, or its taps do nothing.
        setting=(TextView)v.findViewById(R.id.setting);
        setting.setOnClickListener(this);

        join_vip=(TextView)v.findViewById(R.id.join_vip);
        join_vip.setOnClickListener(this);

        attend=(TextView)v.findViewById(R.id.attend);
        attend.setOnClickListener(this);

        progress_relative=(RelativeLayout)v.findViewById(R.id.progress_relative);
        progress_relative.setOnClickListener(this);

        want_do_relative=(RelativeLayout)v.findViewById(R.id.want_do_relative);
        want_do_relative.setOnClickListener(this);

        wrong_relative=(RelativeLayout)v.findViewById(R.id.wrong_relative);
        wrong_relative.setOnClickListener(this);

        teacher_relative=(RelativeLayout)v.findViewById(R.id.teacher_relative);
        teacher_relative.setOnClickListener(this);

        download_relative=(RelativeLayout)v.findViewById(R.id.download_relative);
        download_relative.setOnClickListener(this);

        note_relative=(RelativeLayout)v.findViewById(R.id.note_relative);
        note_relative.setOnClickListener(this);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {//必须检测一下一开始是否有账号，然后再做赋值，否则程序一启动会崩溃掉
        // With no logged-in user the title keeps whatever text the layout gives it; otherwise it
        // shows the username followed by a greeting.
        if(AVUser.getCurrentUser()!=null)
            title.setText(AVUser.getCurrentUser().getUsername()+"您好");
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // Branches on the id of the tapped view; an id with no case is ignored.
        switch (v.getId()){
            case R.id.setting://设置
                // Settings, progress, want-do, wrong answers, feedback and check-in are gated on a current
                // user. Otherwise they only show a toast.
                if(AVUser.getCurrentUser()!=null){
                    intent=new Intent();
                    intent.setAction("android.intent.action.Setting");
                    startActivity(intent);
                    // The transition call follows startActivity so the new screen slides in from
                    // the right while this one leaves to the left.
                    getActivity().overridePendingTransition(R.anim.enter_from_right,R.anim.exit_to_left);
                }
                else {
                    Toast.makeText(getActivity(),"您需要先注册才能享受该服务！",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.progress_relative://学习进度
                if(AVUser.getCurrentUser()!=null){
                    intent=new Intent();
                    intent.setAction("android.intent.action.Progress");
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.enter_from_right,R.anim.exit_to_left);
                }
                else{
                    Toast.makeText(getActivity(),"您需要先注册才能享受该服务！",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.want_do_relative://我想做的
                if(AVUser.getCurrentUser()!=null){
                    intent=new Intent();
                    intent.setAction("android.intent.action.WantDo");
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.enter_from_right,R.anim.exit_to_left);
                }
                else{
                    Toast.makeText(getActivity(),"您需要先注册才能享受该服务！",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.wrong_relative://错题重做
                if(AVUser.getCurrentUser()!=null){
                    intent=new Intent();
                    intent.setAction("android.intent.action.Wrong");
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.enter_from_right,R.anim.exit_to_left);
                }
                else{
                    Toast.makeText(getActivity(),"您需要先注册才能享受该服务！",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.note_relative://我的笔记
                // vipFlag is a static on MainActivity and zero means not a member; the early
                // return skips both the launch and the animation, and this gate does not check for
                // a logged-in user.
                if(MainActivity.vipFlag==0){
                    Toast.makeText(getActivity(),"注册会员可以享用该服务!",Toast.LENGTH_SHORT).show();
                    return;
                }
                intent=new Intent();
                intent.setAction("android.intent.action.Note");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.enter_from_right,R.anim.exit_to_left);
                break;
            case R.id.teacher_relative://在线教师
                if(MainActivity.vipFlag==0){
                    Toast.makeText(getActivity(),"注册会员可以享用该服务!",Toast.LENGTH_SHORT).show();
                    return;
                }
                intent=new Intent();
                intent.setAction("android.intent.action.Teacher");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.enter_from_right,R.anim.exit_to_left);
                break;
            // Download uses the same membership gate as notes and online teacher.
            case R.id.download_relative:
                if(MainActivity.vipFlag==0){
                    Toast.makeText(getActivity(),"注册会员可以享用该服务!",Toast.LENGTH_SHORT).show();
                    return;
                }
                intent=new Intent();
                intent.setAction("android.intent.action.Download");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.enter_from_right,R.anim.exit_to_left);
                break;
            case R.id.feedback://意见反馈
                // Written as an early return, but it applies the same login check as the settings
                // branch.
                if(AVUser.getCurrentUser()==null){
                    Toast.makeText(getActivity(),"您需要先注册才能享受该服务！",Toast.LENGTH_SHORT).show();
                    return;
                }
                intent=new Intent();
                intent.setAction("android.intent.action.Feedback");
                startActivity(intent);
               getActivity().overridePendingTransition(R.anim.enter_from_right,R.anim.exit_to_left);
                break;
            case R.id.attend://签到
                if(AVUser.getCurrentUser()!=null){
                    intent=new Intent();
                    intent.setAction("android.intent.action.Attend");
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.enter_from_right,R.anim.exit_to_left);
                }
                else{
                    Toast.makeText(getActivity(),"您需要先注册才能享受该服务！",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.join_vip://加入会员
                intent=new Intent();
                intent.setAction("android.intent.action.JoinVip");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.enter_from_right,R.anim.exit_to_left);
                break;
            case R.id.service://服务协议
                intent=new Intent();
                intent.setAction("android.intent.action.Service");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.enter_from_right,R.anim.exit_to_left);
                break;

            case R.id.privacy://隐私协议
                intent=new Intent();
                intent.setAction("android.intent.action.Privacy");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.enter_from_right,R.anim.exit_to_left);
                break;
            case R.id.copyright://版权信息
                intent=new Intent();
                intent.setAction("android.intent.action.Copyright");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.enter_from_right,R.anim.exit_to_left);
                break;

        }
    }
}
