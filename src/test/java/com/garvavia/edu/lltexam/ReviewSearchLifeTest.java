/*
 * Covers read-aloud review, the per-page toolbar menus, the speaker icon, search and the
 * life-service links, all on the built-in bank that resetApp restores. setUp fires the speech
 * engine's init listener with SUCCESS, so speech is ready before any test speaks. Each test reads
 * what was spoken from the last created engine instance's spoken-text list. openMenu shows and
 * hides the overflow so each page's menu is prepared before the test reads it.
 */
package com.garvavia.edu.lltexam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavia.edu.lltexam.ui.activity.SearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;

import app.data.ExamSettings2;

/**
 * Read-aloud review, question search and the life-service page, on the built-in bank.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewSearchLifeTest {
    private ExamScreen screen;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        // The screen is opened before the init call so the engine it creates is the last instance.
        screen = ExamScreen.open();
        // the speech engine reports itself ready
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @Test
    public void reviewSpeaksQuestionAndAnswerMovesOnAndKeepsTheRate() {
        screen.choose(0);
        // Item id 8 is the read-aloud entry; the grid test shows that only some pages have it.
        MenuItem read = openMenu().findItem(8);
        assertEquals("朗读", read.getTitle().toString());
        // The item is passed straight to the activity; idling then runs the work it posts.
        screen.activity.onOptionsItemSelected(read);
        ExamScreen.idle();

        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.layout_read).getVisibility());
        List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        // The second-to-last utterance is the question, the last one the answer.
        assertTrue(spoken.get(spoken.size() - 2).startsWith("发生火灾时，应拨打的报警电话是？"));
        // the options are shuffled, so the answer is read as 选项N、 with N its shown place
        assertTrue(spoken.get(spoken.size() - 1).matches("答案是:选项.、119"));

        // five seconds after the page was last prepared, a worker waits for the speech to end and
        // then turns the page
        screen.waitFor(6100);
        // The counter reads 2/6 once the worker has turned to the second of six questions;
        // idleUntil keeps the main looper running meanwhile.
        TestSupport.idleUntil(() -> "2/6".equals(screen.text(R.id.tv_topic_counter)));

        screen.press(R.id.btn_rate);
        PopupMenu rates = ShadowPopupMenu.getLatestPopupMenu();
        // The third entry of the rate popup is stored as level 3 under ttsRateLevel (default 1),
        // so levels count from 1, and the button takes the level's name.
        shadowOf(rates).getOnMenuItemClickListener().onMenuItemClick(rates.getMenu().getItem(2));
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt("ttsRateLevel", 1));
        assertEquals("快速", screen.text(R.id.btn_rate));

        // Play/stop ends reading and swaps the reading bar back for the normal button bar.
        screen.press(R.id.iv_play_stop);
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.layout_opr).getVisibility());
        assertEquals(View.GONE, screen.activity.findViewById(R.id.layout_read).getVisibility());
    }

    @Test
    public void eachExamPageStartsFromTheGridMenu() {
        // The main grid's own menu; each exam page adds items and going back must restore exactly
        // these five.
        List<String> grid = List.of("搜索题目", "设置", "更新", "关于", "退出");
        // The menu of another page is prepared first, so the next check shows that the review
        // page's menu does not carry items over.
        screen.choose(1);
        openMenu();
        screen.back().choose(0);
        assertEquals("朗读", openMenu().findItem(8).getTitle().toString());
        screen.back();
        assertEquals(grid, TestSupport.titles(openMenu()));
        screen.choose(2);
        // The page chosen as 2 has item 9.
        assertNotNull(openMenu().findItem(9));
        screen.back();
        assertEquals(grid, TestSupport.titles(openMenu()));
        screen.choose(0);
        openMenu();
        screen.back().choose(3);
        // The page chosen as 3 has no read-aloud item.
        assertNull(openMenu().findItem(8));
    }

    /** Opens the toolbar's overflow as a user does, which prepares the menu, and closes it again. */
    private android.view.Menu openMenu() {
        Toolbar toolbar = screen.activity.findViewById(R.id.toolbar);
        // Showing the overflow is what makes the toolbar prepare the menu for the current page;
        // idling after each step runs the posted show and hide.
        toolbar.showOverflowMenu();
        ExamScreen.idle();
        toolbar.hideOverflowMenu();
        ExamScreen.idle();
        return toolbar.getMenu();
    }

    @Test
    public void theSpeakerIconTurnsOnSpeakingEachQuestion() {
        // The icon turns on auto-speak in the settings and speaks the current question at once.
        screen.choose(0).press(R.id.speak_img);
        assertTrue(ExamSettings2.getInstance().isAutoSpeak());
        List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        assertTrue(spoken.get(spoken.size() - 1).startsWith("发生火灾时，应拨打的报警电话是？"));
    }

    @Test
    public void searchListsTheQuestionsContainingTheTextAndNothingForNoText() {
        Toolbar toolbar = screen.activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery("电话", true);
        // Submitting the query starts an intent with action "search" instead of searching in
        // place.
        Intent search = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals("search", search.getAction());

        // Robolectric only records started activities, so the search activity is built by hand
        // from that intent.
        RecyclerView results = Robolectric.buildActivity(SearchActivity.class, search).setup().get()
                .findViewById(R.id.rv_search);
        // Two built-in questions contain 电话; position 1 is the emergency-number one, whose answer
        // line ends with the right choice.
        assertEquals(2, results.getAdapter().getItemCount());
        RecyclerView.ViewHolder holder = results.getAdapter().createViewHolder(results, 0);
        results.getAdapter().bindViewHolder(holder, 1);
        assertEquals("急救电话是？", ((TextView) holder.itemView.findViewById(R.id.tv_topic)).getText().toString());
        assertTrue(((TextView) holder.itemView.findViewById(R.id.tv_answers)).getText().toString().endsWith("正确答案:C. 120"));

        // Built with no intent, hence no query, the list is empty.
        RecyclerView none = Robolectric.buildActivity(SearchActivity.class).setup().get().findViewById(R.id.rv_search);
        assertEquals(0, none.getAdapter().getItemCount());
    }

    @Test
    public void eachLifeServiceButtonOpensItsPage() {
        // Grid entry 5 starts LifeServiceActivity.
        screen.choose(5);
        Intent life = shadowOf(screen.activity).getNextStartedActivity();
        // The buttons are the children, in order, of the content view's first child.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) Robolectric.buildActivity(LifeServiceActivity.class, life).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        // A fragment of each button's expected link, in button order; three buttons share one
        // host.
        String[] pages = {"touch.qunar.com/h5/flight", "touch.qunar.com/h5/hotel", "jump.luna.58.com",
                "jump.luna.58.com", "jump.luna.58.com", "wap.examstudio.example/zpxx"};
        for (int i = 0; i < pages.length; i++) {
            buttons.getChildAt(i).performClick();
            // Each link is read from the application's started-intent queue, one intent per click.
            Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull(page);
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertTrue(page.getDataString(), page.getDataString().contains(pages[i]));
            if (pages[i].startsWith("jump")) {
                // No location known here: the tracker's default coordinates, as query parameters.
                assertEquals("39.904214", page.getData().getQueryParameter("lat"));
                assertEquals("116.407413", page.getData().getQueryParameter("lon"));
            }
        }
    }
}
