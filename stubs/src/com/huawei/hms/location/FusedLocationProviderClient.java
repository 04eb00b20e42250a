// Stand-in for Huawei's fused location provider (a device service that no registry here serves). It
// hands on to Android's LocationManager (GPS provider): each request registers anew for its callback,
// fixes reach the callback on the given looper, never inside the request call, and after numUpdates
// fixes the registration is removed until the next request. Background mode needs nothing here.
package com.huawei.hms.location;

import android.app.Notification;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.huawei.hmf.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> registrations = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        int numUpdates = request.getNumUpdates();
        LocationListener listener = new LocationListener() {
            private int delivered;

            @Override
            public void onLocationChanged(android.location.Location location) {
                if (++delivered >= numUpdates) {
                    removeLocationUpdates(callback);
                }
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        registrations.put(callback, listener);
        // The request's interval and priority are ignored here: GPS fixes come as often as they
        // are delivered, whereas HMS follows the request.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, looper);
        return new Task<>(null, null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = registrations.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return new Task<>(null, null);
    }

    /**
     * Does nothing here; HMS uses the notification to keep locating in the background.
     */
    public Task<Void> enableBackgroundLocation(int id, Notification notification) {
        return new Task<>(null, null);
    }

    public Task<Void> disableBackgroundLocation() {
        return new Task<>(null, null);
    }
}
