package com.obtalin.family.net.callback;

/**
 * What a finished request's events share: its parameters as JSON text (they hold the "cmd", so one
 * listener can tell its requests apart), under each name the listeners read them by.
 */
public abstract class RequestEvent {
    private final String params;

    protected RequestEvent(String params) {
        this.params = params;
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
}
