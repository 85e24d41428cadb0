/*
 * Hosts the app's main flow in a two-page ViewFlipper, with ExamMainView first and InExamView
 * second. startExam slides forward; exitExam or the back key calls InExamView.refreshData and
 * slides back. currentView mirrors the flipper's displayed child, and the options-menu callbacks
 * use it to hand menu building, preparing and selection to the page on screen. initViews must set
 * toolbar before setupViews, since the overridden setTitle writes into the toolbar's tv_title and
 * does nothing while toolbar is null. The screen also runs a throttled update check, sends search
 * queries to SearchActivity, and leaves the main page only on two back presses within two seconds.
 */
package com.garvavia.edu.lltexam.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.garvavia.edu.lltexam.R
import com.garvavia.edu.lltexam.app.ExamApplication
import com.garvavia.edu.lltexam.base.BaseActivity
import com.garvavia.edu.lltexam.ui.view.ExamMainView
import com.garvavia.edu.lltexam.ui.view.InExamView
import com.garvavia.edu.lltexam.utils.DisplayUtils
import com.garvavia.edu.lltexam.utils.Logger
import app.data.ResourceManager
import app.data.UpdateChecker

class ExamClientActivity : BaseActivity() {

	private var toolbar: Toolbar? = null
	private var viewFlipper: ViewFlipper? = null
	private var currentView: View? = null
	private var searchView: SearchView? = null
	private var lastBackPressTime: Long = 0

	/**
	 * 检查更新和设置标题
	 */
	private fun checkUpdateAndTitle() {
		// getPreferences is private to this activity, so updatetime is not shared with other
		// screens. The limit is 24*60*60*1000*3 = 259,200,000 ms (three days), which fits in Int.
		// The default of 0 always exceeds it, so the first launch runs a check.
		val preferences = getPreferences(MODE_PRIVATE)
		var updateTime = preferences.getLong("updatetime", 0)

		//每3天检查一次更新
		if ((System.currentTimeMillis() - updateTime) > (24 * 60 * 60 * 1000 * 3)) {
			UpdateChecker(this).checkUpdate(false)
			//save the last time
			updateTime = System.currentTimeMillis()
			val editor = preferences.edit()
			editor.putLong("updatetime", updateTime)
			editor.apply()
		}

		val subjectName = ResourceManager.getInstance().subjectName
		title = subjectName
	}

	/**
	 * 处理搜索提交
	 */
	private fun startSearch(s: String) {
		// Collapses the expanded search field first; the query is sent as the searchText extra
		// with the action set to search.
		toolbar?.collapseActionView()

		val intent = Intent(this, SearchActivity::class.java)
		intent.action = "search"
		intent.putExtra("searchText", s)
		startActivity(intent)
	}

	/**
	 * 设置视图
	 */
	private fun setupViews() {
		// 添加主视图
		viewFlipper?.addView(ExamMainView(this))
		// Index 0 is ExamMainView and index 1 is InExamView, the order the flip methods depend on.
		// In the switchToNext call below, currentView is still null, so nothing flips; the call
		// only records the first child as currentView.
		viewFlipper?.addView(InExamView(this))

		// 检查更新和设置标题
		checkUpdateAndTitle()

		// 切换到第一个视图
		switchToNext()
	}

	/**
	 * 切换到上一个视图
	 */
	private fun switchToPrevious() {
		// Right-push animations are used for going back. After the flip, an InExamView redraws its
		// topic, while the main page gets the subject name back as its title.
		if (currentView != null) {
			viewFlipper?.inAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_in)
			viewFlipper?.outAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_out)

