/*
 * Runs an exam over the shared ExamEngine, ScoreCounter and ExamSettings2 singletons. startExam
 * must be called after construction: it finds the score views, adds two question pages to the
 * flipper, binds the visible page, resets the score and loads the current question. Each move asks
 * ExamEngine to change its index first, then flips, rebinds widgets and reloads. Answers are
 * compared as bitmasks with one bit per option box.
 */
package com.garvavia.edu.lltexam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import app.data.ExamEngine;
import app.data.ExamSettings2;
import app.data.ResourceManager;
import app.data.ScoreCounter;

/**
 * Exam screen that flips between two question pages inside a ViewFlipper. Swipe gestures and the
 * prev/next/jump buttons move through ExamEngine.
 */
public class InExamView extends LinearLayout implements View.OnTouchListener {
	private static final String TAG = InExamView.class.getSimpleName();

	private TextView questionView;
	private TextView scoreView;
	/**
	 * Bitmask of the correct options for the loaded question, bit 0 for option A, bit 1 for B and
	 * so on; set by loadQuestion and read by submitAnswer.
	 */
	private int correctMask;
	private CheckBox optionBoxes[];
	private ImageView imageView;
	private ImageView resultImage;
	private ViewFlipper flipper;
	private View currentPage;
	private GestureDetector gestureDetector;
	private Html.ImageGetter imageGetter = new ImageGetterImpl(this);
	private Handler handler = null;

	public InExamView(Context context) {
		super(context);
		initView();
	}

	public InExamView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * resultCode 1 sets the right icon and 0 the wrong icon; any other value, such as -1 from
	 * startExam, keeps the previous image but still makes it visible and refreshes the score line
	 * from ScoreCounter.
	 */
	private void showResult(int resultCode) {
		String result = "<font color=\"#A52A2A\">答对: </font><font color=\"green\">"
				+ ScoreCounter.getInstance().getCorrect()
				+ " </font>"
				+ "<font color=\"#A52A2A\">答错: </font><font color=\"red\">"
				+ ScoreCounter.getInstance().getWrong()
				+ " </font>"
				+ "<font color=\"#A52A2A\">得分: </font><H1>"
				+ ScoreCounter.getInstance().getPercent() + "</H1>";
		if (resultCode == 1) {
			resultImage.setImageResource(R.drawable.right);
		} else {
			if (resultCode == 0) {
				resultImage.setImageResource(R.drawable.wrong);
			}
		}

		resultImage.setVisibility(View.VISIBLE);
		scoreView.setText(Html.fromHtml(result, imageGetter, null));
	}

	final void setOptionColor(int index, int color) {
		optionBoxes[index].setTextColor(color);
	}

	private void showMessage(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("提示");
		builder.setMessage(msg);
		builder.setNegativeButton("确定", new MessageOkListener(this));
		builder.create().show();
	}

