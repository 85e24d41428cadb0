/*
 * Hosts the exam app's main screen: it first shows a splash layout with a splash ad, and
 * setupMainView later swaps in a ViewFlipper holding an ExamClientView followed by an InExamView.
 * showNextView and showPreviousView move between the two children and keep currentView in step
 * with the flipper, and whenever the exam view becomes current its exam is started. Back presses,
 * options menu creation and preparation, and item selection are routed to whichever view is
 * current. The window title tracks ResourceManager's subject name.
 */
package com.garvavia.edu.lltexam;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.baidu.mobads.AdView;
import com.baidu.mobads.SplashAd;
import com.garvavia.edu.lltexam.utils.DisplayUtils;

import app.data.ExamSettings2;
import app.data.ResourceManager;
import app.data.UpdateChecker;

public class MainActivity extends Activity {

	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Null until setupMainView runs, so that method must run before showNextView or
	 * showPreviousView is called.
	 */
	private ViewFlipper flipper;
	/**
	 * Mirrors the flipper's displayed child and stays null until the first showNextView, which
	 * lets that first call skip the animated flip and just record the first child.
	 */
	private View currentView;

	/**
	 * Reloads the shared singletons that both flipper views read from, and triggers at most one
	 * silent update check per five-day window, stamping the new time right after the check is
	 * issued.
	 */
	private void initData() {

		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		long updatetime = sp.getLong("updatetime", System.currentTimeMillis());
		// A missing "updatetime" defaults to now and is stored, so a fresh install skips the
		// update and checks five days after its first start. The window is 432,000,000 ms, which
		// still fits in int arithmetic.
		if (!sp.contains("updatetime")) {
			sp.edit().putLong("updatetime", updatetime).commit();
		}
		if (System.currentTimeMillis() - updatetime > 1000 * 60 * 60 * 24 * 5) {
			// 时间大于5天,更新数据
			UpdateChecker updater = new UpdateChecker(this);
			updater.checkUpdate(false);

			SharedPreferences.Editor editor = sp.edit();
			editor.putLong("updatetime", System.currentTimeMillis());
			editor.commit();
		}

		// 初始化考试管理器
		ResourceManager examManager = ResourceManager.getInstance();
		examManager.reloadData();

		// 初始化考试记录
		ExamSettings2 examRecord = ExamSettings2.getInstance();
		examRecord.load();

		this.setTitle("考试通 "+ResourceManager.getInstance().getSubjectName());
	}

	/**
	 * Child order matters because the flips step through the flipper by position: index 0 is the
	 * client view and index 1 is the exam view.
	 */
	final void setupMainView() {
		setContentView(R.layout.main);
		flipper = (ViewFlipper) findViewById(R.id.MainViewFlipper);
		flipper.addView(new ExamClientView(this));
		flipper.addView(new InExamView(this));

		// Runs after both views are added so ResourceManager and ExamSettings2 are ready before the first
		// view is shown.
		initData();
		showNextView();
	}

	private final String appSid = "YOUR_APP_SID";
	private final String splashPlaceId = "YOUR_AD_PLACE_ID";

	/**
	 * Shows the splash layout and fills in the version label if the layout has one. The close
	 * button is hidden but still gets its click listener, and a splash ad is started in the holder
	 * with SplashAdListener receiving its events.
	 */
	private void showSplash() {

		// Set before the splash layout so the version label and UpdateChecker both see it.
		UpdateChecker.appVersion = DisplayUtils.getVersionName(this);

		setContentView( R.layout.splash);

		TextView txtVer = (TextView)findViewById( R.id.TextViewVer);
		if( null != txtVer ) {
			txtVer.setText( UpdateChecker.appVersion);
		}

		ViewGroup container = (ViewGroup) findViewById( R.id.splash_holder);
		container.setVisibility(View.VISIBLE);

		Button btnClose = (Button)container.findViewById( R.id.btn_close);
		btnClose.setVisibility(View.GONE);
		btnClose.setOnClickListener(new SplashCloseListener(this));

		SplashAdListener listener = new SplashAdListener(this);

		AdView.setAppSid(this, appSid);
		ViewGroup adContainer = (ViewGroup) container.findViewById( R.id.baidu_splash);
		new SplashAd(this, adContainer, listener, splashPlaceId, true );
	}

	/**
	 * With two children showNext wraps around, so from the exam view it returns to the client
	 * view. For example, the first call does no flip and sets currentView to the client view; the
	 * second call flips to InExamView and starts its exam.
	 */
	public void showNextView(){

		if( null != currentView ) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));  
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out)); 
			flipper.showNext();
		}

		currentView = flipper.getCurrentView();
		if( currentView instanceof InExamView ) {
			((InExamView)currentView).startExam();
		}
	}
	
	/**
	 * Mirror of showNextView with right-hand animations; when it lands on the client view it
	 * resets the title to the current subject name.
	 */
	public void showPreviousView() {

		if( currentView != null ) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));  
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out)); 
			flipper.showPrevious();
		}

		currentView = flipper.getCurrentView();
		if( currentView instanceof InExamView ) {
			((InExamView)currentView).startExam();
		}
		else {
			this.setTitle("考试通 "+ResourceManager.getInstance().getSubjectName());
		}
	}
	
    @Override
    public void onBackPressed()
    {
    	// Leaving the exam view saves its record before flipping back; on the client view, back
    	// closes the activity.
    	if( currentView instanceof InExamView ) {
    		((InExamView)currentView).saveRecord();
			showPreviousView();
    	}
    	else {
    		finish();
    	}
    }    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showSplash();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		Log.d(TAG, "onCreateOptionsMenu");

		// Returning true even when no client view is current still lets the menu show; only the
		// client view adds items here.
		if (currentView instanceof ExamClientView) {
			((ExamClientView)currentView).createMenu(menu);
		}
		else {
			Log.i(TAG, "onCreateOptionsMenu mRoot=" + currentView);
		}
		return true;
	}    
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
        // The back key is consumed here and routed to onBackPressed, so hardware back and the
        // system back path share the same save-and-flip logic.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
        	onBackPressed();
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }
	
	@Override 
    public boolean onOptionsItemSelected(MenuItem item) {
     
    	if( currentView instanceof ExamClientView ) {
    		((ExamClientView)currentView).onMenuItemSelected(item);
    	}
    	else if( currentView instanceof InExamView ) {
    		((InExamView)currentView).onMenuItemSelected(item);
    	}
    	return super.onOptionsItemSelected(item);
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {

		 // The current view's answer decides whether the menu is shown; any other state falls back
		 // to the default.
		 if( currentView instanceof ExamClientView ) {
			 return ((ExamClientView)currentView).onCreateMenu( menu);
		 }
		 else if( currentView instanceof InExamView ) {
			 return ((InExamView)currentView).onCreateMenu(menu);
		 }
		 return super.onPrepareOptionsMenu( menu);
    }	
	
	@Override
	protected void onResume() {
		super.onResume();
		// The title is refreshed only once a subject name exists; otherwise string concatenation
		// would produce a title ending in "null".
		if( ResourceManager.getInstance().getSubjectName() != null ) {
			this.setTitle("考试通 "+ResourceManager.getInstance().getSubjectName());
		}
	}	
}
