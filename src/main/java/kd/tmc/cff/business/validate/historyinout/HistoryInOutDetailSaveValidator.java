/*
 * Blocks saving a history in/out detail bill whose detail entry collection has no rows.
 * getSelector adds entry to the fields the framework loads, so validate can read the collection.
 * Each bill without rows gets its own error, and the loop keeps checking the others.
 */
package kd.tmc.cff.business.validate.historyinout;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>收支历史数据保存校验器
 */
public class HistoryInOutDetailSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // Adds entry to the superclass selector list, so the collection read in validate is
        // requested along with the base fields.
        selector.add("entry");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject historyDetail = extendedDataEntity.getDataEntity();
            DynamicObjectCollection details = historyDetail.getDynamicObjectCollection("entry");
            if (EmptyUtil.isEmpty(details)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写“明细信息”。", "HistoryInOutDetailSaveOValidator_0", "tmc-cff-business", new Object[0]));
            }
        }
    }

}
