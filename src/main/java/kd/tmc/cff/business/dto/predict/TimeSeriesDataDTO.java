/*
 * Time series of a prediction request: the period labels and, per target field, the values of
 * those periods.
 * Body of the prediction service over HTTP; snake_case names like PredictRequestDTO.
 */
package kd.tmc.cff.business.dto.predict;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class TimeSeriesDataDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> time_index;
    private Map<String, List<BigDecimal>> target_values;

    public List<String> getTime_index() {
        return time_index;
    }

    public void setTime_index(List<String> time_index) {
        this.time_index = time_index;
    }

    public Map<String, List<BigDecimal>> getTarget_values() {
        return target_values;
    }

    public void setTarget_values(Map<String, List<BigDecimal>> target_values) {
        this.target_values = target_values;
    }

    @Override
    public String toString() {
        return "TimeSeriesDataDTO{" +
                "time_index=" + time_index +
                ", target_values=" + target_values +
                '}';
    }
}
