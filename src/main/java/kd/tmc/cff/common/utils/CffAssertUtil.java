package kd.tmc.cff.common.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * Assertions that throw a business exception with the given message.
 */
public final class CffAssertUtil {

    private CffAssertUtil() {
    }

    public static void isTrue(boolean condition, String message) {
        if (!condition) {
            throw new KDBizException(message);
        }
    }

    public static void isFalse(boolean condition, String message) {
        isTrue(!condition, message);
    }

    public static void isNotNull(Object obj, String message) {
        isTrue(obj != null, message);
    }

    /**
     * Fails for null and for an empty collection, map, char sequence or array.
     */
    public static void isNotEmpty(Object obj, String message) {
        boolean empty = obj == null
                || obj instanceof Collection && ((Collection<?>) obj).isEmpty()
                || obj instanceof Map && ((Map<?, ?>) obj).isEmpty()
                || obj instanceof CharSequence && ((CharSequence) obj).length() == 0
                || obj.getClass().isArray() && Array.getLength(obj) == 0;
        isFalse(empty, message);
    }
}
