/*
 * Holds the live queries for all categories and all words, taken once from the database's DAOs, so
 * every caller shares the same two LiveData objects.
 */
package p0;

import androidx.lifecycle.LiveData;

import java.util.List;

import app.dao.DictationDatabase;
import data.CategoryEntity;
import data.DictationWord;

/**
 * 听写数据的来源：数据库中全部分类和单词，变化时自动更新
 */
public class ExamRepository {
    private final LiveData<List<CategoryEntity>> categories;
    private final LiveData<List<DictationWord>> words;

    public ExamRepository(DictationDatabase database) {
        categories = database.getCategoryDao().getAll();
        words = database.getWordDao().getAll();
    }

    public LiveData<List<CategoryEntity>> getCategories() {
        return categories;
    }

    public LiveData<List<DictationWord>> getWords() {
        return words;
    }
}
