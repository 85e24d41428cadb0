package data;

/**
 * subject and category start as "", source starts null and the numeric fields start at 0.
 */
public class DictationWord {
    public String subject = "";

    public String category = "";

    public String source;

    public int level;

    public int totalCount;

    public int correctCount;

    public long timestamp;
}
