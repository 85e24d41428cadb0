package data;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * text and category start as "", pinyin starts null and the numeric fields start at 0.
 */
@Entity(tableName = "word")
public class DictationWord {
    @PrimaryKey(autoGenerate = true)
    public long id;

    public String text = "";

    public String category = "";

    public String pinyin;

    public int streak;

    public int wrongCount;

    public int correctCount;

    public long createdAt;
}
