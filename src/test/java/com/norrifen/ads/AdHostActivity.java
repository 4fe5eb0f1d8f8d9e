package com.norrifen.ads;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norrifen.ads.activity.AdActivity;
import com.norrifen.ads.add.CustomAdView;
import com.norrifen.ads.fragment.BaseAdsFragment;
import com.norrifen.ads.gdpr.GdprConsentHelper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import kotlin.Unit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands for the app's main activity (MainActivity2): it holds one ad tab and, as the splash
 * screen does, asks for consent while none is known.
 */
public class AdHostActivity extends AdActivity {
    public GdprConsentHelper consent;

    public static class AdTab extends BaseAdsFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout root = new LinearLayout(getContext());
            CustomAdView ad = new CustomAdView(getContext());
            ad.setId(R.id.adLayout);
            root.addView(ad);
            initAds(root);
            return root;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AdTab()).commitNow();
        consent = new GdprConsentHelper(this, (helper, status, reason) -> {
            if (helper.shouldShowConsentDialog(false)) helper.showConsentDialog(null);
            return Unit.INSTANCE;
        });
    }

    @Override
    public View findCachedView(int id) {
        return findViewById(id);
    }

    public CustomAdView adArea() {
        return findViewById(R.id.adLayout);
    }

    /** Runs the main thread's work for that long (dialog animations, the consent time-out, polls). */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread until done holds, for up to 10 s of real time (background work, real-time waits). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("still waiting");
            idleFor(20);
            Thread.sleep(10);
        }
    }
}
