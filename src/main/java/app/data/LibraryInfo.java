package app.data;

/**
 * Describes one question bank by name, author, map-key path and source type.
 */
public class LibraryInfo {
    public String name;
    public String author;
    public String path;
    public int type; // 库文件的类型 0-内置 1-xlsx文件 2-kst文件

    @Override
    public String toString() {
        return "type=" + type + " name=" + name + " author=" + author + " path=" + path;
    }
}
