package data;

/**
 * Plain field holder. path starts as "", the other strings start null and size starts at 0.
 */
public class CategoryEntity {
    public String path = "";

    public String title;

    public String author;

    public long size;
}
