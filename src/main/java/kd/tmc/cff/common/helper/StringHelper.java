/*
 * String helpers for matching values.
 */
package kd.tmc.cff.common.helper;

public final class StringHelper {

    private StringHelper() {
    }

    /**
     * The trimmed text of a value; null for null.
     */
    public static String getStringValue(Object value) {
        return value == null ? null : value.toString().trim();
    }

    /**
     * A string trimmed; any other value as is.
     */
    public static Object trimIfString(Object value) {
        return value instanceof String ? ((String) value).trim() : value;
    }
}
