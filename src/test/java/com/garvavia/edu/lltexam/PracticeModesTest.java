/*
 * Runs the grid's four modes through ExamScreen against the installed test workbook. Position 0
 * steps through the questions in order, 1 shows them in random order, 2 covers the questions
 * answered wrong, and 3 is a mock exam built from the saved ExamSettings. Tests move only by taps,
 * back presses and dialog buttons, then check the shown topic, the counter and score texts, toasts
 * and saved preferences. Steps name answers by their option text, relying on the known question
 * order of sequential mode.
 */
package com.garvavia.edu.lltexam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.garvavia.edu.lltexam.ui.view.ExamMainView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.data.ExamSettings;
import app.data.ExamSettingsStore;

/**
 * The four modes of the grid on a bank with every question kind.
 */
@RunWith(RobolectricTestRunner.class)
public class PracticeModesTest {
    private String bank;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        // The returned bank key is also the suffix of the preference keys checked below.
        bank = TestBanks.install("test.xlsx", TestBanks.xlsx(TestBanks.workbook("1")));
    }

    @Test
    public void sequentialModeScoresJumpsAndResumesFromTheSavedPosition() {
        ExamScreen screen = ExamScreen.open().choose(0);
        assertEquals(TestBanks.SINGLE, screen.topic());
        assertEquals("1/6", screen.text(R.id.tv_topic_counter));

        screen.press(R.id.btn_prev);
        // Pressing previous on the first question only shows a toast and stays put.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_already_first_item),
                ShadowToast.getTextOfLatestToast());

        screen.answer("CO2");
        assertEquals("答对: 0 答错: 1 得分: 0", screen.text(R.id.score));
        // a judged question is not scored again
        screen.answer("H2O");
        assertEquals("答对: 0 答错: 1 得分: 0", screen.text(R.id.score));
        // After a wrong answer there is no automatic move, so the page still shows the same
        // question after the wait.
        screen.waitFor(1100);
        assertEquals(TestBanks.SINGLE, screen.topic());

        // A right answer moves on by itself after the delay, here from the true/false question to
        // the multiple-choice one.
        screen.press(R.id.btn_next).answer("正确").waitFor(1100);
        assertEquals(TestBanks.MULTI, screen.topic());

        // An empty entry, text, 0 and 7 are all refused, so only 1 to 6 are valid positions.
        for (String bad : new String[]{"", "abc", "0", "7"}) {
            jump(screen, bad);
            assertEquals(TestBanks.MULTI, screen.topic());
        }
        // Positions are 1-based: entering 5 shows the fifth question.
        jump(screen, "5");
        assertEquals(TestBanks.QA, screen.topic());

        screen.back();
        assertTrue(screen.activity.findViewById(R.id.gridview).isShown());
        // The saved position is 1 even though question 5 was on screen, and reopening shows the
        // true/false question at index 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt("OP" + bank, -1));
        screen.choose(0);
        assertEquals(TestBanks.TRUE_FALSE, screen.topic());
    }

    @Test
    public void randomModeShowsEveryQuestionOnce() {
        ExamScreen screen = ExamScreen.open().choose(1);
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < TestBanks.TOPICS.length; i++) {
            // The fill-in question is shown with text that differs from its bank form, so it is
            // matched by its opening words.
            seen.add(screen.topic().startsWith("一年有") ? TestBanks.FILL : screen.topic());
            screen.press(R.id.btn_next);
        }
        assertEquals(new HashSet<>(Arrays.asList(TestBanks.TOPICS)), new HashSet<>(seen));
        // Comparing as sets proves every question appeared, and the size check proves none
        // appeared twice.
        assertEquals(TestBanks.TOPICS.length, new HashSet<>(seen).size());
    }

    @Test
    public void wrongAnswersModeHoldsOnlyWrongAnswersUntilMarkedCorrect() {
        ExamScreen screen = ExamScreen.open().choose(0);
        // questions 1, 3, 4 and 6 wrong, 2 right
        screen.answer("O2").press(R.id.btn_next).answer("正确").waitFor(1100);
        // The two wrong options are picked before the answer button judges the multiple-choice
        // question. The next question is judged with nothing picked, which counts as wrong.
        screen.answer("鲸", "金鱼").press(R.id.btn_answer).press(R.id.btn_next).press(R.id.btn_answer);
        jump(screen, "6");
        screen.answer("西");
        // Back returns to the grid before the wrong-answers mode is chosen.
        screen.back().choose(2);

        // answered right here, then cleaned out of the list when leaving at the end; the answers
        // of the earlier sequential run do not count
        assertEquals("1/4", screen.text(R.id.tv_topic_counter));
        // In this mode a right answer also moves on by itself.
        screen.answer("H2O").waitFor(1100);
        assertEquals(TestBanks.MULTI, screen.topic());
        screen.press(R.id.btn_next).press(R.id.btn_next).press(R.id.btn_next);
        // Passing the last question brings up two dialogs in turn. Negative on the first and
        // positive on the second leave the mode, and the list then holds three.
        TestSupport.clickButton(screen.dialog(), Dialog.BUTTON_NEGATIVE);
        TestSupport.clickButton(screen.dialog(), Dialog.BUTTON_POSITIVE);

        // the last one answered right, then the one before it taken off: cleaning still clears the last
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("autoNext", false).commit();
        screen.choose(2);
        assertEquals("1/3", screen.text(R.id.tv_topic_counter));
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.btn_mark_correct).getVisibility());
        // With automatic moves off, the right answer leaves the page in place, and previous goes
        // back to the earlier question before it is marked correct.
        screen.press(R.id.btn_next).press(R.id.btn_next).answer("东").press(R.id.btn_prev);
        screen.press(R.id.btn_mark_correct);
        TestSupport.clickButton(screen.dialog(), Dialog.BUTTON_POSITIVE);
        // After the confirmation, the page shows the question that follows the one taken off.
        assertEquals(TestBanks.NORMAL, screen.topic());
        screen.press(R.id.btn_next);
        TestSupport.clickButton(screen.dialog(), Dialog.BUTTON_NEGATIVE);
        TestSupport.clickButton(screen.dialog(), Dialog.BUTTON_POSITIVE);

        screen.choose(2);
        // Only the multiple-choice question answered wrong at the start is left.
        assertEquals("1/1", screen.text(R.id.tv_topic_counter));
        assertEquals(TestBanks.MULTI, screen.topic());
        // The menu item is selected directly by its id, and its confirmation is accepted.
        screen.activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(9));
        TestSupport.clickButton(screen.dialog(), Dialog.BUTTON_POSITIVE);

        screen.back().choose(2);
        // With nothing left, the counter reads 0/0.
        assertEquals("0/0", screen.text(R.id.tv_topic_counter));
    }

    @Test
    public void mockExamTakesTheSavedCountsAndEndsWithTheResult() {
        ExamScreen screen = ExamScreen.open();
        // Saved after opening but before choosing, so the mock exam is built from these counts:
        // three questions in type order, true/false, single choice, then fill-in.
        ExamSettingsStore.INSTANCE.saveSettings(new ExamSettings(bank, 1, 1, 0, 0, 1, 0));
        screen.choose(3);

        assertEquals("1/3", screen.text(R.id.tv_topic_counter));
        assertEquals(TestBanks.TRUE_FALSE, screen.topic());
        screen.press(R.id.btn_next);
        assertEquals(TestBanks.SINGLE, screen.topic());
        screen.press(R.id.btn_next);
        assertTrue(screen.topic().startsWith("一年有"));

        // Next on the last question shows the result dialog, and its positive button starts the
        // exam again at the first question.
        screen.press(R.id.btn_next);
        Dialog result = screen.dialog();
        assertTrue(result.isShowing());
        TestSupport.clickButton(result, Dialog.BUTTON_POSITIVE);
        assertEquals(TestBanks.TRUE_FALSE, screen.topic());
    }

    private static void jump(ExamScreen screen, String input) {
        // Goes through press, so the jump button's click filter is waited out between jumps.
        screen.press(R.id.btn_jump);
        Dialog dialog = screen.dialog();
        ((EditText) dialog.findViewById(R.id.postionExam)).setText(input);
        TestSupport.clickButton(dialog, Dialog.BUTTON_POSITIVE);
    }
}
