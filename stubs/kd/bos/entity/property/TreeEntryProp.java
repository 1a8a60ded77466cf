// Stand-in for the platform class kd.bos.entity.property.TreeEntryProp: tree entry rows may always be deleted here.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class TreeEntryProp {

    public static boolean canDeleteTreeEntryRows(DynamicObjectCollection entry, int[] rowIndexes) {
        return true;
    }
}
