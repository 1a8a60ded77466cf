// Stand-in for the platform class kd.bos.dataentity.entity.DynamicObject: a schema-less property map. A reference
// holds a DynamicObject with an id ("x_id" reads and writes that id) and reads its other properties from the
// stored object; dotted names walk references; entries are live collections created on first read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.MemoryStore;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, boolean queryObj) {
        this(type);
    }

    /** The live property map (stand-in internal). */
    public Map<String, Object> values() {
        return values;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Declared in the type (bills) or present (query rows). */
    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperties().get(name) != null;
    }

    /**
     * A name that is neither held nor declared, and that reaches none of the fallbacks below,
     * gives null in this stub, where the platform's DynamicObject throws for a property its type
     * does not have.
     */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        IDataEntityProperty p = type.getProperties().get(name);
        int dot = name.indexOf('.');
        if (dot > 0) {
            String base = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            Object head = get(base);
            if (head instanceof Number && "id".equals(rest)) {
                return head;
            }
            DynamicObject ref = head instanceof DynamicObject ? (DynamicObject) head
                    : head instanceof Number ? toRef(base, head) : null;
            return ref == null ? null : ref.get(rest);
        }
        if (p == null && name.endsWith("_id")) {
            Object base = get(name.substring(0, name.length() - 3));
            if (base instanceof DynamicObject || base instanceof Number) {
                return MemoryStore.toLong(base);
            }
        }
        // a reference reads what it does not hold from the stored object of its entity and id
        DynamicObject stored = type instanceof MainEntityType && getPkValue() != null
                ? MemoryStore.find(type.getName(), getPkValue()) : null;
        if (stored != null && stored != this && (!(p instanceof DynamicCollectionProperty) || stored.values.containsKey(name))) {
            return stored.get(name);
        }
        return p instanceof DynamicCollectionProperty ? getDynamicObjectCollection(name) : null;
    }

    /**
     * Any name is accepted here: an undeclared one is put in the map, and a trailing "_id" turns
     * it into a reference, where the platform's DynamicObject rejects a property its type lacks.
     */
    public void set(String name, Object value) {
        if (value instanceof Date && !(value instanceof Timestamp)) {
            value = new Timestamp(((Date) value).getTime());
        }
        IDataEntityProperty p = type.getProperties().get(name);
        if (p == null && name.endsWith("_id") && !values.containsKey(name)) {
            String base = name.substring(0, name.length() - 3);
            values.put(base, toRef(base, value));
            return;
        }
        Object old = values.get(name);
        if (value instanceof Number && !(value instanceof BigDecimal)
                && (p instanceof BasedataProp || old instanceof DynamicObject)) {
            value = toRef(name, value);
        }
        values.put(name, value);
    }

    private DynamicObject toRef(String name, Object id) {
        if (id instanceof DynamicObject) {
            return (DynamicObject) id;
        }
        Long pk = id == null ? null : MemoryStore.toLong(id);
        if (pk == null || pk == 0L) {
            return null;
        }
        IDataEntityProperty p = type.getProperties().get(name);
        Object old = values.get(name);
        String entity = p instanceof ItemClassProp ? String.valueOf(values.get(((ItemClassProp) p).getTypePropName()))
                : p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId()
                : old instanceof DynamicObject ? ((DynamicObject) old).getDynamicObjectType().getName() : "";
        return MemoryStore.ref(entity, pk);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        return v instanceof Number && name.indexOf('.') < 0 ? toRef(name, v) : null;
    }

    /**
     * An undeclared name still yields a new empty collection, typed by that name and kept in the
     * map, instead of the error the platform raises for an unknown property.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        IDataEntityProperty p = type.getProperties().get(name);
        DynamicObjectCollection rows = new DynamicObjectCollection(p instanceof DynamicCollectionProperty
                ? ((DynamicCollectionProperty) p).getItemType() : new DynamicObjectType(name));
        values.put(name, rows);
        return rows;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        Long l = v == null ? null : MemoryStore.toLong(v);
        return l == null ? 0L : l;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return v.toString().trim().isEmpty() ? null : new BigDecimal(v.toString().trim());
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v == null || v instanceof Date ? (Date) v : MemoryStore.parseDate(v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
