/*
 * Shows a three-row first-level menu (inland_exam, foreign_exam, practical_english) in linear_one
 * and swaps it for one of three panels, relative_two, relative_three or relative_four, after a
 * short view animation. onCreateView binds every row and panel and makes this fragment their click
 * listener. It also builds four Animation objects whose end listeners decide which panel ends up
 * visible. onClick is the single click handler: item rows either start a detail screen by action
 * string or show a toast. Navigation rows only start animations and leave the panel switch to
 * those listeners. Container visibility is the only state the handlers share, and each end handler
 * sets all four containers at once.
 */
package com.lorberen.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorberen.R;

/**
 * [展示分类列表的Fragment]
 */
public class HomeFragment extends Fragment implements View.OnClickListener
{
    
    
    /**
     * Reassigned with a new Intent by every launching case in onClick just before startActivity,
     * so it carries nothing from one click to the next.
     */
    private Intent intent;
    
    /**
     * First-level rows; clicking one animates the other two and never the clicked row itself.
     */
    private RelativeLayout inland_exam, foreign_exam, practical_english;
    
    /**
     * Separators hidden as soon as any transition starts; no code in this class makes them visible
     * again.
     */
    private View line_up, line_down;
    
    /**
     * Rows grouped under relative_two in onClick; each replays the foreign or practical
     * first-level transition.
     */
    private RelativeLayout foreign_exam_two, practical_english_two;
    
    /**
     * Items that open the ExamInlandDetail action, each with its own title and type extras.
     */
    private RelativeLayout cet4, cet6, tem4, tem8, bec, kaoyan, zhicheng;
    
    /**
     * Rows grouped under relative_three in onClick; they replay the inland and practical
     * transitions.
     */
    private RelativeLayout inland_exam_three, practical_english_three;
    
    /**
     * Items that open the ExamForeignDetail action; toefl is bound from R.id.tofel, the same id
     * its click case matches.
     */
    private RelativeLayout ielts, toefl, gre, gmat, sat, act, ssat, bft;
    
    /**
     * Rows grouped under relative_four in onClick; they replay the foreign and inland transitions.
     */
    private RelativeLayout foreign_exam_four, inland_exam_four;
    
    /**
     * Rows whose click only shows the same short toast and opens nothing.
     */
    private RelativeLayout learn, tips, read, skill;
    
    /**
     * Panels that all start GONE; after any end handler runs, at most one of them is VISIBLE.
     */
    private RelativeLayout relative_two, relative_three, relative_four;
    
    /**
     * Holds the first-level menu; visible at start and made visible again whenever a panel row
     * restarts a transition.
     */
    private LinearLayout linear_one;
    
    /**
     * inlandAnimation ends on relative_two, practicalAnimation on relative_four, and
     * foreignUpAnimation on relative_three. foreignDownAnimation has no listener and never switches
     * panels.
     */
    private Animation inlandAnimation, practicalAnimation, foreignDownAnimation, foreignUpAnimation;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View rootView = inflater.inflate(R.layout.home_fragment, container,
                false);
        
        inland_exam = (RelativeLayout) rootView
                .findViewById(R.id.inland_exam);
        foreign_exam = (RelativeLayout) rootView
                .findViewById(R.id.foreign_exam);
        practical_english = (RelativeLayout) rootView
                .findViewById(R.id.practical_english);
        line_up = rootView.findViewById(R.id.line_up);
        line_down = rootView.findViewById(R.id.line_down);
        // Every clickable row shares this fragment as listener, and onClick tells them apart only
        // by view id.
        inland_exam.setOnClickListener(this);
        foreign_exam.setOnClickListener(this);
        practical_english.setOnClickListener(this);
        
        foreign_exam_two = (RelativeLayout) rootView
                .findViewById(R.id.foreign_exam_two);
        practical_english_two = (RelativeLayout) rootView
                .findViewById(R.id.practical_english_two);
        foreign_exam_two.setOnClickListener(this);
        practical_english_two.setOnClickListener(this);
        
