/*
 * Walks PermissionRequestFragment's location request through three rounds on one fragment and
 * checks the codes reported to the host. It expects 0 after a refusal that may be asked about
 * again, 1 after a grant, and -1 once the sorry dialog is closed after a final refusal.
 * Robolectric shadows play the system's part: they record the requested permissions, set whether a
 * rationale is due, and grant or deny the permission. The test calls onRequestPermissionsResult
 * itself with the result arrays.
 */
package com.norrifen.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestFragmentTest {
    /**
     * The host must implement OnPermissionListener. Each result is appended, so the whole sequence
     * can be compared.
     */
    public static class Host extends AppCompatActivity implements PermissionRequestFragment.OnPermissionListener {
        final List<Integer> results = new ArrayList<>();

        @Override
        public void onPermissionResult(int requestId, int result) {
            results.add(result);
        }
    }

    /**
     * Fine, then coarse location: the order the request is expected to carry.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Presses the dialog's negative_button, which is the one these tests use on both dialogs, then
     * advances the looper two seconds so the dismissal and any posted work run.
     */
    private static void pressCloseButton(Dialog dialog) {
        dialog.findViewById(com.norrifen.smartalert.R.id.negative_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    @Test
    public void askThenRationaleThenSorryReportOneZeroAndMinusOne() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // 314 is the request id echoed to onRequestPermissionsResult. Each array's second element
        // is the message its dialog shows: the rationale first, the sorry dialog second.
        PermissionRequestFragment fragment = PermissionRequestFragment.Companion.newLocationInstance(host, 314,
                new String[] {"Location", "The map needs your position", "OK"}, new String[] {"Sorry", "No position, no track", "Close"});
        // Runs pending main-thread work, such as attaching the fragment, before it is used.
        shadowOf(Looper.getMainLooper()).idle();

        // first time: the system asks at once; refused, it may be asked again
        fragment.requestPermissions();
        assertEquals(List.of(LOCATION), List.of(shadowOf(host).getLastRequestedPermission().requestedPermissions));
        // Set before the result arrives, so the refusal counts as one the user may be asked about
        // again, which gives 0.
        shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // In grant results 0 is granted and -1 denied, per PackageManager, so both permissions are
        // refused here.
        fragment.onRequestPermissionsResult(314, LOCATION, new int[] {-1, -1});
        assertEquals(List.of(0), host.results);

        // second time: the rationale first, its button asks the system again, which grants
        fragment.requestPermissions();
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertNotNull(rationale.findViewById(com.norrifen.smartalert.R.id.title_text));
        assertEquals("The map needs your position", ((TextView) rationale.findViewById(com.norrifen.smartalert.R.id.content_text)).getText().toString());
        pressCloseButton(rationale);
        shadowOf(host).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Fine granted and coarse denied is reported as 1.
        fragment.onRequestPermissionsResult(314, LOCATION, new int[] {0, -1});
        assertEquals(List.of(0, 1), host.results);

        // refused for good: the sorry dialog, then -1
        shadowOf(host).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Denied with no rationale due: the fragment shows the sorry dialog instead of asking the
        // system.
        shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        fragment.requestPermissions();
        Dialog sorry = ShadowDialog.getLatestDialog();
        assertEquals("No position, no track", ((TextView) sorry.findViewById(com.norrifen.smartalert.R.id.content_text)).getText().toString());
        pressCloseButton(sorry);
        // -1 is reported once the sorry dialog has been closed.
        assertEquals(List.of(0, 1, -1), host.results);
    }
}
