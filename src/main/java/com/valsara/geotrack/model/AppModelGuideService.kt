/*
 * Keeps the app's view of the audio guide service and starts or stops it through a bound
 * connection to GuideService. ensureState starts the guide by binding, or stops it by asking the
 * bound service to stopGuide. This object is handed to GuideBinding as its GuideControl, so start
 * and stop are the points where state changes. Each real change fires a GuideStateChanged event.
 * If the guide preferences say it is running when this object is built, the binding reconnects on
 * the main thread.
 */
package com.valsara.geotrack.model

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.os.IBinder
import com.valsara.audioguide.GuidePrefs
import com.valsara.audioguide.service.GuideControl
import com.valsara.audioguide.service.GuideService
import com.valsara.audioguide.service.GuideServiceController
import com.valsara.audioguide.service.GuideState
import com.valsara.cache.Event
import com.valsara.cache.EventParams
import com.valsara.geotrack.common.Assertions
import com.valsara.geotrack.service.BoundServiceConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AppModelGuideService(
	private val application: Application
) : GuideControl {
	
	/**
	 * The binding gets this object as its GuideControl, and its init block may already schedule a
	 * rebind.
	 */
	private val binding = GuideBinding(application, this)
	
	/**
	 * Active needs both a non-Stopped state and a bound target, so Running with no connection
	 * counts as inactive.
	 */
	private fun isActive(): Boolean {
		return state != GuideState.Stopped && binding.hasTarget()
	}
	
	fun unbind() {
		binding.unbind()
	}
	
	// GuideService
	
	var state: GuideState = GuideState.Stopped
		private set(state) {
			// Assigning the current value returns early, so GuideStateChanged fires only on real
			// transitions.
			if (field == state) return
			field = state
			Event.fire("GuideStateChanged", EventParams().add("GuideState", state))
		}
	
	override fun start() {
		// start is legal only from Stopped, so a second start throws.
		if (state != GuideState.Stopped) throw IllegalStateException("Service state is not 'Stopped'")
		state = GuideState.Running
	}
	
	fun ensureState(neededState: GuideState) {
		when(neededState) {
			GuideState.Running -> {
				val isRunning = isActive()
				// With assertions enabled a wrong state fails loudly, otherwise the request is ignored
				if (Assertions.isEnabled()) {
					if (isRunning) throw AssertionError("Service is running")
				} else if (isRunning) return
				// Only the binding happens here; state moves to Running later through start.
				binding.bind()
			}
			GuideState.Stopped -> {
				val isRunning = isActive()
				if (Assertions.isEnabled()) {
					if (!isRunning) throw AssertionError("No service running")
				} else if (!isRunning) return
				// A null service reference means no stop request is sent.
				binding.service?.stopGuide()
			}
			else -> {}
		}
	}
	
	override fun stop() {
		if (state == GuideState.Stopped) throw IllegalStateException("Service state is not 'Running'")
		// The connection is released before state becomes Stopped, so the event fires after
		// unbinding.
		binding.unbind()
		state = GuideState.Stopped
	}
	
	
	private class GuideBinding(application: Application, serviceNotification: GuideControl) :
		BoundServiceConnection<GuideService, GuideControl, GuideServiceController>(application, serviceNotification) {
		
		init {
			// Reconnects to a guide that the preferences record as still running.
			if (GuidePrefs.INSTANCE.isRunning()) {
				GlobalScope.launch(Dispatchers.Main) {
					bind()
				}
			}
		}
		
		override fun getServiceClass(): Class<out Service> {
			return GuideService::class.java
		}
		
		override fun onBindFailed() {
		
		}
		
		override fun onServiceConnected(name: ComponentName, service: IBinder) {
			super.onServiceConnected(name, service)
			BoundServiceConnection.notifyBoundGuide(application)
		}
	}
}
