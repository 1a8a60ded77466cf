/*
 * Ensures that at most one default analysis scheme exists per prediction model. Incoming records
 * flagged as default are grouped by model id. The database is then queried for enabled default
 * schemes of those models outside the current batch. A stored scheme, or else the first incoming
 * record of its group, counts as the holder. Every other incoming record in the group gets an
 * error naming the holder's number.
 */
package kd.tmc.cff.business.validate.analysetpl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 默认分析方案校验：
 * 同一种预测模型只允许启用一个默认分析方案
 **/
public class AnalyseSchemeDefaultSchemeValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("predictionmodel");
        selector.add("defaultscheme");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Non-default records are dropped before grouping. Example: default records A and B for
        // model 1 plus non-default C give {1: [A, B]}.
        Map<Object, List<ExtendedDataEntity>> defaultSchemeDataMap = Arrays.stream(dataEntity).filter(v -> v.getDataEntity().getBoolean("defaultscheme"))
                .collect(Collectors.groupingBy(v -> v.getDataEntity().getDynamicObject("predictionmodel").getPkValue()));
        // With no default records in the batch there is nothing to compare, so the database is not
        // queried.
        if (EmptyUtil.isEmpty(defaultSchemeDataMap)) {
            return;
        }
        // All batch ids are excluded, not only the defaults, so the query sees only records stored
        // outside this operation.
        Object[] schemeIds = Arrays.stream(dataEntity).map(ExtendedDataEntity::getBillPkId).toArray();
        DynamicObject[] defaultSchemeArrFromDB = TmcDataServiceHelper.load("cff_analyse_scheme", "number,predictionmodel",
                new QFilter[]{new QFilter("predictionmodel", "in", defaultSchemeDataMap.keySet())
                        , new QFilter("id", "not in", schemeIds)
                        , new QFilter("enable", "=", "1")
                        , new QFilter("defaultscheme", "=", "1")});
        // Keys match the grouping above, the prediction model's primary key, so lookups per group
        // line up.
        Map<Object, DynamicObject> defaultSchemeFromDBMap = Arrays.stream(defaultSchemeArrFromDB)
                .collect(Collectors.toMap(v -> v.getDynamicObject("predictionmodel").getPkValue(), Function.identity()));

        for (Map.Entry<Object, List<ExtendedDataEntity>> entry : defaultSchemeDataMap.entrySet()) {
            List<ExtendedDataEntity> defaultSchemeList = entry.getValue();
            // Example: if model 1 already has stored default S, both A and B are reported against
            // S. Otherwise A becomes the holder, is removed from the list, and only B is reported.
            DynamicObject defaultScheme = defaultSchemeFromDBMap.get(entry.getKey());
            if (null == defaultScheme) {
                defaultScheme = defaultSchemeList.get(0).getDataEntity();
                defaultSchemeList.remove(0);
            }
            String schemeNumber = defaultScheme.getString("number");
            defaultSchemeList.forEach(v -> addErrorMessage(v, getErrorMsg(schemeNumber, v.getDataEntity().getString("number"))));
        }
    }

    private String getErrorMsg(String schemeNumber, String currSchemeNumber) {
        String errorMsg = ResManager.loadKDString("同一个预测模型下仅允许启用一个默认分析方案（已有默认方案：%1$s），请确认。",
                "AnalyseSchemeDefaultSchemeValidator_0", "tmc-cff-business", schemeNumber);
        // The enable operation gets a message that also names the scheme being enabled; any other
        // operation key uses the shorter message.
        if (EmptyUtil.equals(getOperateKey(), "enable")) {
            errorMsg = String.format(ResManager.loadKDString("方案“%1$s”启用失败，同一个预测模型下仅允许启用一个默认分析方案（已有默认方案：%2$s）。",
                    "AnalyseSchemeDefaultSchemeValidator_1", "tmc-cff-business"), currSchemeNumber, schemeNumber);
        }
        return errorMsg;
    }
}
