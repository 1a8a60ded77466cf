/*
 * Turns prediction record beans into cff_predictionrecord bills and saves them together in one
 * batch. batchSaveRecord builds one bill per record through getRecordBill. That method copies the
 * header fields, fills the currencymult multi-select through setCurrencyMult, then writes the
 * detail rows as entry rows, ordered by the subject member's sortcode and then by period. Long
 * text is cut by getSubString before it is set. The save runs through execOperateWithoutThrow, and
 * its OperationResult goes back to the caller unchanged.
 */
package kd.tmc.cff.business.service.predictionrecord.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.business.service.predictionrecord.IPredictionRecordService;
import kd.tmc.cff.business.service.predictionrecord.bean.PredictionRecord;
import kd.tmc.cff.business.service.predictionrecord.bean.PredictionRecordDetail;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PredictionRecordServiceImpl implements IPredictionRecordService {


    @Override
    public OperationResult batchSaveRecord(List<PredictionRecord> records) {
        // When EmptyUtil reports the list empty, the method returns null instead of an
        // OperationResult, so callers must null-check the result.
        if(EmptyUtil.isEmpty(records)){
            return null;
        }
        // Every bill is built before anything is saved, so the save below is one operation over
        // all records.
        List<DynamicObject> recordList = new ArrayList<>(records.size());
        for(PredictionRecord record : records){
            // 主实体记录赋值
            recordList.add(getRecordBill(record));
        }
        // 保存到数据库
        OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow(
                "save",
                "cff_predictionrecord",
                recordList.toArray(new DynamicObject[0]),
                OperateOption.create()
        );
        return result;
    }

    private DynamicObject getRecordBill(PredictionRecord record) {
        DynamicObject recodBill = TmcDataServiceHelper.newDynamicObject("cff_predictionrecord", true, OperateOption.create());
        recodBill.set("bodysys", record.getBodysys());
        recodBill.set("org", record.getOrg());
        recodBill.set("predictset",record.getPredictset());
        recodBill.set("useperiodtype",record.getUseperiodtype());
        recodBill.set("beginperiod",record.getBeginperiod());
        recodBill.set("numperiods", record.getNumperiods());
        // mainanalysis is capped at 2000 characters and keyinfo at 255. For example, a
        // 2500-character analysis keeps only its first 2000 characters.
        recodBill.set("mainanalysis", getSubString(record.getMainanalysis(), 2000));
        recodBill.set("sessionid", record.getSessionId());
        // The creator is the current request's user, not a value taken from the bean.
        recodBill.set("creator", RequestContext.get().getCurrUserId());
        setCurrencyMult(recodBill, record.getCurrencyMult());
        List<PredictionRecordDetail> recordDetails = record.getRecordDetails();
        DynamicObjectCollection recordEntrys = recodBill.getDynamicObjectCollection("entryentity");
        // Maps a currency member id to the sourceid read from cff_member. It lives only for this
        // bill and lets rows that repeat a currency skip the lookup.
        Map<Long, Long> mumberCurrencyIdMap =new HashMap<>();
        // 按照主体维度，期间排序输出
        Set<Long> subJectIds = recordDetails.stream().map(PredictionRecordDetail::getSubject).collect(Collectors.toSet());
        Map<Object, DynamicObject> memberMaps = TmcDataServiceHelper.loadFromCache(
                "cff_member", "id,sortcode", new QFilter[]{new QFilter("id", "in", subJectIds)});
        // 主体维度
        recordDetails.forEach(r -> {
            DynamicObject member = memberMaps.get(r.getSubject());
            // A subject with no cff_member row leaves the bean's sort code as it was.
            if(member != null){
                r.setSortCode(member.getString("sortcode"));
            }
        });
        // Rows are ordered by sort code and then by period, so each subject's rows stay together
        // in period order. For example, codes 01 and 02 with periods P1 and P2 come out as 01/P1,
        // 01/P2, 02/P1, 02/P2.
        recordDetails = recordDetails.stream().sorted(Comparator.comparing(PredictionRecordDetail::getSortCode,
                        Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(PredictionRecordDetail::getPeriod)).collect(Collectors.toList());

        for(int i = 0; i < recordDetails.size(); i++){
            PredictionRecordDetail recordDetail = recordDetails.get(i);
            DynamicObject entry = recordEntrys.addNew();
            // seq starts at 0 and follows the sorted order, not the order the details arrived in.
            entry.set("seq", i);
            entry.set("period", recordDetail.getPeriod());
            entry.set("subject", recordDetail.getSubject());
            entry.set("predictalgo", recordDetail.getPredictalgo());
            entry.set("memcurrency", recordDetail.getCurrency());
            // memcurrency keeps the member id, while currency gets that member's sourceid. The
            // sourceid is fetched on a cache miss and then remembered.
            Long currencyId = mumberCurrencyIdMap.get(recordDetail.getCurrency());
            if(EmptyUtil.isEmpty(currencyId)){
                DynamicObject dimensionMember =
                        TmcDataServiceHelper.loadSingleFromCache(recordDetail.getCurrency(), "cff_member", "sourceid");
                // A currency member that cannot be loaded leaves the entry's currency null.
                currencyId = dimensionMember != null ? dimensionMember.getLong("sourceid") : null;
                mumberCurrencyIdMap.put(recordDetail.getCurrency(), currencyId);
            }
            entry.set("currency", currencyId);
            entry.set("custom1", recordDetail.getMember1());
            entry.set("custom2", recordDetail.getMember2());
            entry.set("custom3", recordDetail.getMember3());
            entry.set("amount", recordDetail.getAmount());
            entry.set("predictionamount", recordDetail.getPredictionAmount());
            entry.set("keyinfo", getSubString(recordDetail.getKeyInfo(), 255));
            entry.set("maeamount", recordDetail.getMaeAmount());
            entry.set("mape", recordDetail.getMape());
            entry.set("rmseamount", recordDetail.getRmseAmount());
            entry.set("mase", recordDetail.getMase());
            entry.set("smape", recordDetail.getSmape());
            entry.set("r2", recordDetail.getR2());
            entry.set("ispredict", recordDetail.isPredict());
        }
        return recodBill;
    }

    /**
     * Fills the currencymult multi-select with the cff_member rows whose ids are in the set. Ids
     * with no matching member are left out, and an empty set leaves the field untouched.
     */
    private void setCurrencyMult(DynamicObject recodBill, Set<Long> currencyIds) {
        if(EmptyUtil.isEmpty(currencyIds)){
            return;
        }
        // 维度多选字段赋值
        Map<Object, DynamicObject> munberIds = TmcDataServiceHelper.loadFromCache(
                "cff_member", "id", new QFilter[]{new QFilter("id", "in", currencyIds)});
        DynamicObject[] numberIdsArray = munberIds.values().stream().toArray(DynamicObject[]::new);
        DynamicObjectCollection currencymult = TmcDataServiceHelper.generateMultiPropValue(recodBill, "currencymult", numberIdsArray);
        recodBill.set("currencymult", currencymult);
    }

    /**
     * Keeps at most the first length characters, and passes null or shorter strings through
     * unchanged. For example, length 255 on a 300-character string keeps characters 0 to 254.
     */
    private String getSubString(String str, int length) {
        if(str == null){
            return null;
        }
        if(str.length() <= length){
            return str;
        }
        return str.substring(0, length);
    }
}
