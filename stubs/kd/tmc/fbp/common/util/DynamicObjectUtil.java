// Stand-in for the platform class kd.tmc.fbp.common.util.DynamicObjectUtil: copies an object's property values
// into another one, detached: the pk is not copied (the copy saves as a new object), entry rows are deep-copied.
package kd.tmc.fbp.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectUtil {

    public static void copy(DynamicObject src, DynamicObject dest) {
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            if ("id".equals(e.getKey())) {
                continue;
            }
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = dest.getDynamicObjectCollection(e.getKey());
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    copy(row, rows.addNew());
                }
            } else {
                dest.values().put(e.getKey(), e.getValue());
            }
        }
    }
}
