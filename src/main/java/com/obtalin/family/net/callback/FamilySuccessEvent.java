package com.obtalin.family.net.callback;

/**
 * A request that succeeded: its parameters as JSON text (they hold the "cmd", so one listener can
 * tell its requests apart) and the response, whose toString is the response JSON.
 */
public class FamilySuccessEvent {
    private final String params;
    private final Object result;

    public FamilySuccessEvent(String params, Object result) {
        this.params = params;
        this.result = result;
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

    public Object getResult() {
        return result;
    }

    public Object getData() {
        return result;
    }
}
