/*
 * Operation service that adds no fields to the base selector and leaves the records it receives
 * unchanged.
 */
package kd.tmc.cff.business.validate.analysetpl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class AnalyseSchemeSaveLargeBoardService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        return super.getSelector();
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
    }

}
