/*
 * Acts as the fallback half of a location request; holder.value must be set to the listener before
 * this runs.
 */
package unnamed;

import android.location.LocationManager;

import com.syleza.sondafrik.MainActivity;

/**
 * Posted when location updates start: when no fix came in time, stops the
 * updates and delivers null.
 */
public final class LocationTimeout implements Runnable {
    private final LocationManager manager;
    private final ListenerHolder holder;
    private final MainActivity activity;

    // MainActivity passes 0; nothing reads it.
    public LocationTimeout(LocationManager manager, ListenerHolder holder, MainActivity activity, int flags) {
        this.manager = manager;
        this.holder = holder;
        this.activity = activity;
    }

    @Override
    public void run() {
        // The holder is read only now, so it sees a listener that was set after this object was
        // built.
        manager.removeUpdates(holder.value);
        activity.deliverLocation(null);
    }
}
