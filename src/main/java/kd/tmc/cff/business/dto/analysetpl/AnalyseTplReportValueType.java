/*
 * Pairs a report cell type from ReportCellTypeEnum with an untyped value. Each new tree node's
 * cell starts with a value type of TEXT and a null value.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;

import kd.tmc.cff.common.enums.ReportCellTypeEnum;

public class AnalyseTplReportValueType implements Serializable {

    private static final long serialVersionUID = 1L;

    private ReportCellTypeEnum reportCellType;

    /**
     * Typed as Object, so readers must cast it to whatever type they expect.
     */
    private Object value;

    public ReportCellTypeEnum getReportCellType() {
        return reportCellType;
    }

    public void setReportCellType(ReportCellTypeEnum reportCellType) {
        this.reportCellType = reportCellType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

}
