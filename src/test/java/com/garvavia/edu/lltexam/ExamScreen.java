/*
 * Drives a started ExamClientActivity step by step for tests. open builds and shows the activity
 * from the launcher intent. Each action (choose, tap, press, answer, back, waitFor) does one user
 * step and then runs the main looper, so the next read sees updated views. Reads such as topic and
 * option go through page, which finds the ViewPager2's current page. Actions return this, so steps
 * can be chained.
 */
package com.garvavia.edu.lltexam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.garvavia.edu.lltexam.ui.activity.ExamClientActivity;

import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * The main screen of a started app, driven as a user drives it: grid entries, the exam page's
 * buttons and its current question.
 */
public final class ExamScreen {
    /**
     * The five option views, A to E, in the order option searches them.
     */
    private static final int[] OPTIONS = {R.id.tv_answerA, R.id.tv_answerB, R.id.tv_answerC,
            R.id.tv_answerD, R.id.tv_answerE};

    /**
     * Public so tests can reach any view or menu of the activity directly.
     */
    public final ExamClientActivity activity;

    private ExamScreen(ExamClientActivity activity) {
        this.activity = activity;
    }

    public static ExamScreen open() {
        // The launcher intent becomes the activity's intent, setup runs it through resume, and
        // showWindow attaches it so clicks and visibility behave as on screen.
        return new ExamScreen(TestSupport.showWindow(Robolectric.buildActivity(ExamClientActivity.class,
                TestSupport.startFromLauncher()).setup().get()));
    }

    public ExamScreen choose(int gridPosition) {
        GridView grid = activity.findViewById(R.id.gridview);
        // getChildAt counts visible children, so it matches the adapter position only while the
        // grid's first item is on screen.
        grid.performItemClick(grid.getChildAt(gridPosition), gridPosition, gridPosition);
        idle();
        return this;
    }

    public View page() {
        ViewPager2 pager = activity.findViewById(R.id.examViewPager);
        // ViewPager2 keeps its pages in a RecyclerView as its first child, and findViewByPosition
        // returns null for a page that is not laid out.
        RecyclerView list = (RecyclerView) pager.getChildAt(0);
        return list.getLayoutManager().findViewByPosition(pager.getCurrentItem());
    }

    public String topic() {
        return ((TextView) page().findViewById(R.id.topic)).getText().toString();
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The option of the current choice question whose text (after its letter) is given. */
    public TextView option(String text) {
        for (int id : OPTIONS) {
            TextView option = page().findViewById(id);
            // Hidden options are skipped, since a question may use fewer than five. The first
            // three characters are dropped as the letter prefix, and the first match in A-to-E
            // order wins because startsWith compares only a prefix.
            if (option.getVisibility() == View.VISIBLE && option.getText().toString().substring(3).startsWith(text)) {
                return option;
            }
        }
        throw new AssertionError("no option " + text);
    }

    public ExamScreen tap(View view) {
        // buttons set up with clickWithTrigger drop a click within 600 ms (wall clock) of the last
        Object last = view.getTag(R.id.trigger_last_time_id);
        if (last != null) {
            // The tag holds the wall-clock time of the last accepted click. Waiting until 650 ms
            // after it leaves 50 ms of margin: for example, a click accepted at 1000 with now at
            // 1200 sleeps 450 ms.
            long wait = (Long) last + 650 - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        view.performClick();
        idle();
        return this;
    }

    public ExamScreen press(int id) {
        return tap(activity.findViewById(id));
    }

    /**
     * Each option goes through tap, so the debounce wait applies whenever the same view is tapped
     * twice in a row.
     */
    public ExamScreen answer(String... options) {
        for (String option : options) {
            tap(option(option));
        }
        return this;
    }

    public ExamScreen back() {
        // Goes through the dispatcher, so registered back callbacks run as they would for the
        // system back key.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        return this;
    }

    public ExamScreen waitFor(long millis) {
        // idleFor moves the looper clock forward and runs the tasks that fall due, such as delayed
        // moves to the next question.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // auto-next waits for speech on a worker thread, then posts back
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // This second idle runs whatever the worker thread posted during the real sleep.
        idle();
        return this;
    }

    public Dialog dialog() {
        return TestSupport.latestDialog();
    }

    public static void idle() {
        // Runs every task due at the current looper time without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
