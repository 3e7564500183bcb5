// Stand-in for the host platform: a business error shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(new ErrorCode("###", message));
    }

    public KDBizException(String message, Throwable cause) {
        super(cause, new ErrorCode("###", message));
    }
}
