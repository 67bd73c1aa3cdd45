/*
 * Pairs with LocationTimeout: whichever fires first cancels the other, so deliverLocation runs
 * once per request.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.syleza.sondafrik.MainActivity;

/**
 * Delivers the first fix, after cancelling the timeout and stopping updates.
 */
public final class LocationListenerImpl implements LocationListener {
    private final MainActivity activity;
    private final LocationTimeout timeout;
    private final LocationManager manager;

    public LocationListenerImpl(MainActivity activity, LocationTimeout timeout, LocationManager manager) {
        this.activity = activity;
        this.timeout = timeout;
        this.manager = manager;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Removing the timeout first keeps it from firing later and delivering null after this
        // fix.
        activity.mainHandler.removeCallbacks(timeout);
        // Unregistering here stops further fixes from calling deliverLocation again.
        manager.removeUpdates(this);
        activity.deliverLocation(location);
    }

    // Abstract before API 30, so they are written for minSdk 23.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    /**
     * A provider turning off ends nothing here; the pending timeout still delivers null if no fix
     * arrives.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }
}
