/*
 * ARIMA configuration of a prediction request (FAgorithmConfigDTO.arima); the module names no
 * member of it and leaves it null.
 */
package kd.tmc.cff.business.dto.predict;

import java.io.Serializable;

public class ArimaConfigDTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
