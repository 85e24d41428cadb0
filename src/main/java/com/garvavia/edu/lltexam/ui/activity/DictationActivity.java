/*
 * Lists the dictation word categories with a per-category summary and opens practice, add, edit
 * and delete dialogs for them, plus backup and restore of all words and categories to a JSON text
 * file. Two LiveData sources, words and categories, arrive separately, in either order, into the
 * words and categories fields. Each arrival rebuilds every category's summary and pushes the list
 * to the adapter. Backup, restore and category deletion run on a background thread through
 * AppExecutors, and any toast they show is posted back to the main thread. Backup and restore
 * first request the storage write permission through BaseActivity.
 */
package com.garvavia.edu.lltexam.ui.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.garvavia.edu.lltexam.R;
import com.garvavia.edu.lltexam.app.ExamApplication;
import com.garvavia.edu.lltexam.base.BaseActivity;
import com.garvavia.edu.lltexam.utils.DialogHelper;
import com.garvavia.edu.lltexam.utils.JsonUtils;
import com.garvavia.edu.lltexam.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import adapter.CategoryAdapter;
import app.dao.CategoryDao;
import app.dao.WordDao;
import app.data.ResourceManager;
import app.dictation.ui.AddDictationDialog;
import app.dictation.ui.DictationPracticeDialog;
import data.CategoryEntity;
import data.DictationBackup;
import data.DictationWord;
import executor.AppExecutors;
import reflect.BackupTypeToken;
import viewmodel.CategoryViewModel;
import viewmodel.WordViewModel;

public class DictationActivity extends BaseActivity {

    /**
     * Assigned in initViews; the layout must contain both views.
     */
    Toolbar toolbar;            //工具条
    RecyclerView recyclerView;  //分类列表

    WordViewModel wordViewModel;    //单词ViewModel
    /**
     * Latest snapshot from the word LiveData; it stays null until the first delivery, so each
     * reader checks for null before use.
     */
    List<DictationWord> words;       //单词列表

    CategoryViewModel categoryViewModel; //分类ViewModel
    /**
     * Latest category snapshot; also what backups store, and what click positions from the adapter
     * index into.
     */
    List<CategoryEntity> categories;        //分类列表

    CategoryAdapter adapter;    //适配器

    /**
     * 请求备份默写
     */
    private void requestBackup() {
        // The backup runs only after the permission is granted, and off the main thread, because
        // saveDictation does file I/O.
        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        AppExecutors.getInstance().runInBackground(this::performBackup);
                    }

                    @Override
                    public boolean onDenied() {
                        return false;
                    }

