/*
 * Collects query criteria for opening amounts: a master-data id, a single forecast model id, the
 * opening-value rule ids, dimension filters and an effective date. It holds no logic, and every
 * field may be null.
 */
package kd.tmc.cff.business.dto.opening;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class OpeningAmountQueryDTO implements Serializable {
    private static final long serialVersionUID = -6698445818089544243L;
    private Long systemId;
    private Long predictModelId;
    private List<Long> ruleIds;
    /**
     * mainDimMap is keyed by a String and customDimMap by a Long id, and each maps to a list of
     * member ids. Both maps are stored by reference, as passed to their setters.
     */
    private Map<String,List<Long>> mainDimMap;
    private Map<Long,List<Long>> customDimMap;
    private Date effectDate;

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

    public List<Long> getRuleIds() {
        return ruleIds;
    }

    public void setRuleIds(List<Long> ruleIds) {
        this.ruleIds = ruleIds;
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

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }
}
