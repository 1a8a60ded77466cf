/*
 * Bundles the inputs of one prediction request: period settings, merge and replace switches, a
 * task id, model names, the time-series data, the algorithm configuration and extra data. Fields
 * and accessors use snake_case names such as forecast_periods, so any code that maps them by name
 * depends on those exact spellings. toString renders every field for logging.
 */
package kd.tmc.cff.business.dto.predict;

import java.io.Serializable;
import java.util.List;

public class PredictRequestDTO implements Serializable {

    /**
     * An explicit id keeps the serialized form stable. Nested TimeSeriesDataDTO and
     * FAgorithmConfigDTO objects must also be serializable at run time for default serialization
     * to work.
     */
    private static final long serialVersionUID = 7615532650696717604L;

    private String period;
    private Integer forecast_periods;
    private String forecast_period_type;
    /**
     * Both merge and replace are boxed, so they may be null and need a null check before unboxing.
     */
    private Boolean merge;
    private Boolean replace;
    private String task_id;
    private List<String> model;
    private TimeSeriesDataDTO time_series_data;
    private FAgorithmConfigDTO falgorithmconfig;
    private String add_type;
    /**
     * Typed as List<Object>, so entries are untyped; nothing here links their content to add_type.
     */
    private List<Object> addition;

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public Integer getForecast_periods() {
        return forecast_periods;
    }

    public void setForecast_periods(Integer forecast_periods) {
        this.forecast_periods = forecast_periods;
    }

    public String getForecast_period_type() {
        return forecast_period_type;
    }

    public void setForecast_period_type(String forecast_period_type) {
        this.forecast_period_type = forecast_period_type;
    }

    public Boolean getMerge() {
        return merge;
    }

    public void setMerge(Boolean merge) {
        this.merge = merge;
    }

    public Boolean getReplace() {
        return replace;
    }

    public void setReplace(Boolean replace) {
        this.replace = replace;
    }

    public String getTask_id() {
        return task_id;
    }

    public void setTask_id(String task_id) {
        this.task_id = task_id;
    }

    public List<String> getModel() {
        return model;
    }

    public void setModel(List<String> model) {
        this.model = model;
    }

    public TimeSeriesDataDTO getTime_series_data() {
        return time_series_data;
    }

    public void setTime_series_data(TimeSeriesDataDTO time_series_data) {
        this.time_series_data = time_series_data;
    }

    public FAgorithmConfigDTO getFalgorithmconfig() {
        return falgorithmconfig;
    }

    public void setFalgorithmconfig(FAgorithmConfigDTO falgorithmconfig) {
        this.falgorithmconfig = falgorithmconfig;
    }

    public String getAdd_type() {
        return add_type;
    }

    public void setAdd_type(String add_type) {
        this.add_type = add_type;
    }

    public List<Object> getAddition() {
        return addition;
    }

    public void setAddition(List<Object> addition) {
        this.addition = addition;
    }

    @Override
    public String toString() {
        // Joins every field in declaration order, quoting the strings in single quotes. A null
        // period therefore prints as period='null'. With period "M" and forecast_periods 3, the
        // output starts PredictRequestDTO{period='M', forecast_periods=3, and so on.
        // falgorithmconfig prints through Object.toString as class name and hash, since
        // FAgorithmConfigDTO does not override it, and the full addition list is printed whatever
        // its size.
        return "PredictRequestDTO{" +
                "period='" + period + '\'' +
                ", forecast_periods=" + forecast_periods +
                ", forecast_period_type='" + forecast_period_type + '\'' +
                ", merge=" + merge +
                ", replace=" + replace +
                ", task_id='" + task_id + '\'' +
                ", model=" + model +
                ", time_series_data=" + time_series_data +
                ", falgorithmconfig=" + falgorithmconfig +
                ", add_type='" + add_type + '\'' +
                ", addition=" + addition +
                '}';
    }
}
