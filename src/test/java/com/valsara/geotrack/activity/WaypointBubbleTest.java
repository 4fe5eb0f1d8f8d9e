/*
 * Checks a waypoint's bubble on the Google map tab by touching the map container as a finger
 * would. The test records a selected trip with one waypoint and starts the main screen over it. It
 * stores the container, its map and the waypoint's marker in fields, which the touch helpers read,
 * so the helpers work only after that setup. A short press opens the bubble, and a long press
 * opens the note editor and then the audio recorder. The bubble's read and listen buttons then
 * open a read-only note viewer and a player.
 */
package com.valsara.geotrack.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Point;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.norrifen.audio.AudioRecorder;
import com.norrifen.editor.EditorView;
import com.valsara.geotrack.R;
import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.common.geoid.GeoLocation;
import com.valsara.geotrack.maps.MapPreferences;
import com.valsara.geotrack.maps.MapPreferencesKt;
import com.valsara.geotrack.maps.google.GoogleMapTouchDetector;
import com.valsara.geotrack.maps.widgets.WayPointInfo;
import com.valsara.geotrack.trip.bdd.TripBddManager;
import com.valsara.geotrack.trip.bdd.TripBddManagerKt;
import com.valsara.geotrack.trip.beans.TripRecord;
import com.valsara.geotrack.trip.beans.TripWaypoint;
import com.valsara.geotrack.trip.recorder.TripRecorder;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * A selected trip's waypoint on the map tab (the Google map, the default source): a tap opens its
 * bubble, whose buttons get their touches through GoogleMapTouchDetector; a long press edits its
 * note and records its audio.
 */
