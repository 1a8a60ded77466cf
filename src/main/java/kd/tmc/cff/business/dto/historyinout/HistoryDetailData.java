/*
 * Turns rows of a history-detail query into HistoryDetailData objects, and then into ReportDataDTO
 * records. convert reads the system id from the first row and loads that FundPlanSystem once. For
 * every row it fills the amount, the flow direction and two parallel lists: the dimensions and
 * their values. convertReportData then walks those objects, and convertSingle pairs each dimension
 * id with the value at the same index. The two lists must therefore always grow together, and
 * convert runs before convertReportData.
 */
package kd.tmc.cff.business.dto.historyinout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.helper.CustomDimSeqHelper;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 历史详细数据
 */
public class HistoryDetailData {
    /** 表单ID */
    private Long id;
    /** 关联体系ID */
    private Long systemId;
    /** 关联预测模型 */
    private Long predictModelId;
    /** 历史数据的维度列表 */
    private List<Dimension> dimensionList;
    /** 历史数据的多个对应的维度值列表 */
    private List<Object> dimensionValueList;
    /** 来源单据ID */
    private Long sourceBillId;
    /** 来源单据编码 */
    private String sourceBillNo;
    /** 来源单据分录ID */
    private List<Long> entryIdList = new ArrayList<>();
    /** 历史数据是否有被修改 */
    private Boolean modified;
    /** 来源单据 */
    private String sourceBill;
    /** 实际金额 */
    private BigDecimal actualAmt;
    /** 流向 */
    private String flowDirect;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getPredictModelId() {
        return predictModelId;
    }

    public void setPredictModelId(Long predictModelId) {
        this.predictModelId = predictModelId;
    }

    /**
     * Dimensions in the order convert adds them: org, subject, period and currency, then
     * settlement type and company when present, then custom dimensions. Index i here matches index
     * i of the value list.
     */
    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    public void setDimensionList(List<Dimension> dimensionList) {
        this.dimensionList = dimensionList;
    }

    /**
     * Values parallel to getDimensionList. The period entry is the output of
     * DateUtils.getDataFormat on bizdate rather than a stored id.
     */
    public List<Object> getDimensionValueList() {
        return dimensionValueList;
    }

    public void setDimensionValueList(List<Object> dimensionValueList) {
        this.dimensionValueList = dimensionValueList;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    /**
     * Starts as an empty list and convert never fills it, so callers that need entry ids must set
     * them.
     */
    public List<Long> getEntryIdList() {
        return entryIdList;
    }

    public void setEntryIdList(List<Long> entryIdList) {
        this.entryIdList = entryIdList;
    }

    public Boolean getModified() {
        return modified;
    }

    public void setModified(Boolean modified) {
        this.modified = modified;
    }

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public BigDecimal getActualAmt() {
        return actualAmt;
    }

    public void setActualAmt(BigDecimal actualAmt) {
        this.actualAmt = actualAmt;
    }

    public String getFlowDirect() {
        return flowDirect;
    }

    public void setFlowDirect(String flowDirect) {
        this.flowDirect = flowDirect;
    }

    /**
     * Requires a non-empty collection, because the system id of every result comes from the first
     * row's bodysys; an empty collection fails on get(0). All rows are treated as one system, and
     * an empty list is returned when no system loads for that id.
     */
    public static List<HistoryDetailData> convert(DynamicObjectCollection historyDetailDataCollection) {
        long systemId = historyDetailDataCollection.get(0).getLong("bodysys");
        FundPlanSystem fundPlanSystem = BodySystemRepository.loadSystem(systemId);

        if (null == fundPlanSystem) {
            return Collections.emptyList();
        }

        // Custom dimensions are collected once, before the row loop, in the system's order; each
        // row is checked against them further down.
        List<Dimension> customDimensionList = fundPlanSystem.getDimList().stream()
                .filter(dimension -> dimension.getDimType() == DimensionType.CUSTOM)
                .collect(Collectors.toList());

        // Maps a custom dimension id to its sequence number, and that number picks the entry
        // column holding the dimension's value.
        Map<Long, Integer> customDimIdSeqMap = CustomDimSeqHelper.loadCustomDimSeqMap(systemId);

        List<HistoryDetailData> HistoryDetailDataList = new ArrayList<>(historyDetailDataCollection.size());
        for (DynamicObject historyDetailDataObj : historyDetailDataCollection) {
            HistoryDetailData historyDetailData = new HistoryDetailData();

            historyDetailData.setId(historyDetailDataObj.getLong("id"));
            historyDetailData.setSystemId(systemId);

            // sourceBill is set only when the row has a non-empty value; otherwise it stays null.
            String sourceBillDy = historyDetailDataObj.getString("sourcebill");
            if (EmptyUtil.isNoEmpty(sourceBillDy)) {
                historyDetailData.setSourceBill(sourceBillDy);
            }

            historyDetailData.setFlowDirect(historyDetailDataObj.getString("entry.subject.flow"));
            // getEntryProp adds the entry prefix, so actualamt is read from entry.actualamt.
            historyDetailData.setActualAmt(historyDetailDataObj.getBigDecimal(getEntryProp("actualamt")));

            List<Dimension> dimensionList = new ArrayList<>(16);
            List<Object> dimensionValueList = new ArrayList<>(16);

            // The four main dimensions are always appended in this fixed order, each with its
            // value at the same index.
            dimensionList.add(fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG));
            dimensionValueList.add(historyDetailDataObj.getLong("org"));

            dimensionList.add(fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS));
            dimensionValueList.add(historyDetailDataObj.getLong(getEntryProp("subject")));

            dimensionList.add(fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD));
            Date bizDate = historyDetailDataObj.getDate("bizdate");
            dimensionValueList.add(DateUtils.getDataFormat(bizDate, true));

