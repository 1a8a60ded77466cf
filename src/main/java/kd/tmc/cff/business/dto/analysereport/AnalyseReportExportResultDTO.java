/*
 * Result of an Excel export: success with the download url, or failure with an error message.
 */
package kd.tmc.cff.business.dto.analysereport;

import java.io.Serializable;

/**
 * Has no setters, so a result keeps the fields its factory gave it. The implicit no-argument
 * constructor yields a failure with no message.
 */
public class AnalyseReportExportResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String url;
    private String errorMsg;

    public static AnalyseReportExportResultDTO success(String url) {
        AnalyseReportExportResultDTO result = new AnalyseReportExportResultDTO();
        // success is set to true only here. error() leaves it at the default, false.
        result.success = true;
        result.url = url;
        return result;
    }

    public static AnalyseReportExportResultDTO error(String errorMsg) {
        AnalyseReportExportResultDTO result = new AnalyseReportExportResultDTO();
        // url stays null on failure and errorMsg stays null on success, so check isSuccess before
        // reading either one.
        result.errorMsg = errorMsg;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getUrl() {
        return url;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
