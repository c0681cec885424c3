package com.obtalin.util;

import com.http.request.HttpError;
import com.obtalin.manager.BannerRequestManager;

import java.util.Map;

/**
 * Listens to a BannerRequestManager for a RequestCallback: each result is passed on with the
 * request's command and parameters read from its tag.
 */
public class BannerRequest implements BannerRequestManager.EventListener {
    private final BannerRequestManager manager;
    private final RequestCallback callback;

    public BannerRequest(BannerRequestManager manager, RequestCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String tag, Object data) {
        Map<String, String> params = manager.parseParams(tag);
        callback.onSuccess(params.get("cmd"), data, params);
    }

    @Override
    public void onError(String tag, HttpError error) {
        Map<String, String> params = manager.parseParams(tag);
        callback.onError(params.get("cmd"), error, params);
    }
}
