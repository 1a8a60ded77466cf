/*
 * Blocks enabling a fund-forecast fetch rule when another enabled rule already has the same body
 * system, business bill and linked entity. It reads the rules being enabled from the cache and
 * collects their body system ids as a side effect. It then loads every enabled rule of those body
 * systems, grouped by the same key. Each disabled rule is checked first against those stored rules
 * and then against rules already accepted earlier in the same batch. For this reason
 * loadMatchRuleFromDb must run before loadExistMatchRules.
 */
package kd.tmc.cff.business.validate.basesetting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p>
 *     资金预测执行取数规则启用操作校验
 * </p>
 * @see  AbstractTmcBizOppValidator
 *
 */
public class CffMatchRuleEnableValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        Set<Object> bodySysIdSet = new HashSet<>(dataEntity.length);
        Map<Object, DynamicObject> dbDataMap = this.loadMatchRuleFromDb(dataEntity, bodySysIdSet);
        Map<String, List<DynamicObject>> existsEnabled = this.loadExistMatchRules(bodySysIdSet);
        // Keys accepted so far in this batch, each holding the first rule that claimed it.
        Map<String, DynamicObject> enabled = new HashMap<>(dataEntity.length);
        for(ExtendedDataEntity extendedDataEntity : dataEntity) {
            Object id = extendedDataEntity.getBillPkId();
            DynamicObject dbData = dbDataMap.get(id);
            // A rule that is already enabled keeps its state, so it is neither checked nor
            // recorded as a claimant.
            if(dbData.getBoolean("enable")) {
                // 启用的不校验
                continue;
            }
            String key = this.getGroupKey(dbData);
            List<DynamicObject> existsEnabledList = existsEnabled.get(key);
            DynamicObject enabledRule = null;
            if(CollectionUtils.isNotEmpty(existsEnabledList)) {
                enabledRule = existsEnabledList.get(0);
            }
            if(Objects.isNull(enabledRule)) {
                // 未查到已存在数据，查询待启用中是否有项
                enabledRule = enabled.get(key);
            }
            if(Objects.nonNull(enabledRule)) {
                // 已查到，记录错误信息
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("启用失败。系统已存在“可用”状态下的%1$s资金预测执行的取数规则“%2$s”（%3$s）。请确认后再操作。",
                        "CffMatchRuleEnableValidator_0", "tmc-cff-business"),
                        dbData.getDynamicObject("businessbill").getString("name"),
                        enabledRule.getString("number"), enabledRule.getString("name"))
                );
            } else {
                // 未查到，记录已启用信息
                if(!enabled.containsKey(key)) {
                    enabled.put(key, dbData);
                }
            }
        }
    }

    private Map<Object, DynamicObject> loadMatchRuleFromDb(ExtendedDataEntity[] dataEntity, Set<Object> bodySysIdSet) {
        // Looks the rules up by the bill ids of the entities being enabled.
        Object[] idList = Stream.of(dataEntity).map(ExtendedDataEntity::getBillPkId).toArray();
        Map<Object, DynamicObject> dbDataMap = TmcDataServiceHelper.loadFromCache("cff_matchrule",
                "enable,bodysys,businessbill,linkentity",
                new QFilter[]{new QFilter("id", "in", idList)});
        // Returns the loaded rules keyed by primary key and, through peek, adds each rule's body
        // system id to the caller's set, which is the only place that set is filled.
        return dbDataMap.values().stream()
                .peek(v -> bodySysIdSet.add(v.getDynamicObject("bodysys").getPkValue()))
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
    }

    private Map<String, List<DynamicObject>> loadExistMatchRules(Set<Object> bodySysIdSet) {
        // Only rules with enable = 1 are loaded; the selected fields cover both the group key and
        // the number and name shown in the error.
        QFilter qFilter = new QFilter("bodysys", "in", bodySysIdSet)
                .and("enable", "=", "1");
        String selectFields = String.join(",",
                "linkentity", "id",
                "bodysys", "businessbill",
                "name", "number");
        Map<Object, DynamicObject> datMap = TmcDataServiceHelper.loadFromCache("cff_matchrule", selectFields, new QFilter[]{qFilter});
        return datMap.values().stream().collect(Collectors.groupingBy(this::getGroupKey));
    }

    /**
     * Builds the key from body system id, business bill and linked entity joined by underscores,
     * for example 1001_A_B; the stored map and the batch map both use it, so their lookups match.
     */
    private String getGroupKey(DynamicObject matchRule) {
        Object bodySys = matchRule.getDynamicObject("bodysys").getPkValue();
        String businessBill = matchRule.getString("businessbill");
        String linkEntity = matchRule.getString("linkentity");
        return String.format("%s_%s_%s", bodySys, businessBill, linkEntity);
    }
}
