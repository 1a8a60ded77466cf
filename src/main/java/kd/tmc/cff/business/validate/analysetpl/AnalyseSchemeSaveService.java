/*
 * During a save of analysis schemes, makes every chart entry row point at a stored chart
 * component. For each row index, a component serialized into the operation variables is used
 * first. Otherwise a missing component is filled from the prediction model's defaults for its
 * usage type, and components without a primary key get a fresh global id. New components are saved
 * in one batch and cached existing ones through the save operation. When the copy flag is set,
 * stored components are copied into new objects before the rows are rebound.
 */
package kd.tmc.cff.business.validate.analysetpl;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cff.business.utils.CffChartComponentsUtil;
import kd.tmc.cff.common.enums.ChartDataSetStsEnum;
import kd.tmc.cff.common.enums.UseTypeEnum;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.cff.common.utils.GlobalIdUtil;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保存时的服务
 */
public class AnalyseSchemeSaveService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        for (DynamicObject dataEntity : dynamicObjects) {
            saveChartComponentIfNeed(dataEntity);
        }
    }

    /**
     * Mutates one scheme's chart_entry rows in place. Ids are assigned before saving so the rows
     * can reference the new components within the same pass.
     */
    private void saveChartComponentIfNeed(DynamicObject dataEntity)  {
        DynamicObjectCollection chartEntry = dataEntity.getDynamicObjectCollection("chart_entry");
        MainEntityType dt = EntityMetadataCache.getDataEntityType("cff_chart_components");
        // 无图例数据, 默认创建
        List<DynamicObject> needSaveList = new LinkedList<>();
        List<DynamicObject> needUpdateList = new LinkedList<>();
        Map<Integer, DynamicObject> needUpdateMap = new HashMap<>(8);
        // 初始化默认图例
        List<kd.bos.dataentity.entity.DynamicObject> defaultComponents = CffChartComponentsUtil.createDefaultComponents(dataEntity.getLong("predictionmodel.id"), dataEntity.getLong("bodysys.id"));
        // Defaults are keyed by usetype; if two defaults share a usage type, the first one is
        // kept.
        Map<String, kd.bos.dataentity.entity.DynamicObject> defaultComponentsMap = defaultComponents.stream().collect(Collectors.toMap(k -> k.getString("usetype"), Function.identity(), (a, b) -> a));
        // 查看是否预览页面修改数据, 存在直接用替换或者覆盖组件
        for (int row = 0; row < chartEntry.size() ; row++) {
            DynamicObject entryRow = (DynamicObject) chartEntry.get(row);
            DynamicObject chartComponentDy = entryRow.getDynamicObject("chart_component");
            // The key carries the row index, so row 2 reads cache:analysescheme:newchart:2; the
            // cached value applies to whatever row now sits at that index.
            String cacheKey = "cache:analysescheme:newchart:" + row;
            String json = (String) getOperationVariable().get(cacheKey);

            if (EmptyUtil.isEmpty(json)) {
                /* 没有图例时, 若数据设置已完成且业务用途不是自定义, 则按业务用途生成默认图例 */
                if (Objects.isNull(chartComponentDy)) {
                    String setStatus = entryRow.getString("chart_setsts");
                    String useType = entryRow.getString("chart_usetype");
                    // A default is assigned only when data setup is completed and the usage type
                    // is not custom. Example: a completed row whose usage type has no default
                    // still ends without a component.
                    if (EmptyUtil.equals(ChartDataSetStsEnum.COMPLETED.getValue(), setStatus) && !EmptyUtil.equals(UseTypeEnum.CUSTOM.getValue(), useType)) {
                        chartComponentDy = defaultComponentsMap.get(useType);
                        if (EmptyUtil.isNoEmpty(chartComponentDy)) {
                            DynamicObject defaultCopy = BusinessDataServiceHelper.newDynamicObject("cff_chart_components");
                            DynamicObjectUtil.copy(chartComponentDy, defaultCopy);
                            chartComponentDy = defaultCopy;
                            chartComponentDy.set("id", GlobalIdUtil.genGlobalLongId());
                            entryRow.set("chart_component", chartComponentDy);
                            needSaveList.add(chartComponentDy);
                        }
                    }
                }
                // 有图例, 只处理新增数据（无主键）
                if (Objects.nonNull(chartComponentDy) && EmptyUtil.isEmpty(chartComponentDy.getPkValue())) {
                    chartComponentDy.set("id", GlobalIdUtil.genGlobalLongId());
                    entryRow.set("chart_component", chartComponentDy);
                    needSaveList.add(chartComponentDy);
                }
            } else {
                // 有缓存的图例数据: 无ID时新增保存, 有ID时更新
                DynamicObject cacheComponentDy = CffSerializeUtil.deSerializerFromString(dt, json);
                if (!EmptyUtil.isEmpty(cacheComponentDy)) {
                    if (EmptyUtil.isEmpty(cacheComponentDy.getLong("id"))) {
                        cacheComponentDy.set("id", GlobalIdUtil.genGlobalLongId());
                        entryRow.set("chart_component", cacheComponentDy);
                        needSaveList.add(cacheComponentDy);
                    } else {
                        entryRow.set("chart_component", cacheComponentDy);
                        needUpdateList.add(cacheComponentDy);
                        // The row index is kept so the copy branch can tell which rows already
                        // have an updated component.
                        needUpdateMap.put(row, cacheComponentDy);
                    }
                }
            }
        }
        if (EmptyUtil.isNoEmpty(needSaveList)) {
            // Saved before the copy branch, which reloads components by the ids the rows now hold,
            // including these new ones.
            SaveServiceHelper.save(needSaveList.toArray(new DynamicObject[0]));
        }

        // 此处处理从复制而来的数据的组件对象里的ID重复
        String fromCopyStr = (String) getOperationVariable().get("cache:analysescheme:fromcopy:");
        // The flag is stored as text, and only text that parses to true enters this branch.
        if (EmptyUtil.isNoEmpty(fromCopyStr) && Boolean.parseBoolean(fromCopyStr)) {
            // Only rows that have a component contribute, so list position i equals the row index
            // only when every row has one.
            List<Long> chartIds = chartEntry.stream().map(i -> i.getDynamicObject("chart_component")).filter(Objects::nonNull).map(i -> i.getLong("id")).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(chartIds)) {
                return;
            }
            Map<Object, DynamicObject> chartCache = BusinessDataServiceHelper.loadFromCache(chartIds.toArray(new Object[0]), "cff_chart_components");
            if (EmptyUtil.isNoEmpty(chartCache)) {
                // Components already taken from the per-row cache are skipped. The others are
                // reloaded and copied into new objects keyed by their list position.
                Set<Long> existId = needUpdateMap.values().stream().map(i -> i.getLong("id")).collect(Collectors.toSet());
                for (int i = 0; i < chartIds.size(); i++) {
                    Long chartId = chartIds.get(i);
                    DynamicObject dbChart = chartCache.get(chartId);
                    if (!EmptyUtil.isEmpty(dbChart) && !existId.contains(dbChart.getLong("id"))) {
                        // 复制一份, 跟原来的组件脱钩
                        DynamicObject copyObj = BusinessDataServiceHelper.newDynamicObject("cff_chart_components");
                        DynamicObjectUtil.copy(dbChart, copyObj);
                        needUpdateMap.put(i, copyObj);
                    }
                }
            }
            // Continues only when every row has a replacement. Example: 3 rows with 2 replacements
            // return here, after needUpdateList is saved.
            if (needUpdateMap.size() != chartEntry.size()) {
                if (EmptyUtil.isNoEmpty(needUpdateList)) {
                    OperationServiceHelper.executeOperate("save", "cff_chart_components", needUpdateList.toArray(new DynamicObject[0]), OperateOption.create());
                }
                return;
            }

            if (EmptyUtil.isNoEmpty(needUpdateMap)) {
                OperationServiceHelper.executeOperate("save", "cff_chart_components", needUpdateMap.values().toArray(new DynamicObject[0]), OperateOption.create());
            }
            // Rows are rebound by index to the saved replacements; a null on either side leaves
            // that row untouched.
            for (int i = 0; i <chartEntry.size(); i++) {
                DynamicObject entryRow = (DynamicObject) chartEntry.get(i);
                DynamicObject updateData = needUpdateMap.get(i);
                if (EmptyUtil.isEmpty(updateData) || EmptyUtil.isEmpty(entryRow)) {
                    continue;
                }
                entryRow.set("chart_component", updateData);
            }
            return;
        }

        // Outside the copy case, cached components that already have ids go through the save
        // operation, unlike the new ones saved directly above.
        if (EmptyUtil.isNoEmpty(needUpdateList)) {
            OperationServiceHelper.executeOperate("save", "cff_chart_components", needUpdateList.toArray(new DynamicObject[0]), OperateOption.create());
        }
    }
}
