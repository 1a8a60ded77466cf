/*
 * Stops deletion of opening-analysis rules that are still referenced by cff_openingamount records.
 * getSelector makes sure id and name are loaded, so validate can key entities by id and put the
 * rule's name in the error. validate gathers the ids and queries the openingconfig column for
 * them. It then deduplicates the values and attaches one error to each referenced rule.
 */
package kd.tmc.cff.business.opservice.opening;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 期初分析规则-删除校验器
 */
public class OpeningValueRuleDeleteValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds to the list returned by the base class instead of building a new one, so the base
        // fields stay selected.
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("name");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Entities with an empty id are dropped. When ids repeat, the merge keeps the first
        // entity, so ids [5, 5] give one entry and only the first entity can get an error.
        Map<Long, ExtendedDataEntity> dataMapById = Arrays.stream(extendedDataEntities).filter(i -> EmptyUtil.isNoEmpty(i.getDataEntity().getLong("id"))).collect(Collectors.toMap(k -> k.getDataEntity().getLong("id"), v -> v, (k1, k2) -> k1));
        List<Long> idList = new ArrayList<>(dataMapById.keySet());
        // 期初分析中间表
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "OpeningValueRuleDeleteValidator.validate", "cff_openingamount",
                "openingconfig", new QFilter[]{
                        new QFilter("openingconfig", "in", idList)
                }, null)) {
            // Deduplicating keeps a rule referenced by many rows down to a single message.
            try (DataSet distinct = dataSet.distinct()) {
                for (Row row : distinct) {
                    ExtendedDataEntity ruleObj = dataMapById.get(row.getLong("openingconfig"));
                    // Skips any returned value that has no matching entity in the batch.
                    if (EmptyUtil.isEmpty(ruleObj)) {
                        continue;
                    }
                    String msg = String.format(
                            ResManager.loadKDString("删除失败，规则“%1$s”已被“期初分析中间表”记录引用，请先前往“开发平台>资金预测>期初分析中间表”删除其关联记录。",
                                    "OpeningValueRuleDeleteValidator_0", "tmc-cff-business", new Object[0]),
                            ruleObj.getDataEntity().getString("name"));
                    // Errors are attached to the entity rather than thrown, so other rules in the
                    // batch are still checked.
                    addErrorMessage(ruleObj, msg);
                }
            }
        }
    }
}
