/*
 * Plain holder of the app's version code and name with getters and setters; unset values are 0 and
 * null.
 */
package com.obtalin.model;

/**
 * The app's version code and name.
 */
public class VersionInfo {
    public int versionCode;
    public String versionName;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
