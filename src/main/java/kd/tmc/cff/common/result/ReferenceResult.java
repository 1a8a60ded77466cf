/*
 * Objects that refer to one source object: referencing entity number to referencing ids.
 */
package kd.tmc.cff.common.result;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReferenceResult {

    private final Object sourceId;

    private final Map<String, List<Object>> referenceObjIdMap = new LinkedHashMap<>();

    public ReferenceResult(Object sourceId) {
        this.sourceId = sourceId;
    }

    public Object getSourceId() {
        return sourceId;
    }

    public Map<String, List<Object>> getReferenceObjIdMap() {
        return referenceObjIdMap;
    }
}
