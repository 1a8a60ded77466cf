/*
 * Wraps an optional ArimaConfigDTO, which stays null until setArima is called.
 */
package kd.tmc.cff.business.dto.predict;

public class FAgorithmConfigDTO {
    private ArimaConfigDTO arima;

    public ArimaConfigDTO getArima() {
        return arima;
    }

    public void setArima(ArimaConfigDTO arima) {
        this.arima = arima;
    }
}
