/*
 * Sets the release flag of every selected analysis scheme to true and saves them in one batch. The
 * release validator rejects schemes that are already released.
 */
package kd.tmc.cff.business.validate.analysetpl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @description:发布-执行算法
 */
public class AnalyseSchemeReleaseService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        // releasests is added so the loaded objects carry the field that process sets and saves.
        selectors.add("releasests");
        return selectors;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        for (DynamicObject dataEntity : dynamicObjects) {
            dataEntity.set("releasests", Boolean.TRUE);
        }
        SaveServiceHelper.save(dynamicObjects);
    }

}
