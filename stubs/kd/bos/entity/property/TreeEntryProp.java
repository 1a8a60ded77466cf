// Stand-in for the platform class kd.bos.entity.property.TreeEntryProp: tree entry rows may be deleted when every
// given row index stands in the entry.
package kd.bos.entity.property;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class TreeEntryProp {

    public static boolean canDeleteTreeEntryRows(DynamicObjectCollection entry, int[] rowIndexes) {
        return entry != null && rowIndexes != null
                && Arrays.stream(rowIndexes).allMatch(i -> i >= 0 && i < entry.size());
    }
}
