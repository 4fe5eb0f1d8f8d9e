package com.valsara.geotrack.host;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Robolectric's LocationManager refuses GpsStatus listeners on every SDK above 30, while Android
 * refuses them only to apps that target a later SDK. The app targets 30, so its listener is taken,
 * as on a device; no satellite status is sent here. Registered in robolectric.properties.
 */
@Implements(LocationManager.class)
public class Target30LocationManagerShadow extends ShadowLocationManager {
    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 30) {
            throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
        }
        return true;
    }
}
