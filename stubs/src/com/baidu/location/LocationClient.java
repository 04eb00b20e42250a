// Stand-in for the Baidu location SDK's LocationClient (a device service from a vendor SDK that no
// registry here serves). It hands on to Android's LocationManager: start asks for updates every scan
// span (GPS in high-accuracy mode, else the network provider), requestLocation asks one fix, and each
// Location reaches the listeners as a GPS-type BDLocation labelled with the option's coorType. A fix
// asked of a disabled provider comes back as a failed BDLocation. Without the privacy consent the
// client cannot be made.
package com.baidu.location;

import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    private static boolean agreePrivacy;

    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private final LocationListener systemListener = this::deliver;
    private final LocationListener singleListener = this::deliver;
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public static void setAgreePrivacy(boolean agree) {
        agreePrivacy = agree;
    }

    public LocationClient(Context context) throws Exception {
        if (!agreePrivacy) {
            throw new Exception("privacy agreement not accepted: call LocationClient.setAgreePrivacy(true) first");
        }
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        // A span of 0, the default, gets updates here as fast as the provider sends them; in the
        // SDK a span under 1000 ms means one fix.
        locationManager.requestLocationUpdates(provider(), option.scanSpan, 0f, systemListener, Looper.getMainLooper());
    }

    public void stop() {
        started = false;
        locationManager.removeUpdates(systemListener);
        locationManager.removeUpdates(singleListener);
    }

    public void restart() {
        stop();
        start();
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Returns 0 even when the client is not started or has no listener; the SDK answers those
     * cases with other codes.
     */
    public int requestLocation() {
        if (!locationManager.isProviderEnabled(provider())) {
            BDLocation failed = new BDLocation();
            failed.setTime(format(System.currentTimeMillis()));
            handler.post(() -> notifyListeners(failed));
            return 0;
        }
        locationManager.requestSingleUpdate(provider(), singleListener, Looper.getMainLooper());
        return 0;
    }

    /** The stand-in runs in the caller's foreground service; nothing more to set up. */
    public void enableLocInForeground(int notificationId, Notification notification) {
    }

    private String provider() {
        return option.locationMode == LocationClientOption.LocationMode.Hight_Accuracy
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    private void deliver(Location location) {
        BDLocation bdLocation = new BDLocation();
        bdLocation.setLatitude(location.getLatitude());
        bdLocation.setLongitude(location.getLongitude());
        bdLocation.setAltitude(location.getAltitude());
        bdLocation.setRadius(location.getAccuracy());
        if (location.hasSpeed()) {
            bdLocation.setSpeed(location.getSpeed());
        }
        bdLocation.setDirection(location.getBearing());
        bdLocation.setTime(format(location.getTime()));
        // Every fix is marked GPS here, even one from the network provider, and coorType is only a
        // label; the SDK converts coordinates to that system.
        bdLocation.setLocType(BDLocation.TypeGpsLocation);
        bdLocation.setCoorType(option.coorType);
        notifyListeners(bdLocation);
    }

    private void notifyListeners(BDLocation location) {
        for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(location);
        }
    }

    private static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }
}
