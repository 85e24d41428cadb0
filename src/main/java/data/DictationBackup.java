package data;

import java.util.List;

/**
 * All categories and words, as written to and read from the backup file.
 */
public class DictationBackup {
    public List<CategoryEntity> categories;
    public List<DictationWord> words;
}
