/*
 * Preloads the base data referenced by dimension member mappings. A first pass groups main ids
 * under their main entity type. For mappings flagged as assist, it also groups assist ids under
 * the assist entity type, merging ids across mappings that share a type. A second pass loads each
 * type's ids through TmcDataServiceHelper.loadFromCache and stores them in baseDataMap. It loads
 * either full entities or only id, number and name. All loading happens in the constructor.
 */
package kd.tmc.cff.business.provider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.business.dto.DimMemberMapping;
import kd.tmc.cff.business.dto.match.MappingInfo;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DimMappingBaseDataProvider extends BaseDataProvider {

	public DimMappingBaseDataProvider(List<DimMemberMapping> memberMappingList, boolean includeAllProp) {
		initDataMap(memberMappingList, includeAllProp);
	}

	/**
	 * Defaults to loading every property.
	 */
	public DimMappingBaseDataProvider(List<DimMemberMapping> memberMappingList) {
		initDataMap(memberMappingList, true);
	}

	private void initDataMap(List<DimMemberMapping> memberMappingList, boolean includeAllProp) {

		Map<String, Set<Object>> baseDataIdMap = new HashMap<>(16);
		for (DimMemberMapping dimMemberMapping : memberMappingList) {
			String mainEntityType = dimMemberMapping.getMainEntityType();
			String assistEntityType = dimMemberMapping.getAssistEntityType();
			boolean assistEntity = dimMemberMapping.isAssistEntity();
			List<MappingInfo> mappings = dimMemberMapping.getMappings();
			// Ids are deduplicated within one mapping. A mapping with no entries stores an empty
			// set, which the second pass skips.
			Set<Object> currMainIdList = mappings.stream().map(item -> item.getMainId()).collect(Collectors.toSet());
			if (currMainIdList != null) {
				Set<Object> mainIdSet = baseDataIdMap.get(mainEntityType);
				if (mainIdSet != null) {
					// Earlier ids for the same type are merged into the new set before it replaces
					// the entry. Main ids {1, 2} then {2, 3} for one type end as {1, 2, 3}.
					currMainIdList.addAll(mainIdSet);
				}
				baseDataIdMap.put(mainEntityType, currMainIdList);
			}
			// Assist ids are gathered only for mappings flagged as assist.
			if (assistEntity) {
				Set<Object> currAssistIdList = mappings.stream().map(item -> item.getAssistId()).collect(Collectors.toSet());
				if (currAssistIdList != null) {
					Set<Object> assistIdList = baseDataIdMap.get(assistEntityType);
					if (assistIdList != null) {
						currAssistIdList.addAll(assistIdList);
					}
					baseDataIdMap.put(assistEntityType, currAssistIdList);
				}
			}
		}
		for (Map.Entry<String, Set<Object>> entry : baseDataIdMap.entrySet()) {
			String entityType = entry.getKey();
			Set<Object> idSet = entry.getValue();
			if (EmptyUtil.isEmpty(idSet)) {
				continue;
			}
			// Ids are converted through toString, so Long and numeric-string ids both work; a
			// non-numeric id throws NumberFormatException.
			List<Long> collect = idSet.stream().map(item -> Long.valueOf(item.toString())).collect(Collectors.toList());
			// Chooses between full entities and a three-field load, which only fills id, number
			// and name.
			if (includeAllProp) {
				Map<Object, DynamicObject> dataMap = TmcDataServiceHelper.loadFromCache(
						collect.toArray(), EntityMetadataCache.getDataEntityType(entityType)
				);
				// Overwrites any map already present for this entity type.
				baseDataMap.put(entityType, dataMap);
			} else {
				Map<Object, DynamicObject> dataMap = TmcDataServiceHelper.loadFromCache(
						entityType, String.join(",", "id", "number", "name"),
						new QFilter[]{new QFilter("id", "in", collect)}
				);
				baseDataMap.put(entityType, dataMap);
			}
		}
	}

}
