/*
 * Flattens one cash-setting data object into a CashSettingDTO. The DTO gets the prediction model
 * ids, the financial system id and the dimension combination. It also gets one entry DTO per
 * tree-entry row, holding an org member id with its capital ceiling and floor. Every value is read
 * by property path from the single input object.
 */
package kd.tmc.cff.business.converter.cashsetting;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cff.business.dto.cashsetting.CashSettingDTO;
import kd.tmc.cff.business.dto.cashsetting.CashSettingDefineEntryDTO;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CashSettingConverter {

    public static CashSettingDTO convert(DynamicObject dynamicObject) {
        CashSettingDTO settingDTO = new CashSettingDTO();
        // 资金预测模型
        DynamicObjectCollection predictModels = dynamicObject.getDynamicObjectCollection("predictionmodel");
        // When the model collection is empty, setPredictionModelId is never called, so the DTO
        // keeps its default for that field.
        if (EmptyUtil.isNoEmpty(predictModels))
        {
            // Each row of this multi-select collection wraps a referenced model, whose id is read
            // through the "fbasedataid.id" path; row order and any duplicates are kept.
            List<Long> idList = predictModels.stream().map(i -> i.getLong("fbasedataid.id")).collect(Collectors.toList());
            settingDTO.setPredictionModelId(idList);
        }

        // 企业财务体系id
        settingDTO.setSystemId(dynamicObject.getLong("bodysys.id"));
        // 维度组合
        settingDTO.setDimCombina(dynamicObject.getString("dimcombina"));
        // 资金设置详情
        DynamicObjectCollection cashSettingEntry = dynamicObject.getDynamicObjectCollection("treeentry");
        // With no tree entries the DTO gets an empty list rather than none, so callers can iterate
        // without a null check; the early return skips the loop below.
        if (EmptyUtil.isEmpty(cashSettingEntry)) {
            settingDTO.setCashSettingEntries(new ArrayList<>(0));
            return settingDTO;
        }
        // Sized to the row count because exactly one DTO is added per row.
        List<CashSettingDefineEntryDTO> cashSettingEntries = new ArrayList<>(cashSettingEntry.size());
        for (DynamicObject entry : cashSettingEntry) {
            CashSettingDefineEntryDTO dto = new CashSettingDefineEntryDTO();
            // 组织的成员id
            dto.setOrgMember(entry.getLong("member.id"));
            // 资金上限
            dto.setCapitalCeiling(entry.getBigDecimal("capitalceiling"));
            // 资金下限
            dto.setCapitalFloor(entry.getBigDecimal("capitalfloor"));
            cashSettingEntries.add(dto);
        }
        settingDTO.setCashSettingEntries(cashSettingEntries);
        return settingDTO;
    }
}
