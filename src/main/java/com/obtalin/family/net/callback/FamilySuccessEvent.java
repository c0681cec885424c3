package com.obtalin.family.net.callback;

/**
 * A request that succeeded: its parameters as JSON text (they hold the "cmd", so one listener can
 * tell its requests apart) and the response, whose toString is the response JSON.
 */
public class FamilySuccessEvent extends RequestEvent {
    private final Object result;

    public FamilySuccessEvent(String params, Object result) {
        super(params);
        this.result = result;
    }

    public Object getResult() {
        return result;
    }

    public Object getData() {
        return result;
    }
}
