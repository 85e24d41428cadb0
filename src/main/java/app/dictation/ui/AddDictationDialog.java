/*
 * Dialog for entering a category name and space-separated words, then saving them as one category
 * record plus one word record per word. The Add button copies both fields and hands them to a
 * background task, which calls addDictation and dismisses the dialog only when that reports
 * success. In mode 1 the category's existing words are deleted before the new ones are saved; mode
 * 2 only adds. Categories observed from the view model feed a popup picker. When
 * setCategoryAndMode supplies a category before the view is built, the category field is locked,
 * and in mode 1 the current words are loaded in the background into the words field.
 */
package app.dictation.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.garvavia.edu.lltexam.R;
import com.garvavia.edu.lltexam.app.ExamApplication;
import com.garvavia.edu.lltexam.utils.CoroutinesAsyncTask;
import com.garvavia.edu.lltexam.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.List;

import app.dao.CategoryDao;
import app.dao.WordDao;
import data.CategoryEntity;
import data.DictationWord;
import executor.AppExecutors;
import viewmodel.CategoryViewModel;

public class AddDictationDialog extends DialogFragment {

    EditText categoryInput;
    EditText wordsInput;
    View selectButton;

    CategoryViewModel viewModel;
    /**
     * Null until the view model first emits; its elements are cast to CategoryEntity when the
     * popup is built.
     */
    List categories;

    /**
     * Supplied by setCategoryAndMode; when non-null, onCreateView locks the category field to its
     * name.
     */
    private CategoryEntity category;

    // 1: replace the words of an existing category, 2: add words
    private int mode = 2;

    /**
     * Runs only in replace mode with a preset category, and does the database read on the
     * background executor rather than the main thread.
     */
    private void prefillWords() {
        if (mode != 1 || category == null)
            return;

        AppExecutors.getInstance().runInBackground(this::loadWords);
    }

    private void showEmptyError() {
        Toast.makeText(getContext(), R.string.err_empty_category_or_words, Toast.LENGTH_LONG).show();
    }

    private void onCancelClick(final View v) {
        dismissDialog();
    }

    private void onAddClick(final View v) {
        startAddTask();
    }

    /**
     * Swaps in the latest emitted list, so the popup always lists the current categories.
     */
    private void onCategoriesChanged(List categories) {
        Logger.logError("AddDictationDialogFragment", "onChanged count=" + categories.size());
        this.categories = categories;
    }

    private boolean onCategoryMenuItemClick(MenuItem item) {
        categoryInput.setText(item.getTitle());
        return false;
    }


    /**
     * Main-thread half of loadWords: views are only touched here, never from the background read.
     */
    private void setWordsText(final String words) {
        wordsInput.setText(words);
    }

    /**
     * Runs on the background executor. Texts are joined with single spaces, for example words
     * "cat" and "dog" become "cat dog", the same separator addDictation splits on, so the loaded
     * text can be saved back unchanged. A null result leaves the field as it is.
     */
    private void loadWords() {
        final List<DictationWord> wordEntities =
                ExamApplication.getInstance().getDatabase().getWordDao().getWordsByCategory(category.name);
        if (wordEntities == null)
            return;

        final StringBuilder buffer = new StringBuilder();
        for (final DictationWord wordEntity : wordEntities) {
            if (buffer.length() != 0)
                buffer.append(" ");
            buffer.append(wordEntity.text);
        }

        final String words = buffer.toString();
        AppExecutors.getInstance().runOnMainThread(() -> setWordsText(words));
    }


    /**
     * Must be called before the view is created, because onCreateView reads both values. With any
     * mode other than 1 or 2, the category is shown but the words field is left alone.
     */
    public void setCategoryAndMode(CategoryEntity category, int mode) {
        this.category = category;
        this.mode = mode;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_dictation_view, container);

