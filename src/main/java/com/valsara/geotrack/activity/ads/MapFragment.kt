/*
 * Shows the trip map with recording controls, a status panel and a guide button that exists only
 * in debug builds, and keeps them in step with the app-wide trip controller. onCreateView builds
 * the views, hands the map views to MapViewSwitcher, and wires the buttons so that clicks change
 * the controller's recording or guide state. Between onStart and onStop the fragment listens for
 * three named events and watches whether location is connected. Whether the compass runs depends
 * on two flags: mapVisible follows activation and resumed follows the location connection. The
 * compass is started only when both are true, and the first flag to turn false stops it.
 */
package com.valsara.geotrack.activity.ads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.valsara.audioguide.model.inAppManager
import com.valsara.audioguide.service.GuideState
import com.valsara.cache.Event
import com.valsara.annotations.LabeledParam
import com.valsara.annotations.MethodInfo
import com.valsara.annotations.ParamFlag
import com.valsara.geotrack.R
import com.valsara.geotrack.activity.dialog.PowerSaveHint
import com.valsara.geotrack.activity.widget.AudioGuideButton
import com.valsara.geotrack.activity.widget.TrackStatusView
import com.valsara.geotrack.application.AppApplication
import com.valsara.geotrack.common.Assertions
import com.valsara.geotrack.common.geoid.GeoLocation
import com.valsara.geotrack.PreferenceSettingsKt
import com.valsara.geotrack.maps.MapViewModel
import com.valsara.geotrack.maps.MapViewSwitcher
import com.valsara.geotrack.maps.widgets.AnimatedMapView
import com.valsara.geotrack.sensor.locationSensor
import com.valsara.geotrack.trip.RecordingState
import com.valsara.geotrack.trip.beans.TripRecord
import com.norrifen.livedata.NonNegativeIntObserver
import com.norrifen.livedata.NonNullBooleanObserver
import com.norrifen.widget.TemporizedImageView

class MapFragment : AdFragment(0) {
    private lateinit var mapModel : MapViewModel
    private lateinit var trackStatusView : TrackStatusView
    private lateinit var stopButton : TemporizedImageView
    private lateinit var startPauseButton : TemporizedImageView
    private lateinit var addPointButton : TemporizedImageView
    private lateinit var audioGuide : AudioGuideButton
    /**
     * True while the trip controller reports location as connected; it is set only through
     * recordingObserver and onStop, not by onResume.
     */
    private var resumed : Boolean = false
    /**
     * Mirrors isActivated through applyViewState; together with resumed it decides whether the
     * compass runs.
     */
    private var mapVisible = false
    private lateinit var mapManager : MapViewSwitcher
    private lateinit var mapAnimator : AnimatedMapView

    override fun onResume() {
        super.onResume()
        // guideCountObserver is attached only in debug builds, so only debug builds read the
        // counter here.
        if (Assertions.isDebugBuild()) {
            // Get the initial state from the view model
            updateAudioGuide(mapModel.waypointCounter.current)
        }
        updateKeepScreenOn()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_main_map, container, false) as ViewGroup
        initAds(rootView)

        // The view model is scoped to this fragment, so it survives view recreation while the
        // fragment lives.
        mapModel = ViewModelProviders.of(this).get(MapViewModel::class.java)
        if (Assertions.isDebugBuild())
            mapModel.waypointCounter.observe(this, guideCountObserver)

        mapAnimator = rootView.findViewById(R.id.mapAnimator)

        mapManager = MapViewSwitcher(rootView, this, mapModel,
            rootView.findViewById(R.id.mapAnimator),
            rootView.findViewById(R.id.mapGoogle),
            rootView.findViewById(R.id.mapOSM),
            rootView.findViewById(R.id.myPosition),
            rootView.findViewById(R.id.zoomIn),
            rootView.findViewById(R.id.zoomOut)
        )

        val mapStatusView = rootView.findViewById<ViewGroup>(R.id.mapStatus)

        val context = rootView.context
        trackStatusView =
                TrackStatusView(context,
                    mapStatusView.findViewById(R.id.GPSStatus),
                    mapStatusView.findViewById(R.id.recordDuration),
                    mapStatusView.findViewById(R.id.distance),
                    mapStatusView.findViewById(R.id.steps),
                    mapStatusView.findViewById(R.id.latitude),
                    mapStatusView.findViewById(R.id.longitude),
                    mapStatusView.findViewById(R.id.elevation),
                    mapStatusView.findViewById(R.id.speed))

