package com.valsara.geotrack.host;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Robolectric's LocationManager refuses GpsStatus listeners on every SDK above 30, while Android
 * refuses them only to apps that target a later SDK. The app targets 30, so its listener is taken,
 * as on a device, and hears the satellite status that simulateSatellites plays. Registered in
 * robolectric.properties.
 */
@Implements(LocationManager.class)
public class Target30LocationManagerShadow extends ShadowLocationManager {
    private final List<GpsStatus.Listener> gpsListeners = new CopyOnWriteArrayList<>();
    private GpsStatus gpsStatus;

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 30) {
            throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
        }
        gpsListeners.add(listener);
        return true;
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        return gpsStatus;
    }

    /** The GPS receiver sees that many satellites and uses the first ones in its fix. */
    public void simulateSatellites(int visible, int used) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 0; i < visible; i++) {
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30f, 45f, 90f, true, true, i < used, false, 0f, false, 0f);
        }
        gpsStatus = GpsStatus.create(builder.build(), 0);
        for (GpsStatus.Listener listener : gpsListeners) listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
    }
}
