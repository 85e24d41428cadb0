/*
 * Room database over the category and word tables at schema version 1 with no schema export; Room
 * generates both DAO getters.
 */
package app.dao;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import data.CategoryEntity;
import data.DictationWord;

/**
 * 听写助手的分类和单词
 */
@Database(entities = {CategoryEntity.class, DictationWord.class}, version = 1, exportSchema = false)
public abstract class DictationDatabase extends RoomDatabase {
    public abstract CategoryDao getCategoryDao();

    public abstract WordDao getWordDao();
}
