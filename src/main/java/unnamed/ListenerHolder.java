/*
 * Mutable box that lets LocationTimeout reach a listener built after it.
 */
package unnamed;

import android.location.LocationListener;

public final class ListenerHolder {
    public LocationListener value;
}
