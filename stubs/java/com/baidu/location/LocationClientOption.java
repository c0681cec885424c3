// Stand-in for the Baidu location SDK's client options. The stand-in LocationClient reads only whether
// an address is wanted; the rest are kept as set.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy }

    LocationMode mode;
    String coorType;
    boolean needAddress, openGps, locationNotify, ignoreKillProcess, simulateGps, locationDescribe, poiList;

    public void setLocationMode(LocationMode mode) { this.mode = mode; }
    public void setCoorType(String coorType) { this.coorType = coorType; }
    public void setIsNeedAddress(boolean need) { needAddress = need; }
    public void setOpenGps(boolean open) { openGps = open; }
    public void setLocationNotify(boolean notify) { locationNotify = notify; }
    public void setIgnoreKillProcess(boolean ignore) { ignoreKillProcess = ignore; }
    public void setEnableSimulateGps(boolean enable) { simulateGps = enable; }
    public void setIsNeedLocationDescribe(boolean need) { locationDescribe = need; }
    public void setIsNeedLocationPoiList(boolean need) { poiList = need; }
}
