/*
 * Drives a panel of TextViews that shows the GPS signal and recording state, the current position
 * and the running trip record. setActive(true) registers this object for the "GPSStatus", "NewLoc"
 * and "RecordStateChanged" events and for preference changes. It then loads unit labels and
 * factors and paints the panel from the location sensor's current state. setActive(false) removes
 * those registrations and stops the timer. While recording is not stopped, a coroutine on the main
 * dispatcher redraws the trip record every second, reading the recording state and record that the
 * event handlers replace.
 */
package com.valsara.geotrack.activity.widget

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.widget.TextView

import com.valsara.cache.Event
import com.valsara.annotations.LabeledParam
import com.valsara.annotations.MethodInfo
import com.valsara.annotations.ParamFlag
import com.valsara.geotrack.R
import com.valsara.geotrack.application.AppApplication
import com.valsara.geotrack.common.AppContextHolder
import com.valsara.geotrack.common.Units
import com.valsara.geotrack.common.geoid.GeoLocation
import com.valsara.geotrack.common.geoid.GeoidFactoryKt
import com.valsara.geotrack.common.PreferencesKt
import com.valsara.geotrack.sensor.LocationSensor
import com.valsara.geotrack.sensor.locationSensor
import com.valsara.geotrack.sensor.stepSensor
import com.valsara.geotrack.trip.RecordingState
import com.valsara.geotrack.trip.TripPrefs
import com.valsara.geotrack.trip.beans.TripRecord

import java.util.Locale

import kotlin.math.absoluteValue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The views are supplied by the caller and are only written to. Preference changes are handled
 * here as well, so a unit change takes effect without calling setActive again.
 */
