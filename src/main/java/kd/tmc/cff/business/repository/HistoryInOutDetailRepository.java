/*
 * Reads historical income and expense detail rows from the cff_history_inout_dtl entity through
 * QueryServiceHelper. loadHistoryData returns raw rows with a fixed field list, filtered by
 * system, source bills, data source, business-date range and org ids. loadHistoryDataByParam
 * builds its filter from system, source bills and the main and custom dimension maps, then
 * converts the rows to HistoryDetailData. Both read their criteria from HistoryQueryParam, a
 * mutable holder whose setters return the instance so calls can be chained. Neither method keeps
 * state between calls.
 */
package kd.tmc.cff.business.repository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.dto.historyinout.HistoryDetailData;
import kd.tmc.cff.business.helper.CustomDimSeqHelper;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.property.HistoryInOutDetailProp;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 历史收支明细仓库
 */
public class HistoryInOutDetailRepository {

    /**
     * 加载历史数据
     * @param queryParam 查询参数
     */
    public static DynamicObjectCollection loadHistoryData(HistoryQueryParam queryParam) {
        // Only the system condition is always applied; the source bill, data source, date bounds
        // and org ids are each added only when set.
        QFilter qFilter = new QFilter("bodysys", "=", queryParam.getSystemId());
        List<String> sourceBill = queryParam.getSourceBill();
        if (EmptyUtil.isNoEmpty(sourceBill)) {
            qFilter.and("sourcebill", "in", sourceBill);
        }

        String datasource = queryParam.getDatasource();
        if (EmptyUtil.isNoEmpty(datasource)) {
            qFilter.and("datasource", "=", datasource);
        }

        Date beginDate = queryParam.getBeginDate();
        if (beginDate != null) {
            qFilter.and("bizdate", ">=", beginDate);
        }

        Date endDate = queryParam.getEndDate();
        if (endDate != null) {
            qFilter.and("bizdate", "<=", endDate);
        }

        List<Long> predictOrgIds = queryParam.getPredictOrgIds();
        if (EmptyUtil.isNoEmpty(predictOrgIds)) {
            qFilter.and("org", "in", predictOrgIds);
        }

        // Returns the raw collection directly, with no empty check, reading header fields plus the
        // entry.billids values.
        return QueryServiceHelper.query("cff_history_inout_dtl","id,billno,creator,createtime,sourcebillid,datamodified,entry.billids", qFilter.toArray());
    }



    /**
     * 通过参数查询历史收支明细数据
     * @param historyQueryParam 查询条件
     */
    public static List<HistoryDetailData> loadHistoryDataByParam(HistoryQueryParam historyQueryParam) {
        QFilter qFilter = new QFilter("bodysys", "=", historyQueryParam.getSystemId());
        List<String> sourceBill = historyQueryParam.getSourceBill();
        if(EmptyUtil.isNoEmpty(sourceBill)){
            qFilter.and("sourcebill", "in", sourceBill);
        }
        //主维度--币种、科目、组织、公司、结算账户、期间--作为历史收支明细的过滤条件
        if(EmptyUtil.isNoEmpty(historyQueryParam.getMainDimMap())){
            addMainDimFilter(qFilter, historyQueryParam);

            //自定义维度
            addCustomDimFilter(qFilter, historyQueryParam);
        }
        DynamicObjectCollection historyDetailCollection = QueryServiceHelper.query("cff_history_inout_dtl",
                HistoryInOutDetailProp.SELECT_FIELDS,
                qFilter.toArray());
        // An empty query result returns a new empty list and does not reach
        // HistoryDetailData.convert.
        if(EmptyUtil.isEmpty(historyDetailCollection)){
            return new ArrayList<>(0);
        }


        return HistoryDetailData.convert(historyDetailCollection);
    }

