/*
 * Drives the older MainActivity front end. A ViewFlipper there switches between the grid
 * (ExamClientView) and the exam page (InExamView), and a second flipper holds the question pages
 * with their CheckBox answers. SettingsActivity and AboutActivity are also covered. Each test
 * starts from a reset app and a freshly set-up MainActivity, built by class with no launcher
 * intent. Answers are entered by ticking boxes from the engine's correct-answer bitmask and
 * pressing the answer button. Page moves are read back through the current page's topic view.
 */
package com.garvavia.edu.lltexam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;
import java.util.List;

import app.data.ExamEngine;
import app.data.ExamSettings2;

/**
 * The older front end: MainActivity with its grid and exam page, SettingsActivity and
 * AboutActivity, each started by its class.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyScreensTest {
    /**
     * The activity under test; setUp builds a new one for each test.
     */
    private MainActivity main;
    /**
     * The top-level flipper whose current view tells whether the grid or the exam page is showing.
     */
    private ViewFlipper flipper;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        flipper = main.findViewById(R.id.MainViewFlipper);
    }

    @Test
    public void afterTheSplashAdTheGridOpensItsScreens() {
        // Right after setup the grid is already the current view.
        assertTrue(flipper.getCurrentView() instanceof ExamClientView);
        assertEquals("考试通 安全常识题库", main.getTitle().toString());
        RoboMenu menu = new RoboMenu(main);
        // The menu is filled by calling onPrepareOptionsMenu on a RoboMenu, and its four titles
        // are compared in order.
        main.onPrepareOptionsMenu(menu);
        assertEquals(List.of("设置", "更新", "关于", "退出"), TestSupport.titles(menu));

        GridView grid = main.findViewById(R.id.gridview);
        assertEquals(6, grid.getAdapter().getCount());
        // A null view is passed, so these grid clicks depend only on the position.
        grid.performItemClick(null, 4, 4);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        grid.performItemClick(null, 5, 5);
        assertEquals(LifeServiceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theExamPageScoresJumpsFinishesAndGoesBack() {
        GridView grid = main.findViewById(R.id.gridview);
        grid.performItemClick(null, 0, 0);
        assertTrue(flipper.getCurrentView() instanceof InExamView);
        assertEquals("发生火灾时，应拨打的报警电话是？", topic());

        answerRight();
        // Whitespace is collapsed before comparing, since the score view's spacing is not part of
        // the rule. One right answer scores 100.
        assertEquals("答对: 1 答错: 0 得分: 100", text(R.id.score).replaceAll("\\s+", " ").trim());
        // After a right answer the page moves on after a delay, so the looper clock is advanced by
        // a second before the next question is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("过马路时应当走人行横道。", topic());
        assertEquals("安全常识题库 [1/6]", main.getTitle().toString());

        main.findViewById(R.id.btn_jump).performClick();
        Dialog jump = TestSupport.latestDialog();
        ((EditText) jump.findViewById(R.id.postionExam)).setText("5");
        // The jump dialog's positive button reads the number typed into the field and moves the
        // exam page.
        TestSupport.clickButton(jump, Dialog.BUTTON_POSITIVE);
        assertEquals("急救电话是？", topic());

        main.findViewById(R.id.btn_next).performClick();
        Dialog finish = TestSupport.latestDialog();
        assertTrue(finish.isShowing());
        // Next brings up a dialog here, and its negative button returns the top-level flipper to
        // the grid.
        TestSupport.clickButton(finish, Dialog.BUTTON_NEGATIVE);
        assertTrue(flipper.getCurrentView() instanceof ExamClientView);
    }

    @Test
    public void aBoxLeftCheckedOnALongerQuestionDoesNotCountOnAShorterOne() {
        GridView grid = main.findViewById(R.id.gridview);
        grid.performItemClick(null, 0, 0);
        ExamEngine engine = ExamEngine.getInstance();
        int i = 0;
        // Searches for the first question with more options than the one two places after it. The
        // loop has no bound, so the bank must hold such a pair.
        while (engine.getOptionCount(i) <= engine.getOptionCount(i + 2)) {
            i++;
        }
        main.findViewById(R.id.btn_jump).performClick();
        Dialog jump = TestSupport.latestDialog();
        ((EditText) jump.findViewById(R.id.postionExam)).setText(String.valueOf(i));
        TestSupport.clickButton(jump, Dialog.BUTTON_POSITIVE);
        // the last option is ticked, then the page is left unanswered; two steps on, the same page
        // shows a question with fewer options
        ((CheckBox) box(engine.getOptionCount(i) - 1)).setChecked(true);
        main.findViewById(R.id.btn_next).performClick();
        main.findViewById(R.id.btn_next).performClick();
        // answerRight touches only the visible boxes, so the box ticked earlier stays ticked but
        // hidden.
        answerRight();
        // A full score shows the stale hidden tick was ignored when the answer was judged.
        assertEquals("答对: 1 答错: 0 得分: 100", text(R.id.score).replaceAll("\\s+", " ").trim());
    }

    @Test
    public void settingsSwitchTheBankAndAboutShowsIt() throws Exception {
        String bank = TestBanks.install("test.xlsx", TestBanks.xlsx(TestBanks.workbook("1")));
        // Starting on the other bank makes the change made below observable.
        ExamSettings2.getInstance().switchExam("safety");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference banks = (ListPreference) settings.getPreferenceScreen().findPreference("UsedExam");
        // The list offers both banks, the built-in one and the installed test bank.
        assertEquals(2, banks.getEntries().length);
        // Setting the value switches ExamSettings2's path and makes the summary show the bank's
        // name.
        banks.setValue(bank);
        assertEquals(bank, ExamSettings2.getInstance().getExamPath());
        assertEquals("测试题库", banks.getSummary().toString());

        settings.onPreferenceTreeClick(settings.getPreferenceScreen(),
                settings.getPreferenceScreen().getPreference(settings.getPreferenceScreen().getPreferenceCount() - 2));
        // The started intent carries the share intent in EXTRA_INTENT, as a chooser does.
        Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());

        settings.onPreferenceTreeClick(settings.getPreferenceScreen(),
                settings.getPreferenceScreen().getPreference(settings.getPreferenceScreen().getPreferenceCount() - 1));
        Intent about = shadowOf(settings).getNextStartedActivity();
        // The intent settings started is replayed to build AboutActivity, whose text shows the
        // version and the current bank's name, author and question count.
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        String text = ((TextView) aboutActivity.findViewById(R.id.aboutview)).getText().toString();
        assertTrue(text, text.contains("当前版本：1.2.0") && text.contains("题库名称:测试题库")
                && text.contains("题库作者:测试者") && text.contains("题库题量:6"));
    }

    /** Sets the shown boxes as the answer asks; a user cannot reach the hidden ones. */
    private void answerRight() {
        // Bit i of the mask stands for option i, counting A as 0. For example, a mask of 5 (binary
        // 101) ticks A and C.
        int mask = ExamEngine.getInstance().getCorrectAnswer(ExamEngine.getInstance().getIndex());
        for (int i = 0; i < 5; i++) {
            if (box(i).getVisibility() == android.view.View.VISIBLE) {
                ((CheckBox) box(i)).setChecked((mask & (1 << i)) != 0);
            }
        }
        main.findViewById(R.id.btn_answer).performClick();
    }

    /**
     * Looks up the box on the exam flipper's current page, so it follows page moves.
     */
    private android.view.View box(int i) {
        int[] boxes = {R.id.AnswerButtonA, R.id.AnswerButtonB, R.id.AnswerButtonC, R.id.AnswerButtonD, R.id.AnswerButtonE};
        ViewFlipper pages = main.findViewById(R.id.examflipper);
        return pages.getCurrentView().findViewById(boxes[i]);
    }

    private String topic() {
        ViewFlipper pages = main.findViewById(R.id.examflipper);
        return ((TextView) pages.getCurrentView().findViewById(R.id.topic)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
