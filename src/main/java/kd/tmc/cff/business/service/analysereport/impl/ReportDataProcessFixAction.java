/*
 * Fills the value cells of an analysis report model from the report's existing data records. The
 * constructor runs first. It requires the system's metric dimension, maps that dimension's members
 * by id, and indexes every data record under each of its dimension/member id pairs. execute then
 * walks the model's data cells, skips summary cells, and looks up each cell's dimension
 * combination in the index. A single match is copied into the cell, no match leaves the cell
 * untouched, and several matches raise a business exception.
 */
package kd.tmc.cff.business.service.analysereport.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportDTO;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcModelDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportValueType;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.MetricMember;
import kd.tmc.cff.business.helper.AnalyseReportModelHelper;
import kd.tmc.cff.business.helper.index.ReportDataIndexQueryMap;
import kd.tmc.cff.business.service.analysereport.IReportDataProcessAction;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.ReportCellTypeEnum;
import kd.tmc.cff.common.utils.NumberUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description：分析报表数据填充
 */
public class ReportDataProcessFixAction implements IReportDataProcessAction {

    private FundPlanSystem system;

    /**
     * Index from each (dimension id, member id) pair to the report data records that carry it. It
     * is built once in the constructor and afterwards only read by mountDataForDataCell.
     */
    private ReportDataIndexQueryMap<Object> indexQueryMap;

    /**
     * Id of the system's metric dimension, used to pick the metric member out of a cell's
     * dimension combination.
     */
    private Long metricDimId;
    /**
     * Metric members by id, used to decide whether a filled cell is shown as a percent or an
     * amount.
     */
    private Map<Long, MetricMember> metricMemberMap;

    private static final Log logger = LogFactory.getLog(ReportDataProcessFixAction.class);

    public ReportDataProcessFixAction(FundPlanSystem system, AnalyseReportDTO report) {
        this.system = system;
        Dimension metricDim = this.system.getMainDimensionByDimType(DimensionType.METRIC);
        // Without a metric dimension, neither the member map nor the metric lookup can be built,
        // so construction stops with a business exception naming the system.
        if (EmptyUtil.isEmpty(metricDim)) {
            throw new KDBizException(String.format(ResManager.loadKDString("度量值维度不存在，请检查体系“%1$s”度量值维度是否已经初始化。", "ReportDataProcessFixAction_1", "tmc-cff-business", new Object[0]), this.system.getName()));
        }
        this.metricDimId = metricDim.getId();
        List<DimMember> allDimMemberList = metricDim.getAllDimMemberList();
        // Every member of the metric dimension is cast to MetricMember and keyed by id; a
        // duplicate id makes toMap throw.
        metricMemberMap = allDimMemberList.stream()
                .map(MetricMember.class::cast)
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));

        List<ReportDataDTO> reportDataList = report.getReportDataList();
        this.indexQueryMap = new ReportDataIndexQueryMap<Object>(reportDataList.size());
        for (ReportDataDTO reportDataDTO : reportDataList) {
            DimensionInfoBean dimensionInfoBean = reportDataDTO.getDimensionInfoBean();
            List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
            List<Object> memberIdList = dimensionInfoBean.getMemberIdList();
            // The dimension and member lists are parallel, so position i pairs dimension i with
            // member i, and member ids are cast to Long. Each record is added once per pair, so a
            // record with three dimensions appears under three keys.
            for (int i = 0; i < dimensionIdList.size(); i++) {
                Long dimensionId = dimensionIdList.get(i);
                Long memberId = (Long) memberIdList.get(i);
                indexQueryMap.addData(dimensionId, memberId, reportDataDTO);
            }
        }
    }

    @Override
    public void execute(AnalyseTplReportCalcModelDTO reportModel) {
        List<AnalyseTplReportCalcValDTO> dataValList = reportModel.getDataValList();
        for (AnalyseTplReportCalcValDTO reportCalcVal : dataValList) {
            if (reportCalcVal.isSummary()) {
                //汇总数据不填充
                continue;
            }
            int col = reportCalcVal.getCol();
            int row = reportCalcVal.getRow();
            // The cell's dimension combination is taken from the header cells at its column and
            // row.
            DimensionInfoBean dimensionInfo = AnalyseReportModelHelper.getDimensionInfo(reportModel, col, row);
            mountDataForDataCell(dimensionInfo, reportCalcVal);
        }
    }

    /*
     * 从现有数据集中查找匹配、填充数据
     * */
    private void mountDataForDataCell(DimensionInfoBean dimensionInfo, AnalyseTplReportCalcValDTO reportCalcVal) {
        Long metricMemId = filterMetricDimensionIfNeedAndGetMetricMemId(dimensionInfo);
        // The whole dimension combination, metric member included, is the lookup key for the
        // index.
        List<Object> list = this.indexQueryMap.findList(dimensionInfo);
        if (EmptyUtil.isEmpty(list)) {
            return;
        }
        if (list.size() == 1) {
            //记录数据所在的单元格位置
            ReportDataDTO reportData = (ReportDataDTO) list.get(0);
            reportData.setCol(reportCalcVal.getCol());
            reportData.setRow(reportCalcVal.getRow());
            //维度+度量+金额
            setDataCell(reportCalcVal, reportData, metricMemId);
        } else if (NumberUtils.greaterThan(list.size(), 1)) {
            // Two or more records for one combination cannot be reduced to one value, so filling
            // stops rather than choosing one of them.
            throw new KDBizException(String.format(ResManager.loadKDString("存在重复维度：“%1$s”的数据。",
                    "ReportDataProcessFixAction_0",
                    "tmc-cff-business", new Object[0]),
                    dimensionInfo));
        }
    }

    private Long filterMetricDimensionIfNeedAndGetMetricMemId(DimensionInfoBean dimensionInfo) {
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        List<Object> memberIdList = dimensionInfo.getMemberIdList();
        // Position of the metric dimension in the combination; its member sits at the same
        // position in memberIdList. When the dimension is absent, the miss is logged and 0L is
        // returned, and setDataCell then types the cell as AMOUNT unless the member map holds an
        // entry under 0.
        int index = dimensionIdList.indexOf(this.metricDimId);
        Long metricMemId = index == -1 ? Long.valueOf(0) : (Long) memberIdList.get(index);
        if (index == -1) {
            logger.info("维度组合:{}找不到度量值维度：{}", dimensionIdList, this.metricDimId);
            return 0L;
        }
        return metricMemId;
    }

    private void setDataCell(AnalyseTplReportCalcValDTO reportCalcVal, ReportDataDTO reportData, Long metricMemId) {
        Optional<MetricMember> metricMember = Optional.ofNullable(metricMemberMap.get(metricMemId));
        AnalyseTplReportValueType valueType = reportCalcVal.getValueType();
        // The cell becomes PERCENT only when the metric member exists and its data type is
        // percent; a missing member or any other data type gives AMOUNT.
        valueType.setReportCellType(metricMember
                .filter(member -> member.getDataType().isPercent())
                .map(member -> ReportCellTypeEnum.PERCENT)
                .orElse(ReportCellTypeEnum.AMOUNT));
        // The value is copied as is, and the display text is BigDecimal.toString, so 0.50 shows as
        // 0.50 and very small or large scales can appear in exponent form.
        BigDecimal amtVal = reportData.getValue();
        reportCalcVal.setValue(amtVal);
        reportCalcVal.setDisplayVal(amtVal.toString());

    }

}
