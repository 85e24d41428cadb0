/*
 * Declares one abstract `get()` for subclasses to return an `Object`.
 */
package supply;

public abstract class ValueSupplier {
    public abstract Object get();
}
