/*
 * Blocks cancel-release for any scheme whose releasests flag is false. Each offending record gets
 * its own localized error through addErrorMessage rather than an exception, so every record in the
 * batch is still checked.
 */
package kd.tmc.cff.business.validate.analysetpl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @description:撤销发布-执行前校验
 */
public class AnalyseSchemeCancelReleaseValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("releasests");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The flag is read from data loaded with the selector above, which is why releasests
            // is added there.
            Boolean isRelease = dataEntity.getBoolean("releasests");
            if(!isRelease) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("未发布的方案不能撤销发布。", "AnalyseSchemeCancelReleaseValidator_0", "tmc-cff-business", new Object[0]));
            }
        }
    }

}
