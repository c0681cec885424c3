/*
 * Holds one crash report as private properties, each with a plain getter and setter and no checks
 * or derived values. Strings left unset stay null and versionCode stays 0.
 */
package com.obtalin.model;

/**
 * One crash report: when it happened, the stack trace and the app and device it happened on.
 */
public class AppErrorInfo {
    /**
     * Kept as text; no time format is parsed or checked here.
     */
    private String logTime;
    private String logContent;
    private String versionName;
    private int versionCode;
    /**
     * The device fields are set independently of one another, and any that are never set stay
     * null.
     */
    private String os;
    private String vendor;
    private String model;
    private String cpu;

    public String getLogTime() { return logTime; }
    public void setLogTime(String logTime) { this.logTime = logTime; }
    public String getLogContent() { return logContent; }
    public void setLogContent(String logContent) { this.logContent = logContent; }
    public String getVersionName() { return versionName; }
    public void setVersionName(String versionName) { this.versionName = versionName; }
    public int getVersionCode() { return versionCode; }
    public void setVersionCode(int versionCode) { this.versionCode = versionCode; }
    public String getOs() { return os; }
    public void setOs(String os) { this.os = os; }
    public String getVendor() { return vendor; }
    public void setVendor(String vendor) { this.vendor = vendor; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public String getCpu() { return cpu; }
    public void setCpu(String cpu) { this.cpu = cpu; }
}
