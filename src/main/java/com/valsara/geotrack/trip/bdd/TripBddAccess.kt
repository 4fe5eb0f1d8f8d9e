@file:JvmName("TripBddAccess")

package com.valsara.geotrack.trip.bdd

import android.content.Context

// Kotlin callers reach the trip database through these; Java callers use the facades
// TripBddManagerKt and TripDatabaseKt, which these call.

fun tripBddManager(context: Context): TripBddManager = TripBddManagerKt.getTripBddManager(context)

fun Context.tripDatabase(): TripDatabase = TripDatabaseKt.getTripDatabase(this)
