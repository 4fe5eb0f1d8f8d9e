// Stand-in for Google Play services' LocationRequest (the Play services app is not on these
// machines): the fastest interval is handed to LocationManager; the priority is always GPS there.
package com.google.android.gms.location;

public final class LocationRequest {
    private long fastestInterval = 600000L;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }
}
