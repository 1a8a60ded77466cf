/*
 * Loads one cash flow setting from the "cff_cashflow_setting" entity through the cache and
 * converts it into a CashSettingDTO.
 */
package kd.tmc.cff.business.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cff.business.converter.cashsetting.CashSettingConverter;
import kd.tmc.cff.business.dto.cashsetting.CashSettingDTO;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CashSettingRepository {
    public static CashSettingDTO getCashSettingById(Long settingId) {
        DynamicObject settingObj = BusinessDataServiceHelper.loadSingleFromCache(settingId, "cff_cashflow_setting");

        // Returns null rather than an empty DTO when nothing is found, so callers must check the
        // result.
        if (EmptyUtil.isEmpty(settingObj)) {
            return null;
        }

        return CashSettingConverter.convert(settingObj);
    }
}
