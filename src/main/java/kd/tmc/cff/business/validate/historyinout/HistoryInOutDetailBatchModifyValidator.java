/*
 * Refuses a batch modify for history in/out detail bills that are not audited. For each entity it
 * reads billstatus, and when BillStatusEnum.isAudit rejects it, a non-fatal error is attached to
 * that entity only, so the loop still checks the rest of the batch.
 */
package kd.tmc.cff.business.validate.historyinout;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class HistoryInOutDetailBatchModifyValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject historyInOutDetail = extendedDataEntity.getDataEntity();
            String billStatus = historyInOutDetail.getString("billstatus");
            if (!BillStatusEnum.isAudit(billStatus)) {
                // The text is loaded by resource key from the tmc-cff-business project, so the
                // shown wording can differ by locale.
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("已审核单据才允许执行此操作。", "HistoryInOutDetailBatchModifyValidator_0", "tmc-cff-business", new Object[0]));
            }
        }
    }
}
