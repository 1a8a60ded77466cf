/*
 * Number comparisons and checks.
 */
package kd.tmc.cff.common.utils;

import java.math.BigDecimal;
import java.util.regex.Pattern;

public final class NumberUtils {

    /**
     * An optional sign, then digits with an optional fraction or a fraction after a leading dot:
     * "5.", ".5" and "+7" match, while "1e3" and " 5" do not.
     */
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");

    private NumberUtils() {
    }

    public static boolean equalsZero(int value) {
        return value == 0;
    }

    /**
     * Uses signum, so 0.00 counts as zero where equals would not; a null value throws
     * NullPointerException.
     */
    public static boolean equalsZero(BigDecimal value) {
        return value.signum() == 0;
    }

    public static boolean greaterThan(int a, int b) {
        return a > b;
    }

    public static boolean greaterEqualsThan(BigDecimal a, BigDecimal b) {
        return a.compareTo(b) >= 0;
    }

    public static boolean lessEqualsThan(BigDecimal a, BigDecimal b) {
        return a.compareTo(b) <= 0;
    }

    /**
     * Whether the text is a plain decimal literal, e.g. "12", "-3.5", "101".
     */
    public static boolean isNumber(String text) {
        // matches requires the whole string to fit the pattern, and null returns false.
        return text != null && NUMBER.matcher(text).matches();
    }
}
