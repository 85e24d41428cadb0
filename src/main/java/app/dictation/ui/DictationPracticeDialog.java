/*
 * Full-screen practice dialog that steps through a list of words, one card at a time. For each
 * word it hides the pinyin and text under a scratch card, speaks the word three times through the
 * application's speech methods, and shows the correct and wrong buttons once the card is scratched
 * off. Marking a word bumps its counter, saves it on the background executor, and moves to the
 * next word, wrapping to the first after the last. State is shared through words, index,
 * currentWord and playing. A handler polls the speaking state to switch the play icon back.
 * setWords may run before the view exists, so showCurrentWord ignores calls until the views are
 * ready, and onActivityCreated shows the word again.
 */
package app.dictation.ui;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.garvavia.edu.lltexam.R;
import com.garvavia.edu.lltexam.app.ExamApplication;
import com.garvavia.edu.lltexam.ui.view.ScratchCardView;
import com.garvavia.edu.lltexam.utils.DisplayUtils;

import java.util.List;
import java.util.Locale;

import net.duguying.pinyin.Pinyin;
import net.duguying.pinyin.PinyinException;

import data.DictationWord;
import executor.AppExecutors;

public class DictationPracticeDialog extends DialogFragment {

    TextView infoText;
    Button correctButton;
    Button wrongButton;
    View scratchCard;
    Toolbar toolbar;
    AppCompatImageView playButton;

    /**
     * Raw list of DictationWord supplied by setWords; its elements are cast when shown.
     */
    private List words;
    /**
     * Can step one past the end; showCurrentWord wraps any out-of-range value back to 0.
     */
    private int index;
    private DictationWord currentWord;
    private final Handler handler = new Handler();
    /**
     * True while speech started here is meant to be running; navigation and marking clear it
     * first, so the togglePlay call in showCurrentWord starts speech rather than stopping it.
     */
    private boolean playing = false;

    /**
     * Polls every 500 ms while the application is still speaking and playing is set. Once either
     * is false it shows the play icon and posts nothing more, which ends the polling.
     */
    private void updatePlayButton() {
        if (ExamApplication.getInstance().isSpeaking() && playing) {
            Drawable drawable = DisplayUtils.getTintedDrawable(getContext(), R.drawable.ic_pause_circle_outline_black_24dp, R.color.blue_1);
            playButton.setImageDrawable(drawable);
            handler.postDelayed(autoPlayRunnable, 500);
        } else {
            Drawable drawable = DisplayUtils.getTintedDrawable(getContext(), R.drawable.ic_play_circle_outline_black_24dp, R.color.blue_1);
            playButton.setImageDrawable(drawable);
        }
    }

