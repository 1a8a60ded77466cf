/*
 * Assertions that throw a business exception with the given message.
 */
package kd.tmc.cff.common.utils;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;

public final class CffAssertUtil {

    private CffAssertUtil() {
    }

    /**
     * The base check that the others delegate to; a false condition throws KDBizException carrying
     * the message.
     */
    public static void isTrue(boolean condition, String message) {
        if (!condition) {
            throw new KDBizException(message);
        }
    }

    /**
     * Inverts the condition and reuses isTrue.
     */
    public static void isFalse(boolean condition, String message) {
        isTrue(!condition, message);
    }

    public static void isNotNull(Object obj, String message) {
        isTrue(obj != null, message);
    }

    /**
     * Emptiness is decided by EmptyUtil.isEmpty, so the accepted types and what counts as empty
     * follow that helper.
     */
    public static void isNotEmpty(Object obj, String message) {
        isFalse(EmptyUtil.isEmpty(obj), message);
    }
}
