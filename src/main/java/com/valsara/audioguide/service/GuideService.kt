/*
 * Runs a foreground audio-guide service that follows the device location and shows a notification
 * for the guide. Intent actions reach onStartCommand, and handleCommand routes them to boot, start
 * or stop. Start registers a location listener, creates a GuideModel, posts notification 315 and
 * sets the running flag in GuidePrefs. Location fixes go to the model, and waypoints passed to
 * enqueuePoint are drained one at a time by a coroutine; a favourite waypoint becomes the
 * notification's current point. onCreate must run before any command, because it sets
 * mainActivityClass and the notification channel.
 */
package com.valsara.audioguide.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.valsara.audioguide.GuidePrefs
import com.valsara.audioguide.R
import com.valsara.audioguide.model.GuideModel
import com.valsara.geotrack.common.Assertions
import com.valsara.geotrack.common.geoid.GeoLocation
import com.valsara.geotrack.common.getMainActivityClass
import com.valsara.geotrack.common.notificationManager
import com.valsara.geotrack.sensor.LocationSensor
import com.valsara.geotrack.sensor.locationSensor
import com.valsara.geotrack.trip.beans.TripWaypoint
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

class GuideService : Service() {

    /**
     * Waypoints waiting to be drained. Each access locks the list itself, because enqueuePoint may
     * run on a caller's thread while the play coroutine runs on a background dispatcher.
     */
    private val playList = ArrayList<TripWaypoint>()

    private lateinit var mainActivityClass : Class<*>
    /**
     * Set by handleStart and cleared by stopGuide; updateNotification posts only while it is true.
     */
    private var running = false

    /**
     * Filled once in onCreate; stopGuide uses this field to detach the listener, while handleStart
     * reads the sensor again.
     */
    private var locationSensor : LocationSensor? = null
    /**
     * A null value means no drainer coroutine is active. The field is volatile because the
     * coroutine clears it from a background thread while other threads read it.
     */
    @Volatile
    private var playJob : Job? = null
    /**
     * The favourite waypoint most recently taken from the queue; buildNotification offers its Play
     * and Read actions.
     */
    private var currentPoint : TripWaypoint? = null

    private val binder = GuideServiceController(this)

    private var guideModel: GuideModel? = null

    /**
     * Decoded once, when the first notification is built; the !! makes a failed decode throw
     * there.
     */
    private val notifyIcon by lazy {
        BitmapFactory.decodeResource(resources, R.drawable.guide_notif_icon)!!
    }

