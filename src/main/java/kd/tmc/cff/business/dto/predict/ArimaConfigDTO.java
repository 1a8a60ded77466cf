/*
 * ARIMA parameters (orders p, d, q and the seasonal period) of a prediction request.
 * Body of the prediction service over HTTP; snake_case names like PredictRequestDTO.
 */
package kd.tmc.cff.business.dto.predict;

import java.io.Serializable;

public class ArimaConfigDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer p;
    private Integer d;
    private Integer q;
    private Integer seasonal_period;

    public Integer getP() {
        return p;
    }

    public void setP(Integer p) {
        this.p = p;
    }

    public Integer getD() {
        return d;
    }

    public void setD(Integer d) {
        this.d = d;
    }

    public Integer getQ() {
        return q;
    }

    public void setQ(Integer q) {
        this.q = q;
    }

    public Integer getSeasonal_period() {
        return seasonal_period;
    }

    public void setSeasonal_period(Integer seasonal_period) {
        this.seasonal_period = seasonal_period;
    }

    @Override
    public String toString() {
        return "ArimaConfigDTO{" +
                "p=" + p +
                ", d=" + d +
                ", q=" + q +
                ", seasonal_period=" + seasonal_period +
                '}';
    }
}
