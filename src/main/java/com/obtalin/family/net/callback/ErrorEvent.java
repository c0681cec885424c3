package com.obtalin.family.net.callback;

/**
 * A request that failed: its parameters as JSON text (with the "cmd"), the error code and message.
 */
public class ErrorEvent extends RequestEvent {
    private final int code;
    private final String message;

    public ErrorEvent(String params, int code, String message) {
        super(params);
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /** Code and message, for a log line. */
    public String getErrorInfo() {
        return code + " " + message;
    }
}