        categoryInput = view.findViewById(R.id.et_category);
        wordsInput = view.findViewById(R.id.et_words);
        selectButton = view.findViewById(R.id.btn_select);
        selectButton.setOnClickListener(this::onShowCategoriesClick);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this::onCancelClick);
        view.findViewById(R.id.btn_add).setOnClickListener(this::onAddClick);

        // 获得所有的目录
        viewModel = ViewModelProviders.of(this).get(CategoryViewModel.class);
        // Observed with the fragment as lifecycle owner, so updates stop when the fragment is
        // destroyed.
        viewModel.getCategories().observe(this, this::onCategoriesChanged);

        // A preset category hides the picker and disables the field, so the words can only go to
        // that category.
        if (category != null) {
            selectButton.setVisibility(View.GONE);
            categoryInput.setEnabled(false);

            categoryInput.setText(category.name);
            if (mode == 2) {
                wordsInput.setText("");
            } else if (mode == 1) {
                prefillWords();
            }
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Widens the dialog window to the full display width while keeping its current height.
        final Activity activity = getActivity();
        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        getDialog().getWindow().setLayout(metrics.widthPixels, getDialog().getWindow().getAttributes().height);
    }

    /**
     * Called from the task's doInBackground, so the error toast is posted to the main thread. It
     * returns false without writing anything when either input is empty. The category parameter
     * shadows the field, while mode still comes from the field.
     */
    boolean addDictation(final String category, final String words) {
        Logger.logError("AddDictationDialogFragment", "doAdd category=" + category + ",words=" + words);
        if (TextUtils.isEmpty(category) ||
                TextUtils.isEmpty(words)) {
            AppExecutors.getInstance().runOnMainThread(this::showEmptyError);
            return false;
        }

        final WordDao wordDao = ExamApplication.getInstance().getDatabase().getWordDao();
        // Replace mode deletes every stored word of the category before the new ones are saved.
        if (mode == 1) {
            final List<DictationWord> wordEntities = wordDao.getWordsByCategory(category);
            for (final DictationWord wordEntity : wordEntities)
                wordDao.deleteWord(wordEntity);
        }

        // A category record is saved in both modes, with an empty description and pinyin.
        final CategoryDao categoryDao = ExamApplication.getInstance().getDatabase().getCategoryDao();
        final CategoryEntity categoryEntity = new CategoryEntity();
        categoryEntity.name = category;
        categoryEntity.description = "";
        categoryEntity.pinyin = "";
        // Wall-clock time, so the order and dates hold across restarts.
        categoryEntity.createdAt = System.currentTimeMillis();
        categoryDao.saveCategory(categoryEntity);

        // Splits on single spaces only: "cat  dog" gives "cat", "", "dog", and the empty token is
        // skipped below. Newlines or tabs are not separators, so "cat\ndog" is saved as one word.
        final String words_array[] = words.split(" ");

        for (final String word : words_array) {
            if (TextUtils.isEmpty(word))
                continue;

            final DictationWord wordEntity = new DictationWord();
            wordEntity.text = word;
            wordEntity.category = category;
            // New words start with zero correct and wrong counts and a zero streak.
            wordEntity.correctCount = 0;
            wordEntity.wrongCount = 0;
            wordEntity.streak = 0;
            wordEntity.pinyin = "";
            wordEntity.createdAt = System.currentTimeMillis();
            wordDao.saveWord(wordEntity);
        }

        Logger.logError("AddDictationDialogFragment", "onAdd end");
        return true;
    }

    /**
     * Both fields are read here on the main thread, so the background task never touches views;
     * index 0 holds the category and index 1 the words.
     */
    protected void startAddTask() {
        final String input[] = new String[2];
        input[0] = categoryInput.getText().toString();
        input[1] = wordsInput.getText().toString();

        final CoroutinesAsyncTask task = new AddDictationTask(AddDictationDialog.this);
        task.execute(input);
    }

    protected void dismissDialog() {
        dismiss();
    }

    /**
     * The popup is rebuilt from the latest category list on each click, and picking an item copies
     * its title into the category field.
     */
    protected void onShowCategoriesClick(final View v) {
        if (this.categories == null || this.categories.size() == 0) {
            Toast.makeText(getContext(), R.string.err_no_category_found, Toast.LENGTH_LONG).show();
            return;
        }

        final PopupMenu menu = new PopupMenu(getContext(), selectButton);
        for (final Object categoryObj : this.categories) {
            final CategoryEntity categoryEntity = (CategoryEntity) categoryObj;
            menu.getMenu().add(categoryEntity.name);
        }
        menu.show();

        menu.setOnMenuItemClickListener(this::onCategoryMenuItemClick);
    }

    /**
     * Holds the dialog through a weak reference, so a pending save does not keep a closed dialog
     * in memory; addWords and onAddFinished both stop early once the dialog has been collected.
     */
    private static final class AddDictationTask extends CoroutinesAsyncTask<String, Void, String> {
        private final WeakReference dialogRef;
        /**
         * Shown in the constructor and again in onPreExecute, and cancelled when the task
         * finishes, whatever the result.
         */
        private final Toast waitToast;

        AddDictationTask(final AddDictationDialog dialog) {
            super("AddTask");
            dialogRef = new WeakReference<AddDictationDialog>(dialog);
            waitToast = Toast.makeText(dialog.getContext(), R.string.please_wait, Toast.LENGTH_LONG);
            waitToast.show();
        }

        @Override
        protected String doInBackground(String[] input) {
            return addWords(input);
        }

        @Override
        protected void onPostExecute(String errMsg) {
            onAddFinished(errMsg);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            waitToast.show();
        }

        // returns null on success
        protected String addWords(String... input) {
            // Stays "" when the dialog is gone or validation fails, so onAddFinished leaves the
            // dialog open and the input can be corrected.
            String errMsg = "";
            final AddDictationDialog dialog = (AddDictationDialog) dialogRef.get();
            if (dialog == null)
                return errMsg;

            if (dialog.addDictation(input[0], input[1]))
                errMsg = null;
            return errMsg;
        }

        /**
         * Dismisses only on a null result; any failure keeps the dialog open with what was typed.
         */
        protected void onAddFinished(String errMsg) {
            super.onPostExecute(errMsg);
            waitToast.cancel();

            final AddDictationDialog dialog = (AddDictationDialog) dialogRef.get();
            if (dialog == null)
                return;

            if (errMsg == null)
                dialog.dismiss();
        }
    }
}
