// Stand-in for the platform class kd.bos.entity.MainEntityType: an entity's metadata (built by the in-memory store
// from the data file's $meta and the stored values).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {

    private final String displayName;
    private final String mainOrg;
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public MainEntityType(String name, String displayName, String mainOrg) {
        super(name);
        this.displayName = displayName;
        this.mainOrg = mainOrg;
    }

    /** This entity under its own number, then every entry (live map). */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    /** The fields of the entity and all its entries, by bare key. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType t : allEntities.values()) {
            t.getFields().forEach(fields::putIfAbsent);
        }
        return fields;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public String getDisplayName() {
        return displayName;
    }
}
