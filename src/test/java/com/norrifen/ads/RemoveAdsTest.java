package com.norrifen.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.norrifen.ads.add.ConsentPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Ads on (SignedKeysApp), and a Play Store that lists the ad-free product but takes no payment. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedKeysApp.class, instrumentedPackages = "com.android.billingclient.api.BillingClient$Builder",
        shadows = TestPlayStore.class)
public class RemoveAdsTest {
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theAdPausesWithItsTabAndStaysWhenRemovingItIsNotPaid() throws InterruptedException {
        SignedKeysApp app = (SignedKeysApp) RuntimeEnvironment.getApplication();
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        ActivityController<AdHostActivity> controller = Robolectric.buildActivity(AdHostActivity.class).setup();
        AdHostActivity.idleFor(100);
        TextView banner = (TextView) controller.get().adArea().getChildAt(0);
        assertEquals(View.VISIBLE, controller.get().adArea().getVisibility());

        // a resumed tab takes a new ad every minute, a paused one none
        AdHostActivity.idleFor(60_000);
        assertEquals("Ad 2", banner.getText().toString());
        controller.pause();
        AdHostActivity.idleFor(120_000);
        assertEquals("Ad 2", banner.getText().toString());
        controller.resume();
        AdHostActivity.idleFor(60_000);
        assertEquals("Ad 3", banner.getText().toString());

        // "remove ads": the offer with the store's price; Later rewords it, its Close answers no
        List<Boolean> answers = new ArrayList<>();
        app.getFreeAdManager2().addObserver(removed -> { answers.add(removed); return Unit.INSTANCE; });
        AdHostActivity.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.price) != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("1,99 €", text(offer, R.id.price));
        offer.findViewById(R.id.cancel).performClick();
        assertEquals(app.getString(R.string.freeAdCancelMsg), text(offer, com.norrifen.smartalert.R.id.content_text));
        offer.findViewById(com.norrifen.smartalert.R.id.positive_button).performClick();
        AdHostActivity.idleFor(1500);
        assertFalse(offer.isShowing());
        assertEquals(Arrays.asList(false), answers);

        // again, Buy: the store takes no payment, the ads stay
        app.getFreeAdManager2().addObserver(removed -> { answers.add(removed); return Unit.INSTANCE; });
        AdHostActivity.idleUntil(() -> ShadowDialog.getLatestDialog() != offer);
        ShadowDialog.getLatestDialog().findViewById(R.id.buy).performClick();
        AdHostActivity.idleFor(1500);
        assertEquals(Arrays.asList(false, false), answers);
        assertFalse(ConsentPrefs.instance.isFreeAd(app));
        assertTrue(app.getFreeAdManager2().shouldShowAds());
        assertEquals(app.getString(R.string.ErrorCancelledMessage), text(ShadowDialog.getLatestDialog(), com.norrifen.smartalert.R.id.content_text));
    }
}
