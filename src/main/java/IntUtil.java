/**
 * Holds one static helper that returns its int argument unchanged.
 */
public final class IntUtil {
    public static final int identity(int value) {
        return value;
    }
}
