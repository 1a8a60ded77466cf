/*
 * Loads one prediction setting by id from cff_predictsetting through the cached data helper. It
 * maps the header fields and each paramentry row into PredictSettingDTO and
 * PredictSettingParamEntryDTO, including each row's predictitemscope member ids. Returns null when
 * no setting has the id.
 */
package kd.tmc.cff.business.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cff.business.dto.predict.PredictSettingDTO;
import kd.tmc.cff.business.dto.predict.PredictSettingParamEntryDTO;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 预测设置资源库
 */
public class PredictSettingRepository {

    /**
     * 根据ID加载预测设置
     * @param id ID
     * @return DTO
     */
    public static PredictSettingDTO getById(Long id) {

        // A null id fails this assertion with the message "id is null" before any load is
        // attempted.
        CffAssertUtil.isNotNull(id, "id is null");
        Map<Object, DynamicObject> predictSetting = BusinessDataServiceHelper.loadFromCache(
                "cff_predictsetting",
                new QFilter[]{new QFilter("id", "=", id)}
        );
        if (EmptyUtil.isEmpty(predictSetting)) {
            return null;
        }
        // The filter is on id, so only the first loaded value is used.
        DynamicObject predictObj = predictSetting.values().iterator().next();
        return convertDTO(predictObj);
    }

    private static PredictSettingDTO convertDTO(DynamicObject predictObj) {
        PredictSettingDTO settingDTO = new PredictSettingDTO();
        settingDTO.setId(predictObj.getLong("id"));
        settingDTO.setNumber(predictObj.getString("number"));
        settingDTO.setName(predictObj.getString("name"));
        settingDTO.setStatus(predictObj.getString("status"));
        settingDTO.setEnable(predictObj.getString("enable"));
        // Reference fields are read through their id, as bodysys.id and predictionmodel.id, so the
        // DTO holds plain ids and not objects.
        settingDTO.setSystemId(predictObj.getLong("bodysys.id"));
        settingDTO.setPredictModelId(predictObj.getLong("predictionmodel.id"));
        settingDTO.setDataPeriod(predictObj.getLong("dataperiod"));
        settingDTO.setBackGroudInfo(predictObj.getString("backgroundinfo"));
        DynamicObjectCollection paramEntry = predictObj.getDynamicObjectCollection("paramentry");
        // When there are no param entries, setParamEntryList is never called, and the DTO keeps
        // its default for that list rather than an empty list.
        if (EmptyUtil.isEmpty(paramEntry)) {
            return settingDTO;
        }
        // The list is sized to the entry count and filled in paramentry order.
        List<PredictSettingParamEntryDTO> paramEntryList = new ArrayList<>(paramEntry.size());
        for (DynamicObject entry : paramEntry) {
            PredictSettingParamEntryDTO entryDTO = new PredictSettingParamEntryDTO();
            // 填充分录中的数据
            entryDTO.setParamDesc(entry.getString("paramdesc"));
            entryDTO.setCashFlowAttr(entry.getString("cashflowattr"));
            entryDTO.setPredictAlgo(entry.getString("predictalgo"));
            entryDTO.setImpactFactors(entry.getString("impactfactors"));
            // Each _tag field is read next to its base field and stored separately in the entry
            // DTO.
            entryDTO.setImpactFactorsTag(entry.getString("impactfactors_tag"));
            entryDTO.setPredictHandle(entry.getString("predicthandle"));
            entryDTO.setParamSetting(entry.getString("paramsettingjson"));
            entryDTO.setParamSettingTag(entry.getString("paramsettingjson_tag"));
            DynamicObjectCollection predictItemScope = entry.getDynamicObjectCollection("predictitemscope");
            // Each scope row contributes its fbasedataid.id, in collection order, to the entry's
            // member scope list.
            List<Long> memberScopeList = new ArrayList<>(predictItemScope.size());
            predictItemScope.stream()
                    .map(dy -> dy.getLong("fbasedataid.id"))
                    .forEach(memberScopeList::add);
            entryDTO.setPredictItemScope(memberScopeList);
            paramEntryList.add(entryDTO);
        }
        settingDTO.setParamEntryList(paramEntryList);
        return settingDTO;
    }
}
