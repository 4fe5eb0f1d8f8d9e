/*
 * When the process would crash while a trip or guide service is flagged as running, this code
 * restarts the app instead. The handler installs itself as the process-wide uncaught exception
 * handler and keeps the previous handler. On a crash with a running service, it schedules
 * MainActivity one second later, finishes the last tracked activity and kills the process. In all
 * other cases, or if scheduling fails, the previous handler takes over. The application calls
 * trackActivity for each created activity.
 */
package com.valsara.geotrack.application

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process
import com.valsara.audioguide.GuidePrefs
import com.valsara.geotrack.activity.MainActivity
import com.valsara.geotrack.trip.TripPrefs
import java.lang.Thread.UncaughtExceptionHandler
import java.lang.Thread.getDefaultUncaughtExceptionHandler
import java.lang.Thread.setDefaultUncaughtExceptionHandler
import java.lang.ref.WeakReference
import kotlin.system.exitProcess

// crash handler that can force an immediate restart if service needs to stay active
class CrashHandler(private val application: Application) : UncaughtExceptionHandler {
    /**
     * Read before this instance is installed, so it holds the handler that was there before.
     */
    private val defaultHandler: UncaughtExceptionHandler? = getDefaultUncaughtExceptionHandler()
    /**
     * Weak, so the handler never keeps an activity alive.
     */
    private var lastActivityRef: WeakReference<Activity> = WeakReference(null)
    private var handlingCrash = false

    init {
        // avoid nesting handlers
        if (defaultHandler !is CrashHandler) setDefaultUncaughtExceptionHandler(this)
    }

    fun trackActivity(activity: Activity) {
        lastActivityRef = WeakReference(activity)
    }

    override fun uncaughtException(thread: Thread, ex: Throwable) {
        // A second crash that arrives while one is being handled is ignored.
        if (handlingCrash) return
        handlingCrash = true
        val restart = TripPrefs.INSTANCE.isServiceRunning() || GuidePrefs.INSTANCE.isRunning()
        if (restart) {
            try {
                val intent = Intent(application, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK)
                val pendingIntent = PendingIntent.getActivity(application, 0, intent, 0)
                val alarmManager = application.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // RTC uses wall-clock time and does not wake the device; the launch is due 1000 ms
                // from now.
                alarmManager[AlarmManager.RTC, System.currentTimeMillis() + 1000] = pendingIntent
            } catch (ignore: Throwable) {
                // If the restart cannot be scheduled, the process is not killed and the previous
                // handler deals with the crash.
                defaultHandler?.uncaughtException(thread, ex)
                return
            }
        }
        if (restart) {
            // finish the last activity before the process is killed
            lastActivityRef.get()?.let { lastActivity ->
                if (!lastActivity.isFinishing) lastActivity.finish()
                lastActivityRef.clear()
            }
            // Kills the process; exitProcess(10) follows in case control still returns.
            Process.killProcess(Process.myPid())
            exitProcess(10)
        } else defaultHandler?.uncaughtException(thread, ex)

    }
}
