/*
 * Bundles everything loaded for a whole board into one serializable object: the metric list plus
 * three lists of different chart DTO kinds. Every list starts empty with room for four items.
 * Getters therefore return a usable list, and callers can append directly, unless a setter was
 * given null.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 驾驶舱整体加载dto
 */
public class AnalyseTplLargeBoardDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Pre-created so that adding to it needs no null check on a freshly built board.
     */
    private List<AnalyseTplChartMetricDTO> dataMetrics = new ArrayList<>(4);

    private List<AnalyseTplChartLineDTO> chartLineDTO  = new ArrayList<>(4);

    private List<AnalyseTplChartCombinaDTO> chartCombinaDTO = new ArrayList<>(4);

    private List<AnalyseTplChartCycleDTO> chartCycleDTO = new ArrayList<>(4);

    public List<AnalyseTplChartMetricDTO> getDataMetrics() {
        return dataMetrics;
    }

    /**
     * Setters replace the list reference outright; passing null makes the matching getter return
     * null.
     */
    public void setDataMetrics(List<AnalyseTplChartMetricDTO> dataMetrics) {
        this.dataMetrics = dataMetrics;
    }

    public List<AnalyseTplChartLineDTO> getChartLineDTO() {
        return chartLineDTO;
    }

    public void setChartLineDTO(List<AnalyseTplChartLineDTO> chartLineDTO) {
        this.chartLineDTO = chartLineDTO;
    }

    public List<AnalyseTplChartCombinaDTO> getChartCombinaDTO() {
        return chartCombinaDTO;
    }

    public void setChartCombinaDTO(List<AnalyseTplChartCombinaDTO> chartCombinaDTO) {
        this.chartCombinaDTO = chartCombinaDTO;
    }

    public List<AnalyseTplChartCycleDTO> getChartCycleDTO() {
        return chartCycleDTO;
    }

    public void setChartCycleDTO(List<AnalyseTplChartCycleDTO> chartCycleDTO) {
        this.chartCycleDTO = chartCycleDTO;
    }
}
