/*
 * An exception type that only forwards its int to the LocalizedIOException constructor.
 */
package app.cast;

public final class IntBackedItem extends LocalizedIOException {
    public IntBackedItem(int value) {
        super(value);
    }
}
