/*
 * Names one computation and lists the dimension combinations it uses; ChartSeriesEntryDimInfoDTO
 * holds a list of these objects.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;
import java.util.List;

public class ChartSeriesEntryDimComputeDTO implements Serializable {

    private static final long serialVersionUID = 4491932536623547035L;

    private String computeName;

    /**
     * Null until set, because no default list is created.
     */
    private List<ChartSeriesEntryDimCombinaDTO> dimCombinaList;

    public String getComputeName() {
        return computeName;
    }

    public void setComputeName(String computeName) {
        this.computeName = computeName;
    }

    public List<ChartSeriesEntryDimCombinaDTO> getDimCombinaList() {
        return dimCombinaList;
    }

    public void setDimCombinaList(List<ChartSeriesEntryDimCombinaDTO> dimCombinaList) {
        this.dimCombinaList = dimCombinaList;
    }
}
