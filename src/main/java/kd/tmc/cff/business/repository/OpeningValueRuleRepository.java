/*
 * Loads enabled opening-value rules from cff_openingvaluerule through the cached data helper,
 * either for one owning system or for a list of rule ids. OpeningValueRuleConverter turns the
 * loaded objects into DTOs. When nothing matches, both methods return a new empty list and do not
 * call the converter.
 */
package kd.tmc.cff.business.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.business.converter.opening.OpeningValueRuleConverter;
import kd.tmc.cff.business.dto.opening.OpeningValueRuleDTO;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 期初值规则资源库
 */
public class OpeningValueRuleRepository {

    /**
     * Rules whose enable field is not the enabled value are filtered out, so a disabled rule of
     * the system never appears in the result.
     */
    public static List<OpeningValueRuleDTO> loadOpeningRuleBySystemId(Long systemId) {
        Map<Object, DynamicObject> result = TmcDataServiceHelper.loadFromCache(
                "cff_openingvaluerule",
                new QFilter[]{new QFilter("bodysys", "=", systemId),
                        new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())}
        );
        if (EmptyUtil.isEmpty(result)) {
            return new ArrayList<>(0);
        }
        return OpeningValueRuleConverter.convertDTO(result.values().toArray(new DynamicObject[0]));
    }

    /**
     * The enable filter also applies here, so a disabled or unknown id simply yields no DTO. The
     * result can be shorter than ruleIds, and callers must not assume the two lists have matching
     * sizes.
     */
    public static List<OpeningValueRuleDTO> loadOpeningRuleByIds(List<Long> ruleIds) {
        Map<Object, DynamicObject> result = TmcDataServiceHelper.loadFromCache(
                "cff_openingvaluerule",
                new QFilter[]{new QFilter("id", "in", ruleIds), new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())}
        );
        if (EmptyUtil.isEmpty(result)) {
            return new ArrayList<>(0);
        }
        return OpeningValueRuleConverter.convertDTO(result.values().toArray(new DynamicObject[0]));
    }
}