    /**
     * Returns early for an empty list, a detached fragment or views that are not yet created.
     * Out-of-range indexes wrap: with 3 words, index 3 becomes 0. If pinyin conversion throws, the
     * card shows a blank line above the word. The answer buttons are hidden again until the new
     * card is scratched.
     */
    private void showCurrentWord() {
        if (words == null || words.size() == 0)
            return;

        if (getContext() == null) {
            return;
        }

        if (index >= words.size() || index < 0)
            index = 0;

        if (scratchCard == null) {
            return;
        }

        currentWord = (DictationWord) words.get(index);
        String pinyin = "";
        try {
            pinyin = String.join(" ", new Pinyin().translateInArray(currentWord.text));
        } catch (PinyinException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final ScratchCardView scratchCardView = (ScratchCardView) scratchCard;
        scratchCardView.setupScratch(DisplayUtils.dpToPx(getContext(), 80.0F), 1.0F,
                pinyin + "\n" + currentWord.text);

        toolbar.setTitle(currentWord.category);
        // Shows a 1-based position, for example index 0 of 5 words as "1/5".
        infoText.setText(String.format(Locale.CHINA, "%d/%d", index + 1, words.size()));
        togglePlay();

        correctButton.setVisibility(View.GONE);
        wrongButton.setVisibility(View.GONE);
    }

    private static void persistCorrectWord(final DictationWord word) {
        ExamApplication.getInstance().getDatabase().getWordDao().saveWord(word);
    }

    private void onCorrectClick(final View v) {
        markCorrect();
    }

    private void onWrongClick(final View v) {
        markWrong();
    }

    private void onPlayClick(final View v) {
        togglePlay();
    }

    private void onNextClick(final View v) {
        nextWord();
    }

    private void onPrevClick(final View v) {
        previousWord();
    }

    private void showAnswerButtons() {
        correctButton.setVisibility(View.VISIBLE);
        wrongButton.setVisibility(View.VISIBLE);
    }

    private static void persistWrongWord(final DictationWord word) {
        ExamApplication.getInstance().getDatabase().getWordDao().saveWord(word);
    }

    Runnable autoPlayRunnable = () -> updatePlayButton();


    /**
     * From the last word (index 2 of 3) the index becomes 3; that is not greater than 3, so
     * showCurrentWord wraps it to the first word.
     */
    protected void nextWord() {
        playing = false;
        index++;
        if (index > words.size()) {
            index = words.size() - 1;
            return;
        }

        showCurrentWord();
    }

    /**
     * Starting queues 1000 ms of silence, the word, 3000 ms, the word, 3000 ms, and the word
     * again. The first icon check is delayed by the silence total, 1000 + 3000 * 2 = 7000 ms, and
     * after that updatePlayButton keeps polling. Stopping halts speech and restores the play icon.
     */
    protected void togglePlay() {
        if (currentWord == null) {
            return;
        }

        if (playing) {
            ExamApplication.getInstance().stopSpeaking();

            Drawable drawable = DisplayUtils.getTintedDrawable(getContext(), R.drawable.ic_play_circle_outline_black_24dp, R.color.blue_1);
            playButton.setImageDrawable(drawable);
            playing = false;
        } else {
            // speak the word three times with pauses in between
            ExamApplication.getInstance().playSilence(1000, 0);
            ExamApplication.getInstance().speak(currentWord.text, 1);
            ExamApplication.getInstance().playSilence(3000, 1);
            ExamApplication.getInstance().speak(currentWord.text, 1);
            ExamApplication.getInstance().playSilence(3000, 1);
            ExamApplication.getInstance().speak(currentWord.text, 1);

            Drawable drawable = DisplayUtils.getTintedDrawable(getContext(), R.drawable.ic_pause_circle_outline_black_24dp, R.color.blue_1);
            playButton.setImageDrawable(drawable);
            handler.postDelayed(autoPlayRunnable, 1000 + 3000 * 2);

            playing = true;
        }
    }

    /**
     * At the first word the index stays 0 and the card is not redrawn.
     */
    protected void previousWord() {
        playing = false;
        index--;
        if (index < 0) {
            index = 0;
            return;
        }

        showCurrentWord();
    }

    /**
     * Posted to the handler so the buttons change on the handler's looper, whatever thread the
     * scratch listener fires on.
     */
    protected void onScratchComplete() {
        handler.post(this::showAnswerButtons);
    }

    /**
     * The word is captured in a final local, so the background save writes this word even after
     * currentWord moves on. The counter is raised before the save is queued.
     */
    protected void markWrong() {
        playing = false;
        ExamApplication.getInstance().stopSpeaking();
        final DictationWord word = currentWord;
        word.wrongCount++;
        AppExecutors.getInstance().runInBackground(() -> {
            persistWrongWord(word);
        });
        index++;
        showCurrentWord();
    }

    /**
     * Resets to the first word with speech flagged off; if the views do not exist yet, nothing is
     * shown until onActivityCreated.
     */
    public void setWords(List words) {
        this.words = words;
        playing = false;
        index = 0;
        showCurrentWord();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A transparent background and match-parent layout make the dialog fill the screen.
        final Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
        toolbar.setTitle(R.string.diction_helper);
        showCurrentWord();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dictation_view, container, false);

        infoText = view.findViewById(R.id.tv_info);
        correctButton = view.findViewById(R.id.btn_correct);
        wrongButton = view.findViewById(R.id.btn_wrong);
        scratchCard = view.findViewById(R.id.sc_answer);
        toolbar = view.findViewById(R.id.toolbar);
        playButton = view.findViewById(R.id.iv_play);

        correctButton.setOnClickListener(this::onCorrectClick);
        wrongButton.setOnClickListener(this::onWrongClick);
        playButton.setOnClickListener(this::onPlayClick);
        view.findViewById(R.id.iv_next).setOnClickListener(this::onNextClick);

        view.findViewById(R.id.iv_prev).setOnClickListener(this::onPrevClick);

        // The no-title feature is requested here, before DialogFragment sets the view as the
        // dialog's content, since window features must be requested before content is set.
        Window window = getDialog().getWindow();
        if (window != null)
            window.requestFeature(Window.FEATURE_NO_TITLE);

        final ScratchCardView scratchCardView = (ScratchCardView) scratchCard;
        scratchCardView.setListener(this::onScratchComplete);

        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stops any queued speech and pending callbacks so neither runs after the dialog closes.
        ExamApplication.getInstance().stopSpeaking();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Mirrors markWrong, but raises correctCount; the captured word keeps the background save tied
     * to this word.
     */
    protected void markCorrect() {
        playing = false;
        ExamApplication.getInstance().stopSpeaking();
        final DictationWord word = currentWord;
        word.correctCount++;
        AppExecutors.getInstance().runInBackground(() -> persistCorrectWord(word));
        index++;
        showCurrentWord();
    }
}
