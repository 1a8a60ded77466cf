// Stand-in for the platform class kd.bos.entity.property.DateProp: a date field.
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DateProp extends DynamicSimpleProperty {

    public DateProp(String name) {
        super(name, Date.class, null);
    }
}
