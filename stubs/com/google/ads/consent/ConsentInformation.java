// Stand-in for the legacy consent SDK (com.google.android.ads.consent), which is not served here.
// It answers as the consent service would for a user in the EEA: the lookup, answered on the main
// thread, fails without a network and otherwise returns the status stored by setConsentStatus,
// UNKNOWN until one is stored.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static ConsentInformation instance;
    private final Context context;

    private ConsentInformation(Context context) {
        this.context = context;
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        // One instance for each application, as a new process gets its own.
        if (instance == null || instance.context != context.getApplicationContext()) instance = new ConsentInformation(context.getApplicationContext());
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("mobileads_consent", Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (network == null || !network.isConnected()) {
                listener.onFailedToUpdateConsentInfo("Error connecting to ad server");
            } else {
                listener.onConsentInfoUpdated(ConsentStatus.valueOf(prefs().getString("consent_status", ConsentStatus.UNKNOWN.name())));
            }
        });
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        prefs().edit().putString("consent_status", consentStatus.name()).apply();
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
