/*
 * Holds a prediction result: a list of actual time labels, a list of predicted time labels, and a
 * list of PredictDetailDTO entries. Nothing here checks that the label lists match the lengths of
 * the series inside each detail entry.
 */
package kd.tmc.cff.business.dto.predict;

import java.util.List;

public class PredictResultDataDTO {
    private List<String> facttime;
    private List<String> fpredtime;
    /**
     * Each element is one PredictDetailDTO. An empty list and a null list are different states,
     * and getters return them unchanged.
     */
    private List<PredictDetailDTO> fpreddetail;

    public List<String> getFacttime() {
        return facttime;
    }

    public void setFacttime(List<String> facttime) {
        this.facttime = facttime;
    }

    public List<String> getFpredtime() {
        return fpredtime;
    }

    public void setFpredtime(List<String> fpredtime) {
        this.fpredtime = fpredtime;
    }

    public List<PredictDetailDTO> getFpreddetail() {
        return fpreddetail;
    }

    public void setFpreddetail(List<PredictDetailDTO> fpreddetail) {
        this.fpreddetail = fpreddetail;
    }
}