    /**
     * Request code 1 keeps this PendingIntent apart from the content intent (0) and the note
     * intent (2). FLAG_UPDATE_CURRENT replaces the extra, so the intent always carries the latest
     * waypoint id.
     */
    private fun audioPendingIntent(waypointId: Long) : PendingIntent {
        with (this) {
            val notificationIntent = Intent(this, mainActivityClass)
            notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
            notificationIntent.action = "com.valsara.audioguide.service.audio"
            notificationIntent.putExtra("WaypointId", waypointId)
            return PendingIntent.getActivity(this, 1, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }

    /**
     * A null action comes through the boot path, as when the system restarts a sticky service with
     * a null intent. An unknown action throws only when assertions are enabled and is otherwise
     * ignored.
     */
    private fun handleCommand(command: String?) {
        when(command) {
            "com.valsara.audioguide.service.boot" -> handleBoot()
            "com.valsara.audioguide.service.start" -> handleStart()
            "com.valsara.audioguide.service.stop" -> {
                // Closes the notification shade, since the stop command arrives from the
                // notification's Stop action.
                sendCloseSystemDialogs()
                stopGuide()
            }
            null -> handleBoot()
            else -> if (Assertions.isEnabled()) {
                throw AssertionError("Illegal service command: $command")
            }
        }
    }

    private fun notePendingIntent(waypointId: Long): PendingIntent {
        with (this) {
            val notificationIntent = Intent(this, mainActivityClass)
            notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
            notificationIntent.action = "com.valsara.audioguide.service.note"
            notificationIntent.putExtra("WaypointId", waypointId)
            return PendingIntent.getActivity(this, 2, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }

    /**
     * The subtitle counts the model's waypoints: with 3 it reads "There are 3 waypoints with
     * informations.", and with 0 or no model it is empty. The Stop action is always added; Play
     * and Read are added only for a favourite current point that has audio or a note.
     */
    private fun buildNotification(): Notification {
        // Set up an instance of NotificationCompat.Builder
        with (this) {
            val resources = this.resources
            val waypointCount = guideModel?.getGuideWaypointCount() ?: 0
            val subtitle =
                if (waypointCount == 0) {
                    ""
                } else {
                    String.format(Locale.getDefault(),
                        "There are %d waypoints with informations.",
                        waypointCount)
                }
            // Use NotificationCompat.Builder() to set the default notification options
            val notificationIntent = Intent(this, mainActivityClass)
            notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
            val contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0)
            val builder = NotificationCompat.Builder(this, "GeoTrackGuideChannel")
                .setContentTitle(resources
                    .getString(R.string.notif_guide_title))
                .setTicker(resources
                    .getString(R.string.notif_guide_ticker))
                .setContentText(subtitle)
                .setSmallIcon(R.drawable.ic_action_audio_guide)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setLargeIcon(notifyIcon)
                .setVibrate(null)
                .setPriority(Notification.PRIORITY_LOW)
                .setSound(null, 0)
                .setDefaults(0)
                .addAction(R.drawable.ic_action_stop,
                    resources.getString(R.string.action_stop),
                    stopPendingIntent())

            // The waypoint's timestamp is what is passed as the waypoint id.
            currentPoint?.let { waypoint ->
                if (waypoint.isFavorite) {
                    if (waypoint.hasAudio()) {
                        builder.addAction(R.drawable.ic_action_mic, "Play",
                            audioPendingIntent(waypoint.timestamp))
                    }
                    if (waypoint.hasNote()) {
                        builder.addAction(R.drawable.ic_action_read, "Read",
                            notePendingIntent(waypoint.timestamp))
                    }
                }
            }

            // Builds the Notification object from the builder
            return builder.build()
        }
    }

    /**
     * The PendingIntent sends the stop action back to this service, where handleCommand calls
     * stopGuide.
     */
    private fun stopPendingIntent(): PendingIntent {
        return PendingIntent.getService(this, 0,
            Companion.createIntent(this, "com.valsara.audioguide.service.stop"),
            0)
    }

    private fun sendCloseSystemDialogs() {
        this.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
    }

    /**
     * Clears the persisted running flag first, so the isRunning guard in handleStart does not
     * reject a start after the process was restarted.
     */
    private fun handleBoot() {
        GuidePrefs.INSTANCE.stop()
        running = false
        handleStart()
    }

    /**
     * Does nothing when no location sensor is available. If GuidePrefs already reports running, or
     * a model already exists, it throws when assertions are enabled and otherwise returns quietly.
     * The model is created before startForeground so that the first notification can read its
     * waypoint count.
     */
    private fun handleStart() {
        val locationSensor = (this as Context).locationSensor
        if (locationSensor != null) {
            if (Assertions.isEnabled()) {
                if (GuidePrefs.INSTANCE.isRunning()) throw AssertionError("Service is flagged running")
            } else {
                if (GuidePrefs.INSTANCE.isRunning()) return
            }
            locationSensor.addListener(locationListener)
            if (Assertions.isEnabled()) {
                if (guideModel != null) throw AssertionError("Guide Model is not null")
            } else {
                if (guideModel != null) return
            }
            guideModel = GuideModel(this)
            running = true
            // 315 is the notification id that updateNotification also uses, so updates replace
            // this notification.
            startForeground(
                315, buildNotification())
            GuidePrefs.INSTANCE.start()
            binder.start()
        }
    }

    /**
     * sensorStarted makes start and stop idempotent, so repeated connect or disconnect callbacks
     * never start or stop updates twice.
     */
    private val locationListener = object : LocationSensor.Listener {
        var sensorStarted = false
        override fun onConnected() {
            val locationSensor = this@GuideService.locationSensor
            if (locationSensor != null) {
                if (!sensorStarted) {
                    locationSensor.startLocationUpdates()
                    sensorStarted = true
                }
            }
        }

        override fun onConnectionSuspended(cause: Int) {
        }

        override fun onDisconnected() {
            val locationSensor = this@GuideService.locationSensor
            if (locationSensor != null) {
                if (sensorStarted) {
                    locationSensor.stopLocationUpdates()
                    sensorStarted = false
                }
            }
        }

        override fun onGpsStateChanged(gpsState: LocationSensor.GPSState) {
        }

        // Updated location
        override fun onLocationChanged(gpsLocation: GeoLocation) {
            Assertions.check(guideModel != null, "Guide Model is null")
            guideModel?.newLocationU(gpsLocation)
            // When no drainer is active but waypoints are queued, a location fix restarts the
            // draining.
            if (playJob == null) {
                // check playlist
                if (!playList.isEmpty()) {
                    doPlaying()
                }
            }
        }
    }

    /**
     * The job is created LAZY and started only after it is stored in playJob. If it started at
     * once, the body could empty the queue and set playJob to null before launch returned; the
     * stored reference would then point at a finished job and block later drains.
     */
    private fun doPlaying() {
        if (playJob == null) {
            if (!playList.isEmpty()) {
                playJob = GlobalScope.launch(start = CoroutineStart.LAZY) {
                    while (true) {
                        val point = synchronized (playList) {
                            if (playList.isEmpty()) {
                                // playJob is cleared under the same lock that guards the queue. A
                                // point added after this sees null in enqueuePoint and starts a
                                // new drainer, so no point is left waiting.
                                playJob = null
                                null
                            } else {
                                playList.removeAt(0)
                            }
                        }
                        if (point == null) break
                        if (point.isFavorite) {
                            // The point becomes the notification's current one, which offers its
                            // Play and Read actions.
                            currentPoint = point
                            // Rebuilds and posts the notification on the main thread, so it shows
                            // the new current point's actions.
                            withContext(Dispatchers.Main) { updateNotification() }
                            if (point.hasNote()) {
                            }
                            if (point.hasAudio()) {
                            }
                        }
                    }
                }
                playJob?.start()
            }
        }
    }

    /**
     * The same controller is returned for every intent.
     */
    fun getBinder(intent: Intent?): GuideServiceController {
        return binder
    }

    fun enqueuePoint(point: TripWaypoint) {
        synchronized (playList) {
            playList.add(point)
        }
        // A drainer that is already running picks up the new point from the queue itself.
        if (playJob == null) {
            doPlaying()
        }
    }

    fun updateNotification() {
        if (running) {
            notificationManager.notify(
                315, buildNotification())
        }
    }

    /**
     * If GuidePrefs does not report running, it throws when assertions are enabled and otherwise
     * returns; a second stop is therefore ignored.
     */
    fun stopGuide() {
        if (Assertions.isEnabled()) {
            if (!GuidePrefs.INSTANCE.isRunning()) throw AssertionError("Service is not flagged running")
        } else {
            if (!GuidePrefs.INSTANCE.isRunning()) return
        }
        // Cleared first, so a notification update that is still pending does not post again after
        // teardown.
        running = false
        Assertions.check(guideModel != null, "Guide Model is null")
        guideModel?.shutdown()
        guideModel = null
        // The listener is called directly, so location updates stop and sensorStarted resets
        // before the listener is removed.
        locationListener.onDisconnected()
        locationSensor?.removeListener(locationListener)
        binder.stop()
        GuidePrefs.INSTANCE.stop()
        synchronized (playList) {
            playList.clear()
        }
        if (playJob != null) {
            // Cancelling matters only if the coroutine is suspended in withContext; the queue was
            // already cleared above, so its next pass would end anyway.
            playJob?.cancel()
            playJob = null
        }
        // Stop ourself
        stopForeground(true)
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return getBinder(intent)
    }

    override fun onCreate() {
        super.onCreate()
        locationSensor = (this as Context).locationSensor

        // Notification channels exist only from Android O; the id must match the one given to
        // NotificationCompat.Builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel.
            val name = "GeoTrack Guide Notification"
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel("GeoTrackGuideChannel",
                name, importance)
            val mNotificationManager = notificationManager
            // Register the notification channel.
            mNotificationManager.createNotificationChannel(mChannel)
        }
        mainActivityClass = getMainActivityClass()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handleCommand(intent?.action)
        // START_STICKY asks the system to recreate the service after it is killed, which delivers
        // a null intent that handleCommand sends through boot.
        return Service.START_STICKY
    }

    companion object {

        private fun createIntent(context: Context, action: String): Intent {
            // Builds an explicit intent to this service that carries the command as its action.
            return Intent(context, GuideService::class.java).setAction(action)
        }
    }

}