            dimensionList.add(fundPlanSystem.getMainDimensionByDimType(DimensionType.CURRENCY));
            dimensionValueList.add(historyDetailDataObj.getLong(getEntryProp("currencymember")));

            Dimension settlementDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SETTLEMENT_TYPE);
            long settlementId = historyDetailDataObj.getLong(getEntryProp("settlement"));
            // Settlement type is appended only when the system has that dimension and the row's id
            // passes EmptyUtil.isNoEmpty. The dimension and its value are added together, so both
            // lists keep the same length.
            if (EmptyUtil.isNoEmpty(settlementDim) && EmptyUtil.isNoEmpty(settlementId)) {
                dimensionList.add(settlementDim);
                dimensionValueList.add(settlementId);
            }

            Dimension companyDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.COMPANY);
            long companyId = historyDetailDataObj.getLong(getEntryProp("company"));
            // Company follows the same both-or-nothing rule as settlement type.
            if (EmptyUtil.isNoEmpty(companyDim) && EmptyUtil.isNoEmpty(companyId)) {
                dimensionList.add(companyDim);
                dimensionValueList.add(companyId);
            }

            // The lists are handed over before the custom loop runs. The loop keeps appending to
            // these same list objects, and the setters store them by reference, so the custom
            // values still end up on the object.
            historyDetailData.setDimensionList(dimensionList);
            historyDetailData.setDimensionValueList(dimensionValueList);

            for (Dimension customDim : customDimensionList) {
                // The sequence number is turned into a widget sign, and the column key becomes
                // entry.<widgetSign>.
                String widgetSign = CustomDimSeqHelper.SEQ_FORECAST_DETAIL_CUSTOM_MAP
                        .get(customDimIdSeqMap.get(customDim.getId()));
                String columnKey = String.join(".", "entry", widgetSign);
                // A column missing from the row was not selected in the query, so that dimension
                // is skipped instead of being read.
                boolean notSelected = !historyDetailDataObj.containsProperty(columnKey);
                if (notSelected) {
                    continue;
                }

                Object value = historyDetailDataObj.get(columnKey);
                // Empty values are dropped, and value and dimension are appended as a pair so the
                // lists stay aligned.
                if (EmptyUtil.isNoEmpty(value)) {
                    dimensionValueList.add(value);
                    dimensionList.add(customDim);
                }
            }
            HistoryDetailDataList.add(historyDetailData);
        }
        return HistoryDetailDataList;
    }

    public static List<ReportDataDTO> convertReportData(List<HistoryDetailData> historyDetailDataList) {
        List<ReportDataDTO> reportDataList = new ArrayList<>(historyDetailDataList.size());
        for (HistoryDetailData historyDetailData : historyDetailDataList) {
            reportDataList.add(convertSingle(historyDetailData));
        }
        return reportDataList;
    }

    private static ReportDataDTO convertSingle(HistoryDetailData historyDetailData) {
        ReportDataDTO reportDataDTO = new ReportDataDTO();
        reportDataDTO.setValue(historyDetailData.getActualAmt());
        reportDataDTO.setSystemId(historyDetailData.getSystemId());
        // Ids are taken in list order, so DimensionInfoBean.of pairs each id with the value at the
        // same index of getDimensionValueList.
        List<Long> dimIds = historyDetailData.getDimensionList().stream()
                .map(Dimension::getId)
                .collect(Collectors.toList());
        List<Object> dimensionValueList = historyDetailData.getDimensionValueList();
        DimensionInfoBean dimensionInfoBean = DimensionInfoBean.of(dimIds, dimensionValueList);
        reportDataDTO.setDimensionInfoBean(dimensionInfoBean);
        return reportDataDTO;
    }

    /**
     * Builds a path under the entry entity; for example, subject becomes entry.subject.
     */
    private static String getEntryProp(String propName) {
        return String.join(".", "entry", propName);
    }
}
