/*
 * Drives DictationActivity as a user would. It adds word categories through the add dialog, and
 * edits and deletes them through each row's popup menu. It practises and reviews words on the
 * scratch card, and backs up and restores them through dictation.txt in the data folder. Much of
 * the work finishes after the click, so most steps wait with TestSupport.idleUntil until the list
 * or a toast shows the result. Rows are read by binding a fresh view holder, while clicks go to
 * the holder the RecyclerView laid out on screen.
 */
package com.garvavia.edu.lltexam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavia.edu.lltexam.ui.activity.DictationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The dictation helper, started by its class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DictationTest {
    private DictationActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The activity is shown in a window so its views are laid out and measured, and scratch()
        // builds its strokes from the measured size.
        activity = TestSupport.showWindow(Robolectric.buildActivity(DictationActivity.class).setup().get());
        list = activity.findViewById(R.id.rv_category);
    }

    @Test
    public void addedCategoriesAreListedWithTheirSummary() {
        add("语文", "春天 花朵 小鸟");
        add("英语", "apple pear");
        assertEquals("语文", row(0, R.id.tv_category));
        // Three words, none marked for review, and a review share of 0.00 written with two
        // decimals.
        assertEquals("共3个词，需复习0个，占0.00", row(0, R.id.tv_desc));
        assertEquals("英语", row(1, R.id.tv_category));
    }

    @Test
    public void emptyFieldsAreRefusedAndSelectOffersTheExistingCategories() {
        DialogFragment dialog = openAddDialog();
        dialog.requireView().findViewById(R.id.btn_select).performClick();
        // With no categories yet, Select only shows a toast.
        assertEquals("还没有分类", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.requireView().findViewById(R.id.et_category)).setText("语文");
        dialog.requireView().findViewById(R.id.btn_add).performClick();
        // A category without words is refused with a toast, and the dialog stays open.
        TestSupport.idleUntil(() -> "分类和单词都不能为空".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isAdded());
        dialog.requireView().findViewById(R.id.btn_cancel).performClick();
        ExamScreen.idle();

        add("语文", "春天");
        DialogFragment again = openAddDialog();
        again.requireView().findViewById(R.id.btn_select).performClick();
        android.widget.PopupMenu categories = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // Once a category exists, Select lists it as the first popup item.
        assertEquals("语文", categories.getMenu().getItem(0).getTitle().toString());
    }

    @Test
    public void theRowMenuAddsReplacesAndDeletes() {
        add("语文", "春天");
        rowMenu(0, "添加");
        // When the add comes from the row menu, the category field is left as it is and only the
        // word is typed. The word is appended, giving two words.
        fillAddDialog(null, "花朵");
        TestSupport.idleUntil(() -> row(0, R.id.tv_desc).startsWith("共2个词"));

        rowMenu(0, "编辑");
        DialogFragment edit = addDialog();
        EditText words = edit.requireView().findViewById(R.id.et_words);
        // The edit dialog fills with the current words joined by a space once they have loaded.
        TestSupport.idleUntil(() -> "春天 花朵".equals(words.getText().toString()));
        fillAddDialog(null, "小鸟");
        // Saving "小鸟" replaces both words, leaving one.
        TestSupport.idleUntil(() -> row(0, R.id.tv_desc).startsWith("共1个词"));

        rowMenu(0, "删除");
        // Delete asks for confirmation first.
        TestSupport.clickButton(TestSupport.latestDialog(), android.app.Dialog.BUTTON_POSITIVE);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void practiceCountsRightAndWrongAndReviewTakesTheWrongOnes() throws Exception {
        add("语文", "春天 花朵");
        TestSupport.idleUntil(() -> row(0, R.id.tv_desc).startsWith("共2个词"));
        activity.findViewById(R.id.btn_review_dictation).performClick();
        // Before any practice, nothing is marked for review.
        assertEquals("没有需要复习的单词", ShadowToast.getTextOfLatestToast());
        tapRow(0);
        DialogFragment practice = practiceDialog();
        // The counter shows the position and the total: the first of two.
        assertEquals("1/2", text(practice, R.id.tv_info));
        // The card text holds the pinyin, a line break, and then the word.
        assertEquals("chūn tiān\n春天", cardText(practice));
        List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        // The last three spoken entries are all the current word.
        assertEquals(List.of("春天", "春天", "春天"), spoken.subList(spoken.size() - 3, spoken.size()));

        // The answer buttons appear only after the card is scratched, so each answer needs a
        // scratch first.
        scratch(practice);
        practice.requireView().findViewById(R.id.btn_wrong).performClick();
        assertEquals("2/2", text(practice, R.id.tv_info));
        scratch(practice);
        practice.requireView().findViewById(R.id.btn_correct).performClick();
        practice.dismiss();
        // One wrong answer out of two words gives one word to review and a share of 1/2 = 0.50.
        TestSupport.idleUntil(() -> row(0, R.id.tv_desc).equals("共2个词，需复习1个，占0.50"));
        // The word shown last queued its play-state check 7 s ahead; it must not outlive the dialog.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));

        activity.findViewById(R.id.btn_review_dictation).performClick();
        ExamScreen.idle();
        DialogFragment review = practiceDialog();
        // Review holds just the word marked wrong, so the counter is 1/1 and the card is 春天.
        assertEquals("1/1", text(review, R.id.tv_info));
        assertEquals("chūn tiān\n春天", cardText(review));
    }

    @Test
    public void backupAndRestoreBringTheWordsBack() throws Exception {
        add("语文", "春天 花朵");
        TestSupport.idleUntil(() -> row(0, R.id.tv_desc).startsWith("共2个词"));
        // a truncated backup restores nothing, and one taken before the categories loaded still
        // restores its words; neither brings up the crash report
        java.io.File backup = new java.io.File(app.data.ResourceManager.dataDir, "dictation.txt");
        backup.getParentFile().mkdirs();
        // The backup is cut off in the middle of the JSON array.
        TestBanks.write(backup, "{\"words\":[".getBytes());
        // Item 102 restores and item 101 backs up, as the toasts awaited after them show.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(102));
        // A fixed real-time pause before the file is overwritten, because the failed restore gives
        // no toast to wait for.
        Thread.sleep(500);
        TestBanks.write(backup, "{\"words\":[]}".getBytes());
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(102));
        TestSupport.idleUntil(() -> "恢复听写完成".equals(ShadowToast.getTextOfLatestToast()));
        // No other activity was started, so neither restore brought up the crash report.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(101));
        TestSupport.idleUntil(() -> "备份听写完成".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new java.io.File(app.data.ResourceManager.dataDir, "dictation.txt").exists());

        rowMenu(0, "删除");
        TestSupport.clickButton(TestSupport.latestDialog(), android.app.Dialog.BUTTON_POSITIVE);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 0);

        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(102));
        TestSupport.idleUntil(() -> "恢复听写完成".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        // The restored words come back with no review marks: two words, none to review.
        assertEquals("共2个词，需复习0个，占0.00", row(0, R.id.tv_desc));

        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    private DialogFragment openAddDialog() {
        activity.findViewById(R.id.btn_add_dictation).performClick();
        ExamScreen.idle();
        return addDialog();
    }

    private DialogFragment addDialog() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ADD_DICTATION_FRAGMENT");
    }

    private DialogFragment practiceDialog() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DICTATION_FRAGMENT");
    }

    private void fillAddDialog(String category, String words) {
        DialogFragment dialog = addDialog();
        // A null category leaves the category field untouched.
        if (category != null) {
            ((EditText) dialog.requireView().findViewById(R.id.et_category)).setText(category);
        }
        ((EditText) dialog.requireView().findViewById(R.id.et_words)).setText(words);
        dialog.requireView().findViewById(R.id.btn_add).performClick();
        // Waits until the dialog has closed, which happens once the add is accepted.
        TestSupport.idleUntil(() -> !dialog.isAdded());
    }

    private void rowMenu(int position, String title) {
        // The row's more icon opens a popup window whose menu is a ListView somewhere in its
        // content.
        shownRow(position).findViewById(R.id.iv_more).performClick();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.widget.ListView items = findList(popup.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                // Clicks the item whose title matches; a missing title fails with an
                // AssertionError that names it.
                items.performItemClick(null, i, i);
                ExamScreen.idle();
                return;
            }
        }
        throw new AssertionError(title);
    }

    private static android.widget.ListView findList(View view) {
        // Searches the view tree depth-first and returns null when no ListView is found.
        if (view instanceof android.widget.ListView) {
            return (android.widget.ListView) view;
        }
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            android.widget.ListView found = findList(group.getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void tapRow(int position) {
        shownRow(position).performClick();
        ExamScreen.idle();
    }

    /** The row as the list lays it out on screen. */
    private View shownRow(int position) {
        // The holder exists only once the row has been laid out, so this waits for it.
        TestSupport.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Scratches the card in strokes across its width until the answer buttons show. */
    private static void scratch(DialogFragment practice) {
        View card = practice.requireView().findViewById(R.id.sc_answer);
        long time = SystemClock.uptimeMillis();
        // Horizontal strokes 40 px apart, running 40 px past the height so the bottom edge is
        // covered. For example, a height of 100 gives strokes at y = 0, 40, 80 and 120.
        for (int y = 0; y < card.getMeasuredHeight() + 40; y += 40) {
            card.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, y, 0));
            // Moves in steps of 20 px from 0 up to and including the width.
            for (int x = 0; x <= card.getMeasuredWidth(); x += 20) {
                card.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
            }
            card.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, card.getMeasuredWidth(), y, 0));
        }
        View correct = practice.requireView().findViewById(R.id.btn_correct);
        TestSupport.idleUntil(() -> correct.getVisibility() == View.VISIBLE);
    }

    private static String cardText(DialogFragment practice) throws Exception {
        View card = practice.requireView().findViewById(R.id.sc_answer);
        // Reads the card view's private "text" field by reflection, since the card is handled as a
        // plain View rather than a TextView.
        java.lang.reflect.Field text = card.getClass().getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(card);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    private void add(String category, String words) {
        openAddDialog();
        fillAddDialog(category, words);
        // Waits until a row shows the category, because the list updates after the dialog closes.
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() > 0 && rowsContain(category));
    }

    private boolean rowsContain(String category) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (category.equals(row(i, R.id.tv_category))) {
                return true;
            }
        }
        return false;
    }

    private String row(int position, int id) {
        // Binds a new holder of view type 0 for the position, so any row can be read whether or
        // not it is on screen.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }
}
