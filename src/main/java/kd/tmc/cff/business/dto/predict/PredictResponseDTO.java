/*
 * Reply of /predict/submit and /predict/query: the task id, its status and a message.
 * Body of the prediction service over HTTP; snake_case names like PredictRequestDTO.
 */
package kd.tmc.cff.business.dto.predict;

import java.io.Serializable;

public class PredictResponseDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String task_id;
    private String status;
    private String message;

    public String getTask_id() {
        return task_id;
    }

    public void setTask_id(String task_id) {
        this.task_id = task_id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "PredictResponseDTO{" +
                "task_id='" + task_id + '\'' +
                ", status='" + status + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
