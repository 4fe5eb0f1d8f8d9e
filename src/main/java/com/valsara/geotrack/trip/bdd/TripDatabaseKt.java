/*
 * Returns the shared TripDatabase from its Companion, keyed on the application context taken from
 * whatever context the caller passes.
 */
package com.valsara.geotrack.trip.bdd;

import android.content.Context;

public final class TripDatabaseKt {

    public static final TripDatabase getTripDatabase(Context context) {
        TripDatabase.Companion companion = TripDatabase.companion;
        Context applicationContext = context.getApplicationContext();
        return companion.getOrCreate(applicationContext);
    }
}
