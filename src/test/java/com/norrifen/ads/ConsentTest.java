/*
 * Follows consent across two starts. The first start shows the dialog, and a yes click closes it
 * and stores PERSONALIZED. The second start shows no new dialog. Showing the dialog by hand then
 * lets a no click store NON_PERSONALIZED.
 */
package com.norrifen.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;

import com.norrifen.ads.add.ConsentPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    @Test
    public void firstStartAsksOnceAndTheMenuEntryChangesTheAnswer() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(AdHostActivity.class).setup();
        // 100 ms is enough for the host's callback to find no consent and show the dialog.
        AdHostActivity.idleFor(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnConsentYes).performClick();
        AdHostActivity.idleFor(1500);
        assertFalse(dialog.isShowing());
        assertEquals("PERSONALIZED", ConsentPrefs.loadConsent(app));

        // next start: the lookup answers the stored choice, so no dialog
        AdHostActivity again = Robolectric.buildActivity(AdHostActivity.class).setup().get();
        AdHostActivity.idleFor(1500);
        // The latest dialog is still the first one, which proves the second start showed none.
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // the menu's consent entry shows it all the same, to change the answer
        again.consent.showConsentDialog(null);
        Dialog change = ShadowDialog.getLatestDialog();
        // A no click on the new dialog replaces the stored yes.
        change.findViewById(R.id.btnConsentNo).performClick();
        AdHostActivity.idleFor(1500);
        assertFalse(change.isShowing());
        assertEquals("NON_PERSONALIZED", ConsentPrefs.loadConsent(app));
    }
}
