/*
 * Groups the dimension computations of a chart series with an expression, its display text and a
 * flag for multiple dimension combinations. The fields are plain values with no checks between
 * them.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;
import java.util.List;

public class ChartSeriesEntryDimInfoDTO implements Serializable {

    private static final long serialVersionUID = 4491932536623547035L;

    private List<ChartSeriesEntryDimComputeDTO> dimComputeInfo;

    //支持多个维度组合
    private boolean multiDimCompute = false;

    /**
     * express and expressText are set separately, and nothing here keeps them in step.
     */
    private String express;

    private String expressText;

    public List<ChartSeriesEntryDimComputeDTO> getDimComputeInfo() {
        return dimComputeInfo;
    }

    public void setDimComputeInfo(List<ChartSeriesEntryDimComputeDTO> dimComputeInfo) {
        this.dimComputeInfo = dimComputeInfo;
    }

    public String getExpress() {
        return express;
    }

    public void setExpress(String express) {
        this.express = express;
    }

    public String getExpressText() {
        return expressText;
    }

    public void setExpressText(String expressText) {
        this.expressText = expressText;
    }

    public boolean isMultiDimCompute() {
        return multiDimCompute;
    }

    public void setMultiDimCompute(boolean multiDimCompute) {
        this.multiDimCompute = multiDimCompute;
    }
}
