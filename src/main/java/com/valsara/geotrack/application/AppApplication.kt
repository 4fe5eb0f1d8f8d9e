/*
 * Sets up app-wide state at startup and keeps static handles that the rest of the code reaches
 * through the companion object. onCreate builds the shared context holder, records the first run,
 * installs the CrashHandler, loads the geoid in the background and restarts the bound service if
 * the trip or guide prefs say one was running. Activity callbacks then report every new activity
 * to the crash handler and keep it as a weakly held current context. The first MainActivity
 * creates the shared TrackingViewModel and both permission fragments, so a permission check that
 * has to make a request only works after that activity exists.
 */
package com.valsara.geotrack.application

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.valsara.audioguide.GuidePrefs
import com.valsara.geotrack.R
import com.valsara.geotrack.activity.MainActivity
import com.valsara.geotrack.common.AppContextHolder
import com.valsara.geotrack.common.geoid.GeoidFactoryKt
import com.valsara.geotrack.model.TrackingViewModel
import com.valsara.geotrack.util.RatingTracker
import com.valsara.geotrack.sensor.locationSensor
import com.valsara.geotrack.service.BoundServiceConnection
import com.valsara.geotrack.trip.TripPrefs
import com.norrifen.ads.application.FreeAdApp
import com.norrifen.permission.PermissionRequestFragment
import java.lang.ref.WeakReference
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AppApplication : FreeAdApp(), Application.ActivityLifecycleCallbacks {
    /**
     * Assigned in onCreate before the lifecycle callbacks are registered, because
     * onActivityCreated uses it straight away.
     */
    private lateinit var restartHandler: CrashHandler

    private var appContainer: AppContextHolder? = null

    /**
     * The callback, or null, is handed unchanged to freeAdManager.addObserver.
     */
    fun observePermissions(callback: ((guaranteedPermission: Boolean) -> Unit)? = null) =
        freeAdManager.addObserver(callback)

    override fun onCreate() {
        super.onCreate()
        appContainer = AppContextHolder.companion.getOrCreate(this)
        RatingTracker.INSTANCE.recordFirstRun()
        // Creating the handler also installs it as the default uncaught exception handler.
        restartHandler = CrashHandler(this)
        // Runs on GlobalScope so onCreate does not wait for the geoid; the returned value is not
        // used here.
        GlobalScope.launch {
            GeoidFactoryKt.getGeoid()
        }
        // Registered only after restartHandler is set, since onActivityCreated reads that lateinit
        // field.
        registerActivityLifecycleCallbacks(this)

        // wake the service if we need it running
        if (TripPrefs.INSTANCE.isServiceRunning() || GuidePrefs.INSTANCE.isRunning())
            BoundServiceConnection.Companion.startOnBoot(applicationContext)
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Only clears the reference when the destroyed activity is the one held, so a newer
        // current activity is kept.
        if (activity == currentContextRef?.get()) currentContextRef = null
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Every created activity, not only MainActivity, becomes the crash handler's last activity
        // and the current context.
        restartHandler.trackActivity(activity)
        currentContextRef = WeakReference(activity)
        // the view model and the permission helpers are bound to the main activity
        if (activity is MainActivity && mainViewModel == null) {

            // The null check means a recreated MainActivity reuses the existing view model until
            // clearMainViewModel resets it.
            mainViewModel = (activity as FragmentActivity).run {
                ViewModelProviders.of(this, ViewModelFactory(this@AppApplication)).get(TrackingViewModel::class.java)
            }
            // Each fragment gets two string triples (title, message, button), the second one using
            // the text that asks for a manual grant.
            requestLocationU = PermissionRequestFragment.newLocationInstance(activity as FragmentActivity,
                REQUEST_LOCATION,
                arrayOf(
                    activity.getString(R.string.permNeeded),
                    activity.getString(R.string.PleaseGiveLocPerm),
                    activity.getString(R.string.Next)
                ),
                arrayOf(
                    activity.getString(R.string.permNeeded),
                    activity.getString(R.string.GrantLocPermManually),
                    activity.getString(R.string.close)
                )
            )
            requestStorageU = PermissionRequestFragment.newStorageInstance(activity as FragmentActivity,
                REQUEST_STORAGE,
                arrayOf(
                    activity.getString(R.string.permNeeded),
                    activity.getString(R.string.PleaseGiveStorePerm),
                    activity.getString(R.string.Next)
                ),
                arrayOf(
                    activity.getString(R.string.permNeeded),
                    activity.getString(R.string.GrantStorePermManually),
                    activity.getString(R.string.close)
                ))
        }
    }

    override fun onActivityResumed(activity: Activity) {}

    companion object {
        /**
         * The two request codes differ, so location and storage results can be told apart.
         */
        private const val REQUEST_LOCATION: Int = 314
        private const val REQUEST_STORAGE: Int = 315

        /**
         * Set only when the first MainActivity is created; reading it before that throws
         * UninitializedPropertyAccessException.
         */
        lateinit var requestLocationU: PermissionRequestFragment
            private set
        lateinit var requestStorageU: PermissionRequestFragment
            private set

        /**
         * Held weakly so a static field does not keep a finished activity alive.
         */
        private var currentContextRef: WeakReference<Context>? = null

        // use Application context if you can
        val currentContext: Context?
            get() = currentContextRef?.get()

        /**
         * Returns true without asking when there is no location sensor or permission is already
         * granted; otherwise it starts a request and returns false, so the caller has to try again
         * after the result.
         */
        fun checkLocationPermission(): Boolean {
            val context = AppContextHolder.appContextRef.get()!!
            if (context.locationSensor == null) return true
            if (PermissionRequestFragment.hasLocationPermissions(context)) return true
            requestLocationU.requestPermissions()
            return false
        }

        /**
         * Same pattern as the location check, but with no sensor shortcut.
         */
        fun checkStoragePermission(): Boolean {
            val context = AppContextHolder.appContextRef.get()!!
            if (PermissionRequestFragment.hasStoragePermissions(context)) return true
            requestStorageU.requestPermissions()
            return false
        }

        var pendingValue: Any? = null

        /**
         * Volatile so a view model set on the main thread is seen by other threads.
         */
        @Volatile
        var mainViewModel: TrackingViewModel? = null
            private set

        fun clearMainViewModel() {
            mainViewModel = null
        }

        val trackingViewModel: TrackingViewModel?
            get() = mainViewModel

        fun tripController(): TrackingViewModel? = mainViewModel

        /**
         * This and the checks below can show a permission request as a side effect; isReady does
         * the same on every read.
         */
        fun canStartTracking(): Boolean = checkLocationPermission()

        fun canExport(): Boolean = checkStoragePermission()

        val isReady: Boolean
            get() = canExport()

        fun onViewModelCleared() = clearMainViewModel()

        fun onLocationConnectionSuspended() {
            // Does nothing when no view model exists.
            mainViewModel?.locationConnected?.setIfChanged(false)
        }
    }
}
