/*
 * Exercises the debug build's audio guide end to end. setUp grants location permissions, enables
 * GPS and records a trip. The test then adds waypoints with note and audio files, binds the
 * recording and guide services, opens MainActivity and clicks the map tab's guide button to obtain
 * the start intent, which it delivers to the bound service's controller. GPS fixes are simulated
 * through fix(), which moves both the looper clock and the fix time forward so each fix is
 * accepted. The actions of notification 315 are then checked and opened in fresh MainActivity
 * instances, and the Stop action ends the run.
 */
package com.valsara.audioguide.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.norrifen.ads.AdHostActivity;
import com.norrifen.editor.EditorView;
import com.valsara.audioguide.GuidePrefs;
import com.valsara.geotrack.R;
import com.valsara.geotrack.activity.MainActivity;
import com.valsara.geotrack.activity.widget.AudioGuideButton;
import com.valsara.geotrack.application.AppApplication;
import com.valsara.geotrack.host.BoundServices;
import com.valsara.geotrack.host.DebugBuild;
import com.valsara.geotrack.trip.bdd.TripBddManager;
import com.valsara.geotrack.trip.bdd.TripBddManagerKt;
import com.valsara.geotrack.trip.beans.TripRecord;
import com.valsara.geotrack.trip.beans.TripWaypoint;
import com.valsara.geotrack.trip.recorder.TripRecorder;
import com.valsara.geotrack.common.geoid.GeoLocation;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio guide of the debug build (the map tab offers it there only): GuideService started from
 * the map tab's button and by Android with its intent actions, fed GPS fixes by the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DebugBuild.class, instrumentedPackages = "com.valsara.geotrack.common.Assertions")
