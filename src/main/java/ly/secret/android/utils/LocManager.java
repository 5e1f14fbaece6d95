/*
 * Caches one ClientLocation in a process-wide singleton built on the application context.
 * getLocation fills it from lastKnownLocation, which asks the GPS and network providers for their
 * cached fixes and keeps the newer one. No live updates are requested, so the value changes only
 * when a caller asks for a refresh.
 */
package ly.secret.android.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import ly.secret.android.model.ClientLocation;

/**
 * The device location as the server takes it. Without a permission or a fix it is (0, 0).
 */
public class LocManager {
    private static LocManager instance;

    private final Context context;
    private ClientLocation location;

    private LocManager(Context context) {
        this.context = context;
    }

    public static synchronized LocManager getInstance(Context context) {
        if (instance == null) {
            // The application context is used so the singleton does not keep an activity alive.
            instance = new LocManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The stored location, or with refresh (or none stored yet) the last known one of the GPS or
     * network provider. Never null.
     */
    public synchronized ClientLocation getLocation(boolean refresh) {
        // The first call always looks the location up; later calls without refresh return the same
        // object.
        if (location == null || refresh) {
            ClientLocation loc = new ClientLocation();
            Location last = lastKnownLocation();
            if (last != null) {
                loc.Latitude = last.getLatitude();
                loc.Longitude = last.getLongitude();
            }
            // A refresh with no fix replaces an earlier real location with the default one.
            location = loc;
        }
        return location;
    }

    private Location lastKnownLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                // getTime is milliseconds since the epoch, so a GPS fix at 1000 loses to a network
                // fix at 2000.
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.d("LocManager", "no location from " + provider + ": " + e);
            }
        }
        return best;
    }
}
