/*
 * Drives the trips tab end to end under Robolectric. Two trips are recorded through TripsHost and
 * the main screen is started. The test then checks the order and figures of the rows, selection by
 * tap, renaming and deletion. Each step is checked against the list, the trip database, the map
 * view model and the files on disk. The steps build on one another, so they must run in this
 * order.
 */
package com.valsara.geotrack.activity;

import static com.valsara.geotrack.host.TripsHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateFormat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.norrifen.ads.AdHostActivity;
import com.valsara.geotrack.R;
import com.valsara.geotrack.activity.ads.MapFragment;
import com.valsara.geotrack.activity.ads.StatFragment;
import com.valsara.geotrack.activity.ads.TripsFragment;
import com.valsara.geotrack.maps.MapViewModel;
import com.valsara.geotrack.maps.google.GoogleMapTouchDetector;
import com.valsara.geotrack.trip.beans.TripRecord;
import com.valsara.geotrack.trip.beans.TripWaypoint;
import com.valsara.geotrack.trip.recorder.TripRecorder;
import com.valsara.geotrack.util.MapThumbUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The trips tab of the main screen, with trips recorded by the app's recorder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripsTabTest {
    @Test
    public void listsTripsNewestFirstAndTapSelectsRenameAndDeleteChangeListDbAndFiles() throws Exception {
        // The first call makes one segment of three fixes and no steps, so one waypoint. The
        // second call comes at least 2 ms later, because record sleeps first, so it gets the later
        // timestamp. It makes two segments of three fixes with 40 steps after each, so two
        // waypoints and 80 steps.
        TripRecord older = record("Older", 47.0, 0, 3);
        TripRecord newer = record("Newer", 46.0, 40, 3, 3);
        // The older trip is stored as unselected, so only the tap below can mark it pending.
        older.setPending(false);
        trips().updateTrip(older);
        long[] olderWaypoints = trips().getWaypointsOfTrip(older.getTimestamp());
        // The note and audio files of the older trip's waypoints each get one byte, so the delete
        // has media to remove. Their parent folders may not exist yet.
        List<File> media = new ArrayList<>();
        for (long id : olderWaypoints) {
            TripWaypoint waypoint = trips().getWaypoint(id);
            media.add(waypoint.getNoteFile());
            media.add(waypoint.getAudioFile());
        }
        for (File file : media) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[] {1});
        }

        MainActivity main = startMain();
        RecyclerView list = list(tab(main, TripsFragment.class));
        // list() lays the rows out again, so both trips have a child view, and index 0 is the
        // newer trip.
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Newer", text(row, R.id.tripName));
        assertEquals("Older", text(list.getChildAt(1), R.id.tripName));
        Date date = new Date(newer.getTimestamp2());
        assertEquals(DateFormat.getLongDateFormat(main).format(date) + " " + DateFormat.getTimeFormat(main).format(date), text(row, R.id.tripDate));
        // 10 s to the first fix, 6 fixes 20 s, then 40 s apart; the last steps 40 s after the last fix
        assertEquals("0:03:10", text(row, R.id.recordDuration));
        // The fixes run from latitude 46.000 to 46.005 at one longitude. Five gaps of 0.001
        // degree, about 111 m each, make about 0.56 km.
        assertEquals("0.56 km", text(row, R.id.distance));
        // The 40 steps are counted after each of the two segments.
        assertEquals("80 steps", text(row, R.id.steps));
        // The count matches the six fixes of the newer trip's two segments.
        assertEquals("6 points", text(row, R.id.nbWayPoint));
        Bitmap shown = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.mapThumb)).getDrawable()).getBitmap();
        // record draws a 6 by 4 thumbnail that is all blue, and the pixel (3, 2) lies inside it.
        assertEquals(Color.BLUE, shown.getPixel(3, 2));

        // A tap selects the older trip: stored, shown on the map, and its commands open
        ViewPager pager = main.findViewById(R.id.viewPager);
        // Index 2 is the trips page, the same order StartApp photographs.
        pager.setCurrentItem(2, false);
        View olderRow = list.getChildAt(1);
        View commands = olderRow.findViewById(R.id.tripCommand);
        // A closed command panel has height 1 before the tap.
        assertEquals(1, commands.getLayoutParams().height);
        olderRow.performClick();
        // the panel's animation at its end, as the frames after 400 ms draw it
        Animation opening = commands.getAnimation();
        // The test drives the animation by hand, from start time 0 to 400 ms, to apply the height
        // the panel ends at. That height must equal the first row's panel height.
        opening.setStartTime(0);
        opening.getTransformation(400, new Transformation());
        assertEquals(row.findViewById(R.id.tripCommand).getLayoutParams().height, commands.getLayoutParams().height);
        // Selection is the pending flag, which was false before the tap.
        assertTrue(trips().getTrip(older.getTimestamp()).isPending());
        MapViewModel map = ViewModelProviders.of(tab(main, MapFragment.class)).get(MapViewModel.class);
        // The map tab loads the selected trip in the background, so the test waits until the view
        // model holds it.
        AdHostActivity.idleUntil(() -> map.getTripMap(older.getTimestamp()) != null);
        // back on the map tab, the camera shows it
        pager.setCurrentItem(0, false);
        // Gives the camera time to move after the tab switch.
        AdHostActivity.idleFor(500);
        LatLng camera = ((GoogleMapTouchDetector) main.findViewById(R.id.mapGoogle)).map.getCameraPosition().target;
        // The older trip's fixes run from 47.000 to 47.002 at longitude 8.0, so their centre is
        // 47.001, 8.0.
        assertEquals(47.001, camera.latitude, 1e-3);
        assertEquals(8.0, camera.longitude, 1e-3);

        // Rename: trimmed, stored, shown in both tabs
        row.findViewById(R.id.editTrip).performClick();
        ((EditText) dialog().findViewById(R.id.editTripName)).setText("  Lake walk \n");
        press(R.id.positive_button);
        // The text "  Lake walk \n" typed in the dialog is stored without its surrounding spaces
        // and newline.
        assertEquals("Lake walk", trips().getTrip(newer.getTimestamp()).getName());
        assertEquals("Lake walk", text(row(list(tab(main, TripsFragment.class)), "Lake walk"), R.id.tripName));
        // row() throws when no row carries the name, so this line checks the stats tab's list.
        row(list(tab(main, StatFragment.class)), "Lake walk");

        // Delete with "don't ask again": the row, the DB rows, the trip file, its thumb and its waypoints' media go
        row(list, "Older").findViewById(R.id.delTrip).performClick();
        assertEquals("Delete the trip \"Older\"?", dialogText(R.id.content_text));
        // The box is checked before the positive button, so the choice goes with this
        // confirmation.
        press(R.id.dont_ask_again_chk);
        press(R.id.positive_button);
        // The deletion ends in the background, and the extra idle lets the list refresh.
        AdHostActivity.idleUntil(() -> trips().getTrip(older.getTimestamp()) == null);
        AdHostActivity.idleFor(500);
        assertEquals(1, list(tab(main, TripsFragment.class)).getAdapter().getItemCount());
        assertEquals(0, trips().getWaypointsOfTrip(older.getTimestamp()).length);
        assertFalse(TripRecorder.TripFiles.tripFile(older.getTimestamp()).exists());
        assertFalse(MapThumbUtils.INSTANCE.getThumbFile(older.getTimestamp()).exists());
        // The assertion message is the path of any media file left behind.
        for (File file : media) assertFalse(file.toString(), file.exists());
        AdHostActivity.idleUntil(() -> map.getTripMap(older.getTimestamp()) == null);
        // The next delete asks no more
        Object confirm = dialog();
        row(list(tab(main, TripsFragment.class)), "Lake walk").findViewById(R.id.delTrip).performClick();
        AdHostActivity.idleUntil(() -> trips().getTrip(newer.getTimestamp()) == null);
        assertTrue(confirm == dialog());
        assertEquals(0, list(tab(main, TripsFragment.class)).getAdapter().getItemCount());
    }
}
