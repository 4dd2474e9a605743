/*
 * Wraps an ErrorCode in an unchecked exception whose message is built once, at construction, from
 * the code's message and the arguments.
 */
package kd.bos.exception;

/**
 * Runtime exception carrying an ErrorCode; the message is the code's message formatted with the
 * arguments (String.format).
 */
public class KDException extends RuntimeException {

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * With no message or no arguments the raw message is used, and a format failure such as a bad
     * pattern also falls back to the raw text instead of throwing.
     */
    private static String format(ErrorCode errorCode, Object... args) {
        String message = errorCode.getMessage();
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (RuntimeException e) {
            return message;
        }
    }
}
