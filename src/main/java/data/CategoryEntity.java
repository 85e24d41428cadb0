package data;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * Plain field holder. pinyin starts as "", the other strings start null and createdAt starts at 0.
 */
@Entity(tableName = "category")
public class CategoryEntity {
    public String pinyin = "";

    @PrimaryKey
    @NonNull
    public String name = "";

    public String description;

    public long createdAt;

    @Ignore
    public String summary;
}
