package kd.bos.exception;

import java.io.Serializable;

import kd.bos.bundle.Resources;

/**
 * An error code and its message. A code made by of() reads its message from the resource project
 * each time it is asked, falling back to the given description.
 */
public class ErrorCode implements Serializable {

    private final String code;
    private final String message;
    private final String project;
    private final String key;

    public ErrorCode(String code, String message) {
        this(code, message, null, null);
    }

    private ErrorCode(String code, String message, String project, String key) {
        this.code = code;
        this.message = message;
        this.project = project;
        this.key = key;
    }

    public static ErrorCode of(String code, String project, String key, String desc) {
        return new ErrorCode(code, desc, project, key);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return project == null ? message : Resources.get(project, key, message);
    }
}
