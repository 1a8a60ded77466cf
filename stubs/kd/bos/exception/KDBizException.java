// Stand-in for the platform class kd.bos.exception.KDBizException: an unchecked business exception carrying its text.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }
}
