// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty: a named property
// (dots allowed, stored literally) with its value class.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicSimpleProperty implements IDataEntityProperty {

    private final String name;
    private final Class<?> propertyType;

    /**
     * The default value is ignored, so no object starts out holding it, unlike the platform
     * property, whose default is what a new object holds.
     */
    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        this.name = name;
        this.propertyType = propertyType == null ? Object.class : propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setValueFast(DynamicObject target, Object value) {
        target.values().put(name, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