        cet4 = (RelativeLayout) rootView.findViewById(R.id.cet4);
        cet6 = (RelativeLayout) rootView.findViewById(R.id.cet6);
        tem4 = (RelativeLayout) rootView.findViewById(R.id.tem4);
        tem8 = (RelativeLayout) rootView.findViewById(R.id.tem8);
        bec = (RelativeLayout) rootView.findViewById(R.id.bec);
        kaoyan = (RelativeLayout) rootView.findViewById(R.id.kaoyan);
        zhicheng = (RelativeLayout) rootView.findViewById(R.id.zhicheng);
        cet4.setOnClickListener(this);
        cet6.setOnClickListener(this);
        tem4.setOnClickListener(this);
        tem8.setOnClickListener(this);
        bec.setOnClickListener(this);
        kaoyan.setOnClickListener(this);
        zhicheng.setOnClickListener(this);
        
        inland_exam_three = (RelativeLayout) rootView
                .findViewById(R.id.inland_exam_three);
        practical_english_three = (RelativeLayout) rootView
                .findViewById(R.id.practical_english_three);
        inland_exam_three.setOnClickListener(this);
        practical_english_three.setOnClickListener(this);
        
        ielts = (RelativeLayout) rootView.findViewById(R.id.ielts);
        // The layout id is spelled tofel, and onClick's case uses that same id, so both must
        // change together.
        toefl = (RelativeLayout) rootView.findViewById(R.id.tofel);
        gre = (RelativeLayout) rootView.findViewById(R.id.gre);
        gmat = (RelativeLayout) rootView.findViewById(R.id.gmat);
        sat = (RelativeLayout) rootView.findViewById(R.id.sat);
        act = (RelativeLayout) rootView.findViewById(R.id.act);
        ssat = (RelativeLayout) rootView.findViewById(R.id.ssat);
        bft = (RelativeLayout) rootView.findViewById(R.id.bft);
        ielts.setOnClickListener(this);
        toefl.setOnClickListener(this);
        gre.setOnClickListener(this);
        gmat.setOnClickListener(this);
        sat.setOnClickListener(this);
        act.setOnClickListener(this);
        ssat.setOnClickListener(this);
        bft.setOnClickListener(this);
        
        foreign_exam_four = (RelativeLayout) rootView
                .findViewById(R.id.foreign_exam_four);
        inland_exam_four = (RelativeLayout) rootView
                .findViewById(R.id.inland_exam_four);
        foreign_exam_four.setOnClickListener(this);
        inland_exam_four.setOnClickListener(this);
        
        learn = (RelativeLayout) rootView.findViewById(R.id.learn);
        tips = (RelativeLayout) rootView.findViewById(R.id.tips);
        read = (RelativeLayout) rootView.findViewById(R.id.read);
        skill = (RelativeLayout) rootView.findViewById(R.id.skill);
        learn.setOnClickListener(this);
        tips.setOnClickListener(this);
        read.setOnClickListener(this);
        skill.setOnClickListener(this);
        
        relative_two = (RelativeLayout) rootView
                .findViewById(R.id.relative_two);
        relative_three = (RelativeLayout) rootView
                .findViewById(R.id.relative_three);
        relative_four = (RelativeLayout) rootView
                .findViewById(R.id.relative_four);
        linear_one = (LinearLayout) rootView.findViewById(R.id.linear_one);
        
        // Start state: only the first-level menu shows, and GONE also drops the panels from layout
        // so they take no space.
        relative_two.setVisibility(View.GONE);
        relative_three.setVisibility(View.GONE);
        relative_four.setVisibility(View.GONE);
        linear_one.setVisibility(View.VISIBLE);
        
