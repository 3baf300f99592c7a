/*
 * Keeps the legacy listeners together with the last GnssStatus and time to first fix. Each
 * simulate call runs the stock shadow's handling first, stores the new value, then notifies the
 * legacy listeners. A listener that calls getGpsStatus therefore sees what just changed.
 */
package host;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The host's legacy GpsStatus, which the stock shadow refuses above API 30: stores the listeners,
 * fires GPS_EVENT_FIRST_FIX and GPS_EVENT_SATELLITE_STATUS when a test or the start simulates GNSS
 * status, and answers getGpsStatus from the last status and time to first fix.
 */
@Implements(LocationManager.class)
public class ShadowLegacyGpsStatus extends ShadowLocationManager {
    private final List<GpsStatus.Listener> listeners = new ArrayList<>();
    /**
     * Until a status is simulated, getGpsStatus reports an empty status with ttff 0.
     */
    private GnssStatus gnssStatus = new GnssStatus.Builder().build();
    private int ttff;

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        // A listener added twice is stored and notified twice, and remove takes out one copy.
        return listeners.add(listener);
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        listeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        return GpsStatus.create(gnssStatus, ttff);
    }

    @Override
    public void simulateGnssStatusFirstFix(int ttff) {
        super.simulateGnssStatusFirstFix(ttff);
        this.ttff = ttff;
        fire(GpsStatus.GPS_EVENT_FIRST_FIX);
    }

    @Override
    public void simulateGnssStatus(GnssStatus status) {
        super.simulateGnssStatus(status);
        gnssStatus = status;
        fire(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
    }

    private void fire(int event) {
        // Iterates a copy, so a listener may remove itself while being notified.
        for (GpsStatus.Listener listener : new ArrayList<>(listeners)) {
            listener.onGpsStatusChanged(event);
        }
    }
}
