/*
 * Wraps an optional ArimaConfigDTO, which stays null until setArima is called.
 */
package kd.tmc.cff.business.dto.predict;

import java.io.Serializable;

public class FAgorithmConfigDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private ArimaConfigDTO arima;

    public ArimaConfigDTO getArima() {
        return arima;
    }

    public void setArima(ArimaConfigDTO arima) {
        this.arima = arima;
    }
}
