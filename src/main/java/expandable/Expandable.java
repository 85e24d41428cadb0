package expandable;

/**
 * A View whose expanded state ExpandableState holds.
 */
public interface Expandable {
}
