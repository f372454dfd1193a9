// Stand-in for the host platform's kd.bos.exception.KDBizException: an unchecked business error.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    /** The message is the error code's message; callers format it themselves, args are not applied. */
    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode == null ? null : errorCode.getMessage());
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode == null ? null : errorCode.getMessage(), cause);
    }
}