                    private void performBackup() {
                        saveDictation();
                    }
                });
    }

    /**
     * 根据当前的分类名称列举所有单词，从中分析出该分类下的单词总量
     * 和其中需要复习的单词的比例
     * @param category  分类名称
     * @return          该分类下单词概要
     */
    private String buildCategorySummary(String category) {
        // Before the words load, every category gets an empty summary, and the list still shows.
        if(words==null)
            return "";

        int total = 0, known = 0;
        // Matching is by category name, ignoring case, the same rule showCategoryWords uses.
        for(DictationWord word : words) {
            if(!word.category.equalsIgnoreCase(category))
                continue;

            total++;
            // The second count holds words whose wrongCount is above zero.
            if(word.wrongCount>0)
                known++;
        }

        String fmt = getResources().getString(R.string.fmt_category_desc);
        // Dividing by 1 when total is 0 keeps the ratio at 0 instead of NaN. For example, 4
        // matching words with 1 of them wrong format as total 4, count 1, ratio 0.25, using the
        // three placeholders of fmt_category_desc.
        return String.format(Locale.CHINA, fmt, total, known, (float)known/(float)(total==0?1:total));
    }

    /**
     * 分类点击
     * @param view  点击列表项
     */
    private void onCategoryClick(View view) {

        // The list position is read back from the view's tag; a position past the current list end
        // is ignored, which covers a list that shrank after the view was bound.
        final int pos = (int) view.getTag();
        if(categories.size()<=pos)
            return;
        final CategoryEntity category = categories.get(pos);

        // 显示默写
        showCategoryWords(category);
    }

    /**
     * 分类的More按钮点击
     * @param view  分类列表项
     */
    private void onCategoryMenuClick(View view) {
        // Same position lookup and bounds check as onCategoryClick; the clicked view also anchors
        // the popup.
        final int pos = (int) view.getTag();
        if(categories.size()<=pos)
            return;
        final CategoryEntity category = categories.get(pos);

        // 打开PopupMenu
        showCategoryPopupMenu(view, category);
    }

    /**
     * 单词加载
     * @param _words 加载的单词
     */
    private void onWordsLoaded(List<DictationWord> _words) {
        // May arrive before or after the categories; refreshCategoryCounts waits for the
        // categories, so the summaries catch up on whichever delivery comes second.
        words = _words;
        refreshCategoryCounts();
    }

    /**
     * 分类加载完成
     * @param _categories 分类结果
     */
    private void onCategoriesLoaded(List<CategoryEntity> _categories) {
        // A null delivery keeps the previous list rather than clearing it.
        if(_categories==null)
            return;

        Logger.logInfo("DictationActivity", "onChanged count="+_categories.size());

        categories = _categories;
        refreshCategoryCounts();
    }

    /**
     * 新增分类按钮点击
     * @param view 分类按钮
     */
    private void onAddButtonClick(View view) {
        showAddWordDialog();
    }

    /**
     * 复习按钮点击
     * @param view  复习按钮
     */
    private void onReviewButtonClick(View view) {
        requestReview();
    }

    /**
     * 显示备份失败提示
     */
    private static void showBackupError() {
        // Both failure toasts show the same string: this one after a write error,
        // showBackupFailedToast when the file can't be opened. Static, so the posted runnable
        // holds no reference to the activity.
        Toast.makeText(ExamApplication.getInstance(), R.string.backup_dictation_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * 显示备份失败提示
     */
    private static void showBackupFailedToast() {
        Toast.makeText(ExamApplication.getInstance(), R.string.backup_dictation_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * 打开添加单词对话框
     * @param category  分类
     * @return 是否已处理
     */
    private boolean onAddWordMenuItem(CategoryEntity category, MenuItem menuItem) {
        // Returning true marks the popup item as handled.
        openAddWordDialog(category);
        return true;
    }

    /**
     * 编辑分类
     * @param category 分类
     * @return 是否已处理
     */
    private boolean onEditWordMenuItem(CategoryEntity category, MenuItem item) {
        openEditWordDialog(category);
        return true;
    }

    /**
     * 删除分类
     * @param category 分类
     * @param item 菜单项
     * @return 是否已处理
     */
    private boolean onDeleteCategoryMenuItem(CategoryEntity category, MenuItem item) {
        confirmDeleteCategory(category);
        return true;
    }

    /**
     * 打开对话框向分类添加单词
     * @param category  分类
     */
    private void openAddWordDialog(CategoryEntity category) {
        AddDictationDialog frag = new AddDictationDialog();
        // The dialog gets the category with mode 2; openEditWordDialog passes 1 to the same dialog
        // under the same fragment tag.
        frag.setCategoryAndMode(category, 2);
        frag.show(getSupportFragmentManager(), "ADD_DICTATION_FRAGMENT");
    }

    /**
     * 进一步让用户确认要删除该分类
     * @param category 分类
     */
    private void confirmDeleteCategory(CategoryEntity category) {
        String msg = getResources().getString(R.string.fmt_confirm_category_del);
        msg = String.format(Locale.CHINA, msg, category.name);
        // The category is deleted only if the user confirms; the work runs off the main thread
        // because it goes through the database DAOs.
        DialogHelper.INSTANCE.createMessageDialog(this, msg, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppExecutors.getInstance().runInBackground(() -> deleteCategoryAndWords(category));
            }

            /**
             * 删除分类和分类下的所有单词
             * @param category 分类
             */
            private void deleteCategoryAndWords(CategoryEntity category) {
                WordDao wordDao = ExamApplication.getInstance().getDatabase().getWordDao();
                // Words are looked up by the category's name and removed one at a time before the
                // category row itself, so this lookup still finds them. The new lists then come
                // back through the LiveData observers.
                List<DictationWord> delWords = wordDao.getWordsByCategory(category.name);
                for(DictationWord word : delWords) {
                    wordDao.deleteWord(word);
                }
                CategoryDao dao = ExamApplication.getInstance().getDatabase().getCategoryDao();
                dao.delete(category);
            }
        }).show();
    }

    /**
     * 打开对话框编辑分类
     * @param category 分类
     */
    private void openEditWordDialog(CategoryEntity category) {
        AddDictationDialog frag = new AddDictationDialog();
        frag.setCategoryAndMode(category, 1);
        frag.show(getSupportFragmentManager(), "ADD_DICTATION_FRAGMENT");
    }

    /**
     * 请求恢复备份
     */
    private void requestRestore() {
        // Same permission as backup, since both read and write the same file in
        // ResourceManager.dataDir.
        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                new PermissionCallback() {
            @Override
            public boolean onDenied() {
                return false;
            }

            @Override
            public void onGranted() {
                // Restore touches both the file and the database, so it runs on the background
                // executor.
                AppExecutors.getInstance().runInBackground(() -> performRestore());
            }

            private void performRestore() {
                restoreDictation();
            }
        });
    }

    /**
     * 恢复备份的默写
     */
    private void restoreDictation() {
        // Runs on a background thread. Reads dictation.txt line by line into a single string,
        // parses it as a DictationBackup, then saves its categories and words through the DAOs.
        String line;
        String filePath = ResourceManager.dataDir;
        StringBuilder fileContent = new StringBuilder("");

        File file = new File(filePath, "dictation.txt");
        try (InputStream inputStream = new FileInputStream(file)) {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            while ((line = bufferedReader.readLine()) != null) {
                // Each line gets back a newline, which is harmless for JSON.
                fileContent.append(line).append("\n");
            }
            // A missing or unreadable file is only logged and leaves fileContent empty, so parsing
            // ends the restore below.
            inputStream.close();
        } catch (FileNotFoundException e) {
            Logger.logError("DictationActivity", "The File doesn't not exist.");
        } catch (IOException e) {
            Logger.logError("DictationActivity", e.getMessage());
        }

        String jsonStr = fileContent.toString();
        Logger.logInfo("DictationActivity", "restore "+jsonStr);

        Gson gson = JsonUtils.createGson();
        // The same type token as saveDictation, so the file parses back into the shape that was
        // written.
        Type type = new BackupTypeToken<DictationBackup>() {}.getType();
        // Gson returns null for empty input, which ends the restore with no toast; so does a
        // truncated or malformed file.
        DictationBackup backup;
        try {
            backup = gson.fromJson(jsonStr, type);
        } catch (JsonParseException e) {
            Logger.logError("DictationActivity", e.getMessage());
            return;
        }
        if(backup == null) {
            return;
        }

        CategoryDao dao;
        // Nothing is restored, and no toast shown, unless the word list has already loaded on this
        // screen, even when the backup holds words.
        if (backup.words != null && words != null) {
            dao = ExamApplication.getInstance().getDatabase().getCategoryDao();
            // A backup taken before the categories loaded holds no category list.
            if (backup.categories != null) {
                // Categories are saved before the words that refer to them by name.
                for(CategoryEntity category : backup.categories) {
                    dao.saveCategory(category);
                }
            }

            WordDao wordDao = ExamApplication.getInstance().getDatabase().getWordDao();
            for (DictationWord word : backup.words) {
                // Each saved word reaches the screen again through the word LiveData observer, not
                // through this method.
                wordDao.saveWord(word);
            }

            AppExecutors.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ExamApplication.getInstance(), R.string.restore_dictation_finished, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * 保存默写
     */
    private void saveDictation() {
        // Runs on a background thread. Serializes whatever the categories and words fields hold at
        // this moment; either can still be null if its data hasn't loaded.
        Logger.logVerbose("DictationActivity", "saveDictation");
        DictationBackup backup = new DictationBackup();
        backup.categories = categories;
        backup.words = words;
        Gson gson = JsonUtils.createGson();
        Type type = new BackupTypeToken<DictationBackup>() {}.getType();
        String jsonStr = gson.toJson(backup, type);
        if(jsonStr == null) {
            return;
        }
        Logger.logVerbose("DictationActivity", "save "+jsonStr);

        String path = ResourceManager.dataDir;
        FileOutputStream outputStream = null;
        try {
            // The file name matches the one restoreDictation reads.
            File file = new File(path, "dictation.txt");
            // On first use the data directory may not exist, so parent directories are created
            // before the file. An existing file is opened for overwrite, which replaces the
            // earlier backup.
            if (!file.exists()) {
                String parent = file.getParent();
                File parentFile = new File(parent);
                parentFile.mkdirs();
                file.createNewFile();
                outputStream = new FileOutputStream(file);
            } else {
                outputStream = new FileOutputStream(file);
            }
        } catch (FileNotFoundException e) {
            outputStream = null;
            e.printStackTrace();
        } catch (IOException e) {
            outputStream = null;
        }

        // Any failure to open the file ends here with the failure toast on the main thread.
        if(outputStream == null) {
            AppExecutors.getInstance().runOnMainThread(() -> showBackupFailedToast());
            return;
        }

        try {
            // Bytes use the platform default charset, and restoreDictation's InputStreamReader
            // decodes with the same default.
            outputStream.write(jsonStr.getBytes());
            outputStream.close();
            AppExecutors.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ExamApplication.getInstance(), R.string.backup_dictation_finished, Toast.LENGTH_LONG).show();
                }
            });
        } catch(IOException e) {
            e.printStackTrace();
            AppExecutors.getInstance().runOnMainThread(() -> showBackupError());
        }
    }

    /**
     * 打开单词背默写 ，并且只找出与当前分类有关的单词
     * @param category 分类
     */
    private void showCategoryWords(CategoryEntity category) {
        // The dialog gets a new list holding only this category's words, matched by name ignoring
        // case.
        DictationPracticeDialog dlg = new DictationPracticeDialog();
        List<DictationWord> cgWords = new ArrayList<>();
        // A click before the words have loaded does nothing.
        if (words == null) {
            return;
        }
        for(DictationWord word : words) {
            if (word.category.equalsIgnoreCase(category.name)) {
                cgWords.add(word);
            }
        }

        dlg.setWords(cgWords);
        dlg.show(getSupportFragmentManager(), "DICTATION_FRAGMENT");
    }

    /**
     * 分类更多菜单
     * @param view 列表项View
     * @param category 分类
     */
    private void showCategoryPopupMenu(View view, CategoryEntity category) {
        PopupMenu popupMenu = new PopupMenu(this, view);

        // Each of the three items binds the clicked category through its lambda, so the handlers
        // need no lookup by position.
        popupMenu.getMenu()
                .add(R.string.menu_add)
                .setOnMenuItemClickListener(item -> {return onAddWordMenuItem(category, item);});

        popupMenu.getMenu()
                .add(R.string.menu_edit)
                .setOnMenuItemClickListener(item -> {return onEditWordMenuItem(category, item);});

        popupMenu.getMenu()
                .add(R.string.menu_del)
                .setOnMenuItemClickListener(item -> {return onDeleteCategoryMenuItem(category, item);});
        popupMenu.show();
    }

    /**
     * 刷新分类的概要
     */
    private void refreshCategoryCounts() {
        // Runs on every delivery of either list, but does nothing until categories have loaded;
        // summaries are written into the category objects before the adapter gets the list.
        if(categories==null)
            return;

        for(CategoryEntity category : categories) {
            category.summary = buildCategorySummary(category.name);
        }
        // The adapter receives the same list object held in categories, so positions in click tags
        // line up with the indices checked in the click handlers.
        adapter.setItems(categories);
    }

    /**
     * 打开新增默写对话框
     */
    protected void showAddWordDialog() {
        // With no category or mode set, unlike the add and edit entries of the popup menu.
        new AddDictationDialog().show(getSupportFragmentManager(), "ADD_DICTATION_FRAGMENT");
    }

    /**
     * 复习所有需要复习的单词
     */
    protected void requestReview() {
        // Collects words from all categories whose wrongCount is above zero, the same test
        // buildCategorySummary counts.
        List<DictationWord> eWords = new ArrayList<>();
        // Words with a positive reviewCount are the ones queued for review, which is the same test
        // buildCategorySummary uses for its second count. Before the words have loaded there are
        // none.
        if (words != null) {
            for(DictationWord word : words) {
                if(word.wrongCount>0) {
                    eWords.add(word);
                }
            }
        }

        // With no such words, a toast replaces the dialog.
        if(eWords.size() == 0) {
            Toast.makeText(this, R.string.no_review_words_found, Toast.LENGTH_LONG).show();
            return;
        }

        DictationPracticeDialog dlg = new DictationPracticeDialog();
        dlg.setWords(eWords);
        dlg.show(getSupportFragmentManager(), "DICTATION_FRAGMENT");
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {

        // Views, the adapter and its click listeners are all set up before the observers are
        // registered, since the first data delivery calls adapter.setItems.
        toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.rv_category);

        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.diction_helper);

        adapter = new CategoryAdapter();

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(this::onCategoryClick);
        adapter.setMoreClickListener(this::onCategoryMenuClick);

        // Both ViewModels are scoped to this activity, and their observers are bound to its
        // lifecycle, so updates stop when it is destroyed.
        wordViewModel = new ViewModelProvider(this).get(WordViewModel.class);
        wordViewModel.getWords().observe(this, this::onWordsLoaded);

        categoryViewModel = new ViewModelProvider(this).get(CategoryViewModel.class);
        categoryViewModel.getCategories().observe(this, this::onCategoriesLoaded);

        findViewById(R.id.btn_add_dictation).setOnClickListener(this::onAddButtonClick);
        findViewById(R.id.btn_review_dictation).setOnClickListener(this::onReviewButtonClick);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_dictation;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 101 and 102 are the ones onOptionsItemSelected checks; the titles are backup
        // and restore for dictation.
        menu.add(0, 101, 0, "备份听写");
        menu.add(0, 102, 0, "恢复听写");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == 101) {
            requestBackup();
        } else if(item.getItemId() == 102) {
            requestRestore();
        } else if(item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returning true for every item, including unmatched ones, stops them reaching the default
        // handling; the Up button closes this screen above.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
}