        // getActivity() is non-null here because onCreateView runs only while the fragment is
        // attached. The click that starts this animation does not switch panels; this listener
        // does.
        inlandAnimation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.enter_from_up);
        inlandAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            
            @Override
            public void onAnimationStart(Animation animation)
            {
            
            }
            
            @Override
            public void onAnimationRepeat(Animation animation)
            {
            
            }
            
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Sets all four containers instead of toggling one, so the result is the same
                // whichever panel was showing before, for instance relative_three after a foreign
                // transition.
                linear_one.setVisibility(View.GONE);
                relative_two.setVisibility(View.VISIBLE);
                relative_three.setVisibility(View.GONE);
                relative_four.setVisibility(View.GONE);
            }
        });
        
        // Shared by every practical transition: from practical_english, practical_english_two and
        // practical_english_three.
        practicalAnimation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.enter_from_down);
        practicalAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            
            @Override
            public void onAnimationStart(Animation animation)
            {
            
            }
            
            @Override
            public void onAnimationRepeat(Animation animation)
            {
            
            }
            
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // After this handler relative_four is the only visible container.
                linear_one.setVisibility(View.GONE);
                relative_two.setVisibility(View.GONE);
                relative_three.setVisibility(View.GONE);
                relative_four.setVisibility(View.VISIBLE);
            }
        });
        
        // No listener on purpose: in the foreign transition it runs beside foreignUpAnimation, which
        // alone switches the panel, so the switch happens only once.
        foreignDownAnimation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.enter_from_down);
        
        // Same resource as inlandAnimation but a separate instance with its own listener, so the
        // foreign transition lands on relative_three rather than relative_two.
        foreignUpAnimation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.enter_from_up);
        foreignUpAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            
            @Override
            public void onAnimationStart(Animation animation)
            {
            
            }
            
            @Override
            public void onAnimationRepeat(Animation animation)
            {
            
            }
            
            @Override
            public void onAnimationEnd(Animation animation)
            {
                linear_one.setVisibility(View.GONE);
                relative_two.setVisibility(View.GONE);
                relative_three.setVisibility(View.VISIBLE);
                relative_four.setVisibility(View.GONE);
            }
        });
        
        return rootView;
    }
    
    /**
     * These lifecycle overrides only call super; nothing is saved or restored, and onCreateView
     * resets all container visibility whenever the view is rebuilt.
     */
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
    }
    
    @Override
    public void onClick(View v)
    {
        // Dispatches on view id; an id with no case reaches default and does nothing.
        switch (v.getId())
        {
            // Foreign items share one pattern: a new implicit Intent with the ExamForeignDetail
            // action and title and type extras. It is resolved by the action string, not by a
            // class.
            case R.id.ielts:
                intent = new Intent();
                intent.setAction("android.intent.action.ExamForeignDetail");
                intent.putExtra("title", "IELTS");
                intent.putExtra("type", "IELTS");
                startActivity(intent);
                break;
            // Title and type differ in this case: title is "TOFEL" and type is "TOEFL", so a
            // receiver keyed on type gets TOEFL.
            case R.id.tofel:
                intent = new Intent();
                intent.setAction("android.intent.action.ExamForeignDetail");
                intent.putExtra("title", "TOFEL");
                intent.putExtra("type", "TOEFL");
                startActivity(intent);
                break;
            case R.id.gre:
                intent = new Intent();
                intent.setAction("android.intent.action.ExamForeignDetail");
                intent.putExtra("title", "GRE");
                intent.putExtra("type", "GRE");
                startActivity(intent);
                break;
            case R.id.gmat:
                intent = new Intent();
                intent.setAction("android.intent.action.ExamForeignDetail");
                intent.putExtra("title", "GMAT");
                intent.putExtra("type", "GMAT");
                startActivity(intent);
                break;
            case R.id.sat:
                intent = new Intent();
                intent.setAction("android.intent.action.ExamForeignDetail");
                intent.putExtra("title", "SAT");
                intent.putExtra("type", "SAT");
                startActivity(intent);
                break;
            case R.id.act:
                intent = new Intent();
                intent.setAction("android.intent.action.ExamForeignDetail");
                intent.putExtra("title", "ACT");
                intent.putExtra("type", "ACT");
                startActivity(intent);
                break;
            case R.id.ssat:
                intent = new Intent();
                intent.setAction("android.intent.action.ExamForeignDetail");
                intent.putExtra("title", "SSAT");
                intent.putExtra("type", "SSAT");
                startActivity(intent);
                break;
            
            case R.id.bft:
                intent = new Intent();
                intent.setAction("android.intent.action.ExamForeignDetail");
                intent.putExtra("title", "BFT");
                intent.putExtra("type", "BFT");
                startActivity(intent);
                break;
            // Inland items use the ExamInlandDetail action; title puts the exam code next to
            // Chinese text, while type is a short code such as CET4.
            case R.id.cet4:
                intent = new Intent();
                intent.setAction("android.intent.action.ExamInlandDetail");
                intent.putExtra("title", "CET 4 大学英语四级");
                intent.putExtra("type", "CET4");
                startActivity(intent);
                break;
            case R.id.cet6:
                intent = new Intent();
                intent.setAction("android.intent.action.ExamInlandDetail");
                intent.putExtra("title", "CET 6 大学英语六级");
                intent.putExtra("type", "CET6");
                startActivity(intent);
                break;
            case R.id.tem4:
                intent = new Intent();
                intent.setAction("android.intent.action.ExamInlandDetail");
                intent.putExtra("title", "TEM 4 英语专业四级");
                intent.putExtra("type", "TEM4");
                startActivity(intent);
                break;
            case R.id.tem8:
                intent = new Intent();
                intent.setAction("android.intent.action.ExamInlandDetail");
                intent.putExtra("title", "TEM 8 大学专业八级");
                intent.putExtra("type", "TEM8");
                startActivity(intent);
                break;
            case R.id.bec:
                intent = new Intent();
                intent.setAction("android.intent.action.ExamInlandDetail");
                intent.putExtra("title", "BEC 剑桥商务英语");
                intent.putExtra("type", "BEC");
                startActivity(intent);
                break;
            // Type codes need not match the view id: kaoyan sends GET and zhicheng sends PRO.
            case R.id.kaoyan:
                intent = new Intent();
                intent.setAction("android.intent.action.ExamInlandDetail");
                intent.putExtra("title", "考研英语");
                intent.putExtra("type", "GET");
                startActivity(intent);
                break;
            case R.id.zhicheng:
                intent = new Intent();
                intent.setAction("android.intent.action.ExamInlandDetail");
                intent.putExtra("title", "职称英语");
                intent.putExtra("type", "PRO");
                startActivity(intent);
                break;
            case R.id.learn:
                Toast.makeText(getActivity(), "暂时无内容，敬请期待！", Toast.LENGTH_SHORT).show();
                break;
            case R.id.tips:
                Toast.makeText(getActivity(), "暂时无内容，敬请期待！", Toast.LENGTH_SHORT).show();
                break;
            case R.id.read:
                Toast.makeText(getActivity(), "暂时无内容，敬请期待！", Toast.LENGTH_SHORT).show();
                break;
            case R.id.skill:
                Toast.makeText(getActivity(), "暂时无内容，敬请期待！", Toast.LENGTH_SHORT).show();
                break;
            
            // Only starts the animations. The panel switch happens later, in inlandAnimation's end
            // handler.
            case R.id.inland_exam:
                line_up.setVisibility(View.INVISIBLE);
                line_down.setVisibility(View.INVISIBLE);
                // Both rows run the same Animation instance, so they start together and report to
                // the one listener that shows relative_two.
                foreign_exam.startAnimation(inlandAnimation);
                practical_english.startAnimation(inlandAnimation);
                break;
            
            // The two remaining rows move in opposite directions. Only foreignUpAnimation's end
            // switches to relative_three.
            case R.id.foreign_exam:
                line_up.setVisibility(View.INVISIBLE);
                line_down.setVisibility(View.INVISIBLE);
                inland_exam.startAnimation(foreignDownAnimation);
                practical_english.startAnimation(foreignUpAnimation);
                break;
            
            case R.id.practical_english:
                line_up.setVisibility(View.INVISIBLE);
                line_down.setVisibility(View.INVISIBLE);
                // Both rows share practicalAnimation, whose end handler shows relative_four.
                inland_exam.startAnimation(practicalAnimation);
                foreign_exam.startAnimation(practicalAnimation);
                break;
            // relative_two
            case R.id.foreign_exam_two:
                // Returns to linear_one and hides every panel while the foreign transition plays;
                // foreignUpAnimation's end then hides linear_one and shows relative_three.
                // INVISIBLE, unlike GONE, keeps the panels' layout space until the end handler
                // sets GONE.
                linear_one.setVisibility(View.VISIBLE);
                relative_two.setVisibility(View.INVISIBLE);
                relative_three.setVisibility(View.INVISIBLE);
                relative_four.setVisibility(View.INVISIBLE);
                line_up.setVisibility(View.INVISIBLE);
                line_down.setVisibility(View.INVISIBLE);
                
                inland_exam.startAnimation(foreignDownAnimation);
                practical_english.startAnimation(foreignUpAnimation);
                break;
            
            // Replays the practical transition from relative_two; practicalAnimation's end handler
            // lands on relative_four.
            case R.id.practical_english_two:
                linear_one.setVisibility(View.VISIBLE);
                relative_two.setVisibility(View.INVISIBLE);
                relative_three.setVisibility(View.INVISIBLE);
                relative_four.setVisibility(View.INVISIBLE);
                line_up.setVisibility(View.INVISIBLE);
                line_down.setVisibility(View.INVISIBLE);
                
                inland_exam.startAnimation(practicalAnimation);
                foreign_exam.startAnimation(practicalAnimation);
                break;
            // relative_three
            case R.id.inland_exam_three:
                // Example: from relative_three, this shows linear_one, hides the panels, and runs
                // inlandAnimation on foreign_exam and practical_english. Its end handler then
                // leaves relative_two as the only visible container.
                linear_one.setVisibility(View.VISIBLE);
                relative_two.setVisibility(View.INVISIBLE);
                relative_three.setVisibility(View.INVISIBLE);
                relative_four.setVisibility(View.INVISIBLE);
                line_up.setVisibility(View.INVISIBLE);
                line_down.setVisibility(View.INVISIBLE);
                foreign_exam.startAnimation(inlandAnimation);
                practical_english.startAnimation(inlandAnimation);
                break;
            
            case R.id.practical_english_three:
                // Same sequence as practical_english_two, started from relative_three, and it also
                // ends on relative_four.
                linear_one.setVisibility(View.VISIBLE);
                relative_two.setVisibility(View.INVISIBLE);
                relative_three.setVisibility(View.INVISIBLE);
                relative_four.setVisibility(View.INVISIBLE);
                line_up.setVisibility(View.INVISIBLE);
                line_down.setVisibility(View.INVISIBLE);
                inland_exam.startAnimation(practicalAnimation);
                foreign_exam.startAnimation(practicalAnimation);
                break;
            // relative_four
            case R.id.inland_exam_four:
                // Same sequence as inland_exam_three, started from relative_four, and it ends on
                // relative_two.
                linear_one.setVisibility(View.VISIBLE);
                relative_two.setVisibility(View.INVISIBLE);
                relative_three.setVisibility(View.INVISIBLE);
                relative_four.setVisibility(View.INVISIBLE);
                line_up.setVisibility(View.INVISIBLE);
                line_down.setVisibility(View.INVISIBLE);
                foreign_exam.startAnimation(inlandAnimation);
                practical_english.startAnimation(inlandAnimation);
                break;
            
            case R.id.foreign_exam_four:
                // Same sequence as foreign_exam_two, started from relative_four, and it ends on
                // relative_three.
                linear_one.setVisibility(View.VISIBLE);
                relative_two.setVisibility(View.INVISIBLE);
                relative_three.setVisibility(View.INVISIBLE);
                relative_four.setVisibility(View.INVISIBLE);
                line_up.setVisibility(View.INVISIBLE);
                line_down.setVisibility(View.INVISIBLE);
                inland_exam.startAnimation(foreignDownAnimation);
                practical_english.startAnimation(foreignUpAnimation);
                break;
            
            default:
                break;
        }
    }
}
