/*
 * Builds one ORM filter from an OpeningAmountQueryDTO, loads the matching cff_openingamount rows,
 * and maps each row to an OpeningAmountDTO with convertRowToOpeningAmountDTO. Rule ids, the
 * effective date, main dimension members and custom dimension members each add an and-condition
 * only when present, so an empty query returns every record.
 * loadAllOpeningAmountDataSourceBillNoByIds runs a separate DataSet query over the same entity to
 * collect source bill numbers.
 */
package kd.tmc.cff.business.service.opening.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.dto.opening.OpeningAmountDTO;
import kd.tmc.cff.business.dto.opening.OpeningAmountQueryDTO;
import kd.tmc.cff.business.service.opening.OpeningAmountDataQueryService;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.property.OpeningAmountProp;
import kd.tmc.fbp.common.util.EmptyUtil;

public class OpeningAmountDataQueryServiceImpl implements OpeningAmountDataQueryService {

    private static Log logger = LogFactory.getLog(OpeningAmountDataQueryServiceImpl.class);
    @Override
    public List<OpeningAmountDTO> loadOpeningAmountDataByParam(OpeningAmountQueryDTO queryDTO) {
        // 构造参数
        List<Long> ruleIds = queryDTO.getRuleIds();
        // The always-true seed lets every optional condition be chained with and, whichever of
        // them apply.
        QFilter qFilter = new QFilter("1", "=", 1);
        if (EmptyUtil.isNoEmpty(ruleIds)) {
            qFilter.and("openingconfig", "in", ruleIds);
        }
        if (EmptyUtil.isNoEmpty(queryDTO.getEffectDate())) {
            // The record matches when the effective date falls in the half-open window from
            // balancedate up to but not including enddate. A date equal to enddate is excluded, so
            // it falls into the next record's window.
            qFilter.and("balancedate", "<=", queryDTO.getEffectDate());
            qFilter.and("enddate", ">", queryDTO.getEffectDate());
        }
        Map<String, List<Long>> mainDimMap = queryDTO.getMainDimMap();
        // 设置主维度查询参数
        if (EmptyUtil.isNoEmpty(mainDimMap)) {
            for (Map.Entry<String, List<Long>> mainDimEntry : mainDimMap.entrySet()) {
                CffDimensionEnum dimType = CffDimensionEnum.getDimsionByNumber(mainDimEntry.getKey());
                // Only main dimensions are handled here. Any other key in this map adds no
                // condition.
                if (!CffDimensionEnum.isMainDim(dimType)) {
                    continue;
                }
                List<Long> value = mainDimEntry.getValue();
                // Empty member lists are skipped, so no empty in-condition is built and that
                // dimension stays unrestricted.
                if (EmptyUtil.isEmpty(value)) {
                    continue;
                }
                switch (dimType) {
                    case ORG:
                        qFilter.and("predictionorg", "in", value);
                        break;
                    case CURRENCY:
                        qFilter.and("currencymem", "in", value);
                        break;
                    case SUBJECT:
                        qFilter.and("predictionsubject", "in", value);
                        break;
                    // A main dimension other than organization, currency or subject adds no
                    // condition.
                    default:
                        break;
                }
            }
        }
        // 设置自定义维度查询参数
        Map<Long, List<Long>> customDimMap = queryDTO.getCustomDimMap();
        if (EmptyUtil.isNoEmpty(customDimMap)) {
            // Custom dimensions are matched by position, not by their key. The n-th entry in the
            // map's iteration order filters predictioncustom n, and index advances for every
            // entry, while empty entries add no condition. For example, entries with lists [A], [],
            // [B] give predictioncustom1 in [A] and predictioncustom3 in [B].
            int index = 1;
            for (Map.Entry<Long, List<Long>> customDimEntry : customDimMap.entrySet()) {
                List<Long> value = customDimEntry.getValue();
                if (EmptyUtil.isEmpty(value)) {
                    index++;
                    continue;
                }
                String prop = "predictioncustom" + index;
                qFilter.and(prop, "in", value);
                index++;
            }
        }
        // 构造查询结果返回参数
        String prop = OpeningAmountProp.SELECT_PROP_QUERY_SERVICE_USE;
        List<OpeningAmountDTO> result = new ArrayList<>(16);
        DynamicObjectCollection queryResult =
                QueryServiceHelper.query("cff_openingamount", prop, new QFilter[]{qFilter});
        // An empty result gives an empty list, never null.
        if (EmptyUtil.isEmpty(queryResult)) {
            return result;
        }
        for (DynamicObject dynamicObject : queryResult) {
            result.add(convertRowToOpeningAmountDTO(dynamicObject));
        }
        return result;
    }

    @Override
    public List<String> loadAllOpeningAmountDataSourceBillNoByIds(List<Long> recordIds){
        List<String> result = new ArrayList<>(16);
        String prop = "sourcebillentry.sourcebillno";
        // Try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSet =
                     QueryServiceHelper.queryDataSet(this.getClass().getName() + ".loadAllOpeningAmountDataSourceBillNoByIds"
                     , "cff_openingamount", prop,
                             new QFilter[]{new QFilter("id", "in", recordIds)},
                             null)
        ) {
            // Each source bill entry row adds one string. A record with several entries
            // contributes several bill numbers, and duplicates are kept.
            for(Row row: dataSet){
                result.add(row.getString(prop));
            }
        }
        return result;
    }

    /**
     * Copies the selected fields one to one, with no conversion. Every field read here must be in
     * the property list passed to the query.
     */
    private OpeningAmountDTO convertRowToOpeningAmountDTO(DynamicObject row) {
        OpeningAmountDTO amountDTO = new OpeningAmountDTO();
        amountDTO.setId(row.getLong("id"));
        amountDTO.setOpeningValueRuleId(
                row.getLong("openingconfig"));
        amountDTO.setBalanceDate(row.getDate("balancedate"));
        amountDTO.setOrgId(row.getLong("predictionorg"));
        amountDTO.setCurrencyMemId(row.getLong("currencymem"));
        amountDTO.setCurrencyId(row.getLong("currency"));
        amountDTO.setSubjectId(row.getLong("predictionsubject"));
        amountDTO.setCustomMember1(row.getLong("predictioncustom1"));
        amountDTO.setCustomMember2(row.getLong("predictioncustom2"));
        amountDTO.setCustomMember3(row.getLong("predictioncustom3"));
        amountDTO.setPredictionAmount(row.getBigDecimal("amountfield"));
        return amountDTO;
    }
}
