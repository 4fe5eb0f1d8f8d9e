package com.valsara.geotrack.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsara.geotrack.R;
import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.trip.TripPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapTabBranchesTest {
    @Test
    public void startWithoutLocationPermissionOnlyAsksForItAndTheGuideButtonIsHiddenOutsideDebugBuilds() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.companion.getOrCreate(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.audioGuide).getVisibility());

        main.findViewById(R.id.startPause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // the location request (314), as the fragment that asks numbers it
        assertEquals(314, asked.requestCode & 0xffff);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // no hint, no binding, no service: the buttons stay stopped
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertNotEquals("Recording in the background", ((TextView) shown.findViewById(com.norrifen.smartalert.R.id.title_text)).getText().toString());
        }
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(TripPrefs.INSTANCE.isServiceRunning());
        assertEquals(R.drawable.ic_action_start, shadowOf(((ImageView) main.findViewById(R.id.startPause)).getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.stop).getVisibility());
    }
}
