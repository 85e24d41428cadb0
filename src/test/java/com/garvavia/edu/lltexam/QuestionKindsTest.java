/*
 * Drives the exam screen over the TestBanks workbook (version "1"), installed as the chosen bank,
 * and answers each question kind once right and once wrong. Every test reaches a question through
 * jump, which enters its one-based number in the jump dialog. The same screen is kept for the
 * whole test, so the score line adds up: the second answer of each test reads one right, one
 * wrong, 50. Blanks are filled through type, which places the cursor in a blank and commits text
 * the way a keyboard does.
 */
package com.garvavia.edu.lltexam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garvavia.edu.lltexam.ui.widget.FillTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each question kind judged by its own view: a right and a wrong answer of each.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionKindsTest {
    private ExamScreen screen;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        TestBanks.install("test.xlsx", TestBanks.xlsx(TestBanks.workbook("1")));
        // The bank is installed before the screen opens, so the first grid entry loads from it.
        screen = ExamScreen.open().choose(0);
    }

    @Test
    public void choiceQuestionsMarkTheRightOptionsAndTheWrongPicks() {
        // Question 3 is the multiple-choice row.
        jump(3);
        // 鲸 and 蝙蝠 are choices A and C, matching the row's answer "AC", so pressing answer scores
        // 1 of 1, 100.
        screen.answer("鲸", "蝙蝠").press(R.id.btn_answer);
        assertEquals("答对: 1 答错: 0 得分: 100", screen.text(R.id.score));
        assertTrue(screen.option("鲸").getText().toString().endsWith("✔"));

        // Question 2 is the true/false row; it has no choice cells in the workbook, yet A reads
        // 正确, so the app supplies both options.
        jump(2);
        assertEquals("A. 正确", ((TextView) screen.page().findViewById(R.id.tv_answerA)).getText().toString());
        // No answer button is pressed: picking the option judges it at once, giving 1 of 2 right,
        // 50.
        screen.answer("错误");
        assertEquals("答对: 1 答错: 1 得分: 50", screen.text(R.id.score));
        assertTrue(screen.option("错误").getText().toString().endsWith("❌"));
        // The wrong pick gets ❌ and the right option still gets ✔.
        assertTrue(screen.option("正确").getText().toString().endsWith("✔"));
    }

    @Test
    public void fillInTheBlanksComparesEachBlankInOrder() {
        jump(4);
        FillTextView topic = screen.page().findViewById(R.id.topic);
        type(topic, 0, "12");
        type(topic, 1, "7");
        // The blanks come back in order, matching the row's {#12#} and {#7#}.
        assertEquals(java.util.List.of("12", "7"), topic.getFillTexts());
        screen.press(R.id.btn_answer).waitFor(1100);
        assertEquals("答对: 1 答错: 0 得分: 100", screen.text(R.id.score));

        jump(4);
        // Only the second blank is filled, with 8 against the expected 7, so the answer counts
        // wrong and the reference is shown.
        type(screen.page().findViewById(R.id.topic), 1, "8");
        screen.press(R.id.btn_answer);
        assertEquals("答对: 1 答错: 1 得分: 50", screen.text(R.id.score));
        assertEquals(View.VISIBLE, screen.page().findViewById(R.id.tv_answer).getVisibility());
    }

    @Test
    public void questionAndAnswerIgnoresPunctuationAndShowsTheReference() {
        jump(5);
        ((EditText) screen.page().findViewById(R.id.et_answer)).setText("为了 进行光合作用！");
        // The typed text differs from the reference only by a space and a full-width exclamation
        // mark, and still counts right.
        screen.press(R.id.btn_answer);
        assertEquals("答对: 1 答错: 0 得分: 100", screen.text(R.id.score));
        TextView reference = screen.page().findViewById(R.id.tv_answer);
        assertEquals(View.VISIBLE, reference.getVisibility());
        assertTrue(reference.getText().toString().contains("为了进行光合作用"));

        screen.waitFor(1100);
        jump(5);
        ((EditText) screen.page().findViewById(R.id.et_answer)).setText("不知道");
        screen.press(R.id.btn_answer);
        assertEquals("答对: 1 答错: 1 得分: 50", screen.text(R.id.score));
    }

    /** Types into the given blank the way the keyboard does, through the input connection. */
    private static void type(FillTextView view, int blank, String text) {
        Spannable content = (Spannable) view.getText();
        int at = -1;
        for (int i = 0; i <= blank; i++) {
            // Blanks are shown as runs of ideographic spaces (U+3000); at starts at -1 so the
            // first search begins at index 0.
            at = content.toString().indexOf('\u3000', at + 1);
            while (i < blank && content.charAt(at + 1) == '\u3000') {
                at++;
            }
        }
        // The cursor goes on the first space of the target blank, where the input connection
        // inserts committed text.
        Selection.setSelection(content, at);
        // A new cursor position of 1 leaves the cursor after the inserted text.
        view.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
    }

    private void jump(int number) {
        screen.press(R.id.btn_jump);
        Dialog dialog = screen.dialog();
        ((EditText) dialog.findViewById(R.id.postionExam)).setText(String.valueOf(number));
        // The positive button moves the page to the entered question.
        TestSupport.clickButton(dialog, Dialog.BUTTON_POSITIVE);
    }
}
