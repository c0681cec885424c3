package com.http.request;

/**
 * A request that got no JSON answer: the HTTP status (0 when none came), a message and the body
 * received, if any.
 */
public class HttpError {
    private final int code;
    private final String message;
    private final String response;

    public HttpError(int code, String message, String response) {
        this.code = code;
        this.message = message;
        this.response = response;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getResponse() {
        return response;
    }
}
