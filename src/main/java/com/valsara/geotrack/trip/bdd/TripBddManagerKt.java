/*
 * Returns the shared TripBddManager from its Companion's getOrCreate, always passing the
 * application context instead of the caller's context.
 */
package com.valsara.geotrack.trip.bdd;

import android.content.Context;

public final class TripBddManagerKt {

    public static final TripBddManager getTripBddManager(Context context) {
        TripBddManager.Companion companion = TripBddManager.Companion;
        Context applicationContext = context.getApplicationContext();
        return companion.getOrCreate(applicationContext);
    }
}
