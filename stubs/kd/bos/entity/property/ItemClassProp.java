// Stand-in for the platform class kd.bos.entity.property.ItemClassProp: a multi-type reference whose entity number is
// held in a sibling field.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name, null);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }
}
