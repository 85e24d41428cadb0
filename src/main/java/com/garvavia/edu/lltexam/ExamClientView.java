/*
 * Builds the main menu screen: a six-entry grid plus an options menu with settings, update, about
 * and exit. The first four grid entries set the mode on the shared ExamEngine and ask the hosting
 * MainActivity to show its next view; the last two open separate activities. Initialisation also
 * stores the version name in UpdateChecker.appVersion for other screens to read.
 */
package com.garvavia.edu.lltexam;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garvavia.edu.lltexam.utils.DisplayUtils;

import app.data.ExamEngine;
import app.data.ResourceManager;
import app.data.UpdateChecker;

import java.util.ArrayList;
import java.util.HashMap;

public class ExamClientView extends LinearLayout implements
		AdapterView.OnItemClickListener {

	private static final String TAG = ExamClientView.class.getSimpleName();

	public ExamClientView(Context context) {
		super(context);
		initView();
	}

	public ExamClientView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * The order of the grid list is the position order that onItemClick switches on, so inserting
	 * an entry shifts every later case.
	 */
	private void initView() {
		Log.i(TAG, "init");
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.mainlist, this);

		GridView gridView = (GridView) findViewById(R.id.gridview);
		ArrayList<HashMap<String, Object>> meumList = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> map = new HashMap<String, Object>();

		map.put("ItemImage", R.drawable.order);
		map.put("ItemText", "顺序练习");
		meumList.add(map);

		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.rand);
		map.put("ItemText", "随机练习");
		meumList.add(map);

		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.incorrect);
		map.put("ItemText", "错题练习");
		meumList.add(map);

		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.test);
		map.put("ItemText", "模拟考试");
		meumList.add(map);

		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.settings);
		map.put("ItemText", "选项");
		meumList.add(map);

		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.update);
		map.put("ItemText", "生活服务");
		meumList.add(map);

		// Held in a static field, so the about screen can show it without a Context of its own.
		UpdateChecker.appVersion = DisplayUtils.getVersionName(getContext());

		TextView versionView = (TextView) findViewById(R.id.tv_version);
		// The version label is optional in the layout; without it the version is still recorded
		// but nothing is shown or clickable.
		if (versionView != null) {
			versionView.setOnClickListener(new VersionClickListener(this));
			versionView.setText(UpdateChecker.appVersion);
		}

		// Each key in the from array binds to the view id at the same index: the drawable id goes
		// to ItemImage and the label to ItemText.
		SimpleAdapter simpleAdapter = new SimpleAdapter(getContext(), meumList,
				R.layout.main_item, new String[] { "ItemImage", "ItemText" },
				new int[] { R.id.ItemImage, R.id.ItemText });
		gridView.setAdapter(simpleAdapter);
		gridView.setOnItemClickListener(this);
		// The Context must be a MainActivity; the cast throws ClassCastException under any other
		// host.
		MainActivity activity = (MainActivity) getContext();
		activity.setTitle("考试通 " + ResourceManager.getInstance().getSubjectName());
	}

	private void openLifeService() {
		Intent innerIntent = new Intent(getContext(), LifeServiceActivity.class);
		getContext().startActivity(innerIntent);
	}

	private void backToMain() {
		MainActivity activity = (MainActivity) getContext();
		activity.showNextView();
	}

	private void exitApp() {
		MainActivity activity = (MainActivity) getContext();
		activity.finish();
	}

	private void openAbout() {
		Intent innerIntent = new Intent(getContext(), AboutActivity.class);
		getContext().startActivity(innerIntent);
	}

	/**
	 * 在后台线程中执行更新
	 */
	final void checkUpdate() {
		// Created on the calling thread with this view's Context, then handed together with this
		// view to UpdateThread.
		UpdateChecker dataUpdater = new UpdateChecker(getContext());

		new UpdateThread(this, dataUpdater).start();
	}

	private void openSettings() {
		Intent innerIntent = new Intent(getContext(), SettingsActivity.class);
		getContext().startActivity(innerIntent);
	}

	public void createMenu(Menu menu) {
		// Clearing first stops repeated calls from stacking duplicate entries; ids 2 to 5 are the
		// ones onMenuItemSelected handles, and any other id does nothing there.
		menu.clear();
		menu.add(0, 2, 0, "设置").setIcon(R.drawable.settings32);
		menu.add(0, 3, 0, "更新").setIcon(R.drawable.update32);
		menu.add(0, 4, 0, "关于").setIcon(R.drawable.about);
		menu.add(0, 5, 0, "退出").setIcon(R.drawable.exit);
	}

	public void onMenuItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 2:
			openSettings();
			break;
		case 3:
			checkUpdate();
			break;
		case 4:
			openAbout();
			break;
		case 5:
			exitApp();
			break;
		}

	}

    public boolean onCreateMenu(Menu menu)
    {
        createMenu(menu);
        // Always true, so the options menu is always offered on this screen.
        return true;
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.i(TAG, "onItemClick");
		// Positions 0 to 3 pass the position itself as the mode, matching the labels ordered,
		// random, wrong-answer and mock-exam practice, so grid order and mode numbers must stay
		// aligned.
		if (position == 0) {
			ExamEngine.getInstance().setMode(0);
			backToMain();
		} else if (position == 1) {
			ExamEngine.getInstance().setMode(1);
			backToMain();
		} else if (position == 2) {
			ExamEngine.getInstance().setMode(2);
			backToMain();
		} else if (position == 3) {
			ExamEngine.getInstance().setMode(3);
			backToMain();
		} else if (position == 4) {
			openSettings();
		} else if (position == 5) {
			openLifeService();
		}
	}
}
