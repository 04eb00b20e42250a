// Stand-in for Huawei's LocationRequest (a device service that no registry here serves).
package com.huawei.hms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int numUpdates = Integer.MAX_VALUE;
    private int priority = PRIORITY_HIGH_ACCURACY;

    public int getNumUpdates() { return numUpdates; }
    public void setNumUpdates(int numUpdates) { this.numUpdates = numUpdates; }
    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
}
