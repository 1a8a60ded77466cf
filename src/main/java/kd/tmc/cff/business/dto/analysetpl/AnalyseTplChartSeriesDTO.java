/*
 * One named chart series, combining a chart type from ChartTypeEnum with its ordered list of
 * points, each a category and a value.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;
import java.util.List;

import kd.tmc.cff.common.enums.ChartTypeEnum;

public class AnalyseTplChartSeriesDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private ChartTypeEnum chartTypeEnum;

    /**
     * Held by reference and null until set, so readers must handle a series that has no points
     * list.
     */
    private List<AnalyseTplChartPointDTO> points;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<AnalyseTplChartPointDTO> getPoints() {
        return points;
    }

    public void setPoints(List<AnalyseTplChartPointDTO> points) {
        this.points = points;
    }

    public ChartTypeEnum getChartTypeEnum() {
        return chartTypeEnum;
    }

    public void setChartTypeEnum(ChartTypeEnum chartTypeEnum) {
        this.chartTypeEnum = chartTypeEnum;
    }
}
