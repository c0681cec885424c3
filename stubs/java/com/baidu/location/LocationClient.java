// Stand-in for the Baidu location SDK's LocationClient: while started it hands on what Android's
// LocationManager knows (the last known fix, then any updates), with the address from Geocoder when one
// is wanted and found. Without a known fix (or without permission) nothing is delivered.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started;

    private final LocationListener updates = new LocationListener() {
        @Override public void onLocationChanged(Location location) { deliver(location); }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
        @Override public void onProviderEnabled(String provider) { }
        @Override public void onProviderDisabled(String provider) { }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) return;
        started = true;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return;
        Location best = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                // Updates come every second from each enabled provider whatever the options say,
                // unlike the Baidu SDK, which locates only once unless a scan span of at least
                // 1000 ms is set.
                lm.requestLocationUpdates(provider, 1000, 0, updates, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            return;
        }
        if (best != null) deliver(best);
    }

    public void stop() {
        started = false;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) lm.removeUpdates(updates);
    }

    private void deliver(final Location fix) {
        new Thread("LocationClient") {
            @Override
            public void run() {
                final BDLocation loc = new BDLocation();
                loc.locType = LocationManager.GPS_PROVIDER.equals(fix.getProvider())
                        ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
                // Android's coordinates are handed on as they are, and coorType is not applied;
                // the Baidu SDK converts to the coordinate type set, such as bd09ll.
                loc.latitude = fix.getLatitude();
                loc.longitude = fix.getLongitude();
                if (option.needAddress && Geocoder.isPresent()) {
                    try {
                        List<Address> found = new Geocoder(context).getFromLocation(loc.latitude, loc.longitude, 1);
                        if (found != null && !found.isEmpty()) {
                            Address a = found.get(0);
                            loc.country = a.getCountryName();
                            loc.province = a.getAdminArea();
                            loc.city = a.getLocality();
                            loc.district = a.getSubLocality();
                            loc.street = a.getThoroughfare();
                        }
                    } catch (Exception e) {
                        // no address: the fix is handed on without one
                    }
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!started) return;
                        List<BDLocationListener> copy;
                        synchronized (listeners) {
                            copy = new ArrayList<BDLocationListener>(listeners);
                        }
                        for (BDLocationListener l : copy) l.onReceiveLocation(loc);
                    }
                });
            }
        }.start();
    }
}
