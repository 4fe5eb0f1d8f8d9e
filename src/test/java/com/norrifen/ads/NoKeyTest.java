/*
 * Runs ads and the guide purchase without a usable licence key or billing. The ad manager turns
 * ads off, so an activity built later hides its ad area. The guide purchase answers with no price
 * and stays locked.
 */
package com.norrifen.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.norrifen.ads.application.FreeAdManager;
import com.valsara.audioguide.model.InAppManager;
import com.valsara.audioguide.model.InAppManagerKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The licence key strings are placeholders that are no key, and no Play Store answers here. */
@RunWith(RobolectricTestRunner.class)
public class NoKeyTest {
    @Test
    public void adsGoOffAndTheGuidePurchaseAnswersLocked() throws InterruptedException {
        AdHostActivity host = Robolectric.buildActivity(AdHostActivity.class).setup().get();
        FreeAdManager ads = FreeAdManager.Companion.getOrCreate(host.getApplication(), false);
        // Ads go off only once the manager's checks finish, so this waits on real time as well as
        // on looper time.
        AdHostActivity.idleUntil(() -> !ads.shouldShowAds());
        AdHostActivity next = Robolectric.buildActivity(AdHostActivity.class).setup().get();
        // The ad area is checked on a new activity, built after ads went off.
        assertEquals(View.GONE, next.adArea().getVisibility());

        // the guide purchase dialog's order: the price (none: billing unavailable), then the purchase
        InAppManager guide = InAppManagerKt.getInAppManager(host);
        List<Object> answers = new ArrayList<>();
        guide.fetchPurchaseToken(price -> { answers.add(price); return Unit.INSTANCE; });
        AdHostActivity.idleUntil(() -> answers.size() == 1);
        guide.verifyPurchase(unlocked -> { answers.add(unlocked); return Unit.INSTANCE; });
        // null first (no price), then false (not unlocked), in call order.
        assertEquals(Arrays.asList(null, false), answers);
        assertFalse(guide.isUnlocked());
    }
}
