// Stand-in for Huawei's LocationCallback (a device service that no registry here serves).
package com.huawei.hms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
