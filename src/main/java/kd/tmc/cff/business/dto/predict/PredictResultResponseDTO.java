/*
 * Reply of /predict/result: the task id, its status, a message and the result data.
 * Body of the prediction service over HTTP; snake_case names like PredictRequestDTO.
 */
package kd.tmc.cff.business.dto.predict;

import java.io.Serializable;

public class PredictResultResponseDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String task_id;
    private String status;
    private String message;
    private PredictResultDataDTO data;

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

    public PredictResultDataDTO getData() {
        return data;
    }

    public void setData(PredictResultDataDTO data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "PredictResultResponseDTO{" +
                "task_id='" + task_id + '\'' +
                ", status='" + status + '\'' +
                ", message='" + message + '\'' +
                ", data=" + data +
                '}';
    }
}
