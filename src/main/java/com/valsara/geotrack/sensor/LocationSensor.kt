/*
 * Combines the Google Play services fused location client and the platform GPS status callbacks
 * into one shared, reference-counted source of location fixes and a three-level signal state.
 * Callers add a listener, which connects the client on the first one, and then pair
 * startLocationUpdates with stopLocationUpdates. Fixes arrive in onLocationChanged, are filtered
 * by isBetterLocation, and are stored in lastLocation before listeners are told. A timer started
 * with updates and the satellite-status callback both drive gpsState through setGpsState. Removing
 * the last listener while updates are still running throws when assertions are enabled.
 */
package com.valsara.geotrack.sensor

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.location.GpsStatus
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.SystemClock
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.valsara.geotrack.common.AppContextHolder
import com.valsara.geotrack.common.Assertions
import com.valsara.geotrack.common.geoid.GeoLocation
import com.valsara.geotrack.common.PreferencesKt
import com.norrifen.cache.WeakRefList
import com.norrifen.lazy.DoubleArgLazy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Timer
import java.util.TimerTask

/**
 * App specificalized, high interface Location sensor
 */
@SuppressLint("MissingPermission")
class LocationSensor private constructor(
    context: Context,
    private val locationManager: LocationManager
) : GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
    GpsStatus.Listener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    interface Listener {
        fun onLocationChanged(location: GeoLocation)

        fun onConnectionSuspended(cause: Int)

        fun onConnected()

        fun onDisconnected()

        fun onGpsStateChanged(state: GPSState)
    }

    companion object : DoubleArgLazy<LocationSensor, Context, LocationManager>(::LocationSensor)

    @Volatile
    private var connected = false
    /**
     * Number of addListener calls minus removeListener calls; going from 0 to 1 connects, and
     * going back to 0 disconnects.
     */
    private var clientCount = 0
    /**
     * Nesting depth of start/stop calls; only the first start requests updates and starts the
     * timer, and only the matching last stop undoes them.
     */
    private var updateCount = 0
    private val apiClient: GoogleApiClient
    private val locationRequest: LocationRequest

    /**
     * Last accepted fix; the watch task sets it to null after a long gap so the next fix is always
     * accepted.
     */
    var lastLocation: GeoLocation? = null
        private set

    private var gpsStatusTimer: Timer? = null

    /**
     * Elapsed-realtime time of the newest fix, accepted or not; it is read on the timer thread.
     */
    @Volatile
    private var lastFixNanos = 0L
    private val listeners = WeakRefList<Listener>()

    @Volatile
    var gpsState = GPSState.NoSignal
        private set

    /**
     * When false, the client is never connected and each new listener gets onConnectionSuspended
     * with the code 19 instead of onConnected.
     */
    private var gpsListenerAdded: Boolean
    /**
     * When true, any fix that is not older than the current one is accepted regardless of
     * accuracy.
     */
    private var recordFine = RecordPreferencesKt.isRecordFine(context)
    private val recordFineKey: String

    init {
        apiClient = GoogleApiClient.Builder(context).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
            .addApi(LocationServices.API).build()
        locationRequest = LocationRequest.create()
        recordFineKey = context.resources.getString(ResourceIds.StringIds.prefRecordFineKey)
        locationRequest.setInterval(4500)
        locationRequest.setFastestInterval(3000)
        locationRequest.setPriority(100)
        // Registration fails with false, or with a SecurityException when location permission is
        // missing; enableGpsStatus can retry it later.
        gpsListenerAdded = try {
            locationManager.addGpsStatusListener(this)
        } catch (e: SecurityException) {
            false
        }
    }

    enum class GPSState { NoSignal, WeakSignal, GoodSignal }

    private inner class WatchGpsTask : TimerTask() {

        override fun run() {
            // 13.5 s is three 4.5 s request intervals; past that the signal counts as lost,
            // otherwise a recent fix only lifts NoSignal to WeakSignal, and GoodSignal comes only
            // from satellite reports.
            if (SystemClock.elapsedRealtimeNanos() - lastFixNanos > 13500L * 1000L * 1000L) {
                // The timer runs on its own thread, so the state and the cached fix are changed on
                // the main dispatcher.
                GlobalScope.launch(Dispatchers.Main) {
                    setGpsState(GPSState.NoSignal)
                    lastLocation = null
                }
            } else if (gpsState == GPSState.NoSignal) {
                GlobalScope.launch(Dispatchers.Main) { setGpsState(GPSState.WeakSignal) }
            }
        }
    }

    private fun setGpsState(newState: GPSState) {
        // Listeners are notified only on a real change, and always through a posted coroutine,
        // even when already on the main thread.
        if (gpsState != newState) {
            gpsState = newState
            GlobalScope.launch(Dispatchers.Main) {
                listeners.forEach { it.onGpsStateChanged(newState) }
            }
        }
    }

    /** Determines whether one Location reading is better than the current Location fix  */
    private fun isBetterLocation(geoLocation: GeoLocation): Boolean {
        val lastLocation = this.lastLocation ?: return true

        // Check whether the new location fix is newer or older
        val age = geoLocation.time - lastLocation.time
        // Example: last fix at 4,000 ms and new fix at 20,000 ms gives an age of 16,000 > 15,000,
        // so it is accepted whatever its accuracy.
        if (age < 0) {
            // If the new location is older, it's probably not interesting
            return false
        } else if (age > 15000) {
            return true
        }

        if (recordFine) return true

        val accuracyDelta = geoLocation.accuracy - lastLocation.accuracy

        // toInt truncates toward zero, so new 10.0 against old 10.6 gives -0.6 → 0 and is
        // rejected; only gains of at least one unit pass.
        return accuracyDelta.toInt() < 0
    }

    override fun onConnected(bundle: Bundle?) {
        connected = true
        listeners.forEach { it.onConnected() }
    }

    override fun onConnectionSuspended(cause: Int) {
        connected = false
        listeners.forEach { it.onDisconnected() }
    }

    /**
     * A failure is passed to listeners as onConnectionSuspended with the error code, and connected
     * is left as it was.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        val cause: Int = connectionResult.errorCode
        listeners.forEach { it.onConnectionSuspended(cause) }
    }

    override fun onLocationChanged(location: Location?) {
        if (location != null) {
            val geoLocation = GeoLocation(location)
            // Set before filtering, so a stream of rejected fixes still keeps the watch task from
            // reporting NoSignal.
            lastFixNanos = location.elapsedRealtimeNanos
            if (isBetterLocation(geoLocation)) {
                lastLocation = geoLocation
                listeners.forEach { it.onLocationChanged(geoLocation) }
            }
        }
    }

    /**
     * The listener is stored and counted even when the GPS listener is missing; a late listener
     * gets onConnected at once only if the client is already connected.
     */
    fun addListener(listener: Listener) {
        listeners.add(listener)
        if (clientCount == 0) {
            Assertions.check(!connected, "No LocationSensor client count but connected")
            if (gpsListenerAdded) {
                apiClient.connect()
            }
            PreferencesKt.registerListener(this)
            // Needs a live application context in AppContextHolder, or this throws.
            val context = AppContextHolder.appContextRef.get()!!
            recordFine = RecordPreferencesKt.isRecordFine(context)
        }
        clientCount++
        if (!gpsListenerAdded) {
            listener.onConnectionSuspended(19)
            return
        }
        if (connected) {
            listener.onConnected()
        }
    }

    fun removeListener(listener: Listener) {
        // The listener is told it is disconnected before removal, whether or not it was connected.
        listener.onDisconnected()
        listeners.remove(listener)
        clientCount--
        Assertions.check(clientCount >= 0, "To much call to stop location service")
        if (clientCount == 0) {
            if (Assertions.isEnabled() && updateCount != 0) {
                throw AssertionError("Location update is still active")
            }
            // connected is cleared here directly.
            apiClient.disconnect()
            connected = false
            PreferencesKt.unregisterListener(this)
        }
    }

    fun enableGpsStatus() {
        // Only acts while clients exist; a successful retry makes the connect that addListener
        // skipped.
        if (clientCount > 0 && !gpsListenerAdded) {
            gpsListenerAdded = try {
                locationManager.addGpsStatusListener(this)
            } catch (e: SecurityException) {
                false
            }
            if (gpsListenerAdded) {
                apiClient.connect()
            } else {
                return
            }
        }
    }

    fun startLocationUpdates() {
        if (updateCount == 0) {
            Assertions.check(clientCount > 0, "Cannot start location update without connection")
            // A SecurityException is swallowed, so the timer still starts and the count still
            // rises without updates.
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this)
            } catch (e: SecurityException) {
            }
            if (gpsStatusTimer == null) {
                gpsStatusTimer = Timer("GPSStatusWatch")
                // First check after 4.5 s, then every 3 s.
                gpsStatusTimer?.schedule(WatchGpsTask(), 4500, 3000)
            }
        }
        updateCount++
    }

    fun stopLocationUpdates() {
        updateCount--
        if (updateCount < 0) {
            // An extra stop throws when assertions are enabled; otherwise the count is clamped
            // back to 0.
            if (Assertions.isEnabled()) {
                throw AssertionError("To much call to stop location update")
            } else {
                updateCount = 0
            }
        } else if (updateCount == 0) {
            gpsStatusTimer?.cancel()
            gpsStatusTimer = null
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this)
        }
    }

    override fun onGpsStatusChanged(gpsStatusCode: Int) {
        // Satellite reports cannot lift NoSignal; only the watch task can, after a fix.
        if (gpsState == GPSState.NoSignal) {
            return
        }
        if (gpsStatusCode == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            val gpsStatus = try {
                locationManager.getGpsStatus(null) ?: return
            } catch (e: SecurityException) {
                return
            }
            var fixed = 0
            var visibles = 0
            gpsStatus.satellites.forEach {
                ++visibles
                if (it.usedInFix()) {
                    fixed++
                }
            }
            // Example: 5 visible with 3 used gives GoodSignal; 3 visible all used gives WeakSignal
            // because fewer than 4 are visible.
            val newState: GPSState = if (fixed >= 3 && visibles >= 4) {
                GPSState.GoodSignal
            } else {
                GPSState.WeakSignal
            }
            setGpsState(newState)
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        if (key == recordFineKey) {
            // A missing value reads as true.
            recordFine = sharedPreferences.getBoolean(key, true)
        }
    }

}
