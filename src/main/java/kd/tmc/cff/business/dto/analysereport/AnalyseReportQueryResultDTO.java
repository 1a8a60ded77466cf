/*
 * Carries the outcome of one analysis report query: the report data, the calculation model it was
 * built from, and an optional warning text, each set and read independently through plain
 * accessors.
 */
package kd.tmc.cff.business.dto.analysereport;

import java.io.Serializable;

import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcModelDTO;

public class AnalyseReportQueryResultDTO implements Serializable {

    /**
     * 华表数据
     */
    private AnalyseReportDTO analyseReportDTO;

    /**
     * 华表计算模型
     */
    private AnalyseTplReportCalcModelDTO calcModelDTO;

    /**
     * 警告信息
     */
    private String warnMsg;

    public AnalyseReportDTO getAnalyseReportDTO() {
        return analyseReportDTO;
    }

    public void setAnalyseReportDTO(AnalyseReportDTO analyseReportDTO) {
        this.analyseReportDTO = analyseReportDTO;
    }

    public AnalyseTplReportCalcModelDTO getCalcModelDTO() {
        return calcModelDTO;
    }

    public void setCalcModelDTO(AnalyseTplReportCalcModelDTO calcModelDTO) {
        this.calcModelDTO = calcModelDTO;
    }

    /**
     * Warning text for the caller; it stays null when no setter call supplied one, so readers
     * should treat null as no warning.
     */
    public String getWarnMsg() {
        return warnMsg;
    }

    public void setWarnMsg(String warnMsg) {
        this.warnMsg = warnMsg;
    }
}
