/*
 * Checks that GuideService posts its waypoint-count notification on each of three start paths: its
 * start action, a restart with a null intent, and the boot action that AppBootReceiver sends. A
 * single stored trip with one favourite waypoint makes the expected text the same each time. All
 * notifications are cancelled between phases, so each idleUntil only passes once the service has
 * posted again. Each phase builds a fresh service instance through Robolectric rather than reusing
 * the previous one.
 */
package com.valsara.audioguide.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.norrifen.ads.AdHostActivity;
import com.valsara.audioguide.GuidePrefs;
import com.valsara.geotrack.service.AppBootReceiver;
import com.valsara.geotrack.trip.bdd.TripBddManager;
import com.valsara.geotrack.trip.bdd.TripBddManagerKt;
import com.valsara.geotrack.trip.beans.TripRecord;
import com.valsara.geotrack.trip.beans.TripWaypoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A running guide (flagged in GuidePrefs) comes back when Android restarts its process and after a boot. */
@RunWith(RobolectricTestRunner.class)
public class GuideRestartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the text of the notification posted under id 315, or null while none is posted, so
     * the idleUntil polls can run before the service has posted anything.
     */
    private String notificationText() {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(315);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void aRunningGuideComesBackWhenAndroidRestartsItAndAfterABoot() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TripBddManager trips = TripBddManagerKt.getTripBddManager(app);
        TripRecord trip = new TripRecord(-1);
        trips.insertTrip(trip);
        // The waypoint is tied to the new trip through the trip's id and marked favourite, so the
        // count in the expected text is exactly this one waypoint.
        TripWaypoint bridge = new TripWaypoint(trip.getId(), 47.0, 8.0, 1_000L, 400);
        bridge.setFavorite(true);
        trips.insertWaypoint(bridge);
        String shown = "There are 1 waypoints with informations.";
        Robolectric.buildService(GuideService.class, new Intent(app, GuideService.class).setAction("com.valsara.audioguide.service.start")).create().startCommand(0, 1);
        AdHostActivity.idleUntil(() -> shown.equals(notificationText()));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // the process dies: Android creates the sticky service again and starts it without an intent
        notifications.cancelAll();
        // A null intent is what a sticky restart delivers. Besides reposting, the service must
        // still report itself running through GuidePrefs.
        Robolectric.buildService(GuideService.class, null).create().startCommand(0, 1);
        AdHostActivity.idleUntil(() -> shown.equals(notificationText()));
        assertTrue(GuidePrefs.INSTANCE.isRunning());

        // the phone boots: the boot receiver starts it with its boot action
        notifications.cancelAll();
        new AppBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver only asks for the service to start. Robolectric records that intent, and
        // the test reads it back here and delivers it to a new service by hand.
        Intent boot = shadowOf(app).getNextStartedService();
        assertEquals("com.valsara.audioguide.service.boot", boot.getAction());
        Robolectric.buildService(GuideService.class, boot).create().startCommand(0, 1);
        AdHostActivity.idleUntil(() -> shown.equals(notificationText()));
    }
}
