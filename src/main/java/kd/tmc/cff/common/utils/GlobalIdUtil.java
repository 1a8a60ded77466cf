package kd.tmc.cff.common.utils;

import kd.bos.servicehelper.DBServiceHelper;

/**
 * Global primary keys.
 */
public final class GlobalIdUtil {

    private GlobalIdUtil() {
    }

    public static Long genGlobalLongId() {
        return DBServiceHelper.genGlobalLongId();
    }
}
