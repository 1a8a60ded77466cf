// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: a name (the entity
// number) and its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        properties.add(property);
    }

    @Override
    public String toString() {
        return name;
    }
}
