/*
 * Exercises the app's CrashHandler under Robolectric. A private helper throws an exception into a
 * given handler while a security manager turns any System.exit into a SecurityException, then
 * removes that manager. The first crash happens with the recording flag set and the recording
 * service bound. It must exit with status 10, leave a restart alarm for MainActivity and finish
 * the main screen. A second crash, with the flag cleared, must do neither.
 */
package com.valsara.geotrack.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.valsara.geotrack.activity.MainActivity;
import com.valsara.geotrack.trip.TripPrefs;

import java.security.Permission;

import com.valsara.geotrack.host.BoundServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** A crash while recording schedules the main screen's restart and ends the process; otherwise it is passed on. */
@RunWith(RobolectricTestRunner.class)
public class CrashRestartTest {
    /** Stands for the process's end: System.exit throws instead (the test JVM must live on). */
    @SuppressWarnings("removal")
    private static void crash(Thread.UncaughtExceptionHandler handler) {
        // Every permission passes, so only the exit check changes behaviour.
        SecurityManager exitGuard = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(exitGuard);
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } finally {
            // The manager is removed even when the handler throws, so later code can exit
            // normally.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void crashWhileRecordingSchedulesTheRestart() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The application installs it as the default handler when it starts.
        assertTrue(handler instanceof CrashHandler);

        TripPrefs.INSTANCE.setServiceRunning(true);
        BoundServices.recordingService(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {
            crash(handler);
            fail("the process should end");
        } catch (SecurityException end) {
            assertEquals("exit 10", end.getMessage());
        }
        // This is the only alarm expected. RTC means it is set on wall-clock time and does not
        // wake the device.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(main.isFinishing());

        // not recording: passed on to the previous handler, nothing more scheduled, no exit
        alarms.cancel(alarm.operation);
        TripPrefs.INSTANCE.setServiceRunning(false);
        // No SecurityException escapes here, so no exit was requested.
        crash(new CrashHandler(app));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