			viewFlipper?.showPrevious()
		}

		currentView = viewFlipper?.currentView
		if (currentView is InExamView) {
			(currentView as InExamView).showTopic()
		} else {
			val subjectName = ResourceManager.getInstance().subjectName
			title = subjectName
		}
	}

	override fun initViews(savedInstanceState: Bundle?) {
		toolbar = findViewById(R.id.toolbar)
		viewFlipper = findViewById(R.id.MainViewFlipper)

		setSupportActionBar(toolbar)
		setupViews()

		// Use OnBackPressedDispatcher for back button handling
		onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
			// Every system back press is routed to handleBack, because this callback is created
			// enabled and is never disabled.
			override fun handleOnBackPressed() {
				handleBack()
			}
		})
	}

	override fun getLayoutId(): Int {
		return R.layout.activity_main
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		Logger.logInfo(TAG, "onCreateOptionsMenu")

		// Clearing first keeps items from stacking when the menu is rebuilt, since the
		// page-specific items differ between ExamMainView and InExamView.
		menu.clear()
		menuInflater.inflate(R.menu.menu, menu)

		val searchMenu = menu.findItem(R.id.search)
		searchView = searchMenu!!.actionView as SearchView?
		searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
			override fun onQueryTextSubmit(query: String?): Boolean {
				// query!! assumes SearchView passes text on submit; returning false leaves
				// SearchView's own submit handling in place.
				startSearch(query!!)
				return false
			}

			override fun onQueryTextChange(newText: String?): Boolean {
				return false
			}
		})
		searchView?.setSubmitButtonEnabled(true)
		searchView?.queryHint = getString(R.string.search_hint)
		searchView!!.setIconifiedByDefault(true)

		// Page-specific items come from whichever view is shown; with no known page, only the base
		// menu is kept.
		if (currentView is ExamMainView) {
			(currentView as ExamMainView).addMenuItems(menu)
		} else if (currentView is InExamView) {
			(currentView as InExamView).populateMenu(menu)
		} else {
			Logger.logInfo(
				TAG, "onCreateOptionsMenu mRoot=" +
						currentView
			)
			return true
		}

		return true
	}

	/**
	 * 处理菜单项选择
	 * @param item 菜单项
	 * @return 是否处理成功
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// The page's handling result is ignored, and the item also goes to the superclass every
		// time.
		if (currentView is ExamMainView) {
			(currentView as ExamMainView).onMenuItemSelected(item)
		} else if (currentView is InExamView) {
			(currentView as InExamView).onMenuItemSelected(item)
		}
		return super.onOptionsItemSelected(item)
	}

	override fun onPrepareOptionsMenu(menu: Menu): Boolean {
		Logger.logVerbose(TAG, "onPrepareOptionsMenu")
		// The page decides the return value here, which tells the framework whether to display the
		// menu.
		if (currentView is ExamMainView) {
			return (currentView as ExamMainView).prepareMenu(menu)
		} else if (currentView is InExamView) {
			return (currentView as InExamView).onPrepareMenuItems(menu)
		}

		return super.onPrepareOptionsMenu(menu)
	}

	override fun onResume() {
		super.onResume()

		//起来后如果searchview还在shown，要收掉
		if (searchView?.isShown == true) {
			if (toolbar != null) {
				toolbar!!.collapseActionView()
			}
		}

		val name = ResourceManager.getInstance().subjectName
		if (name != null) {
			title = name
		}
	}

	fun handleBack() {
		// When search is open, back only closes it and does nothing else.
		if (searchView?.isShown == true) {
			if (toolbar != null) {
				toolbar!!.collapseActionView()
			}
			return
		}

		// During an exam, back calls refreshData and slides to the main page instead of leaving
		// the activity.
		if (currentView is InExamView) {
			(currentView as InExamView).refreshData()
			switchToPrevious()
		} else {
			// 返回两次退出
			ExamApplication.getInstance().stopSpeaking()

			// Implements a double-press exit. A press more than 2000 ms after the last toast shows
			// the toast again and restarts the window; for example, presses at 0 and 1500 ms
			// finish the activity, while presses at 0 and 2500 ms only show the toast twice.
			// Speech is stopped on each of these presses.
			if (System.currentTimeMillis() - lastBackPressTime > 2000) {
				DisplayUtils.showToast(this, "再按一次退出程序")
				lastBackPressTime = System.currentTimeMillis()
			} else {
				finish()
			}
		}
	}

	/**
	 * 从主界面进入答题界面
	 */
	fun startExam() {
		switchToNext()
	}

	/**
	 * 保存进度，从答题界面回到主界面
	 */
	fun exitExam() {
		// Does nothing unless the exam page is shown, so a call made from the main page cannot
		// flip the views.
		if (currentView is InExamView) {
			(currentView as InExamView).refreshData()
			switchToPrevious()
		}
	}

	/**
	 * 切换到下一个视图
	 */
	fun switchToNext() {
		// Left-push animations are used for going forward; from InExamView, showNext would wrap
		// round to the first child.
		if (currentView != null) {
			viewFlipper?.inAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_in)
			viewFlipper?.outAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_out)

			viewFlipper?.showNext()
		}

		currentView = viewFlipper?.currentView
		if (currentView is InExamView) {
			(currentView as InExamView).showTopic()
		}
	}

	override fun setTitle(title: CharSequence) {
		// Replaces the framework title handling: the text goes to the custom tv_title inside the
		// toolbar, and titles set before toolbar is assigned are dropped.
		val toolbar = this.toolbar ?: return
		val titleView = toolbar.findViewById<TextView>(R.id.tv_title)
		if (titleView != null) {
			titleView.text = title
		} else {
			Logger.logInfo(TAG, "can not find tv_title")
		}
	}

	companion object {
		private const val TAG = "ExamClientActivity"
	}
}
