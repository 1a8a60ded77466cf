/*
 * Delete-time validator for systems that reuses the base selector unchanged, and its validate step
 * adds no messages of its own.
 */
package kd.tmc.cff.business.validate.prediction;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class SystemDeleteRefValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        return super.getSelector();
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
    }
}