public class GuideServiceTest {
    private Application app;
    private LocationManager locationManager;
    private TripBddManager trips;
    /**
     * Id of the trip recorded in setUp; the first waypoints are attached to it.
     */
    private long trip;
    /**
     * Starts at wall-clock time and is moved 20 s forward by each fix.
     */
    private long fixTime = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        trips = TripBddManagerKt.getTripBddManager(app);
        trip = recordTrip();
    }

    /** A trip of one fix recorded by the app's recorder; ids are creation times. */
    private static long recordTrip() throws Exception {
        // Two trips are recorded in the main test; the 2 ms sleep keeps their creation-time ids
        // distinct.
        Thread.sleep(2);
        TripRecorder recorder = new TripRecorder(true, false);
        recorder.startTripLocal();
        long id = recorder.getTripId();
        // The single fix goes between the stationary and moving marks. endTripLocal then closes
        // the trip, and the id read before it is returned.
        recorder.markStationary();
        recorder.addLocation(new GeoLocation(47.0, 8.0, System.currentTimeMillis(), 400));
        recorder.markMoving();
        recorder.endTripLocal();
        return id;
    }

    /**
     * Stores a waypoint at the given latitude and longitude 8.0, with the note text "Old bridge"
     * and a 16-byte audio file. The audio directory is created first because Files.write does not
     * create missing parent directories.
     */
    private TripWaypoint waypoint(long tripId, double latitude, boolean favourite) throws IOException {
        TripWaypoint w = new TripWaypoint(tripId, latitude, 8.0, System.currentTimeMillis(), 400);
        w.setFavorite(favourite);
        trips.insertWaypoint(w);
        Files.write(w.getNoteFile().toPath(), "Old bridge".getBytes());
        w.getAudioFile().getParentFile().mkdirs();
        // The audio bytes are all zero; the playback step registers the file's duration with
        // ShadowMediaPlayer instead.
        Files.write(w.getAudioFile().toPath(), new byte[16]);
        return w;
    }

    private void fix(double latitude) {
        // the location request asks for fixes at least 3 s apart
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(8.0);
        l.setAccuracy(5f);
        // a fix replaces the last one when 15 s newer
        fixTime += 20_000;
        l.setTime(fixTime);
        // The elapsed-realtime stamp comes from SystemClock, which Robolectric moves forward with
        // the looper, so the fix is also current on that clock.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(l);
        // Runs the location callbacks that simulateLocation posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(315);
    }

    /**
     * An explicit intent for GuideService carrying one of its action strings.
     */
    private static Intent action(Context context, String name) {
        return new Intent(context, GuideService.class).setAction(name);
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void guideStartedFromTheMapTabCountsItsWaypointsQueuesTheOneBesideAFixWhoseNoteAndAudioItsNotificationOpensAndStopsFromIt() throws Exception {
        // Trace of the expected count of 2: the waypoints at 47.0 and 47.01 are favourites of the
        // setUp trip; the one at 47.02 is not a favourite; the favourite at 47.03 belongs to a
        // second trip whose pending flag is cleared.
        TripWaypoint bridge = waypoint(trip, 47.0, true);
        waypoint(trip, 47.01, true);
        waypoint(trip, 47.02, false);
        TripRecord other = trips.getTrip(recordTrip());
        other.setPending(false);
        trips.updateTrip(other);
        waypoint(other.getId(), 47.03, true);
        BoundServices.recordingService(app);
        // The guide service's controller is kept, so the start and Stop intents reach the same
        // service instance that the activity binds.
        ServiceController<GuideService> service = BoundServices.guideService(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // the map tab's guide button binds the service, which is then started with its start action
        AudioGuideButton button = main.findViewById(R.id.audioGuide);
        // shown once the selected trips' guide waypoints are counted
        AdHostActivity.idleUntil(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().dismiss();
        Intent started;
        // Skips started intents that have no action or that target another class, until the guide
        // service's own intent is found.
        do started = shadowOf(app).getNextStartedService(); while (started.getAction() == null || !GuideService.class.getName().equals(started.getComponent().getClassName()));
        assertEquals("com.valsara.audioguide.service.start", started.getAction());
        service.withIntent(started).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GuidePrefs.INSTANCE.isRunning());
        assertEquals(GuideState.Running, AppApplication.Companion.tripController().getGuideState());
        AdHostActivity.idleUntil(() -> "There are 2 waypoints with informations.".equals(text(notification())));
        // Before any waypoint is queued, the notification carries a single action; later that
        // action is Stop, at index 0.
        assertEquals(1, notification().actions.length);

        // a fix 550 m from the nearest favourite waypoint queues nothing
        fix(47.005);
        // Real time and a looper idle give any work triggered by the fix the chance to post; the
        // action count must still be 1.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notification().actions.length);

        // a fix 3 m from one queues it: the notification offers its audio and its note
        fix(47.00003);
        AdHostActivity.idleUntil(() -> notification().actions.length == 3);
        assertEquals("Play", notification().actions[1].title.toString());
        assertEquals("Read", notification().actions[2].title.toString());
        // getSavedIntent unwraps the PendingIntent. The Read intent opens MainActivity with the
        // note action and the waypoint's id under "WaypointId".
        Intent read = shadowOf(notification().actions[2].actionIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("com.valsara.audioguide.service.note", read.getAction());
        assertEquals(bridge.getId(), read.getLongExtra("WaypointId", -1));
        // Read shows the waypoint's note read-only, Play plays its audio, as the waypoint bubble does
        Robolectric.buildActivity(MainActivity.class, read).setup();
        AdHostActivity.idleUntil(() -> {
            View notepad = ShadowDialog.getLatestDialog().findViewById(R.id.notepad);
            // The editor's first child is an EditText; its trimmed text must equal the note file's
            // content.
            return notepad != null && ((EditText) ((EditorView) notepad).getChildAt(0)).getText().toString().trim().equals("Old bridge");
        });
        // A disabled field is how the read-only note is checked.
        assertFalse(((EditorView) ShadowDialog.getLatestDialog().findViewById(R.id.notepad)).getChildAt(0).isEnabled());
        // The audio file is registered with ShadowMediaPlayer with a 2000 ms duration and no
        // preparation delay. The progress bar's max of 2000 and a progress above 0 then show that
        // the file is playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(bridge.getAudioFile())), new ShadowMediaPlayer.MediaInfo(2000, 0));
        Robolectric.buildActivity(MainActivity.class, shadowOf(notification().actions[1].actionIntent).getSavedIntent()).setup();
        AdHostActivity.idleUntil(() -> {
            ProgressBar progress = ShadowDialog.getLatestDialog().findViewById(R.id.progressBar);
            return progress != null && progress.getMax() == 2000 && progress.getProgress() > 0;
        });

        // the notification's Stop action
        Intent stop = shadowOf(notification().actions[0].actionIntent).getSavedIntent();
        // Start id 2 continues the same service. Stop clears the running flag, makes the service
        // stop itself and sets the controller's guide state to Stopped.
        service.withIntent(stop).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GuidePrefs.INSTANCE.isRunning());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(GuideState.Stopped, AppApplication.Companion.tripController().getGuideState());
    }
}
