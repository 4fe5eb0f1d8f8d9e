/*
 * Walks the map tab's start button through a location request that is refused, a second tap that
 * shows the rationale, and a grant, after which a third tap starts RecordingService. Permission
 * answers go straight into the request handler AppApplication exposes, with the same request code
 * and permission array the activity asked with.
 */
package com.valsara.geotrack.activity;

import static com.valsara.geotrack.activity.AppStartTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.norrifen.smartalert.R;
import com.valsara.geotrack.application.AppApplication;
import com.valsara.geotrack.service.RecordingService;

import java.util.Arrays;

import com.valsara.geotrack.host.BoundServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The map tab's start button asks for the location: refused, then the rationale, then granted. */
@RunWith(RobolectricTestRunner.class)
public class LocationPermissionTest {
    @Test
    public void refusedThenExplainedThenGrantedStartsTheRecording() {
        Application app = RuntimeEnvironment.getApplication();
        BoundServices.recordingService(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        View start = main.findViewById(com.valsara.geotrack.R.id.startPause);

        start.performClick();
        idle(1000);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Set before the refusal is reported, so the next tap finds that a rationale should be
        // shown.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // -1 is PERMISSION_DENIED for both permissions, and a refusal must not start the service.
        AppApplication.Companion.getRequestLocationU().onRequestPermissionsResult(314, asked, new int[] {-1, -1});
        assertNull(shadowOf(app).getNextStartedService());

        start.performClick();
        idle(1000);
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(com.valsara.geotrack.R.string.PleaseGiveLocPerm),
                ((TextView) rationale.findViewById(R.id.content_text)).getText().toString());
        // The rationale is closed with its negative button; the grant is then given directly in
        // the shadow and reported as 0, PERMISSION_GRANTED.
        rationale.findViewById(R.id.negative_button).performClick();
        idle(2000);
        shadowOf(app).grantPermissions(asked);
        AppApplication.Companion.getRequestLocationU().onRequestPermissionsResult(314, asked, new int[] {0, 0});

        // With the permission held, the third tap starts the service, checked by its component's
        // class name.
        start.performClick();
        idle(1000);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RecordingService.class.getName(), service.getComponent().getClassName());
    }
}
