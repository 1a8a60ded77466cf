/*
 * Takes the CFF application off each selected system record and marks the record's source as
 * manual. It saves every record and reports which ones changed. getSelector adds the fields that
 * process reads and writes to the inherited selector. process edits the records in place, saves
 * the whole array in one call, and passes the changed ids out through the operation result's
 * custom data.
 */
package kd.tmc.cff.business.service.op;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cff.common.enums.AppTypeEnum;
import kd.tmc.cff.common.enums.BodySystemSourceEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @Description 解除体系与现金流预测应用的关联，并将来源改为手工
 */
public class SystemDeleteRefService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("apptypevalue");
        selector.add("apptype");
        selector.add("source");
        return selector;
    }

    public void process(DynamicObject[] dynamicObjects) throws KDException {

        Set<Long> systemIdListFromFPM = new HashSet<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            int appTypeValue = dynamicObject.getInt("apptypevalue");
            // Records whose apptypevalue equals the CFF value itself are skipped and not reported.
            // Every other record has each occurrence of the CFF code text removed from apptype and
            // the CFF value subtracted from apptypevalue.
            if (!AppTypeEnum.CFF.getValue().equals(appTypeValue)) {
                String appTypeStr = dynamicObject.getString("apptype");
                String replace = appTypeStr.replace(AppTypeEnum.CFF.getCode(), "");
                dynamicObject.set("apptype", replace);
                dynamicObject.set("apptypevalue", appTypeValue - AppTypeEnum.CFF.getValue());
                dynamicObject.set("source", BodySystemSourceEnum.MANUAL.getValue());
                systemIdListFromFPM.add(dynamicObject.getLong("id"));
            }
        }
        // The whole array is saved, including the records the loop left unchanged.
        SaveServiceHelper.save(dynamicObjects);
        // Custom data is set only when at least one record changed, so callers may find no entry
        // at all.
        if (systemIdListFromFPM.size() != 0) {
            Map<String, String> customMap = new HashMap<>(1);
            // Ids are joined with commas, so ids 101 and 205 become "101,205" or "205,101"; a
            // HashSet gives no fixed order.
            customMap.put("systemIdListFromFPM", systemIdListFromFPM.stream().map(Object::toString).collect(Collectors.joining(",")));
            operationResult.setCustomData(customMap);
        }
    }
}
