/*
 * Loads fund plan systems from the "cff_bodysysmanage" entity through cache-backed helpers and
 * turns them into FundPlanSystem objects that carry their dimensions. The lookups by id and by
 * code both end in loadSystems. It fetches the system rows, the main dimensions and the detail
 * dimensions in bulk, then gives each system only the dimensions whose system id matches before
 * conversion.
 */
package kd.tmc.cff.business.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cff.business.converter.DimensionPOConverter;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class BodySystemRepository {

    public static DynamicObject loadBodySystem(long systemId) {
        return TmcDataServiceHelper.loadSingleFromCache(systemId, "cff_bodysysmanage");
    }

    public static Map<Object, DynamicObject> loadBodySystems(Collection<Long> systemIds) {
        return TmcDataServiceHelper.loadFromCache(systemIds.toArray(), "cff_bodysysmanage");
    }

    public static FundPlanSystem loadSystem(long systemId) {
        List<FundPlanSystem> systemList = loadSystems(Collections.singleton(systemId));
        // Returns null when no stored row exists for the id.
        return !systemList.isEmpty() ? systemList.get(0) : null;
    }

    public static FundPlanSystem loadSystem(String systemCode) {
        // Only the id field is loaded here. If several rows share the code, the first value the
        // map yields is used, and the id path is then re-run so the result also carries its
        // dimensions.
        Map<Object, DynamicObject> systemMap = BusinessDataServiceHelper.loadFromCache("cff_bodysysmanage", "id", new QFilter[] { new QFilter("number", "=", systemCode) });
        return (Objects.nonNull(systemMap) && !systemMap.isEmpty()) ? loadSystem(new ArrayList<>(systemMap.values()).get(0).getLong("id")) : null;
    }

    public static List<FundPlanSystem> loadSystems(Collection<Long> systemIds) {
        // Ids with no stored row are skipped, so the list can be shorter than the input. Its order
        // follows the loaded map, not the order of the input ids.
        List<FundPlanSystem> systemList = new ArrayList<>(systemIds.size());
        Map<Object, DynamicObject> fundSystemsMap = loadBodySystems(systemIds);

        // Main and detail dimensions are merged into one list, so each system's dimensions are
        // picked out once from both sources.
        List<Dimension> dimList = new ArrayList<>();
        dimList.addAll(DimensionRepository.loadDimensions(new QFilter("bodysystem", "in", systemIds)));
        dimList.addAll(DetailPlanFieldsRepository.queryDetailDimenBySystemId(systemIds));

        for (Map.Entry<Object, DynamicObject> entry : fundSystemsMap.entrySet()) {
            long systemId = (Long) entry.getKey();
            DynamicObject fundSystem = entry.getValue();
            // The filter scans the whole merged list for every system, so the cost grows with
            // systems times dimensions.
            List<Dimension> dimensions = dimList.stream().filter(d -> d.getSystemId().equals(systemId)).collect(Collectors.toList());

            FundPlanSystem system = DimensionPOConverter.convertToSystem(fundSystem, dimensions);
            systemList.add(system);
        }
        return systemList;
    }
}