class TrackStatusView(private val appContext: Context,
                      private val gpsStatusView: TextView,
                      private val recordDurationView: TextView,
                      private val distanceView: TextView,
                      private val stepsView: TextView,
                      private val latitudeView: TextView,
                      private val longitudeView: TextView,
                      private val elevationView: TextView,
                      private val speedView: TextView
) : SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Its interpolated height is subtracted from each location's altitude before the elevation is
     * shown.
     */
    private val geoCalculator = GeoidFactoryKt.getGeoid()
    /**
     * Read at construction from the main view model, replaced on each RecordStateChanged event,
     * and read by the timer loop on every tick.
     */
    private var tripRecord = AppApplication.mainViewModel?.currentTrip
    /**
     * A service that is not running counts as Stopped even if the paused flag is set. A running
     * service counts as Paused only when that flag is set, and otherwise as Running.
     */
    private var recordingState = when {
        !TripPrefs.INSTANCE.isServiceRunning -> RecordingState.Stopped
        TripPrefs.INSTANCE.isServicePaused -> RecordingState.Paused
        else -> RecordingState.Running
    }
    /**
     * The context reference is dereferenced with !!, so construction throws if it has been
     * cleared. The sensor itself may be null, and the status methods then show missingGpsText.
     */
    private val locationSensor = AppContextHolder.appContextRef.get()!!.locationSensor
    private var timerJob: Job? = null

    /**
     * These stay 0 and empty until setActive(true) runs the update*Hint methods, so a value
     * formatted before then shows as zero with no unit.
     */
    private var distanceFactor: Float = 0f
    private var distanceUnit: String = ""
    private var speedFactor: Float = 0f
    private var speedUnit: String = ""
    private var altitudeFactor: Float = 0f
    private var altitudeUnit: String = ""

    /**
     * Resolved once in init. The format strings take a number followed by a unit or hemisphere
     * label.
     */
    private val noGpsText: String
    private val lowGpsText: String
    private val waitingGpsText: String
    private val recordingText: String
    private val pausedText: String
    private val missingGpsText: String
    private val locationFormat: String
    private val altitudeFormat: String
    private val speedFormat: String
    private val distanceFormat: String
    private val northText: String
    private val southText: String
    private val eastText: String
    private val westText: String
    private val distanceHint: String
    private val speedHint: String
    private val altitudeHint: String

    init {
        // INVISIBLE keeps the view's layout space. showTripRecord still writes to this view.
        appContext.stepSensor ?: kotlin.run {
            stepsView.visibility = View.INVISIBLE
        }

        val resources = appContext.resources
        noGpsText  = resources.getString(R.string.no_gps)
        lowGpsText = resources.getString(R.string.low_gps)
        waitingGpsText = resources.getString(R.string.waiting_gps)
        recordingText = resources.getString(R.string.recording)
        pausedText = resources.getString(R.string.paused)
        missingGpsText = resources.getString(R.string.missingGPS)
        locationFormat = resources.getString(R.string.format_loc)
        altitudeFormat = resources.getString(R.string.format_alt)
        speedFormat = resources.getString(R.string.format_speed)
        distanceFormat = resources.getString(R.string.format_dist)
        northText = resources.getString(R.string.north)
        southText = resources.getString(R.string.south)
        eastText = resources.getString(R.string.east)
        westText = resources.getString(R.string.west)
        distanceHint = resources.getString(R.string.format_hint_distance)
        speedHint = resources.getString(R.string.format_hint_speed)
        altitudeHint = resources.getString(R.string.format_hint_altitude)
    }

    /**
     * Caches the label and factor that showTripRecord uses, and puts the unit into the hint so an
     * empty field still shows which unit will appear.
     */
    private fun updateDistanceHint() {
        distanceUnit = Units.INSTANCE.distanceUnitLabel
        distanceFactor = Units.INSTANCE.distanceFactor
        distanceView.hint = String.format(Locale.getDefault(), distanceHint, distanceUnit)
    }

    private fun updateSpeedHint() {
        speedUnit = Units.INSTANCE.speedUnitLabel
        speedFactor = Units.INSTANCE.speedFactor
        speedView.hint = String.format(Locale.getDefault(), speedHint, speedUnit)
    }

    private fun updateAltitudeHint() {
        altitudeUnit = Units.INSTANCE.altUnitLabel
        altitudeFactor = Units.INSTANCE.altFactor
        elevationView.hint = String.format(Locale.getDefault(), altitudeHint, altitudeUnit)
    }

    /**
     * Any earlier job is cancelled first, so repeated starts never leave two loops. The
     * GlobalScope job is not tied to a lifecycle, and only cancelTimerJob stops it. The first
     * redraw comes after one second.
     */
    private fun startTimerJob() {
        cancelTimerJob()
        timerJob = GlobalScope.launch(Dispatchers.Main) {
            while (isActive) {
                delay(1000)
                tripRecord?.let {
                    showTripRecord(it)
                }  ?: kotlin.run {
                    cancelTimerJob()
                }
            }
        }
    }

    private fun cancelTimerJob() {
        timerJob?.cancel()
        timerJob = null
    }

    /**
     * The hint updates run before newLocationU so that elevation and speed are scaled by the
     * loaded factors rather than by 0. When the sensor is missing, the status is drawn as NoSignal
     * and then overridden with missingGpsText.
     */
    fun setActive(active: Boolean) {
        if (active) {
            Event.register("GPSStatus", this)
            Event.register("NewLoc", this)
            Event.register("RecordStateChanged", this)
            PreferencesKt.registerListener(this)
            updateDistanceHint()
            updateSpeedHint()
            updateAltitudeHint()
            statusGpsU(locationSensor?.gpsState ?: LocationSensor.GPSState.NoSignal)
            newLocationU(locationSensor?.lastLocation)
            // The timer starts only for Running or Paused. serviceStateChangedU starts it later
            // when recording begins.
            if (recordingState !== RecordingState.Stopped) {
                startTimerJob()
            }
        }
        else {
            // Mirrors each registration made above, so an inactive view receives no events and no
            // preference callbacks.
            Event.unregister("GPSStatus", null, this)
            Event.unregister("NewLoc", null, this)
            Event.unregister("RecordStateChanged", null, this)
            PreferencesKt.unregisterListener(this)
            cancelTimerJob()
        }
    }

    /**
     * The name matches the "NewLoc" event registered in setActive. A null location blanks all four
     * fields.
     */
    @MethodInfo(names = ["NewLoc"])
    fun newLocationU(@LabeledParam(value = "location") location: GeoLocation?) {
        val locale = Locale.getDefault()
        // The absolute value is paired with a hemisphere label: latitude -33.9 is shown as 33.9
        // with southText. Zero counts as north, and for longitude as east.
        latitudeView.text = location?.let {
            String.format(locale, locationFormat, it.latitude.absoluteValue, if (it.latitude >= 0) northText else southText)
        } ?: ""
        longitudeView.text = location?.let {
            String.format(locale, locationFormat, it.longitude.absoluteValue, if (it.longitude >= 0) eastText else westText)
        } ?: ""
        elevationView.text = location?.let {
            if (it.hasAltitude()) {
                // For example, an altitude of 120 m and an interpolated height of 45 give 75,
                // which is multiplied by altitudeFactor and shown with altitudeUnit.
                String.format(locale, altitudeFormat, (it.altitude - geoCalculator.interpolateHeight(it.latitude, it.longitude)) * altitudeFactor, altitudeUnit)
            } else ""
        } ?: ""
        speedView.text = location?.let {
            // For example, 5 m/s gives 18, which is then multiplied by speedFactor.
            if (it.hasSpeed()) {
                // m/s to km/h, then scaled to the chosen unit
                String.format(locale, speedFormat, it.speed * 3.6 * speedFactor, speedUnit)
            } else ""
        } ?: ""
    }

    /**
     * Fills the duration from the record's own formatter. The next field gets the record's speed
     * value scaled by distanceFactor. The plural steps string is chosen and filled by the record's
     * calories value.
     */
    private fun showTripRecord(record: TripRecord?) {
        val resources = appContext.resources
        record?.let {
            recordDurationView.text = it.formatDuration()
            distanceView.text = String.format(Locale.getDefault(), distanceFormat, it.speed * distanceFactor, distanceUnit)
            stepsView.text = resources.getQuantityString(R.plurals.format_steps, it.calories, it.calories)
        } ?: kotlin.run {
            recordDurationView.text = ""
            distanceView.text = ""
            stepsView.text = ""
        }
    }

    /**
     * Keys other than the three unit keys are ignored. Only the hint and the factor change here;
     * displayed values pick up the new factor on the next timer tick or location event.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        if (key == AppContextHolder.companion.distUnitKey) {
            updateDistanceHint()
        } else if (key == AppContextHolder.companion.speedUnitKey) {
            updateSpeedHint()
        } else if (key == AppContextHolder.companion.altUnitKey) {
            updateAltitudeHint()
        }
    }

    /**
     * State and record are stored before the branches, so the timer's next tick draws the new
     * record. Paused neither starts nor cancels the timer, so a loop that is already running keeps
     * redrawing the record.
     */
    @MethodInfo(names = ["RecordStateChanged"])
    fun serviceStateChangedU(@LabeledParam(value = "RecordState") @ParamFlag state: RecordingState, @LabeledParam(value = "TripRecord") tripRecord: TripRecord?) {
        recordingState = state
        this.tripRecord = tripRecord
        var status: String = when (state) {
            RecordingState.Stopped -> {
                cancelTimerJob()
                showTripRecord(null)
                // The sensor is read null-safely, and the else branch covers a missing sensor or a
                // null state.
                when (locationSensor?.gpsState) {
                    LocationSensor.GPSState.NoSignal -> noGpsText
                    LocationSensor.GPSState.WeakSignal -> lowGpsText
                    LocationSensor.GPSState.GoodSignal -> ""
                    else -> missingGpsText
                }
            }
            RecordingState.Running -> {
                startTimerJob()
                when (locationSensor?.gpsState) {
                    LocationSensor.GPSState.NoSignal -> waitingGpsText
                    LocationSensor.GPSState.WeakSignal -> lowGpsText
                    LocationSensor.GPSState.GoodSignal -> recordingText
                    else -> missingGpsText
                }
            }
            RecordingState.Paused -> {
                pausedText
            }
        }
        // A missing sensor overrides every state, including Paused.
        if (locationSensor == null) {
            status = missingGpsText
        }
        gpsStatusView.text = status
    }


    /**
     * Uses the same status table as serviceStateChangedU, but with the signal state passed in and
     * the stored recording state. Because that state is non-null, the inner whens cover every enum
     * value without an else branch.
     */
    @MethodInfo(names = ["GPSStatus"])
    fun statusGpsU(@LabeledParam(value = "GPSState") state: LocationSensor.GPSState) {
        var status: String = when (recordingState) {
            RecordingState.Stopped -> {
                when (state) {
                    LocationSensor.GPSState.NoSignal -> noGpsText
                    LocationSensor.GPSState.WeakSignal -> lowGpsText
                    LocationSensor.GPSState.GoodSignal -> ""
                }
            }
            RecordingState.Running -> {
                when (state) {
                    LocationSensor.GPSState.NoSignal -> waitingGpsText
                    LocationSensor.GPSState.WeakSignal -> lowGpsText
                    LocationSensor.GPSState.GoodSignal -> recordingText
                }
            }
            RecordingState.Paused -> {
                pausedText
            }
        }
        // Applied after the table, so a missing sensor wins even when a state was reported.
        if (locationSensor == null) {
            status = missingGpsText
        }
        gpsStatusView.text = status
    }
}
