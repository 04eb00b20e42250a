// Stand-in for the Baidu location SDK's BDLocation (a vendor SDK that no registry here serves): one
// location fix as plain fields. No equals override: callers remove sent fixes by identity.
package com.baidu.location;

public class BDLocation {
    /**
     * The SDK numbers these types differently (a GPS fix is 61 and a network fix 161 there), so
     * only the names carry over.
     */
    public static final int TypeGpsLocation = 1;
    public static final int TypeNetWorkLocation = 2;
    public static final int TypeOffLineLocation = 3;
    public static final int TypeCacheLocation = 4;

    private double latitude;
    private double longitude;
    private double altitude;
    private float radius;
    private float speed;
    private boolean hasSpeed;
    private float direction;
    private String time;
    private int locType;
    private String coorType;
    private int userIndoorState;

    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public double getAltitude() { return altitude; }
    public void setAltitude(double altitude) { this.altitude = altitude; }
    public float getRadius() { return radius; }
    public void setRadius(float radius) { this.radius = radius; }
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; this.hasSpeed = true; }
    public boolean hasSpeed() { return hasSpeed; }
    public float getDirection() { return direction; }
    public void setDirection(float direction) { this.direction = direction; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public int getLocType() { return locType; }
    public void setLocType(int locType) { this.locType = locType; }
    public String getCoorType() { return coorType; }
    public void setCoorType(String coorType) { this.coorType = coorType; }
    /**
     * Always 0 here, since nothing sets it; the SDK reports the indoor state it detects.
     */
    public int getUserIndoorState() { return userIndoorState; }

    @Override
    public String toString() {
        return "BDLocation[" + latitude + "," + longitude + " radius=" + radius + " speed=" + speed
                + " time=" + time + " locType=" + locType + " coorType=" + coorType + "]";
    }
}
