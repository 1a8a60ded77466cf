/*
 * Combination chart component of an analysis board: the y-axis series dimension and its
 * series entries (null when the component has no series rows).
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;
import java.util.List;

public class AnalyseTplChartCombinaDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String useType;
    private String yAxisSeriesDim;
    private List<ChartSeriesEntryDTO> yAxisSeriesEntries;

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

    public String getYAxisSeriesDim() {
        return yAxisSeriesDim;
    }

    public void setYAxisSeriesDim(String yAxisSeriesDim) {
        this.yAxisSeriesDim = yAxisSeriesDim;
    }

    public List<ChartSeriesEntryDTO> getYAxisSeriesEntries() {
        return yAxisSeriesEntries;
    }

    public void setYAxisSeriesEntries(List<ChartSeriesEntryDTO> yAxisSeriesEntries) {
        this.yAxisSeriesEntries = yAxisSeriesEntries;
    }
}
