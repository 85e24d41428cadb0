/*
 * Room access to the word table: every word as live data, one category's words as a synchronous
 * list, a replacing save and a delete.
 */
package app.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import data.DictationWord;

@Dao
public interface WordDao {
    @Query("SELECT * FROM word ORDER BY id")
    LiveData<List<DictationWord>> getAll();

    /**
     * COLLATE NOCASE makes the match ignore letter case, so "Fruit" finds rows stored as "fruit".
     */
    @Query("SELECT * FROM word WHERE category = :category COLLATE NOCASE ORDER BY id")
    List<DictationWord> getWordsByCategory(String category);

    /**
     * 新单词插入，已有单词（同 id）更新
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void saveWord(DictationWord word);

    @Delete
    void deleteWord(DictationWord word);
}
