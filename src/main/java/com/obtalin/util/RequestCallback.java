package com.obtalin.util;

import com.http.request.HttpError;

import java.util.Map;

/**
 * Result of a BannerRequestManager request, told with the command and the parameters it was sent
 * with (see BannerRequest).
 */
public interface RequestCallback {

    void onSuccess(String cmd, Object data, Map<String, String> params);

    void onError(String cmd, HttpError error, Map<String, String> params);
}
