package com.valsara.geotrack.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norrifen.ads.AdHostActivity;
import com.valsara.geotrack.R;
import com.valsara.geotrack.activity.MainActivity;
import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.common.geoid.GeoLocation;
import com.valsara.geotrack.trip.bdd.TripBddManager;
import com.valsara.geotrack.trip.bdd.TripBddManagerKt;
import com.valsara.geotrack.trip.beans.TripRecord;
import com.valsara.geotrack.trip.beans.TripWaypoint;
import com.valsara.geotrack.trip.recorder.TripListener;
import com.valsara.geotrack.trip.recorder.TripReader;
import com.valsara.geotrack.trip.recorder.TripRecorder;
import com.valsara.geotrack.util.MapThumbUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** What the trips, stats, export and import tests share: trips recorded by the app's recorder, the main screen and its tabs. */
public final class TripsHost {
    private TripsHost() {
    }

    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.companion.getOrCreate(app);
        return app;
    }

    public static TripBddManager trips() {
        return TripBddManagerKt.getTripBddManager(app());
    }

    /**
     * Records a trip as the recording service does: a first fix 10 s after the start, then a
     * segment of {@code segments[s]} fixes 0.001 degree of latitude and 20 s * (s + 1) apart
     * (altitudes 400, 410, 420, 430, 400...), then {@code steps} counted and a waypoint on the
     * segment's last fix; and a blue map thumbnail.
     */
    public static TripRecord record(String name, double lat, int steps, int... segments) throws Exception {
        Thread.sleep(2);
        TripRecorder recorder = new TripRecorder(true, false);
        recorder.startTripLocal();
        long id = recorder.getTripId();
        long t = recorder.getCurrentTrip().getTimestamp2() + 10_000L;
        int n = 0;
        for (int s = 0; s < segments.length; s++) {
            recorder.markStationary();
            GeoLocation last = null;
            for (int i = 0; i < segments[s]; i++, n++, t += 20_000L * (s + 1)) {
                last = new GeoLocation(lat + 0.001 * n, 8.0, t, 400 + 10 * (n % 4));
                recorder.addLocation(last);
            }
            recorder.markMoving();
            if (steps > 0) recorder.addSteps(steps, t);
            TripWaypoint waypoint = new TripWaypoint(id, last);
            waypoint.setName("Stop " + n);
            waypoint.setNote("after " + n + " fixes & a <rest>");
            trips().insertWaypoint(waypoint);
        }
        recorder.endTripLocal();
        // its map thumbnail in place (the app fetches a missing one from the network)
        Bitmap thumb = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        thumb.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(MapThumbUtils.INSTANCE.getThumbFile(id))) {
            thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TripRecord record = trips().getTrip(id);
        record.setName(name);
        trips().updateTrip(record);
        return record;
    }

    /** The trip file as segments of {latitude, longitude, time, altitude} (float precision), then the steps as one list of counts. */
    public static List<List<double[]>> replay(TripRecord record) {
        List<List<double[]>> segments = new ArrayList<>();
        List<double[]> steps = new ArrayList<>();
        TripReader.INSTANCE.replay(record, 0, new TripListener() {
            @Override public void nextSegment() { segments.add(new ArrayList<>()); }
            @Override public void addPoint(long time, float lat, float lon, float alt) { segments.get(segments.size() - 1).add(new double[] {lat, lon, time, alt}); }
            @Override public void addSteps(long time, int count) { steps.add(new double[] {time, count}); }
            @Override public void finishSegment() { }
            @Override public void onTripStart(TripRecord record, int steps) { }
            @Override public void onTripEnd() { }
            @Override public boolean isCancelled() { return false; }
            @Override public IOException getError() { return null; }
        });
        segments.add(steps);
        return segments;
    }

    /** The main screen, on a device with a step counter, with the recording service bound and the storage granted. */
    public static MainActivity startMain() throws Exception {
        return startMain(null);
    }

    public static MainActivity startMain(Intent intent) throws Exception {
        return mainController(intent).get();
    }

    public static ActivityController<MainActivity> mainController(Intent intent) throws Exception {
        Application app = app();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        BoundServices.recordingService(app);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        AdHostActivity.idleFor(1000);
        return main;
    }

    public static <T extends Fragment> T tab(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The tab's list, laid out again. */
    public static RecyclerView list(Fragment tab) {
        AdHostActivity.idleFor(500);
        RecyclerView list = tab.getView().findViewById(R.id.itemList);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** The row of the list that shows that trip name. */
    public static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) if (text(list.getChildAt(i), R.id.tripName).equals(name)) return list.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static String dialogText(int id) {
        return text(dialog().getWindow().getDecorView(), id);
    }

    /** Presses a view of the latest dialog and runs what follows on the main thread. */
    public static void press(int id) {
        dialog().findViewById(id).performClick();
        AdHostActivity.idleFor(500);
    }

    /** Writes a file where another app would leave it. */
    public static File download(String name, String content) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Waits for the latest dialog to have that title (background tasks end in one). */
    public static void awaitDialog(String title) throws InterruptedException {
        AdHostActivity.idleUntil(() -> dialog() != null && dialog().isShowing() && title.equals(dialogText(R.id.title_text)));
    }
}
