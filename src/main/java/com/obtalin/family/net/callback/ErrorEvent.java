package com.obtalin.family.net.callback;

/**
 * A request that failed: its parameters as JSON text (with the "cmd"), the error code and message.
 */
public class ErrorEvent {
    private final String params;
    private final int code;
    private final String message;

    public ErrorEvent(String params, int code, String message) {
        this.params = params;
        this.code = code;
        this.message = message;
    }

    public String getParams() {
        return params;
    }

    public String getRequest() {
        return params;
    }

    public String getRequestJson() {
        return params;
    }

    public String getRequestParams() {
        return params;
    }

    public String getJsonText() {
        return params;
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
