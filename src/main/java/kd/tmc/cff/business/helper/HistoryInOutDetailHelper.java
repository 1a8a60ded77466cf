/*
 * Helpers for history in/out detail rows (cff_history_inout_dtl). showSourceBill groups the
 * selected rows' source bills by entity and removes bills the current user may not see. It then
 * either shows a tip or opens the tracking view with the ids that remain. setInnerInOutFlag writes
 * isinternal on each row; customer and supplier counterparties are looked up in one batched load
 * per base-data entity first. The remaining methods do two things: intersect the user's authorised
 * orgs with a system's org dimension members, and collect every field path that a match rule's
 * extra condition reads, with entry-level fields qualified by their entry name.
 */
package kd.tmc.cff.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.match.BillMatchRule;
import kd.tmc.cff.business.repository.DimensionRepository;
import kd.tmc.cff.common.enums.AppTypeEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.InoutOpUserTypeEnum;
import kd.tmc.cff.common.helper.ModelHelper;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fbp.common.builder.mode.IVariableMode;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class HistoryInOutDetailHelper {

    /**
     * <pre>
     *     查看原单
     * </pre>
     */
    public static void showSourceBill(IFormView formView, List<Long> selectedIdList){
        DynamicObjectCollection historyDetails = QueryServiceHelper.query("cff_history_inout_dtl", "id, "
                +"sourcebill,sourcebillid,sourcebill.name",
                new QFilter[]{new QFilter("id","in",selectedIdList)});

        // Maps each source entity to its display name; when several rows share an entity, the
        // first name is kept.
        Map<String, String> sourceBillMap = historyDetails.stream()
                .filter(v->EmptyUtil.isNoEmpty(v.getString("sourcebill")))
                .collect(Collectors.toMap(v-> v.getString("sourcebill"),r->r.getString("sourcebill.name"),(o1,o2)->o1,HashMap::new));

        // Rows without a source entity or source bill id are dropped, so a selection whose rows
        // all lack either gets the "no related data" tip.
        Map<String,List<Long>> historyDetailMap = historyDetails.stream().filter(v->EmptyUtil.isNoEmpty(v.getString("sourcebill")))
                .filter(v->EmptyUtil.isNoEmpty(v.getString("sourcebillid")))
                .collect(Collectors.groupingBy(
                        v-> v.getString("sourcebill"),
                        Collectors.mapping(v-> v.getLong("sourcebillid"),Collectors.toList())
                        )
                );
        List<Tuple<String, List<Long>>> billTupleList = new ArrayList<>(historyDetailMap.size());
        historyDetailMap.forEach((key,value) -> { billTupleList.add(new Tuple<>(key,value));});
        if (CollectionUtils.isEmpty(billTupleList)){
            formView.showTipNotification(ResManager.loadKDString("没有关联数据。","HistoryInOutDetailHelper_0",
                    "tmc-cff-business"));
            return ;
        }
        // Changes the id lists in place and removes whole tuples whose lists end up empty, so the
        // empty check below means every bill was filtered out.
        removeHasNoPermissionData(billTupleList);
        if (EmptyUtil.isEmpty(billTupleList)){
            StringJoiner sj = new StringJoiner("、");
            // Each entity name is wrapped in quotes and the names are joined with "、" to fill the
            // %1$s placeholder of the no-permission message.
            sourceBillMap.values().forEach(r->sj.add(String.format("“%s”", r)));
            formView.showTipNotification(ResManager.loadKDString("无%1$s的数据查询权限，请联系管理员。","HistoryInOutDetailHelper_1",
                    "tmc-cff-business",sj.toString()));
            return;
        }
        TmcBotpHelper.showTrackParameter(billTupleList,formView);
    }


    private static void removeHasNoPermissionData(List<Tuple<String, List<Long>>> billTupleList) {
        // Emptied tuples are collected here and removed after the loop, because removing from
        // billTupleList while iterating it would throw ConcurrentModificationException.
        List<Tuple<String, List<Long>>> waiteDelete = new ArrayList<>();
        for(Tuple<String, List<Long>> billTuple : billTupleList){
            String entityName = billTuple.item1;
            List<Long> sourceBillId = billTuple.item2;
            removeIfHasNoPermission(entityName,sourceBillId);
            if (EmptyUtil.isEmpty(sourceBillId)){
                waiteDelete.add(billTuple);
            }
        }
        billTupleList.removeAll(waiteDelete);
    }

    private static void removeIfHasNoPermission(String entityName, List<Long> sourceBillId) {
        // The permission check runs on each bill's main org, so the bill's main-org field name is
        // read from metadata and queried together with the id.
        String mainOrgField = MetadataServiceHelper.getDataEntityType(entityName).getMainOrg();
        DynamicObjectCollection sourceBillObjArr = QueryServiceHelper.query(entityName, String.format("%s,%s",mainOrgField,"id"),
                new QFilter[]{new QFilter("id", "in", sourceBillId)});
        long currUserId = RequestContext.get().getCurrUserId();
        for(DynamicObject sourceBillObj : sourceBillObjArr){
            // A bill whose main org fails the check for the current user is removed from the
            // caller's list by id; only bills returned by the query are checked.
            if (!TmcOrgDataHelper.hasPermission(null,currUserId,
                    sourceBillObj.getLong(mainOrgField), entityName,
                    "47150e89000000ac")){
                sourceBillId.remove(sourceBillObj.getLong("id"));
            }
        }
    }


    /**
     * <p>判断该笔流水明细对方是否为内部往来单位，逻辑如下：</p>
     * <p>1. 如果对方往来单位类型为Bos_org，set成为true;</p>
     * <p>2. 对方往来单位为客户或供应商时，属性“是内部单位”为false，set成为false；</p>
     * <p>3. 对方往来单位为客户或供应商时，属性“所属内部单位”为空，set成为false；</p>
     * <p>4. 对方往来单位为客户或供应商的其他情况，set为true；其余情况set为false</p>
     */
    public static void setInnerInOutFlag(List<DynamicObject> historyInOutDetailList) {

        if (EmptyUtil.isEmpty(historyInOutDetailList)){
            return;
        }

        // Customer and supplier records are loaded once for the whole list, so the loop below does
        // map lookups instead of one query per row.
        Map<String, Map<Object, DynamicObject>> customerAndSupplierDataMap = loadCustomerAndSupplierDataMap(historyInOutDetailList);

        for(DynamicObject dataEntity : historyInOutDetailList){

            String opUserType = dataEntity.getString("opusertype");

            // Rule 1: an org counterparty is internal regardless of any other field.
            if (EmptyUtil.equals(InoutOpUserTypeEnum.BOS_ORG.getCode(), opUserType)){
                dataEntity.set("isinternal", Boolean.TRUE);
                continue;
            }

            Long opUserId =  getOpUserId(dataEntity);

            boolean customerOrSupplier = EmptyUtil.equals(InoutOpUserTypeEnum.BD_CUSTOMER.getCode(), opUserType)
                    || EmptyUtil.equals(InoutOpUserTypeEnum.BD_SUPPLIER.getCode(), opUserType);

            // Customer or supplier rows with no readable counterparty id skip the lookup and fall
            // through to false.
            if (customerOrSupplier && EmptyUtil.isNoEmpty(opUserId)){

                // Every non-empty customer or supplier id was collected under its type, so the
                // inner map for this opusertype exists here.
                DynamicObject baseData = customerAndSupplierDataMap.get(opUserType).get(opUserId);

                // Rules 2 to 4: internal only when the record exists, chkisinternalcompany is set
                // and true, and internal_company.id is filled; any gap gives false.
                if (EmptyUtil.isNoEmpty(baseData) &&
                        EmptyUtil.isNoEmpty(baseData.getBoolean("chkisinternalcompany")) &&
                        baseData.getBoolean("chkisinternalcompany") &&
                        EmptyUtil.isNoEmpty(baseData.getLong("internal_company.id"))
                ){
                    dataEntity.set("isinternal", Boolean.TRUE);
                    continue;
                }else{
                    dataEntity.set("isinternal", Boolean.FALSE);
                }
            }
            // Reached by every row that did not continue, whether it is another counterparty type,
            // has no id, or failed the customer or supplier test.
            dataEntity.set("isinternal", Boolean.FALSE);
        }
    }

    /**
     * Keys of the result are the opusertype codes, which are used directly as the base-data entity
     * names passed to loadFromCache. Ids are gathered into sets, so duplicates across rows cost
     * one load.
     */
    private static Map<String, Map<Object, DynamicObject>> loadCustomerAndSupplierDataMap(List<DynamicObject> dataEntityList) {
        // key: 基础资料表名 value:基础资料表的id的集合
        Map<String, Set<Long>> customerAndSupplierIdMap = dataEntityList.stream()
                .filter(EmptyUtil::isNoEmpty)
                .filter(dataEntity -> {
                    String opUserType = dataEntity.getString("opusertype");
                    return EmptyUtil.equals(InoutOpUserTypeEnum.BD_CUSTOMER.getCode(), opUserType)
                            || EmptyUtil.equals(InoutOpUserTypeEnum.BD_SUPPLIER.getCode(), opUserType);
                })
                .filter(dataEntity -> {
                    Long opUserId = getOpUserId(dataEntity);
                    return EmptyUtil.isNoEmpty(opUserId);
                })
                .collect(Collectors.groupingBy(
                        key -> key.getString("opusertype"),
                        Collectors.mapping(HistoryInOutDetailHelper::getOpUserId, Collectors.toSet())
                ));


        // key: 当前节点(客户或供应商) value: 当前节点(客户或供应商)的dataMap
        Map<String, Map<Object, DynamicObject>> customerAndSupplierDataMap = new HashMap<>(customerAndSupplierIdMap.size());

        for(Map.Entry<String, Set<Long>> entry : customerAndSupplierIdMap.entrySet()){
            String entityName = entry.getKey();

            Set<Long> pkList = entry.getValue();

            Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(entityName, "chkisinternalcompany, internal_company.id",
                    new QFilter[]{
                            new QFilter("id", "in", pkList)
                    });

            customerAndSupplierDataMap.put(entityName, dataMap);
        }

        return customerAndSupplierDataMap;
    }


    /**
     * opusername may hold a loaded DynamicObject or a raw Long id, depending on how the row was
     * built. Anything else, or an empty value, gives 0L.
     */
    private static Long getOpUserId(DynamicObject dataEntity) {

        Object opUserObj = dataEntity.get("opusername");

        if (EmptyUtil.isEmpty(opUserObj)){
            return 0L;
        }else if (opUserObj instanceof DynamicObject){
            return  ((DynamicObject) opUserObj).getLong("id");
        }else if (opUserObj instanceof Long){
            return (Long) opUserObj;
        }

        return 0L;
    }

    public static List<Long> loadAuthPredictOrgIds(Long systemId){
        // Orgs the current user is authorised for in the cff app on cff_history_inout_dtl; an
        // empty result returns early without loading dimensions.
        List<Long> orgIds = ModelHelper.getOrgAuthScopeWithCheckManager(AppTypeEnum.CFF.getCode(), "cff_history_inout_dtl");
        if (EmptyUtil.isEmpty(orgIds)) {
            return new ArrayList<>();
        }

        List<Dimension> dimensions = DimensionRepository.loadDimensions(
                new QFilter("bodysystem", "in", Long.parseLong(systemId.toString())));

        // Requires the system to define an org-type dimension; get() throws NoSuchElementException
        // otherwise.
        Dimension dimension = dimensions.stream()
                .filter(v -> v.getDimType() == DimensionType.ORG)
                .findFirst()
                .get();
        List<Long> memberIds = dimension.getAllDimMemberList()
                .stream()
                .map(DimMember::getSourceId)
                .collect(Collectors.toList());

        if (EmptyUtil.isEmpty(memberIds)) {
            return new ArrayList<>();
        }

        // 取交集
        orgIds.retainAll(memberIds);
        return orgIds;
    }

    public static void collectExtraConditionFields(BillMatchRule billMatchRule, Set<String> needLoadFields) {
        String extraCondition = billMatchRule.getExtraCondition();
        if (EmptyUtil.isEmpty(extraCondition)) {
            return;
        }
        // Maps each field name of a non-main entity to that entity's key; filter-row and formula
        // field names have no entry prefix, so the map is used to add one.
        Map<String, String> propEntryRelationMap = getEntryPropMapEntryName(billMatchRule);
        CRCondition condition = SerializationUtils.fromJsonString(extraCondition, CRCondition.class);
        // 拿到过滤条件行
        List<SimpleFilterRow> filterFiledRows = condition.getFilterCondition().getFilterRow();
        for (SimpleFilterRow filterFiledRow : filterFiledRows) {
            String fieldName = filterFiledRow.getFieldName();
            // A name made only of dots splits to an empty array and is skipped. Otherwise the
            // first segment decides the entry, for example "amount" found in entry "entryentity"
            // becomes "entryentity.amount", and main-entity fields such as "billno" stay as they
            // are.
            String[] splitStrArr = fieldName.split("\\.");
            if (splitStrArr.length == 0) {
                continue;
            }
            String trueField = fieldName;
            String propName = splitStrArr[0];
            if (propEntryRelationMap.containsKey(propName)) {
                String prefix = propEntryRelationMap.get(propName);
                trueField = String.format("%s.%s", prefix, fieldName);
            }
            needLoadFields.add(trueField);
        }
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billMatchRule.getEntityType());
        // The full formula can reference fields that are not among the simple filter rows, so its
        // variables are parsed too and added with the same entry prefixing.
        String filterStr = condition.buildFullFormula(mainEntityType);
        // 没有条件, 直接返回
        if (StringUtils.isEmpty(filterStr)) {
            return;
        }
        // 公式解析获取字段
        ISingleTaskContext taskContext = new SingleTaskContext();
        taskContext.setSrcEntityType(mainEntityType);
        FormulaGetHandle<Boolean> formulaGetHandle = new FormulaGetHandle<>(taskContext, filterStr, Boolean.FALSE);
        List<IVariableMode> vars = formulaGetHandle.getVars();
        if (EmptyUtil.isEmpty(vars)) {
            return;
        }
        for (IVariableMode var : vars) {
            String trueField = var.getVar();
            String[] splitStrArr = trueField.split("\\.");
            if (splitStrArr.length == 0) {
                continue;
            }
            String propName = splitStrArr[0];
            if (propEntryRelationMap.containsKey(propName)) {
                String prefix = propEntryRelationMap.get(propName);
                trueField = String.format("%s.%s", prefix, trueField);
            }
            needLoadFields.add(trueField);
        }
    }

    /**
     * Skips link entries and the main entity itself, whose key equals the bill sign and so gives
     * an empty prefix. When two entries share a field name, the entry iterated last wins.
     */
    private static Map<String, String> getEntryPropMapEntryName(BillMatchRule billMatchRule) {
        String billSign = billMatchRule.getEntityType();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billSign);
        Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
        Map<String, String> propEntryRelationMap = new HashMap<>(32);
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            EntityType entityType = entry.getValue();
            // 关联关系分录不处理
            if (entityType instanceof LinkEntryType) {
                continue;
            }
            String prefix = Objects.equals(billSign, entry.getKey()) ? "" : entry.getKey();
            if (EmptyUtil.isEmpty(prefix)) {
                continue;
            }
            Map<String, IDataEntityProperty> fields = entityType.getFields();
            for (Map.Entry<String, IDataEntityProperty> fieldEntry : fields.entrySet()) {
                String field = fieldEntry.getKey();
                propEntryRelationMap.put(field, prefix);
            }
        }
        return propEntryRelationMap;
    }
}
