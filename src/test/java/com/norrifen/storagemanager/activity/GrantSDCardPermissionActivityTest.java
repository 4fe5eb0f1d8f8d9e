/*
 * Checks GrantSDCardPermissionActivity's flow. Its button launches the system tree picker, a
 * picked tree that cannot be written is not stored by VolumeManager and a dialog appears, and
 * declining that dialog finishes the activity with RESULT_CANCELED. The picker's answer is
 * delivered through the activity shadow.
 */
package com.norrifen.storagemanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.norrifen.storagemanager.volumes.VolumeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GrantSDCardPermissionActivityTest {
    /**
     * Depth-first search for the first Button under root; returns null when there is none. A
     * subtree that holds a button is searched twice: once to test it and once to return the
     * result.
     */
    private static View button(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof android.widget.Button) return v;
            if (v instanceof ViewGroup && button((ViewGroup) v) != null) return button((ViewGroup) v);
        }
        return null;
    }

    @Test
    public void theButtonOpensTheTreePickerAndAnUnwritableTreeIsNotKept() {
        GrantSDCardPermissionActivity activity = Robolectric.buildActivity(GrantSDCardPermissionActivity.class).setup().get();
        button((ViewGroup) activity.findViewById(android.R.id.content)).performClick();
        // The click must start an activity for result; the shadow hands back its intent.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());

        // the device here has no SD card, so the picked tree cannot be written: it is released
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
        // Answers the picker with RESULT_OK and the tree as data, as the system picker would.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        shadowOf(Looper.getMainLooper()).idle();
        // The write check fails, so no SD card URI is kept.
        assertNull(VolumeManager.INSTANCE.getSdCardUri(activity));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());

        // declining ends the activity with result 0
        ShadowDialog.getLatestDialog().findViewById(com.norrifen.smartalert.R.id.negative_button).performClick();
        // Two seconds lets the dialog close and the activity's finish run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
