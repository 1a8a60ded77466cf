/*
 * Category (x-axis label) of a chart point (AnalyseTplChartPointDTO.category); the module names no
 * member of it.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;

public class AnalyseTplChartSeriesCategoryDTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
