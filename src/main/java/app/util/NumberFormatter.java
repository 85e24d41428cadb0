package app.util;

import java.text.DecimalFormat;

/**
 * Static helpers only; abstract so it is not instantiated directly.
 */
public abstract class NumberFormatter {

    /**
     * Rounds to a whole number, e.g. 12.5 gives "12" and 12.6 gives "13" (half-even).
     */
    public static String format(double value) {
        return new DecimalFormat("0").format(value);
    }
}
