/*
 * Collects the filters for a prediction-data query: system id, prediction model id, two dimension
 * maps, a date range and a source bill. Setters keep the caller's references without copying them.
 * Because the class is Serializable, every map, list and date placed in it at run time must itself
 * be serializable for default serialization to succeed.
 */
package kd.tmc.cff.business.dto.predict;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 预测数据查询对象
 *
 */
public class PredictDataQueryDTO implements Serializable {

    /**
     * An explicit id keeps serialized forms compatible as long as field changes stay compatible
     * with default serialization.
     */
    private static final long serialVersionUID = -6698445818089544243L;

    private Long systemId;
    private Long predictModelId;

    /**
     * Keyed by String, while customDimMap is keyed by Long; the two maps are kept apart and never
     * merged here.
     */
    private Map<String, List<Long>> mainDimMap;


    private Map<Long, List<Long>> customDimMap;
    /**
     * The Date is stored by reference, so a later change to the caller's Date object also changes
     * this query's start date; the same holds for endDate. Nothing checks that start comes before
     * end.
     */
    private Date startDate;
    private Date endDate;
    private String sourceBill;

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

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Map<String, List<Long>> getMainDimMap() {
        return mainDimMap;
    }

    public void setMainDimMap(Map<String, List<Long>> mainDimMap) {
        this.mainDimMap = mainDimMap;
    }

    public Map<Long, List<Long>> getCustomDimMap() {
        return customDimMap;
    }

    public void setCustomDimMap(Map<Long, List<Long>> customDimMap) {
        this.customDimMap = customDimMap;
    }

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }
}
