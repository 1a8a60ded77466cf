/*
 * Category (x-axis label) of a chart point: the member id and its display name.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;

public class AnalyseTplChartSeriesCategoryDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
