/*
 * Reply of /predict/result: the reply of submit and query (task id, status, message) plus the
 * result data.
 * Body of the prediction service over HTTP; snake_case names like PredictRequestDTO.
 */
package kd.tmc.cff.business.dto.predict;

public class PredictResultResponseDTO extends PredictResponseDTO {

    private static final long serialVersionUID = 1L;

    private PredictResultDataDTO data;

    public PredictResultDataDTO getData() {
        return data;
    }

    public void setData(PredictResultDataDTO data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "PredictResultResponseDTO{" +
                "task_id='" + getTask_id() + '\'' +
                ", status='" + getStatus() + '\'' +
                ", message='" + getMessage() + '\'' +
                ", data=" + data +
                '}';
    }
}
