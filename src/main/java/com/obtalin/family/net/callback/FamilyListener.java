package com.obtalin.family.net.callback;

/**
 * Receives the outcome of a family (or other cmd) request made through FamilyRequestManager.
 */
public interface FamilyListener {
    void onSuccess(FamilySuccessEvent event);

    void onError(ErrorEvent event);
}
