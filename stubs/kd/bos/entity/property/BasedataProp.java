// Stand-in for the platform class kd.bos.entity.property.BasedataProp: a reference (basedata) field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class BasedataProp extends DynamicSimpleProperty {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, DynamicObject.class, null);
        this.baseEntityId = baseEntityId;
    }

    /** The referenced entity number. */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
