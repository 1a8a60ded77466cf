/*
 * Carries one prediction record: ids for the system and prediction model, a dimension list with
 * its values, a plan reference amount and a predicted amount, and source ids plus flow and
 * source-bill strings. It is a plain holder. Setters store references as given, and getters return
 * the same references, so a list changed by one holder is changed for every reader of it.
 */
package kd.tmc.cff.business.dto.predict;

import java.math.BigDecimal;
import java.util.List;

import kd.tmc.cff.business.dto.dimesion.Dimension;

public class PredictData {
    private Long id;
    private Long systemId;
    private Long predictModelId;
    /**
     * Dimensions and dimensionValueList are set separately, and this class never checks that the
     * two have equal size or matching order.
     */
    private List<Dimension> dimensionList;
    /**
     * Values are typed as Object, so readers must cast each entry to whatever its dimension
     * expects.
     */
    private List<Object> dimensionValueList;
    /**
     * Both BigDecimal amounts may be null; no default of zero is applied here.
     */
    private BigDecimal planReferenceAmt;
    private BigDecimal predictAmt;
    private List<Long> sourceIdList;
    /**
     * Boxed Boolean, so it can be true, false or null; callers testing it with if (getModified())
     * will throw on null.
     */
    private Boolean modified;
    private String flowDirect;
    private String sourceBill;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getModified() {
        return modified;
    }

    public void setModified(Boolean modified) {
        this.modified = modified;
    }

    public BigDecimal getPredictAmt() {
        return predictAmt;
    }

    public void setPredictAmt(BigDecimal predictAmt) {
        this.predictAmt = predictAmt;
    }

    public List<Long> getSourceIdList() {
        return sourceIdList;
    }

    public void setSourceIdList(List<Long> sourceIdList) {
        this.sourceIdList = sourceIdList;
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

    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    public void setDimensionList(List<Dimension> dimensionList) {
        this.dimensionList = dimensionList;
    }

    public List<Object> getDimensionValueList() {
        return dimensionValueList;
    }

    public void setDimensionValueList(List<Object> dimensionValueList) {
        this.dimensionValueList = dimensionValueList;
    }

    public BigDecimal getPlanReferenceAmt() {
        return planReferenceAmt;
    }

    public void setPlanReferenceAmt(BigDecimal planReferenceAmt) {
        this.planReferenceAmt = planReferenceAmt;
    }

    public String getFlowDirect() {
        return flowDirect;
    }

    public void setFlowDirect(String flowDirect) {
        this.flowDirect = flowDirect;
    }

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }
}
