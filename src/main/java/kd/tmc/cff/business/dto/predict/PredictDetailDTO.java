/*
 * Holds the result for one target field from one algorithm. It pairs evaluation maps of untyped
 * values with numeric series: fitted values, predictions, actual-period predictions and confidence
 * rows. The class keeps no relation between the lists. For example, nothing here checks
 * fvalidationlength against the size of ffitval or fpred, or requires every row of fconfidence to
 * have the same length.
 */
package kd.tmc.cff.business.dto.predict;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class PredictDetailDTO {
    private String ftargetfield;
    private String falgorithm;
    /**
     * Values are Object, so readers must cast each metric; a missing key yields null from Map.get.
     */
    private Map<String,Object> ffitevaluation;
    private Integer fvalidationlength;
    private Map<String,Object> fevaluation;
    /**
     * A list of rows of BigDecimal, where each inner list is one row; either level may be null or
     * empty.
     */
    private List<List<BigDecimal>> fconfidence;
    /**
     * Declared as a bare Object, so any structure can be stored, and callers must inspect its
     * runtime type before use.
     */
    private Object fcorr;
    private List<BigDecimal> ffitval;
    private List<BigDecimal> fpred;
    private List<BigDecimal> factpred;

    public String getFtargetfield() {
        return ftargetfield;
    }

    public void setFtargetfield(String ftargetfield) {
        this.ftargetfield = ftargetfield;
    }

    public String getFalgorithm() {
        return falgorithm;
    }

    public void setFalgorithm(String falgorithm) {
        this.falgorithm = falgorithm;
    }

    public Map<String, Object> getFfitevaluation() {
        return ffitevaluation;
    }

    public void setFfitevaluation(Map<String, Object> ffitevaluation) {
        this.ffitevaluation = ffitevaluation;
    }

    public Integer getFvalidationlength() {
        return fvalidationlength;
    }

    public void setFvalidationlength(Integer fvalidationlength) {
        this.fvalidationlength = fvalidationlength;
    }

    public Map<String, Object> getFevaluation() {
        return fevaluation;
    }

    public void setFevaluation(Map<String, Object> fevaluation) {
        this.fevaluation = fevaluation;
    }

    public Object getFcorr() {
        return fcorr;
    }

    public void setFcorr(Object fcorr) {
        this.fcorr = fcorr;
    }

    public List<List<BigDecimal>> getFconfidence() {
        return fconfidence;
    }

    public void setFconfidence(List<List<BigDecimal>> fconfidence) {
        this.fconfidence = fconfidence;
    }

    public List<BigDecimal> getFfitval() {
        return ffitval;
    }

    public void setFfitval(List<BigDecimal> ffitval) {
        this.ffitval = ffitval;
    }

    public List<BigDecimal> getFpred() {
        return fpred;
    }

    public void setFpred(List<BigDecimal> fpred) {
        this.fpred = fpred;
    }

    public List<BigDecimal> getFactpred() {
        return factpred;
    }

    public void setFactpred(List<BigDecimal> factpred) {
        this.factpred = factpred;
    }
}
