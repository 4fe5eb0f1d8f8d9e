package com.valsara.geotrack.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.valsara.geotrack.R;
import com.valsara.geotrack.host.BoundServices;
import com.valsara.geotrack.service.RecordingService;
import com.valsara.geotrack.service.RecordingServiceTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * A recording stopped before any fix: the map tab's status panel says there is no fix, as at the
 * start. Its own class (its own process, see README) because the location sensor lives as long as
 * the process and MapTabRecordingTest needs a fresh one.
 */
public class NoGpsStopTest extends RecordingServiceTestBase {
    @Test
    public void stoppingWithoutAFixShowsNoGpsFix() {
        ServiceController<RecordingService> service = BoundServices.recordingService(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.startPause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do started = shadowOf(app).getNextStartedService(); while (started.getAction() == null);
        service.withIntent(started).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = main.findViewById(R.id.GPSStatus);
        assertEquals("Waiting for GPS", status.getText().toString());

        main.findViewById(R.id.stop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No GPS fix", status.getText().toString());
    }
}
