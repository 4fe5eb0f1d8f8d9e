package com.norrifen.ads;

import com.valsara.audioguide.model.InAppManager;
import com.valsara.audioguide.model.InAppManagerKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** With a key that decodes (SignedKeysApp), a guide bought earlier is found again at start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedKeysApp.class, instrumentedPackages = "com.android.billingclient.api.BillingClient$Builder",
        shadows = TestPlayStore.class)
public class GuideRestoreTest {
    @Test
    public void anOwnedGuideIsUnlockedAgain() throws InterruptedException {
        TestPlayStore.OWNED.add("com.valsara.inapp.unlimited");
        InAppManager guide = InAppManagerKt.getInAppManager(RuntimeEnvironment.getApplication());
        AdHostActivity.idleUntil(guide::isUnlocked);
    }
}
