/*
 * Holds app-wide state in one eagerly created instance: the installed version, the token fields
 * that are added to request URLs, client data, and a network-connected flag. Call init with a
 * Context before reading the version; otherwise versionInfo keeps the values of a fresh
 * VersionInfo.
 */
package com.obtalin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obtalin.model.ClientDataInfo;
import com.obtalin.model.TokenInfo;
import com.obtalin.model.VersionInfo;
import com.obtalin.util.HttpUtil;

public class AppData {

    private static AppData m_instance = new AppData();
    private boolean m_bNetworkConnect = false;
    public int count = 0;
    private ClientDataInfo m_clientDataInfo = new ClientDataInfo();
    public VersionInfo versionInfo = new VersionInfo();
    public TokenInfo tokenInfo = new TokenInfo();

    private AppData() {
    }

    /**
     * Reads versionCode and versionName from the package manager for this package. Any exception
     * is ignored, so versionInfo stays as it was.
     */
    public void init(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionInfo.setVersionCode(pi.versionCode);
            versionInfo.setVersionName(pi.versionName);
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds token, uid, type and kind to the URL in that order, each through HttpUtil.addParam. The
     * first three are joined with an empty string, so a null field becomes the text "null".
     */
    public String addUrlTokenTail(String url) {
        url = HttpUtil.addParam(url, "token", "" + tokenInfo.token);
        url = HttpUtil.addParam(url, "uid", "" + tokenInfo.uid);
        url = HttpUtil.addParam(url, "type", "" + tokenInfo.type);
        url = HttpUtil.addParam(url, "kind", tokenInfo.kind);
        return url;
    }

    public ClientDataInfo getClientData() {
        return m_clientDataInfo;
    }

    public static AppData getInstance() {
        return m_instance;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(VersionInfo versionInfo) {
        this.versionInfo = versionInfo;
    }

    /**
     * Returns true only when the flag actually changes. Passing false while already disconnected
     * returns false. A null value throws when it is unboxed.
     */
    public boolean setnetworkConnect(Boolean value) {
        Boolean bChange = false;
        if (value.booleanValue() != m_bNetworkConnect) {
            m_bNetworkConnect = value;
            bChange = true;
        }
        return bChange;
    }

    public Boolean getNetWorkConnect() {
        return m_bNetworkConnect;
    }
}
