/*
 * Small listener and runnable classes that each hold an InExamView and forward one user action to
 * it. Navigation goes through the shared ExamEngine singleton: jump and retry set its index and
 * then call showNext or startExam on the view, while prev, next and a fling call the view
 * directly. The dialog buttons that leave the exam cast the view's context to MainActivity and
 * call showPreviousView, so the view must live in a MainActivity. The image getter turns HTML
 * image sources into drawable resources.
 */
package com.garvavia.edu.lltexam;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.res.ResourcesCompat;

import com.garvavia.edu.lltexam.utils.ImageIdResolver;

import app.data.ExamEngine;

/**
 * Listeners and runnables of the older InExamView.
 */
class ImageGetterImpl implements Html.ImageGetter {
	private final InExamView view;

	ImageGetterImpl(InExamView view) {
		this.view = view;
	}

	@Override
	public Drawable getDrawable(String source) {
		// A source ImageIdResolver cannot map yields the default 0, and null goes back to Html for
		// that image.
		int resId = ImageIdResolver.getResId(source, 0);
		if (resId == 0) {
			return null;
		}
		Drawable drawable = ResourcesCompat.getDrawable(view.getResources(), resId, null);
		if (drawable != null) {
			// An image span takes its size from the drawable's bounds, which start empty, so this
			// gives it its intrinsic pixel size.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}
		return drawable;
	}
}

/** 没有题目时确定返回主界面 */
class MessageOkListener implements DialogInterface.OnClickListener {
	private final InExamView view;

	MessageOkListener(InExamView view) {
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Dismisses first, then returns; the cast needs the view's context to be a MainActivity or
		// it throws ClassCastException.
		dialog.dismiss();
		((MainActivity) view.getContext()).showPreviousView();
	}
}

/** 跳到输入的位置（从 0 开始），超出范围的输入不处理 */
class JumpConfirmListener implements DialogInterface.OnClickListener {
	private final InExamView view;
	private final EditText editText;

	JumpConfirmListener(InExamView view, EditText editText) {
		this.view = view;
		this.editText = editText;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		int position = ImageIdResolver.parseIntOrDefault(editText.getText().toString().trim(), -1);
		// Unparsable or empty input became -1 and is rejected here, as is anything at or past
		// size; e.g. with 10 questions "10" is ignored while "3" sets index 2.
		if (position < 0 || position >= ExamEngine.getInstance().size()) {
			return;
		}
		// showNext moves one forward, so start one before the target
		ExamEngine.getInstance().setIndex(position - 1);
		// For input 0 the index was set to -1 just before this call.
		view.showNext();
	}
}

class JumpCancelListener implements DialogInterface.OnClickListener {
	private final InExamView view;

	JumpCancelListener(InExamView view) {
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}

/**
 * The button listeners below each forward a click to one InExamView method and keep no state of
 * their own.
 */
class JumpClickListener implements View.OnClickListener {
	private final InExamView view;

	JumpClickListener(InExamView view) {
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		view.showJumpDialog();
	}
}

class PrevClickListener implements View.OnClickListener {
	private final InExamView view;

	PrevClickListener(InExamView view) {
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		view.showPrevious();
	}
}

class NextClickListener implements View.OnClickListener {
	private final InExamView view;

	NextClickListener(InExamView view) {
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		view.showNext();
	}
}

class AnswerClickListener implements View.OnClickListener {
	private final InExamView view;

	AnswerClickListener(InExamView view) {
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		view.submitAnswer();
	}
}

/** 左右滑动切换题目 */
class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {
	/**
	 * Minimum horizontal travel, in pixels, between the down and up points of a fling.
	 */
	private static final int MIN_DISTANCE = 120;
	private final InExamView view;

	TouchGestureListener(InExamView view) {
		this.view = view;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The first event can be null when the detector missed the down event; no fling is taken
		// then.
		if (e1 == null) {
			return false;
		}
		// Only horizontal distance counts, not velocity or vertical travel: dx = -150 (swipe left)
		// shows the next question, dx = 150 the previous one, and dx = 80 is ignored.
		float dx = e2.getX() - e1.getX();
		if (dx < -MIN_DISTANCE) {
			view.showNext();
			return true;
		} else if (dx > MIN_DISTANCE) {
			view.showPrevious();
			return true;
		}
		return false;
	}
}

/** 选项设好后重新布局当前页 */
class ShowQuestionRunnable implements Runnable {
	private final InExamView view;

	ShowQuestionRunnable(InExamView view) {
		this.view = view;
	}

	@Override
	public void run() {
		// Only asks for a new layout pass; it does not change which question is shown.
		view.requestLayout();
	}
}

class NextPageRunnable implements Runnable {
	private final InExamView view;

	NextPageRunnable(InExamView view) {
		this.view = view;
	}

	@Override
	public void run() {
		// Advances exactly as the Next button does, for callers that post it to run later.
		view.showNext();
	}
}

/** 重玩：从第一题重新开始并清零得分 */
class RetryClickListener implements DialogInterface.OnClickListener {
	private final InExamView view;

	RetryClickListener(InExamView view) {
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Resets the shared engine index before the view restarts the exam.
		ExamEngine.getInstance().setIndex(0);
		view.startExam();
	}
}

/** 返回：保存记录后回到主界面 */
class ReturnClickListener implements DialogInterface.OnClickListener {
	private final InExamView view;

	ReturnClickListener(InExamView view) {
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The record is saved while the view is still shown, before control returns to the
		// previous view.
		view.saveRecord();
		((MainActivity) view.getContext()).showPreviousView();
	}
}
