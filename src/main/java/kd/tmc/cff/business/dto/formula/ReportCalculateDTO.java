/*
 * Mutable carrier bundling the inputs of one report calculation: a PredictionModelDTO, an
 * AnalyseReportDTO, scoped ReportDataDTO rows, a FundPlanSystem, a period scope, a
 * DimensionInfoBean, a flag and a shared numeric map. It has no logic of its own; setters store
 * references as given, so lists and maps stay shared with whoever passed them in.
 */
package kd.tmc.cff.business.dto.formula;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportDTO;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;

public class ReportCalculateDTO implements Serializable {
    /**
     * Fixed version id; serializing an instance also needs every non-null field value to be
     * Serializable.
     */
    private static final long serialVersionUID = 1L;
    private PredictionModelDTO modelDTO;
    private AnalyseReportDTO report;
    private List<ReportDataDTO> scopeData;
    private FundPlanSystem system;
    private List<Long> periodScope;
    private DimensionInfoBean pointEndPeriodDimInfo;
    /**
     * Left unset, it is false.
     */
    private boolean needCalcBeginEndPeriod;
    /**
     * Two-level ConcurrentMap from DimensionInfoBean to a String-keyed map of BigDecimal values;
     * several threads may read and add entries without extra locking, but a read followed by a
     * write is atomic only through methods such as computeIfAbsent or merge.
     */
    private ConcurrentMap<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> dataMap;

    public PredictionModelDTO getModelDTO() {
        return modelDTO;
    }

    public void setModelDTO(PredictionModelDTO modelDTO) {
        this.modelDTO = modelDTO;
    }

    public AnalyseReportDTO getReport() {
        return report;
    }

    public void setReport(AnalyseReportDTO report) {
        this.report = report;
    }

    public List<ReportDataDTO> getScopeData() {
        return scopeData;
    }

    public void setScopeData(List<ReportDataDTO> scopeData) {
        this.scopeData = scopeData;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public List<Long> getPeriodScope() {
        return periodScope;
    }

    public void setPeriodScope(List<Long> periodScope) {
        this.periodScope = periodScope;
    }

    public DimensionInfoBean getPointEndPeriodDimInfo() {
        return pointEndPeriodDimInfo;
    }

    public void setPointEndPeriodDimInfo(DimensionInfoBean pointEndPeriodDimInfo) {
        this.pointEndPeriodDimInfo = pointEndPeriodDimInfo;
    }

    public boolean isNeedCalcBeginEndPeriod() {
        return needCalcBeginEndPeriod;
    }

    public void setNeedCalcBeginEndPeriod(boolean needCalcBeginEndPeriod) {
        this.needCalcBeginEndPeriod = needCalcBeginEndPeriod;
    }

    public ConcurrentMap<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> getDataMap() {
        return dataMap;
    }

    public void setDataMap(ConcurrentMap<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> dataMap) {
        this.dataMap = dataMap;
    }
}
