/*
 * Builds an API query string one key at a time and skips repeated keys. Each addParam call
 * compares the new key with the keys already recorded, ignoring case, and if it is new, appends
 * key and value through HttpUtil.addParam. The number and byte overloads convert the value to a
 * string first. output can append the login token and device fields, then adds a random r value,
 * and outputBase64Encode Base64-encodes that result.
 */
package com.obtalin.url;

import android.os.Build;

import com.obtalin.AppApplication;
import com.obtalin.AppData;
import com.obtalin.model.TokenInfo;
import com.obtalin.util.HttpUtil;
import com.obtalin.util.Util;

import java.util.ArrayList;

public class URLParam {
    private String _paramStr = "";
    private ArrayList<String> mKeyAry = new ArrayList();

    /**
     * A key that Util.isEmptyStr reports as empty counts as already present, so it is never added.
     */
    private boolean exists(String key_) {
        if (!Util.isEmptyStr(key_)) {
            int ii = 0;
            for (int size = this.mKeyAry.size(); ii < size; ii++) {
                String str = this.mKeyAry.get(ii);
                if (str != null && str.equalsIgnoreCase(key_)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public void addParam(String key_, String value_) {
        if (!exists(key_)) {
            this._paramStr = HttpUtil.addParam(this._paramStr, key_, value_);
            this.mKeyAry.add(key_);
        }
    }

    public void addParam(String key_, int value_) {
        addParam(key_, String.valueOf(value_));
    }

    public void addParam(String key_, long value_) {
        addParam(key_, String.valueOf(value_));
    }

    public void addParam(String key_, float value_) {
        addParam(key_, String.valueOf(value_));
    }

    public void addParam(String key_, double value_) {
        addParam(key_, String.valueOf(value_));
    }

    public void addParam(String key_, byte[] value_) {
        // The bytes are decoded with the platform default charset.
        addParam(key_, new String(value_));
    }

    private void fillTokenTail() {
        TokenInfo tokenInfo = AppData.getInstance().tokenInfo;
        String token = tokenInfo.token;
        // A missing token or the literal text "null" is sent as an empty token value.
        if (token == null || token.equals("null")) {
            token = "";
        }
        addParam("token", "" + token);
    }

    private void fillSystemTail() {
        addParam("os", "android_" + Build.VERSION.RELEASE);
        addParam("ver", AppData.getInstance().getVersionInfo().getVersionCode());
        addParam("uuid", AppApplication.getContext().getAndroidIdCrypto());
    }

    /**
     * The tail fields go through addParam, so calling output again does not repeat them. The r
     * value is added only to the returned string, so each call gets a new random number and
     * toString never includes it.
     */
    public String output(boolean bFillTokenTail, boolean bFillSystemTail) {
        if (bFillTokenTail) {
            fillTokenTail();
        }
        if (bFillSystemTail) {
            fillSystemTail();
        }
        return HttpUtil.addParam(this._paramStr, "r", "" + Math.random());
    }

    public String outputBase64Encode(boolean bFillTokenTail, boolean bFillSystemTail) {
        return HttpUtil.base64Encode(output(bFillTokenTail, bFillSystemTail));
    }

    public URLParam(String cmd) {
        addParam("cmd", cmd);
    }

    public URLParam() {
    }

    @Override
    public String toString() {
        return this._paramStr;
    }
}
