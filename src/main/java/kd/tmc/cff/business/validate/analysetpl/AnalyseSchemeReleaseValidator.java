/*
 * Blocks release for any scheme whose releasests flag is already true. Each offending record gets
 * its own localized error through addErrorMessage rather than an exception, so the rest of the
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
 * @description:发布-执行前校验
 */
public class AnalyseSchemeReleaseValidator extends AbstractTmcBizOppValidator {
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
            // The flag comes from data loaded with the selector above, which adds releasests.
            Boolean isRelease = dataEntity.getBoolean("releasests");
            if(isRelease) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("已发布的方案不能再发布。", "AnalyseSchemeReleaseValidator_0", "tmc-cff-business", new Object[0]));
            }
        }
    }

}