	final void showJumpDialog() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View jumpView = inflater.inflate(R.layout.jumpview, null);
		final EditText editText = (EditText) jumpView
				.findViewById(R.id.postionExam);

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// The title shows the valid range, e.g. [0-99] for 100 questions; the EditText is handed
		// to JumpConfirmListener to read the entry.
		builder.setTitle("设置题目位置[0-"
				+ (ExamEngine.getInstance().size() - 1) + "]");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setView(jumpView);
		builder.setPositiveButton("确定", new JumpConfirmListener(this, editText));
		builder.setNegativeButton("取消", new JumpCancelListener(this));
		builder.show();
	}

	/**
	 * Both pages inflate examcontent, so the same ids resolve on whichever page is current; this
	 * must run after every flip so loadQuestion writes into the visible page. The answer button is
	 * looked up from the whole view and gets a fresh listener each time.
	 */
	private void bindCurrentPage() {
		currentPage = flipper.getCurrentView();
		questionView = (TextView) currentPage.findViewById(R.id.topic);
		imageView = (ImageView) currentPage.findViewById(R.id.test_image);
		optionBoxes = new CheckBox[5];
		optionBoxes[0] = (CheckBox) currentPage.findViewById(R.id.AnswerButtonA);
		optionBoxes[1] = (CheckBox) currentPage.findViewById(R.id.AnswerButtonB);
		optionBoxes[2] = (CheckBox) currentPage.findViewById(R.id.AnswerButtonC);
		optionBoxes[3] = (CheckBox) currentPage.findViewById(R.id.AnswerButtonD);
		optionBoxes[4] = (CheckBox) currentPage.findViewById(R.id.AnswerButtonE);

		Button answerButton = (Button) findViewById(R.id.btn_answer);
		answerButton.setOnClickListener(new AnswerClickListener(this));
	}

	private void initView() {
		Log.i(TAG, "init");
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.exam_view, this);

		this.handler = new Handler();
		this.gestureDetector = new GestureDetector(new TouchGestureListener(
				this));
		view.setOnTouchListener(this);

		View button = view.findViewById(R.id.btn_prev);
		button.setOnClickListener(new PrevClickListener(this));
		button = view.findViewById(R.id.btn_next);
		button.setOnClickListener(new NextClickListener(this));

		button = view.findViewById(R.id.btn_jump);
		button.setOnClickListener(new JumpClickListener(this));
		// 仅在顺序练习模式下可以跳转
		if (ExamEngine.getInstance().getMode() == 0) {
			button.setVisibility(View.VISIBLE);
		} else {
			// The mode is read once here, so the visibility reflects the mode set before this view
			// was built; GONE also frees the button's space.
			button.setVisibility(View.GONE);
		}
	}

	/**
	 * 加载当前题目
	 */
	private void loadQuestion() {

		String htmlString = ExamEngine.getInstance().getContent(ExamEngine.getInstance().getIndex());
		// A missing or empty question stops after the alert, leaving the previous page text and
		// options in place.
		if (htmlString == null || htmlString.length() == 0) {
			showMessage("没有可用的题目!");
			return;
		}

		questionView.setText(Html.fromHtml(htmlString));

		Bitmap bitmap2 = ExamEngine.getInstance().getBitmap(ExamEngine.getInstance().getIndex());
		if (bitmap2 != null) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageBitmap(bitmap2);
		} else
			imageView.setVisibility(View.GONE);

		resultImage.setVisibility(4);
		correctMask = ExamEngine.getInstance().getCorrectAnswer(ExamEngine.getInstance().getIndex());

		// Only the first five prefixes can appear, as there are five option boxes; A to C carry a
		// trailing space, the rest do not.
		String ops[] = { "A. ", "B. ", "C. ", "D.", "E.", "F.", "G.", "H.",
				"I.", "J.", "K.", "L.", "M.", "N." };

		String[] option = new String[ExamEngine.getInstance().getOptionCount(ExamEngine.getInstance().getIndex())];
		int maxlen = 0;
		for (int i = 0; i < option.length; i++) {
			option[i] = ops[i] + ExamEngine.getInstance().getOptionText(ExamEngine.getInstance().getIndex(), i);
			if (option[i].length() > maxlen)
				maxlen = option[i].length();
		}

		// 用制表符补齐选项文字长度，多余的选项框隐藏
		int i = 0;
		// i walks the shown options, then continues over the spare boxes, hiding and unchecking
		// them; once it reaches the fifth box the reveal is posted to the handler and the title
		// becomes subject [index/size], e.g. [3/50].
		while (true) {
			if (i >= option.length) {
				while (true) {
					if (i >= optionBoxes.length) {
						handler.post(new ShowQuestionRunnable(this));
						((Activity) getContext())
								.setTitle(ResourceManager.getInstance().getSubjectName()
										+ " ["
										+ ExamEngine.getInstance().getIndex()
										+ "/"
										+ ExamEngine.getInstance()
												.size() + "]");
						return;
					}
					this.optionBoxes[i].setVisibility(View.INVISIBLE);
					this.optionBoxes[i].setChecked(false);
					i++;
				}
			}
			while (true) {
				// Each tab adds one character, so an option of length 6 with maxlen 9 gets three
				// tabs before it is written to its box.
				if (option[i].length() < maxlen) {
					option[i] += "\t";
					continue;
				}
				this.optionBoxes[i].setTextSize(20.0f);
				this.optionBoxes[i].setText(option[i]);
				this.optionBoxes[i].setVisibility(View.VISIBLE);
				this.optionBoxes[i].setChecked(false);
				i++;
				break;
			}
		}
	}

	/**
	 * When movePrevious returns false only a toast shows. With two pages, showPrevious and
	 * showNext both land on the hidden page, so the direction only changes the slide animation.
	 */
	final void showPrevious() {
		Log.i(TAG, "onPrev");
		if (!ExamEngine.getInstance().movePrevious()) {
			Toast.makeText(getContext(), "已经是开始第一题了", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		if (currentPage != null) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(getContext(),
					R.anim.push_right_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(),
					R.anim.push_right_out));
			flipper.showPrevious();
		}
		currentPage = flipper.getCurrentView();
		bindCurrentPage();
		loadQuestion();
	}

	/**
	 * A false from moveNext ends the exam: the result dialog opens instead of a flip.
	 */
	final void showNext() {
		Log.i(TAG, "OnNext");
		if (!ExamEngine.getInstance().moveNext()) {
			showFinishDialog();
			return;
		}

		if (currentPage != null) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(getContext(),
					R.anim.push_left_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(),
					R.anim.push_left_out));
			flipper.showNext();
		}
		currentPage = flipper.getCurrentView();
		bindCurrentPage();
		loadQuestion();
	}

	/**
	 * 考试结束。显示考试结果
	 */
	private void showFinishDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("考试结果");
		builder.setMessage(Html.fromHtml("本次得分为: <b><font color=\"#FF0000\">"
				+ ScoreCounter.getInstance().getPercent() + " 分</font></b>"));

		builder.setPositiveButton("重玩", new RetryClickListener(this));
		builder.setNegativeButton("返回", new ReturnClickListener(this));
		builder.create().show();
	}

	/**
	 * Builds answerMask with bit i set when box i is checked, and colours red every box whose bit
	 * is set in correctMask, revealing the correct options. E.g. correctMask 5 (A and C) with only
	 * A checked gives answerMask 1, which counts as wrong.
	 */
	final void submitAnswer() {
		int answerMask = 0;
		int flags = 1;
		for (int i = 0; i < optionBoxes.length; i++) {
			if (optionBoxes[i].isChecked())
				answerMask |= flags;
			if ((correctMask & flags) == flags)
				optionBoxes[i].setTextColor(Color.RED);
			flags *= 2;
		}

		// setCurrentChecked gets false after a correct answer and true after a wrong one.
		if (correctMask == answerMask) {
			ScoreCounter.getInstance().incrementCorrect();
			showResult(1);
			ExamEngine.getInstance().setCurrentChecked(false);
		} else {
			ScoreCounter.getInstance().incrementWrong();
			showResult(0);
			ExamEngine.getInstance().setCurrentChecked(true);
		}

		// Only mode 0 records the current index in ExamSettings2; saveRecord later writes those
		// settings out.
		if (ExamEngine.getInstance().getMode() == 0) {
			ExamSettings2.getInstance().setOptionIndex(ExamEngine.getInstance().getIndex());
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// autoNext defaults to true when never set; the next question then comes one second after
		// answering.
		boolean autoNext = prefs.getBoolean("autoNext", true);
		
		if (autoNext) {
			this.handler.postDelayed(new NextPageRunnable(this), 1000L);
		}
	}

	/**
	 * Two identical pages give the flipper a hidden page to animate into; bindCurrentPage targets
	 * the first, which the flipper shows initially. showResult(-1) fills the score line after the
	 * reset without picking an icon.
	 */
	public void startExam() {
		this.scoreView = (TextView) this.findViewById(R.id.score);
		this.resultImage = (ImageView) this.findViewById(R.id.result_image);
		resultImage.setVisibility(4);

		this.flipper = (ViewFlipper) this.findViewById(R.id.examflipper);
		currentPage = LayoutInflater.from(getContext()).inflate(
				R.layout.examcontent, null);
		currentPage.setOnTouchListener(this);
		flipper.addView(currentPage);

		currentPage = LayoutInflater.from(getContext()).inflate(
				R.layout.examcontent, null);
		currentPage.setOnTouchListener(this);
		flipper.addView(currentPage);

		bindCurrentPage();

		ScoreCounter.getInstance().reset();
		showResult(-1);
		loadQuestion();
	}

	public void createMenu(Menu menu) {
		menu.clear();
		menu.add(Menu.NONE, 6, Menu.NONE, "跳转").setIcon(R.drawable.jump);
	}

	public void onMenuItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 6: {
			showJumpDialog();
			break;
		}
		}
	}

	public void saveRecord() {
		ExamSettings2.getInstance().save();
	}

	/**
	 * Returns true only in mode 0, so the jump menu appears just for sequential practice.
	 */
	public boolean onCreateMenu(Menu menu) {
		createMenu(menu);
		return ExamEngine.getInstance().getMode() == 0;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Touches not consumed by child views reach this method and go to the same detector; events it
	 * does not handle fall back to the default handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.d("ontouch", "onTouchEvent");
		if (this.gestureDetector.onTouchEvent(event))
			return true;
		return super.onTouchEvent(event);
	}
}
