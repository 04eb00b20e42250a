// Stand-in for the Baidu location SDK's LocationClientOption (a vendor SDK that no registry here
// serves): the settings LocationClient reads; the others are kept as given.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy, Battery_Saving }

    public enum FirstLocType { ACCURACY_IN_FIRST_LOC }

    LocationMode locationMode = LocationMode.Hight_Accuracy;
    String coorType = "gcj02";
    int scanSpan;

    public void setLocationMode(LocationMode mode) { this.locationMode = mode; }
    public void setCoorType(String coorType) { this.coorType = coorType; }
    /**
     * These setters keep nothing, so unlike in the SDK none of them changes how the stub locates.
     */
    public void setFirstLocType(FirstLocType firstLocType) { }
    public void setScanSpan(int scanSpan) { this.scanSpan = scanSpan; }
    public void setOpenGnss(boolean openGnss) { }
    public void setIgnoreKillProcess(boolean ignore) { }
    public void SetIgnoreCacheException(boolean ignore) { }
    public void setWifiCacheTimeOut(int timeOut) { }
    public void setEnableSimulateGnss(boolean enable) { }
    public void setNeedNewVersionRgc(boolean need) { }
    public void setLocationNotify(boolean notify) { }
}
