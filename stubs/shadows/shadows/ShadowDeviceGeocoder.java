// Stand-in for the device's geocoder (android.location.Geocoder), which on a phone asks its maps service for the address
// of a place: this one knows the addresses given to the device (addAddress, each at its latitude and longitude) and
// answers a place with those within a kilometre of it, the nearest first, as many as asked. A place it knows no
// address for gets none. The device has a geocoder (isPresent).
package shadows;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Geocoder.class)
public class ShadowDeviceGeocoder {
    private static final double NEAR_METRES = 1000;
    private static final List<Address> known = new ArrayList<Address>();

    /** Gives the device the address of the place the address names (its latitude and longitude). */
    public static synchronized void addAddress(Address address) {
        known.add(address);
    }

    @Resetter
    public static synchronized void reset() {
        known.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(final double latitude, final double longitude, int maxResults) {
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("no such place: " + latitude + "," + longitude);
        }
        List<Address> near = new ArrayList<Address>();
        synchronized (ShadowDeviceGeocoder.class) {
            for (Address a : known) if (metres(a, latitude, longitude) <= NEAR_METRES) near.add(a);
        }
        Collections.sort(near, new Comparator<Address>() {
            @Override
            public int compare(Address a, Address b) {
                return Double.compare(metres(a, latitude, longitude), metres(b, latitude, longitude));
            }
        });
        return near.subList(0, Math.min(Math.max(maxResults, 0), near.size()));
    }

    private static double metres(Address a, double latitude, double longitude) {
        float[] result = new float[1];
        Location.distanceBetween(a.getLatitude(), a.getLongitude(), latitude, longitude, result);
        return result[0];
    }
}
