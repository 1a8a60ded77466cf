/*
 * Sets the release flag of every selected analysis scheme to false and saves all of them in one
 * batch. The cancel-release validator rejects schemes whose flag is already false.
 */
package kd.tmc.cff.business.validate.analysetpl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @description:撤销发布-执行算法
 */
public class AnalyseSchemeCancelReleaseService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // releasests is added so the loaded objects carry the field that process sets and saves.
        List<String> selectors = super.getSelector();
        selectors.add("releasests");
        return selectors;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        for (DynamicObject dataEntity : dynamicObjects) {
            dataEntity.set("releasests", Boolean.FALSE);
        }
        SaveServiceHelper.save(dynamicObjects);
    }

}
