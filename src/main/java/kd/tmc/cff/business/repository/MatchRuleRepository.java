/*
 * Loads enabled match rules for a set of body systems and one fetch purpose from a cached store,
 * optionally limited to given business bill types, and converts them with MatchRuleConverter; the
 * forecast overloads fix the purpose and treat a missing bill type as no restriction.
 */
package kd.tmc.cff.business.repository;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.business.converter.MatchRuleConverter;
import kd.tmc.cff.business.dto.match.MatchRuleDTO;
import kd.tmc.cff.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class MatchRuleRepository {

    public static List<MatchRuleDTO> loadForecastMatchRules(Collection<Long> systemIds) {
        return loadForecastMatchRules(null, systemIds);
    }

    public static List<MatchRuleDTO> loadForecastMatchRules(String entityType, Collection<Long> systemIds) {
        return loadMatchRules(EmptyUtil.isEmpty(entityType) ? null : Collections.singletonList(entityType), systemIds,
                MatchRuleFetchPurposeEnum.FORECAST.getCode());
    }

    /**
     * An empty or null bill-type list adds no bill condition, so rules for every bill of those
     * systems are returned; when nothing is loaded an empty list is returned without calling the
     * converter.
     */
    public static List<MatchRuleDTO> loadMatchRules(List<String> entityTypes, Collection<Long> systemIds, String fetchPurpose) {
        QFilter qFilter = new QFilter("bodysys", "in", systemIds)
                .and("fetchpurpose", "=", fetchPurpose)
                .and("enable", "=", BaseEnableEnum.ENABLE.getValue());
        if (EmptyUtil.isNoEmpty(entityTypes)) {
            qFilter.and("businessbill", "in", entityTypes);
        }
        DynamicObject[] dbDataArray = TmcDataServiceHelper
                .loadFromCache("cff_matchrule", qFilter.toArray())
                .values().toArray(new DynamicObject[0]);
        if (EmptyUtil.isEmpty(dbDataArray)) {
            return Collections.emptyList();
        }
        return MatchRuleConverter.convertToMatchRule(dbDataArray);
    }
}
