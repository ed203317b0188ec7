/*
 * Stand-in for the business platform (kd.bos), which no registry serves: a business error.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode) {
        // The ErrorCode itself is not kept.
        super(errorCode.getMessage(), cause);
    }
}
