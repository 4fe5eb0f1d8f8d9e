package com.norrifen.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.norrifen.ads.add.ConsentPrefs;
import com.norrifen.ads.application.FreeAdApp;
import com.norrifen.crypto.TestSigner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;

/**
 * Ads on: the app's key strings are replaced by a text signed with TestSigner's test key, so the
 * decode succeeds, and a test Play Store offers the ad-free product but takes no payment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RemoveAdsTest.SignedKeysApp.class, instrumentedPackages = "com.android.billingclient.api.BillingClient$Builder",
        shadows = RemoveAdsTest.TestPlayStore.class)
public class RemoveAdsTest {
    public static class SignedKeysApp extends FreeAdApp {
        private Resources keyed;

        @Override
        public Resources getResources() {
            if (keyed == null) {
                Resources base = super.getResources();
                String[] signed = TestSigner.signedStrings("test licence");
                List<Integer> ids = Arrays.asList(R.string.KAdmob, R.string.RFree, R.string.SFree, R.string.MFree);
                keyed = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return ids.contains(id) ? signed[ids.indexOf(id)] : super.getString(id);
                    }
                };
            }
            return keyed;
        }
    }

    /** The Play Store as the billing client sees it: it lists the product at 1,99 € and every purchase ends unpaid. */
    @Implements(BillingClient.Builder.class)
    public static class TestPlayStore {
        @RealObject private BillingClient.Builder builder;
        private PurchasesUpdatedListener listener;

        @Implementation
        protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return builder;
        }

        @Implementation
        protected BillingClient build() {
            return new Client(listener);
        }
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static class Client extends BillingClient {
        private final PurchasesUpdatedListener listener;
        private boolean ready;

        Client(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        @Override public void startConnection(BillingClientStateListener stateListener) {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        }
        @Override public boolean isReady() { return ready; }
        @Override public void endConnection() { ready = false; }
        @Override public int getConnectionState() { return ready ? ConnectionState.CONNECTED : ConnectionState.CLOSED; }
        @Override public BillingResult isFeatureSupported(String feature) { return result(BillingResponseCode.FEATURE_NOT_SUPPORTED); }
        @Override public Purchase.PurchasesResult queryPurchases(String type) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.OK), Collections.emptyList());
        }
        @Override public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener answer) {
            try {
                answer.onSkuDetailsResponse(result(BillingResponseCode.OK), Collections.singletonList(new SkuDetails(
                        "{\"productId\":\"" + params.getSkusList().get(0) + "\",\"type\":\"inapp\",\"price\":\"1,99 €\"}")));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
            return result(BillingResponseCode.OK);
        }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener answer) { throw new UnsupportedOperationException(); }
        @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener answer) { throw new UnsupportedOperationException(); }
        @Override public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener answer) { throw new UnsupportedOperationException(); }
        @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener answer) { throw new UnsupportedOperationException(); }
        @Override public void queryPurchasesAsync(String type, PurchasesResponseListener answer) { throw new UnsupportedOperationException(); }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theAdPausesWithItsTabAndStaysWhenRemovingItIsNotPaid() throws InterruptedException {
        SignedKeysApp app = (SignedKeysApp) org.robolectric.RuntimeEnvironment.getApplication();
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
