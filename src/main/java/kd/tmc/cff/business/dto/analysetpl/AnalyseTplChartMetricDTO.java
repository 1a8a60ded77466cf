/*
 * Serializable bean carrying the settings of one chart metric; AnalyseTplLargeBoardDTO keeps these
 * in its dataMetrics list. Fields are plain strings, flags and references with no validation. A
 * null value means the setting was never set.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;
import java.util.List;

import kd.tmc.cff.business.dto.dimesion.member.MetricMember;

public class AnalyseTplChartMetricDTO implements Serializable {

    /**
     * A fixed ID keeps serialized copies readable as long as the field set stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * String settings start null and are stored exactly as given, with no check against any
     * allowed set of values.
     */
    private String name;
    private String useType;
    private String mainDim;
    private String indexItem;
    private String periodValType;
    /**
     * Both flags default to false until set.
     */
    private boolean showPercent;
    private boolean considerCashFlow;
    /**
     * The list and the data setting are held by reference, so later changes made by the caller
     * show through here.
     */
    private List<MetricMember> metricMembers;
    private ChartSeriesEntryDimInfoDTO dataSetting;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUseType() {
        return useType;
    }

    public void setUseType(String useType) {
        this.useType = useType;
    }

    public String getMainDim() {
        return mainDim;
    }

    public void setMainDim(String mainDim) {
        this.mainDim = mainDim;
    }

    public String getIndexItem() {
        return indexItem;
    }

    public void setIndexItem(String indexItem) {
        this.indexItem = indexItem;
    }

    public String getPeriodValType() {
        return periodValType;
    }

    public void setPeriodValType(String periodValType) {
        this.periodValType = periodValType;
    }

    public boolean isShowPercent() {
        return showPercent;
    }

    public void setShowPercent(boolean showPercent) {
        this.showPercent = showPercent;
    }

    public boolean isConsiderCashFlow() {
        return considerCashFlow;
    }

    public void setConsiderCashFlow(boolean considerCashFlow) {
        this.considerCashFlow = considerCashFlow;
    }

    public List<MetricMember> getMetricMembers() {
        return metricMembers;
    }

    public void setMetricMembers(List<MetricMember> metricMembers) {
        this.metricMembers = metricMembers;
    }

    public ChartSeriesEntryDimInfoDTO getDataSetting() {
        return dataSetting;
    }

    public void setDataSetting(ChartSeriesEntryDimInfoDTO dataSetting) {
        this.dataSetting = dataSetting;
    }
}