        startPauseButton = rootView.findViewById(R.id.startPause)
        startPauseButton.setTemporizedOnClickListener(false) {
            val tc = AppApplication.tripController()
            if (tc != null) {
                // Stopped goes to Running only when canStartTracking allows it, and the power-save
                // hint is shown first; Paused and Running toggle each other. With no trip
                // controller the click does nothing.
                when (tc.getRecordingState()) {
                    RecordingState.Stopped -> {
                        if (AppApplication.canStartTracking()) {
                            PowerSaveHint(activity as AppCompatActivity).showHint()
                            tc.setRecordingState(RecordingState.Running)
                        }
                    }
                    RecordingState.Paused -> tc.setRecordingState(RecordingState.Running)
                    RecordingState.Running -> tc.setRecordingState(RecordingState.Paused)
                }
            }
        }

        stopButton = rootView.findViewById(R.id.stop)
        stopButton.setTemporizedOnClickListener(false) {
            AppApplication.tripController()?.setRecordingState(RecordingState.Stopped)
        }

        addPointButton = rootView.findViewById(R.id.addPoint)
        // Sets the initial enabled state from the last known location before any NewLoc event
        // arrives; addPointButton must already be assigned.
        newLocationU(AppApplication.tripController()?.getLastLocation())
        addPointButton.setTemporizedOnClickListener(false) { addPoint() }

        // Without a location sensor, the action buttons and my-position button are hidden and the
        // status panel shrinks to 1 pixel high.
        if (context!!.locationSensor == null) {
            rootView.findViewById<View>(R.id.buttonAction).visibility = View.INVISIBLE
            mapStatusView.layoutParams.height = 1
            rootView.findViewById<View>(R.id.myPosition).visibility = View.GONE
        }

        audioGuide = rootView.findViewById(R.id.audioGuide)
        if (Assertions.isDebugBuild()) {
            audioGuide.setOnClickListener({ _ ->
                val app = AppApplication.tripController()
                if (app != null) {
                    // Only Stopped and Running exist, so this toggles the guide, starting it only
                    // when tracking may start.
                    when (app.getGuideState()) {
                        GuideState.Stopped -> {
                            if (AppApplication.canStartTracking()) {
                                PowerSaveHint(activity as AppCompatActivity).showHint()
                                app.requestGuideState(GuideState.Running)
                            }
                        }
                        GuideState.Running -> app.requestGuideState(GuideState.Stopped)
                    }
                }
            })
        } else
            audioGuide.visibility = View.GONE

