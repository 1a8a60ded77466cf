/*
 * Maps opening-amount DTOs onto "cff_openingamount" dynamic objects. It can either refresh an
 * object that is already loaded, or build new objects in bulk. The single-object overload
 * overwrites the header fields and rebuilds the prediction-model multi-select from scratch. It
 * then reconciles the source-bill entries, so existing rows whose bill numbers are still present
 * are kept unchanged. The list overload creates fresh objects with the DTO id and the creator set,
 * and appends model and bill rows without comparing against anything. Both overloads stamp the
 * modifier with the current request context's user.
 */
package kd.tmc.cff.business.converter.opening;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cff.business.dto.opening.OpeningAmountDTO;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class OpeningAmountConvert {

    /**
     * Updates the given object in place and returns that same instance. The object must already
     * carry its predictionmodel and sourcebillentry collections, because both are read and edited
     * here.
     */
    public static DynamicObject convertDTO(DynamicObject openingAmountObj, OpeningAmountDTO amountDTO) {
        openingAmountObj.set("balancedate", amountDTO.getBalanceDate());
        openingAmountObj.set("enddate", amountDTO.getEndDate());
        openingAmountObj.set("openingconfig", amountDTO.getOpeningValueRuleId());
        DynamicObjectCollection predictionModelColl = openingAmountObj.getDynamicObjectCollection("predictionmodel");
        // Clearing first makes the model list match the DTO exactly, instead of adding to the ids
        // kept from earlier saves.
        predictionModelColl.clear();
        List<Long> predictModelId = amountDTO.getPredictModelId();
        for (Long modelId : predictModelId) {
            DynamicObject predictModel = predictionModelColl.addNew();
            // Each multi-select row refers to its model only through the id stored in
            // fbasedataid_id.
            predictModel.set("fbasedataid_id", modelId);
        }

        openingAmountObj.set("predictionorg", amountDTO.getOrgId());
        openingAmountObj.set("predictionsubject", amountDTO.getSubjectId());
        openingAmountObj.set("currencymem", amountDTO.getCurrencyMemId());
        openingAmountObj.set("currency", amountDTO.getCurrencyId());
        openingAmountObj.set("predictioncustom1", amountDTO.getCustomMember1());
        openingAmountObj.set("predictioncustom2", amountDTO.getCustomMember2());
        openingAmountObj.set("predictioncustom3", amountDTO.getCustomMember3());
        // Only the modifier is stamped here; the creator keeps its loaded value, unlike in the
        // list overload.
        openingAmountObj.set("modifier", RequestContext.get().getCurrUserId());
        openingAmountObj.set("amountfield", amountDTO.getPredictionAmount());
        openingAmountObj.set("billstatus", amountDTO.getBillStatus());

        // 单据
        DynamicObjectCollection sourceEntry = openingAmountObj.getDynamicObjectCollection("sourcebillentry");
        // These are the bill numbers already stored on the object. The loop below removes each one
        // the DTO still carries, so whatever is left afterwards marks the rows to delete.
        Set<String> dbBillNoSet = sourceEntry.stream().map(i -> i.getString("sourcebillno")).collect(Collectors.toSet());
        // distinct stops a repeated DTO bill number from adding two rows. For example, stored
        // {A,B} and DTO [B,C,C] become [B,C]. B is found and its row is kept, C gets a new row,
        // and the set is left as {A}, so row A is removed. The result is rows B and C.
        List<String> sourceBillNo = amountDTO.getSourceBillNo() == null ? null
                : amountDTO.getSourceBillNo().stream().distinct().collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(sourceBillNo)) {
            for (String billNo : sourceBillNo) {
                // 如果包含则跳过，如果不包含则新增
                if (dbBillNoSet.remove(billNo)) {
                    // 原样保存
                    continue;
                } else {
                    DynamicObject sourceObj = sourceEntry.addNew();
                    sourceObj.set("sourcebillno", billNo);
                }
            }
        }
        // 删除dbBillNoSet包含的单据
        sourceEntry.removeIf(i -> dbBillNoSet.contains(i.getString("sourcebillno")));
        return openingAmountObj;
    }


    /**
     * Builds one new object per DTO, in input order. An empty input list yields an empty result.
     */
    public static List<DynamicObject> convertDTO(List<OpeningAmountDTO> amountDTOList) {
        List<DynamicObject> result = new ArrayList<>(amountDTOList.size());
        for (OpeningAmountDTO amountDTO : amountDTOList) {
            DynamicObject openingAmountObj = TmcDataServiceHelper.newDynamicObject("cff_openingamount");
            // The id is taken from the DTO, so the caller supplies the primary key of each new
            // object.
            openingAmountObj.set("id", amountDTO.getId());
            openingAmountObj.set("balancedate", amountDTO.getBalanceDate());
            openingAmountObj.set("enddate", amountDTO.getEndDate());
            openingAmountObj.set("openingconfig", amountDTO.getOpeningValueRuleId());
            DynamicObjectCollection predictionModelColl = openingAmountObj.getDynamicObjectCollection("predictionmodel");
            List<Long> predictModelId = amountDTO.getPredictModelId();
            // A null or empty model list is skipped, which leaves the collection empty; bill
            // numbers are handled the same way below.
            if (EmptyUtil.isNoEmpty(predictModelId)) {
                for (Long modelId : predictModelId) {
                    DynamicObject predictModel = predictionModelColl.addNew();
                    predictModel.set("fbasedataid_id", modelId);
                }
            }

            openingAmountObj.set("predictionorg", amountDTO.getOrgId());
            openingAmountObj.set("predictionsubject", amountDTO.getSubjectId());
            openingAmountObj.set("currencymem", amountDTO.getCurrencyMemId());
            openingAmountObj.set("currency", amountDTO.getCurrencyId());
            openingAmountObj.set("predictioncustom1", amountDTO.getCustomMember1());
            openingAmountObj.set("predictioncustom2", amountDTO.getCustomMember2());
            openingAmountObj.set("predictioncustom3", amountDTO.getCustomMember3());
            // A new object records the current user as both creator and modifier.
            openingAmountObj.set("creator", RequestContext.get().getCurrUserId());
            openingAmountObj.set("modifier", RequestContext.get().getCurrUserId());
            openingAmountObj.set("amountfield", amountDTO.getPredictionAmount());
            openingAmountObj.set("billstatus", amountDTO.getBillStatus());

            // 单据
            DynamicObjectCollection sourceEntry = openingAmountObj.getDynamicObjectCollection("sourcebillentry");
            List<String> sourceBillNo = amountDTO.getSourceBillNo();
            if (EmptyUtil.isNoEmpty(sourceBillNo)) {
                // Bill numbers are appended exactly as given, so duplicates in the DTO produce
                // duplicate entry rows here, unlike the update overload.
                for (String billNo : sourceBillNo) {
                    DynamicObject sourceObj = sourceEntry.addNew();
                    sourceObj.set("sourcebillno", billNo);
                }
            }
            result.add(openingAmountObj);
        }
        return result;
    }
}
