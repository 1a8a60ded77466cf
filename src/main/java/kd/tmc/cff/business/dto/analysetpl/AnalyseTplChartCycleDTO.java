/*
 * Circle (ring) chart component of an analysis board with its series entries (null when the
 * component has no series rows).
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;
import java.util.List;

public class AnalyseTplChartCycleDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String useType;
    private List<ChartSeriesEntryDTO> seriesEntries;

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

    public List<ChartSeriesEntryDTO> getSeriesEntries() {
        return seriesEntries;
    }

    public void setSeriesEntries(List<ChartSeriesEntryDTO> seriesEntries) {
        this.seriesEntries = seriesEntries;
    }
}
