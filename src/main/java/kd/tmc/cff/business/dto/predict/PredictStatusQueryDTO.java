/*
 * Request of /predict/query: the task whose status is asked.
 * Body of the prediction service over HTTP; snake_case names like PredictRequestDTO.
 */
package kd.tmc.cff.business.dto.predict;

import java.io.Serializable;

public class PredictStatusQueryDTO implements Serializable {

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
        return "PredictStatusQueryDTO{" +
                "task_id='" + task_id + '\'' +
                '}';
    }
}
