/*
 * Listener and thread classes that each hold a MainActivity or an ExamClientView and forward an
 * event to it. The close button and every splash-ad outcome except a click end in setupMainView,
 * so the splash never blocks entry to the main view. Update checks go through UpdateChecker.
 */
package com.garvavia.edu.lltexam;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.data.UpdateChecker;

/**
 * Listeners and threads of the older MainActivity and its ExamClientView.
 */
class SplashCloseListener implements View.OnClickListener {
	private final MainActivity activity;

	SplashCloseListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.setupMainView();
	}
}

/** 开屏广告结束、失败都进入主界面 */
class SplashAdListener implements com.baidu.mobads.SplashAdListener {
	private final MainActivity activity;

	SplashAdListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAdPresent() {
		// The close button is revealed only once an ad is actually on screen.
		activity.findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
	}

	@Override
	public void onAdDismissed() {
		activity.setupMainView();
	}

	@Override
	public void onAdFailed(String reason) {
		activity.setupMainView();
	}

	@Override
	public void onAdClick() {
	}
}

class VersionClickListener implements View.OnClickListener {
	private final ExamClientView view;

	VersionClickListener(ExamClientView view) {
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		view.checkUpdate();
	}
}

/** 检查更新：检查本身在后台进行，提示框要在主线程创建 */
class UpdateThread extends Thread {
	private final ExamClientView view;
	private final UpdateChecker updater;

	UpdateThread(ExamClientView view, UpdateChecker updater) {
		this.view = view;
		this.updater = updater;
	}

	@Override
	public void run() {
		// The thread itself only posts to the main looper, so checkUpdate(true) runs on the main
		// thread and this thread ends right away.
		new Handler(Looper.getMainLooper()).post(() -> updater.checkUpdate(true));
	}
}
