/*
 * Mirrors the trip recording service's state for the app: RecordingService reports through the
 * RecordingCallback methods and is driven by ensureState. Two fields must change together.
 * tripRecord holds the current trip, and recordingState is Stopped, Paused or Running. A trip
 * begins through onRecordUpdated or onRecordState, which set the record first and then the state.
 * onStop adds the trip's figures to the rating totals, clears the record, unbinds and marks
 * Stopped. State changes fire RecordStateChanged, location updates fire RecLoc and errors fire
 * ServiceError.
 */
package com.valsara.geotrack.model

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.os.IBinder
import com.valsara.cache.Event
import com.valsara.cache.EventParams
import com.valsara.geotrack.util.MapThumbUtils
import com.valsara.geotrack.util.RatingTracker
import com.valsara.geotrack.common.Assertions
import com.valsara.geotrack.common.geoid.GeoLocation
import com.valsara.geotrack.service.BoundServiceConnection
import com.valsara.geotrack.service.RecordingCallback
import com.valsara.geotrack.service.RecordingController
import com.valsara.geotrack.service.RecordingService
import com.valsara.geotrack.trip.RecordingState
import com.valsara.geotrack.trip.TripPrefs
import com.valsara.geotrack.trip.beans.TripRecord
import com.norrifen.threads.waitForCondition
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AppModelRecordingService(
	private val application: Application,
	private val waypointCreator: Refreshable
) : RecordingCallback {
	
	private val binding = RecordingBinding(application, this)
	
	@Volatile
	var tripRecord: TripRecord? = null
		/**
		 * Setting and clearing must alternate. A record can be set only when none is held and
		 * cleared only when one is held, or the setter throws. Either way, a thumbnail file for
		 * that record's timestamp is deleted if it exists. Example: setting a record with
		 * timestamp T removes any leftover thumbnail for T.
		 */
		private set(value) {
			val thumbFile: File
			if (value != null) {
				if (field != null) throw IllegalStateException("Recording record is set")
				field = value
				thumbFile = MapThumbUtils.getThumbFile(value.timestamp)
				if (!thumbFile.exists()) return
			} else {
				val record = field ?: throw IllegalStateException("Recording record is null")
				field = null
				thumbFile = MapThumbUtils.getThumbFile(record.timestamp)
				if (!thumbFile.exists()) return
			}
			thumbFile.delete()
		}
	
	var recordingState: RecordingState = RecordingState.Stopped
		private set(state) {
			if (field == state) return
			field = state
			// The event carries the current tripRecord. Callers set the record before the state,
			// so a start event includes the new record. onStop clears it first, so the Stopped
			// event carries null.
			Event.fire("RecordStateChanged", EventParams()
				.add("RecordState", state)
				.add("TripRecord", tripRecord)
			)
		}
	
	private fun isRecording(): Boolean {
		// Paused counts as recording as long as the service is still bound.
		return recordingState != RecordingState.Stopped && binding.hasTarget()
	}
	
	fun isTripActive(): Boolean {
		// This checks only the connection and the record, not recordingState.
		return binding.target != null && tripRecord != null
	}
	
	fun getTripId(): Long {
		// The record's timestamp serves as the trip id, and -1 means no trip.
		return tripRecord?.timestamp ?: -1
	}
	
	fun unbind() {
		binding.unbind()
	}
	
	override fun onError(error: String) {
		Event.fire("ServiceError", EventParams().add("errMsg", error))
	}
	
	override fun onStateChanged(state: RecordingState) {
		// Only Paused or Running are accepted here, and Stopped is reached only through onStop.
		if (state != RecordingState.Paused && state != RecordingState.Running) throw IllegalStateException("State should be Paused or Running")
		recordingState = state
	}
	
	override fun onRecordUpdated(record: TripRecord) {
		// A new trip is accepted only from a clean stopped state with no record.
		if (tripRecord != null) throw IllegalStateException("Service already started")
		if (recordingState != RecordingState.Stopped) throw IllegalStateException("Service state is not 'Stopped'")
		tripRecord = record
		// Setting the record before the state means the Running event includes it; the recording
		// count goes up afterwards.
		onStateChanged(RecordingState.Running)
		RatingTracker.INSTANCE.incrementRecordingCount()
	}
	
	override fun onLocation(location: GeoLocation?) {
		Event.fire("RecLoc", EventParams().add("location", location))
	}
	
	override fun onNotifyUpdate() {
		waypointCreator.refresh()
	}
	
	override fun onRecordState(record: TripRecord, state: RecordingState) {
		// Takes over an existing trip with whatever state the service reports, such as Paused,
		// under the same clean-state rules as a new trip.
		if (tripRecord != null) throw IllegalStateException("trip record already set")
		if (recordingState != RecordingState.Stopped) throw IllegalStateException("Recording state already set")
		tripRecord = record
		onStateChanged(state)
	}
	
	override fun onStop() {
		if (tripRecord == null) throw IllegalStateException("Service already stopped")
		if (recordingState == RecordingState.Stopped) throw IllegalStateException("Illegale service state")
		// The local reference keeps the record's figures readable after tripRecord is cleared.
		// Clearing it also deletes that trip's thumbnail before unbinding and the final Stopped
		// event.
		val record = tripRecord
		if (record != null) {
			RatingTracker.INSTANCE.addRecordedDuration(record.duration)
			RatingTracker.INSTANCE.addRecordedDistance(record.speed)
			RatingTracker.INSTANCE.addRecordedStep(record.calories)
			tripRecord = null
			binding.unbind()
			recordingState = RecordingState.Stopped
		}
	}
	
	// Recording Service
	
	fun ensureState(neededState: RecordingState) {
		when(neededState) {
			RecordingState.Running -> {
				// If the service is already recording, the request goes to it as a toggle, and a
				// null service returns. If it is not recording, binding starts the service.
				if (isRecording()) binding.service?.toggleRecording() ?: return
				else binding.bind()
			}
			RecordingState.Paused -> {
				val isRecording = isRecording()
				// With assertions enabled a wrong state fails loudly, otherwise the request is ignored
				if (Assertions.isEnabled()) {
					if (!isRecording) throw AssertionError("No service running")
				} else if (!isRecording) return
				// Pausing goes out as the same toggle call, and a null service reference returns
				// without sending.
				binding.service?.toggleRecording() ?: return
			}
			RecordingState.Stopped -> {
				val isRecording = isRecording()
				if (Assertions.isEnabled()) {
					if (!isRecording) throw AssertionError("No service running")
				} else if (!isRecording) return
				// A null service reference means no stop request is sent.
				binding.service?.stopRecording()
			}
			else -> {}
		}
	}
	
	private class RecordingBinding(application: Application, serviceNotification: RecordingCallback) :
		BoundServiceConnection<RecordingService, RecordingCallback, RecordingController>(application, serviceNotification) {
		
		init {
			if (TripPrefs.INSTANCE.isServiceRunning()) {
				GlobalScope.launch(Dispatchers.Main) {
					bind()
					// Waits up to 5000 for the connection to produce a target. Only then does it
					// ask the service to rebind its controller; if the wait runs out, nothing more
					// happens.
					if (waitForCondition(5000) { target != null }) {
						service!!.rebindController()
					}
				}
			}
		}
		
		override fun getServiceClass(): Class<out Service> {
			return RecordingService::class.java
		}
		
		override fun onBindFailed() {
		
		}
		
		override fun onServiceConnected(name: ComponentName, service: IBinder) {
			super.onServiceConnected(name, service)
			BoundServiceConnection.notifyBoundRecording(application)
		}
	}
}
