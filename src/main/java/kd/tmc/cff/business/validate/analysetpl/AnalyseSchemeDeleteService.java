/*
 * On delete, removes the chart component records referenced by each scheme's chart entry rows,
 * issuing one delete call per scheme. The selector adds the entry and its component so their ids
 * are loaded.
 */
package kd.tmc.cff.business.validate.analysetpl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 *
 * 删除图组件
 */
public class AnalyseSchemeDeleteService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("number");
        selectors.add("chart_entry");
        selectors.add("chart_entry.chart_component");
        return selectors;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection chartEntryColl = dynamicObject.getDynamicObjectCollection("chart_entry");
            if (!EmptyUtil.isEmpty(chartEntryColl)) {
                // Ids are deduplicated so rows sharing a component produce one id. Example: rows
                // pointing at 5, 5 and 7 give [5, 7].
                Long[] ids = chartEntryColl.stream().map(dy -> dy.getLong("chart_component.id")).distinct().toArray(Long[]::new);
                if (!EmptyUtil.isEmpty(ids)) {
                    DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("cff_chart_components"), ids);
                }
            }
        }

    }

}
