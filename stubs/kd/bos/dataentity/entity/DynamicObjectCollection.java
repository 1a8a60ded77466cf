// Stand-in for the platform class kd.bos.dataentity.entity.DynamicObjectCollection: an entry's rows, a live list
// whose addNew() appends a row of the entry's type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType rowType;

    public DynamicObjectCollection() {
        this(new DynamicObjectType(""));
    }

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        row.set("id", 0L);
        add(row);
        return row;
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }
}
