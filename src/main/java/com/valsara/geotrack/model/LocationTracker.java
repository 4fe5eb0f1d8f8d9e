/*
 * Reference-counts location and compass requests against one location sensor and an optional
 * compass sensor, and turns the sensor callbacks into named events and a connected flag. Each
 * start/stop pair adjusts its own counter. The compass pair also starts and stops location updates
 * on the location sensor. stopLocation will not detach while compass requests remain, so compass
 * requests have to be stopped first. When no location sensor is available, every start and stop
 * call does nothing, and release drains compass requests before location requests.
 */
package com.valsara.geotrack.model;

import com.valsara.cache.Event;
import com.valsara.cache.EventParams;
import com.valsara.geotrack.application.AppApplication;
import com.valsara.geotrack.common.Assertions;
import com.valsara.geotrack.common.geoid.GeoLocation;
import com.valsara.geotrack.sensor.LocationSensor;
import com.valsara.geotrack.sensor.OrientationSensor;
import com.valsara.geotrack.sensor.SensorsKt;
import com.norrifen.livedata.DistinctBooleanLiveData;

// Listeners are registered on the first request and removed when the request count drops back to zero.
public final class LocationTracker implements LocationSensor.Listener, OrientationSensor.OrientationListener {

    private final AppApplication application;
    private final DistinctBooleanLiveData locationConnected;
    private final LocationSensor sensor;
    private final OrientationSensor compassSensor;
    private int locationRequests;
    private int compassRequests;

    public LocationTracker(
        AppApplication appContext,
        DistinctBooleanLiveData locationConnected) {
        this.application = appContext;
        this.locationConnected = locationConnected;
        this.sensor = SensorsKt.getLocationSensor(this.application);
        // The compass is looked up only when a location sensor exists; with none, it stays null
        // and is never reached, because every start and stop method checks the location sensor
        // first.
        compassSensor = sensor != null ? SensorsKt.getCompassSensor() : null;
    }

    public final void stopLocation() {
        LocationSensor locationSensor = sensor;
        if (locationSensor != null) {
            // The counter is decremented before it is checked, so an unmatched stop drives it to
            // -1; with assertions enabled that throws, otherwise the counter is reset to 0 and the
            // call returns.
            locationRequests--;
            boolean valid;
            if (Assertions.isEnabled()) {
                valid = locationRequests >= 0;
                if (!valid) {
                    throw new AssertionError("To much call to stop location and compass services");
                }
            } else {
                valid = locationRequests >= 0;
                if (!valid) {
                    locationRequests = 0;
                    return;
                }
            }

            // Reaching zero while compass requests remain keeps the location listener attached and
            // returns, or throws when assertions are enabled; the location counter is left at 0
            // either way.
            if (locationRequests == 0) {
                valid = compassRequests == 0;
                if (Assertions.isEnabled()) {
                    if (!valid) {
                        throw new AssertionError("Call to stop location and compass services while updates are active");
                    }
                } else if (!valid) {
                    return;
                }

                locationSensor.removeListener((LocationSensor.Listener)this);
            }
        }
    }

    @Override
    public void onConnected() {
        this.locationConnected.setIfChanged(true);
    }

    @Override
    public void onAzimuthChanged(float yawAngle) {
        // Each sensor callback is forwarded as a named event whose single parameter carries the
        // raw value, so receivers must use the same event name and key strings.
        Event.fire("Orientation", (new EventParams()).add("YawAngle", yawAngle));
    }

    @Override
    public void onConnectionSuspended(int cause) {
        AppApplication.Companion.onLocationConnectionSuspended();
    }

    @Override
    public void onLocationChanged(GeoLocation location) {
        Event.fire("NewLoc", (new EventParams()).add("location", location));
    }

    @Override
    public void onGpsStateChanged(LocationSensor.GPSState gpsState) {
        Event.fire("GPSStatus", (new EventParams()).add("GPSState", gpsState));
    }

    @Override
    public void onDisconnected() {
        this.locationConnected.setIfChanged(false);
    }

    public final void startLocation() {
        LocationSensor locationSensor = sensor;
        if (locationSensor != null) {
            // Only the first request attaches the listener; later ones just raise the count.
            if (locationRequests == 0) {
                locationSensor.addListener((LocationSensor.Listener)this);
            }

            locationRequests++;
        }
    }

    public final void startCompass() {
        LocationSensor locationSensor = sensor;
        if (locationSensor != null) {
            // The first compass request attaches the orientation listener if a compass exists, and
            // starts location updates even when there is no compass.
            if (compassRequests == 0) {
                OrientationSensor orientationSensor = compassSensor;
                if (orientationSensor != null) {
                    orientationSensor.addListener((OrientationSensor.OrientationListener)this);
                }

                locationSensor.startLocationUpdates();
            }

            compassRequests++;
        }
    }

    public final void stopCompass() {
        LocationSensor locationSensor = sensor;
        if (locationSensor != null) {
            compassRequests--;
            boolean valid;
            if (Assertions.isEnabled()) {
                valid = compassRequests >= 0;
                if (!valid) {
                    throw new AssertionError("To much call to stop compass updates");
                }
            } else {
                valid = compassRequests >= 0;
                if (!valid) {
                    compassRequests = 0;
                    return;
                }
            }

            // The last compass stop undoes both steps of startCompass: it detaches orientation and
            // stops location updates.
            if (compassRequests == 0) {
                OrientationSensor orientationSensor = compassSensor;
                if (orientationSensor != null) {
                    orientationSensor.removeListener((OrientationSensor.OrientationListener)this);
                }

                locationSensor.stopLocationUpdates();
            }
        }
    }

    public final void release() {
        // Compass requests are drained first because stopLocation keeps the listener while
        // compassRequests is nonzero; with 2 compass and 3 location requests this makes two
        // stopCompass calls and then three stopLocation calls.
        while(compassRequests != 0) {
            this.stopCompass();
        }

        while(locationRequests != 0) {
            this.stopLocation();
        }
    }
}
