/*
 * Checks two ways the consent lookup ends without asking. With no network the lookup fails and
 * NON_PERSONALIZED is stored. With ads removed by a saved purchase, UNKNOWN is stored. Each case
 * builds an AdHostActivity, idles the main looper long enough for the lookup and its callback,
 * then reads ConsentPrefs and checks that no consent dialog is shown.
 */
package com.norrifen.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norrifen.ads.add.ConsentPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentBranchesTest {
    /**
     * A shown dialog holding the yes button is the consent dialog, so no shown dialog may have it.
     */
    private static void assertNoConsentDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertNull(dialog.findViewById(R.id.btnConsentYes));
    }

    @Test
    public void aFailedLookupStoresNonPersonalisedAndAdFreeAsksNothing() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be put back for the second case.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AdHostActivity host = Robolectric.buildActivity(AdHostActivity.class).setup().get();
        AdHostActivity.idleFor(1500);
        assertEquals("NON_PERSONALIZED", ConsentPrefs.loadConsent(app));
        assertFalse(host.consent.shouldShowConsentDialog(true));
        assertNoConsentDialog();

        // network back, ads removed by an earlier purchase: the lookup answers "unknown", nothing is asked
        shadowOf(connectivity).setActiveNetworkInfo(network);
        ConsentPrefs.instance.saveFreeAd(app, true);
        Robolectric.buildActivity(AdHostActivity.class).setup();
        AdHostActivity.idleFor(1500);
        assertEquals("UNKNOWN", ConsentPrefs.loadConsent(app));
        assertNoConsentDialog();
    }
}