    /**
     * Org filters the header field, while company, subject, settlement and currency filter fields
     * on the entry rows, with currency matched against entry.currencymember. A PERIOD entry adds
     * business-date bounds taken from the param's begin and end dates rather than from its value
     * list. It adds them only when that list is non-empty, because empty lists are skipped before
     * the switch.
     */
    private static void addMainDimFilter(QFilter qFilter, HistoryQueryParam historyQueryParam) {
        Map<String, List<Long>> mainDimMap = historyQueryParam.getMainDimMap();
        for(Map.Entry<String, List<Long>>  mainDimEntry : mainDimMap.entrySet()){
            if(CffDimensionEnum.isCustom(mainDimEntry.getKey())){//自定义维度单独处理
                continue;
            }
            CffDimensionEnum dimType = CffDimensionEnum.getDimsionByNumber(mainDimEntry.getKey());
            List<Long> value = mainDimEntry.getValue();
            if(EmptyUtil.isEmpty(value)){
                continue;
            }
            switch(dimType){
                case ORG:
                    qFilter.and("org", "in", value);
                    break;
                case COMPANY:
                    String companyProp = String.join(".", "entry", "company");
                    qFilter.and(companyProp, "in", value);
                    break;
                case SUBJECT:
                    String subjectProp = String.join(".", "entry", "subject");
                    qFilter.and(subjectProp, "in", value);
                    break;
                case SETLTMENT:
                    String settlementProp = String.join(".", "entry", "settlement");
                    qFilter.and(settlementProp, "in", value);
                    break;
                case CURRENCY:
                    String currencyProp = String.join(".", "entry", "currencymember");
                    qFilter.and(currencyProp, "in", value);
                    break;
                case PERIOD:
                    if(EmptyUtil.isNoEmpty(historyQueryParam.getBeginDate())){
                        qFilter.and("bizdate", ">=", historyQueryParam.getBeginDate());
                    }
                    if(EmptyUtil.isNoEmpty(historyQueryParam.getEndDate())){
                        qFilter.and("bizdate", "<=", historyQueryParam.getEndDate());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The sequence map is loaded for the param's system and turns a custom dimension id into a
     * column name. Example: sequence 2 filters entry.custom2 against the given member ids.
     */
    private static void addCustomDimFilter(QFilter qFilter, HistoryQueryParam historyQueryParam) {
        Map<Long, Integer> customDimIdSeqMap = CustomDimSeqHelper.loadCustomDimSeqMap(historyQueryParam.getSystemId());
        Map<Long, List<Long>> customDimMap = historyQueryParam.getCustomDimMap();
        if(EmptyUtil.isNoEmpty(customDimMap)){
            for(Map.Entry<Long, List<Long>> customDimEntry : customDimMap.entrySet()){
                List<Long> value = customDimEntry.getValue();
                if(EmptyUtil.isEmpty(value)){
                    continue;
                }
                Integer seq = customDimIdSeqMap.get(customDimEntry.getKey());
                String prop = String.join(".", "entry", "custom" + seq);
                qFilter.and(prop, "in", value);
            }
        }
    }


    /**
     * 加载历史收支明细查询参数实体类
     */
    public static class HistoryQueryParam{

        /**
         * Defaults to 0L, so an unset system still filters on bodysys equal to 0.
         */
        private Long systemId = 0L;//子系统

        private Date beginDate;//开始日期

        private Date endDate;//结束日期

        private List<String> sourceBill;//来源单据

        private String datasource;//数据源

        private List<Long> predictOrgIds;//预测组织

        private Long predictModelId;

        /**
         * Keyed by dimension number, with member ids as values; custom-dimension keys here are
         * skipped by the main filter.
         */
        private Map<String, List<Long>> mainDimMap;

        /**
         * Keyed by custom dimension id, whose sequence picks the entry column to filter; the
         * values are the member ids to match.
         */
        private Map<Long, List<Long>> customDimMap;

        public static HistoryQueryParam newInstance(){
            return new HistoryQueryParam();
        }

        public Long getSystemId() {
            return systemId;
        }

        public HistoryQueryParam setSystemId(Long systemId) {
            this.systemId = systemId;
            return this;
        }

        public Date getBeginDate() {
            return beginDate;
        }

        public HistoryQueryParam setBeginDate(Date beginDate) {
            this.beginDate = beginDate;
            return this;
        }

        public Date getEndDate() {
            return endDate;
        }

        public HistoryQueryParam setEndDate(Date endDate) {
            this.endDate = endDate;
            return this;
        }

        public List<String> getSourceBill() {
            return sourceBill;
        }

        public HistoryQueryParam setSourceBill(List<String> sourceBill) {
            this.sourceBill = sourceBill;
            return this;
        }

        public String getDatasource() {
            return datasource;
        }

        public HistoryQueryParam setDatasource(String datasource) {
            this.datasource = datasource;
            return this;
        }

        public List<Long> getPredictOrgIds() {
            return predictOrgIds;
        }

        public HistoryQueryParam setPredictOrgIds(List<Long> predictOrgIds) {
            this.predictOrgIds = predictOrgIds;
            return this;
        }

        public Long getPredictModelId() {
            return predictModelId;
        }

        public HistoryQueryParam setPredictModelId(Long predictModelId) {
            this.predictModelId = predictModelId;
            return this;
        }

        public Map<String, List<Long>> getMainDimMap() {
            return mainDimMap;
        }

        public HistoryQueryParam setMainDimMap(Map<String, List<Long>> mainDimMap) {
            this.mainDimMap = mainDimMap;
            return this;
        }

        public Map<Long, List<Long>> getCustomDimMap() {
            return customDimMap;
        }

        public HistoryQueryParam setCustomDimMap(Map<Long, List<Long>> customDimMap) {
            this.customDimMap = customDimMap;
            return this;
        }
    }


}
