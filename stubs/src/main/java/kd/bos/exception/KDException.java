// Stand-in for the host platform: the platform's runtime exception carrying an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    private static String format(ErrorCode code, Object... args) {
        String msg = code.getMessage();
        if (args == null || args.length == 0 || msg == null) {
            return msg;
        }
        if (msg.contains("%")) {
            return String.format(msg, args);
        }
        StringBuilder sb = new StringBuilder(msg);
        for (Object a : args) {
            sb.append(": ").append(a);
        }
        return sb.toString();
    }
}
