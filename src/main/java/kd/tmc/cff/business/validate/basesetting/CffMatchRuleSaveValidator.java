/*
 * Before a fund-forecast fetch rule is saved, requires a default member on each entry row whose
 * dimension is of a required kind. Rules with the forecast fetch purpose are skipped. For the
 * other rules, the dimensions referenced by cff_dimension rows are loaded in one query. Each row's
 * dimension is replaced by its loaded copy, and isMustInput decides from that copy's basedata
 * field. All offending dimension names go into one error per rule.
 */
package kd.tmc.cff.business.validate.basesetting;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>
 * 资金预测执行取数规则保存前校验
 * </p>
 */
public class CffMatchRuleSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the entry rows and their dimension type, dimension and default member fields, which
        // the check reads.
        List<String> selector = super.getSelector();
        selector.add("entryentity");
        selector.add("entry_dimensiontype");
        selector.add("entry_dimensiondetail");
        selector.add("entry_defmember");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for(ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject matchRule = extendedDataEntity.getDataEntity();
            String fetchPurpose = matchRule.getString("fetchpurpose");
            if(EmptyUtil.equals(fetchPurpose, MatchRuleFetchPurposeEnum.FORECAST.getCode())) {
                // 执行预测的取数规则不需要进行维度必填校验
                continue;
            }
            DynamicObjectCollection entry = matchRule.getDynamicObjectCollection("entryentity");
            // Only rows whose dimension type is cff_dimension and that have a dimension contribute
            // ids, so only those dimensions appear in dimensionMap.
            List<Object> dimensionIds = entry.stream().filter(v -> EmptyUtil.equals(v.getString("entry_dimensiontype"),"cff_dimension"))
                    .map(v -> v.getDynamicObject("entry_dimensiondetail"))
                    .filter(EmptyUtil::isNoEmpty).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            Map<Object, DynamicObject> dimensionMap = TmcDataServiceHelper.loadFromCache("cff_dimension",
                    "cffname,basedata,id",
                    new QFilter[]{new QFilter("id", "in", dimensionIds)});
            StringJoiner sj = new StringJoiner("、");
            for(DynamicObject row : entry) {
                DynamicObject dimension = row.getDynamicObject("entry_dimensiondetail");
                if(EmptyUtil.isEmpty(dimension)) {
                    // 维度信息为空，跳过不需要校验
                    continue;
                }
                // Swaps in the loaded copy, which carries basedata and cffname; a row of another
                // dimension type gets null here, and isMustInput treats that as not required.
                dimension = dimensionMap.get(dimension.getPkValue());
                if (this.isMustInput(dimension) && EmptyUtil.isEmpty(row.get("entry_defmember"))) {
                    // Names are quoted and joined with 、. For example, two required dimensions
                    // without members give “A”、“B” in a single message.
                    sj.add("“" + dimension.getString("cffname") + "”");
                }
            }
            // An empty joiner means every required row has a default member, so no error is added.
            if(sj.length() > 0) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请维护维度%s的“默认维度成员”信息。",
                        "CffMatchRuleSaveValidator_0", "tmc-cff-business",
                        sj.toString()));
            }
        }
    }

    /**
     * 维度成员是否必填，当维度基础资料是如下4种维度时，属于必填
     * {@link  DimensionType#SUBJECTS}
     * {@link DimensionType#CUSTOM}
     * {@link DimensionType#SETTLEMENT_TYPE}
     * {@link DimensionType#COMPANY}
     * @param dimension         维度
     * @return                  按上述规则，是则返回 true，否则返回 false
     */
    private boolean isMustInput(DynamicObject dimension) {
        // Null comes from rows whose dimension was never loaded into dimensionMap.
        if(EmptyUtil.isEmpty(dimension)) {
            return false;
        }
        String baseData = dimension.getString("basedata");
        return EmptyUtil.equals(baseData, DimensionType.SUBJECTS.getNumber())
                || EmptyUtil.equals(baseData, DimensionType.CUSTOM.getNumber())
                || EmptyUtil.equals(baseData, DimensionType.SETTLEMENT_TYPE.getNumber())
                || EmptyUtil.equals(baseData, DimensionType.COMPANY.getNumber());
    }
}