@RunWith(RobolectricTestRunner.class)
public class WaypointBubbleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the test once the main screen is up; every touch helper dispatches through it.
     */
    private GoogleMapTouchDetector container;
    private GoogleMap map;
    /**
     * Holds the last marker whose tag is a TripWaypoint.
     */
    private Marker marker;

    /**
     * Runs the main looper's tasks that fall due within that much virtual time, so delayed work
     * such as long-press detection fires.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void touch(int action, long down, float x, float y) {
        // Both halves of a press share the same down time, which ties the up to its down. Each
        // event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        container.dispatchTouchEvent(event);
        event.recycle();
    }

    private void press(float x, float y, long millis) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        // The time held down decides between a tap (50 ms) and a long press (1000 ms).
        idle(millis);
        touch(MotionEvent.ACTION_UP, down, x, y);
        // Lets the work the press started run.
        idle(100);
    }

    /** On the marker's icon, just above the point it stands on. */
    private void pressMarker(long millis) {
        Point at = map.getProjection().toScreenLocation(marker.getPosition());
        press(at.x, at.y - 5, millis);
    }

    /** A button of the bubble, where the map draws the bubble over its marker. */
    private void tapInBubble(int id) {
        View bubble = map.getInfoWindow();
        View button = bubble.findViewById(id);
        float x = button.getWidth() / 2f;
        float y = button.getHeight() / 2f;
        // Adds the left and top of the button and of each parent below the bubble root. The sum is
        // the button's centre in bubble coordinates.
        for (View v = button; v != bubble; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        Point at = map.getProjection().toScreenLocation(marker.getPosition());
        // The bubble sits centred over the marker's point with its bottom on it, shifted by
        // WayPointInfo's offsets. For example, a button centre at (20, 10) in a 200 by 100 bubble
        // over a marker at (240, 400), with zero offsets, is pressed at (160, 310).
        press(x + at.x - bubble.getWidth() / 2f + WayPointInfo.offsets.getOffsetX(), y + at.y - bubble.getHeight() + WayPointInfo.offsets.getOffsetY(), 50);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Dialog dialog(String title) {
        // The latest dialog must be showing and carry the expected title, or the test fails here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, text(dialog.getWindow().getDecorView(), com.norrifen.smartalert.R.id.title_text));
        return dialog;
    }

    private static void button(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Gives the work that follows the click 100 ms on the main looper.
        idle(100);
    }

    @Test
    public void theBubbleShowsTheWaypointAndOpensItsNoteAndAudio() throws Exception {
        // a recorded, selected trip with a waypoint, the camera over it
        AppContextHolder.companion.getOrCreate(app);
        TripBddManager trips = TripBddManagerKt.getTripBddManager(app);
        // The fixes start ten minutes back, 20 s apart, at latitudes 47.000, 47.001 and 47.002.
        long t0 = System.currentTimeMillis() - 600_000;
        TripRecorder recorder = new TripRecorder(true, false);
        recorder.startTripLocal();
        long tripId = recorder.getTripId();
        recorder.markStationary();
        for (int i = 0; i < 3; i++) recorder.addLocation(new GeoLocation(47.000 + 0.001 * i, 8.0, t0 + 20_000L * i, 400));
        recorder.endTripLocal();
        TripRecord record = trips.getTrip(tripId);
        // Pending marks the trip as selected, so the map shows it with its waypoint.
        record.setPending(true);
        trips.updateTrip(record);
        // The waypoint sits on the second fix: 47.001, at t0 + 20 s.
        TripWaypoint waypoint = new TripWaypoint(tripId, 47.001, 8.0, t0 + 20_000L, 400.0);
        trips.insertWaypoint(waypoint);
        MapPreferences preferences = MapPreferencesKt.mapPreferences(app);
        // The saved camera is centred on the waypoint at zoom 15, so the marker is on screen when
        // the map opens.
        preferences.setMapLatitude(47.001f);
        preferences.setMapLongitude(8.0f);
        preferences.setMapZoom(15f);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the map tab load the trip and place its markers.
        idle(1000);
        container = main.findViewById(R.id.mapGoogle);
        map = container.map;
        for (Marker m : map.getMarkers()) if (m.getTag() instanceof TripWaypoint) marker = m;

        // tap: the bubble with the name, position and elevation; no note or audio buttons yet
        pressMarker(50);
        assertTrue(marker.isInfoWindowShown());
        View bubble = map.getInfoWindow();
        assertEquals(waypoint.getName(), text(bubble, R.id.name));
        assertEquals("47.00100° N", text(bubble, R.id.latitude));
        assertEquals("8.00000° E", text(bubble, R.id.longitude));
        assertEquals("352 m", text(bubble, R.id.elevation));
        // the position line is a debug build's
        assertEquals(View.GONE, bubble.findViewById(R.id.extras).getVisibility());
        // The read and listen buttons stay hidden while the waypoint has no note or audio file.
        assertEquals(View.GONE, bubble.findViewById(R.id.read).getVisibility());
        assertEquals(View.GONE, bubble.findViewById(R.id.listen).getVisibility());

        // long press: the note in edit mode, saved with OK; then the audio recorder
        pressMarker(1000);
        Dialog editor = dialog("Edit the waypoint note");
        // The editor's text field is the EditorView's first child, and being enabled means edit
        // mode.
        EditText note = (EditText) ((EditorView) editor.findViewById(R.id.notepad)).getChildAt(0);
        assertTrue(note.isEnabled());
        note.getText().append("Bench by the lake");
        button(editor, com.norrifen.smartalert.R.id.positive_button);
        // Saving writes the note file, which is compared after trimming the whitespace around it.
        assertEquals("Bench by the lake", new String(Files.readAllBytes(waypoint.getNoteFile().toPath())).trim());
        Dialog recording = dialog("Record the waypoint audio");
        // The permission is granted only now, before the recording dialog's OK starts the
        // recorder.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        button(recording, com.norrifen.smartalert.R.id.positive_button);
        AudioRecorder audio = AudioRecorder.Companion.getInstance();
        MapTabRecordingTest.waitFor(audio::isRecording);
        // The recorder's MediaRecorder is read by reflection to check where its sound is written.
        ShadowMediaRecorder device = shadowOf((MediaRecorder) ReflectionHelpers.getField(audio, "recorder"));
        assertEquals(waypoint.getAudioFile().getPath(), device.getOutputPath());
        // The same button stops the recording and closes the dialog.
        button(recording, com.norrifen.smartalert.R.id.positive_button);
        MapTabRecordingTest.waitFor(() -> !audio.isRecording());
        assertFalse(recording.isShowing());
        // Robolectric's recorder writes no sound: the file a device would have written
        Files.write(waypoint.getAudioFile().toPath(), new byte[] {0});
        // The player is told the file lasts 2000 ms with no preparation delay, so playback can run
        // to its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(waypoint.getAudioFile())), new ShadowMediaPlayer.MediaInfo(2000, 0));

        // the bubble again: its note opens read-only, its audio plays to the end
        pressMarker(50);
        bubble = map.getInfoWindow();
        assertEquals(View.VISIBLE, bubble.findViewById(R.id.read).getVisibility());
        assertEquals(View.VISIBLE, bubble.findViewById(R.id.listen).getVisibility());
        tapInBubble(R.id.read);
        Dialog viewer = dialog("Waypoint note");
        EditText shown = (EditText) ((EditorView) viewer.findViewById(R.id.notepad)).getChildAt(0);
        // The note's text is awaited rather than read at once, because it may fill in after the
        // dialog opens.
        MapTabRecordingTest.waitFor(() -> shown.getText().toString().trim().equals("Bench by the lake"));
        // A disabled field means the viewer is read-only.
        assertFalse(shown.isEnabled());
        button(viewer, com.norrifen.smartalert.R.id.positive_button);
        assertFalse(viewer.isShowing());

        tapInBubble(R.id.listen);
        Dialog player = dialog("Waypoint audio");
        ProgressBar progress = player.findViewById(R.id.progressBar);
        // Each check advances the looper by 100 ms. The bar's maximum must equal the 2000 ms
        // duration, and its progress must have moved.
        MapTabRecordingTest.waitFor(() -> { idle(100); return progress.getMax() == 2000 && progress.getProgress() > 0; });
        // The player closes itself when playback ends.
        MapTabRecordingTest.waitFor(() -> { idle(100); return !player.isShowing(); });

        // back closes the bubble first
        main.onBackPressed();
        // Back closes the shown bubble and leaves the activity running.
        assertFalse(marker.isInfoWindowShown());
        assertFalse(main.isFinishing());
    }
}
