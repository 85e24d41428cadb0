package data;

import java.util.List;

/**
 * Raw List types, so element types aren't checked at compile time.
 */
public class DictationBackup {
    public List sections;
    public List items;
}
