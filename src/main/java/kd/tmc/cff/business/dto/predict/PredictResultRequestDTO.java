/*
 * Request of /predict/result: the task whose result is asked.
 * Body of the prediction service over HTTP; snake_case names like PredictRequestDTO.
 */
package kd.tmc.cff.business.dto.predict;

import java.io.Serializable;

public class PredictResultRequestDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String task_id;

    public String getTask_id() {
        return task_id;
    }

    public void setTask_id(String task_id) {
        this.task_id = task_id;
    }

    @Override
    public String toString() {
        return "PredictResultRequestDTO{" +
                "task_id='" + task_id + '\'' +
                '}';
    }
}
