// Stand-in for IabResult of the app store's in-app billing helper (Google Play In-app Billing sample
// util): the response code and message of a billing operation.
package com.obtalin.billingUtil;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }
}