        // setActivated may have run before the views existed and skipped applyViewState, so the
        // state is applied here.
        if (isActivated)
            applyViewState()
        // Brings the button icons and visibility in line with the current state, treating a
        // missing controller as Stopped.
        recordingStateChangedU(AppApplication.tripController()?.getRecordingState()
                ?: RecordingState.Stopped)
        return rootView
    }

    override fun setActivated(value: Boolean) {
        super.setActivated(value)
        // Activation can change before onCreateView; only the screen-on flag is updated then.
        if (this::mapManager.isInitialized)
            applyViewState()
        updateKeepScreenOn()
    }


    fun displayRecords(records: Array<TripRecord>) {
        mapManager.showRecords(records)
    }

    /**
     * Reads the lateinit mapManager, so it is valid only after onCreateView.
     */
    val isMapLoaded: Boolean
        get() = mapManager.isTripVisible

    /**
     * Back first closes an open waypoint bubble, then brings the bars back over a full-screen map;
     * returns true when the press was used for either.
     */
    fun consumeBackPress(): Boolean {
        if (!this::mapManager.isInitialized) return false
        if (mapManager.dismissInfoWindow()) return true
        if (!mapAnimator.isFullScreen) return false
        mapAnimator.hide()
        return true
    }

    override fun onStart() {
        super.onStart()
        // These names match the @MethodInfo names on the handlers below.
        Event.register("RecordStateChanged", this)
        Event.register("GuideStateChanged", this)
        Event.register("NewLoc", this)
        // Paired with stopLocation in onStop.
        AppApplication.tripController()?.startLocation()
        // The connected flag feeds updateResumed, which gates the compass.
        AppApplication.tripController()?.getLocationConnected()?.observe(this, recordingObserver)
    }

    override fun onStop() {
        super.onStop()
        Event.unregister("RecordStateChanged", null, this)
        Event.unregister("GuideStateChanged", null, this)
        Event.unregister("NewLoc", null, this)

        AppApplication.tripController()?.getLocationConnected()?.removeObserver(recordingObserver)
        // Forces resumed to false so a running compass is stopped, since the observer was just
        // removed and won't report it.
        updateResumed(false)
        // After the compass, as the location listener is kept while compass requests are open.
        AppApplication.tripController()?.stopLocation()
        mapManager.unregister()
    }

    private fun applyViewState() {
        // Auto-hide, the map, the status panel and the compass gate all follow activation
        // together.
        mapAnimator.setAutoHide(isActivated)
        this.mapManager.setActive(isActivated)
        trackStatusView.setActive(isActivated)
        updateMapVisible(isActivated)
    }

    private fun updateKeepScreenOn() {
        val activity = activity ?: return
        // The flag is set only while activated and the preference is on; otherwise it is cleared,
        // so deactivating the fragment releases it.
        if (isActivated && PreferenceSettingsKt.isKeepScreenOn(activity))
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun addPoint() {
        AppApplication.tripController()?.refresh()
    }

    private fun updateAudioGuide(guideCount: Int) {
        // A count of 0 hides the button. When in-app content is not unlocked, the button shows its
        // limited state.
        if (Assertions.isDebugBuild() && guideCount != 0) {
            audioGuide.visibility = View.VISIBLE
            audioGuide.setLimitedState(!inAppManager(context!!).isUnlocked())
        } else
            audioGuide.visibility = View.GONE
    }

    // The compass only runs while the map is visible and location is connected
    private fun updateMapVisible(value: Boolean) {
        // Repeated values are ignored, so start and stop calls stay paired. When location is not
        // connected only the flag changes; for example, if the map turns visible first, the
        // compass starts later when updateResumed(true) arrives.
        if (value == mapVisible)
            return
        mapVisible = value

        if (resumed)
            if (value)
                AppApplication.tripController()?.startCompass()
            else
                AppApplication.tripController()?.stopCompass()
    }

    /**
     * Mirror of updateMapVisible with the roles swapped: the compass is toggled only while the map
     * is visible.
     */
    private fun updateResumed(value: Boolean) {
        if (value == resumed)
            return
        resumed = value
        if (mapVisible)
            if (value)
                AppApplication.tripController()?.startCompass()
            else
                AppApplication.tripController()?.stopCompass()
    }

    @MethodInfo(names = ["GuideStateChanged"])
    fun guideStateChange(
        @ParamFlag @LabeledParam("GuideState") state: GuideState) {
        when (state) {
            GuideState.Running -> audioGuide.setRunningState(true)
            GuideState.Stopped -> audioGuide.setRunningState(false)
        }
    }

    @MethodInfo(names = ["NewLoc"])
    fun newLocationU(@LabeledParam("location") location: GeoLocation?) {
        // Enabled exactly when a location exists; a null event disables adding points.
        addPointButton.isEnabled = location != null
    }

    @MethodInfo(names = ["RecordStateChanged"])
    fun recordingStateChangedU(
            @ParamFlag @LabeledParam("RecordState") state: RecordingState) {
        // The icon shows the action the next click takes: start when Stopped, pause when Running,
        // play when Paused.
        when (state) {
            RecordingState.Stopped -> {
                startPauseButton.setImageResource(R.drawable.ic_action_start)
                stopButton.visibility = View.INVISIBLE
                addPointButton.visibility = View.INVISIBLE
                audioGuide.isEnabled = true
            }
            RecordingState.Running -> {
                startPauseButton.setImageResource(R.drawable.ic_action_pause)
                stopButton.visibility = View.VISIBLE
                addPointButton.visibility = View.VISIBLE
                val app = AppApplication.tripController()
                // Recording and the guide exclude each other. With no controller the condition is
                // true, but the safe call does nothing.
                if (app?.getGuideState() != GuideState.Stopped)
                    app?.requestGuideState(GuideState.Stopped)
                audioGuide.isEnabled = false
            }
            // audioGuide.isEnabled is left as it is, so it stays disabled from the Running state
            // until recording stops.
            RecordingState.Paused -> {
                startPauseButton.setImageResource(R.drawable.ic_action_play)
                stopButton.visibility = View.VISIBLE
                addPointButton.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Built once with the fragment, so the same instance is passed to observe and removeObserver.
     */
    private val recordingObserver  = NonNullBooleanObserver(::updateResumed)
    /**
     * Attached only in debug builds; each count update shows or hides the guide button.
     */
    private val guideCountObserver = NonNegativeIntObserver {
        count ->
        require(count >= 0) { "Guide count should be >=0" }
        updateAudioGuide(count)
    }
}
