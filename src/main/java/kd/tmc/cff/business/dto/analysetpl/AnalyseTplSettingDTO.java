/*
 * Carries the inputs for running an analysis template: a scheme ID, a prediction model, a map from
 * Long keys to lists of Long IDs, and a flag for default-range filtering. Unlike the other DTOs
 * here, it is not Serializable.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.util.List;
import java.util.Map;

import kd.tmc.cff.business.dto.PredictionModelDTO;

public class AnalyseTplSettingDTO {

    /**
     * 推演方案
     */
    private Long schemeId;
    private PredictionModelDTO modelDTO;
    /**
     * Stored by reference with no copy and no null check; it is null until set.
     */
    private Map<Long, List<Long>> dimMap;
    /**
     * 是否需要过滤默认范围
     */
    private boolean useDefaultFilter;

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public PredictionModelDTO getModelDTO() {
        return modelDTO;
    }

    public void setModelDTO(PredictionModelDTO modelDTO) {
        this.modelDTO = modelDTO;
    }

    public Map<Long, List<Long>> getDimMap() {
        return dimMap;
    }

    public void setDimMap(Map<Long, List<Long>> dimMap) {
        this.dimMap = dimMap;
    }

    public boolean isUseDefaultFilter() {
        return useDefaultFilter;
    }

    public void setUseDefaultFilter(boolean useDefaultFilter) {
        this.useDefaultFilter = useDefaultFilter;
    }
}
