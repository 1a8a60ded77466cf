// Stand-in for the platform class kd.bos.message.service.pa.util.StringUtil.
package kd.bos.message.service.pa.util;

public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
