/*
 * Room access to the category table: a live list ordered by creation time, an insert that replaces
 * the existing row on a key conflict, and a delete by entity.
 */
package app.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import data.CategoryEntity;

@Dao
public interface CategoryDao {
    @Query("SELECT * FROM category ORDER BY createdAt")
    LiveData<List<CategoryEntity>> getAll();

    /**
     * 同名分类只保留一个
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void saveCategory(CategoryEntity category);

    @Delete
    void delete(CategoryEntity category);
}
