/*
 * Global primary keys.
 */
package kd.tmc.cff.common.utils;

import kd.bos.servicehelper.DBServiceHelper;

public final class GlobalIdUtil {

    private GlobalIdUtil() {
    }

    /**
     * Delegates to the platform's DBServiceHelper, which produces the id; this wrapper adds
     * nothing.
     */
    public static Long genGlobalLongId() {
        return DBServiceHelper.genGlobalLongId();
    }
}
