/*
 * Declares one processing step that acts on a report calculation model and returns nothing.
 */
package kd.tmc.cff.business.service.analysereport;

import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcModelDTO;

/**
 * <h1>报表数据处理接口</h1>
 *
 */
public interface IReportDataProcessAction {
    void execute(AnalyseTplReportCalcModelDTO modelDTO);
}
