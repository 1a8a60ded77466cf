/*
 * Unchecked error raised by DAGManager's cycle check, carrying as its message the value of the
 * node found twice on one path.
 */
package kd.tmc.cff.business.dto.formula;

public class DAGCircleException extends IllegalStateException {

    public DAGCircleException() {
        super();
    }

    public DAGCircleException(String s) {
        super(s);
    }

    public DAGCircleException(String s, Throwable cause) {
        super(s, cause);
    }

    public DAGCircleException(Throwable cause) {
        super(cause);
    }
}
