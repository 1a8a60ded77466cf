/*
 * Applies one batch change to every entry row of the selected history income and expense details,
 * then saves them. The change comes from the batchModifyParam operation variable as JSON:
 * changeprop names the row property and dimmember gives its new value. Each header is also flagged
 * as modified, with the current user and time.
 */
package kd.tmc.cff.business.opservice.historyinout;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 历史收支明细批量修改保存服务
 */
public class HistoryInOutDetailBatchModifyService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("datamodified");
        selector.add("billstatus");
        selector.add("modifytime");
        selector.add("modifier");
        selector.add("org");
        selector.add("relateorg");
        selector.add("entry");
        selector.add("currencymember");
        selector.add("currency");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 校验批量修改的数据是否为空
        String dataStr = (String) this.getOperationVariable().get("batchModifyParam");
        // No parameter means no change and no save.
        if (EmptyUtil.isEmpty(dataStr)){
            return;
        }

        // 解析批量修改参数
        Map<String, Object> dataMap = (Map<String, Object>) SerializationUtils.fromJsonString(dataStr, HashMap.class);

        // Time and user are read once, so every entity in the batch gets the same stamp.
        Timestamp currentTime = DateUtils.getCurrentTime();
        long currUserId = RequestContext.get().getCurrUserId();


        // 做出数据修订
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("datamodified", true);
            dataEntity.set("modifytime", currentTime);
            dataEntity.set("modifier", currUserId);
            // 对单据体的数据进行批量修改
            DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                // The same value is written to every row of every entity, replacing whatever each
                // row held for that property.
                row.set((String)dataMap.get("changeprop"), dataMap.get("dimmember"));
            }
        }

        // 保存单据
        SaveServiceHelper.save(dataEntities);
    }
}
