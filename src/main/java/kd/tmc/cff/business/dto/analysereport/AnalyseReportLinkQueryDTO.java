/*
 * Carries the parameters for drilling from an analysis report into its underlying data: system,
 * prediction model, scheme, organization, currencies, dimension combinations, data ids, and an
 * optional prediction record with its enable switch. Two derived checks decide whether the query
 * targets a prediction record and whether that record path is active.
 */
package kd.tmc.cff.business.dto.analysereport;

import java.io.Serializable;
import java.util.List;

import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 分析报表联查入参
 */
public class AnalyseReportLinkQueryDTO implements Serializable {
    private static final long serialVersionUID = 7463311324318892710L;
    private Long systemId;
    private Long predictModelId;
    private Long analyseSchemeId;
    private Long predictOrgId;
    private List<Long> predictCurrencyId;
    private List<DimensionInfoBean> dimensionInfoBeans;
    private List<Long> predictDataIds;

    private Long predictionRecordId;
    private boolean predictionRecordEnable;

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

    public Long getPredictOrgId() {
        return predictOrgId;
    }

    public void setPredictOrgId(Long predictOrgId) {
        this.predictOrgId = predictOrgId;
    }

    public List<Long> getPredictCurrencyId() {
        return predictCurrencyId;
    }

    public void setPredictCurrencyId(List<Long> predictCurrencyId) {
        this.predictCurrencyId = predictCurrencyId;
    }

    public List<DimensionInfoBean> getDimensionInfoBeans() {
        return dimensionInfoBeans;
    }

    public void setDimensionInfoBeans(List<DimensionInfoBean> dimensionInfoBeans) {
        this.dimensionInfoBeans = dimensionInfoBeans;
    }

    public Long getAnalyseSchemeId() {
        return analyseSchemeId;
    }

    public void setAnalyseSchemeId(Long analyseSchemeId) {
        this.analyseSchemeId = analyseSchemeId;
    }

    public List<Long> getPredictDataIds() {
        return predictDataIds;
    }

    public void setPredictDataIds(List<Long> predictDataIds) {
        this.predictDataIds = predictDataIds;
    }

    public Long getPredictionRecordId() {
        return predictionRecordId;
    }

    public void setPredictionRecordId(Long predictionRecordId) {
        this.predictionRecordId = predictionRecordId;
    }

    /**
     * Has no plain getter; the flag is read only through isPredictionRecordEnable, together with
     * the id check.
     */
    public void setPredictionRecordEnable(boolean predictionRecordEnable) {
        this.predictionRecordEnable = predictionRecordEnable;
    }

    /**
     * Depends on the id alone, with the emptiness test delegated to EmptyUtil.isNoEmpty; the
     * enable flag plays no part here.
     */
    public boolean isPredictionRecord(){
        return EmptyUtil.isNoEmpty(this.predictionRecordId);
    }

    /**
     * 是否快照和开关同时开启
     */
    public boolean isPredictionRecordEnable(){
        // Both conditions must hold: setting predictionRecordEnable to true without a record id
        // that passes the check returns false, and a record id with the flag left at its default
        // false also returns false.
        return isPredictionRecord() && predictionRecordEnable;
    }
}
