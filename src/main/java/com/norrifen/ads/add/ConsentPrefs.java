package com.norrifen.ads.add;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.ads.consent.ConsentStatus;

/**
 * The ad-free flag and the GDPR consent status, kept in preferences. The consent values are the
 * ConsentStatus names, so a status from the consent SDK is stored as its name.
 */
public final class ConsentPrefs {
    public static final ConsentPrefs instance = new ConsentPrefs();

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.norrifen.ads", Context.MODE_PRIVATE);
    }

    public boolean isFreeAd(Context context) {
        return prefs(context).getBoolean("FreeAd", false);
    }

    public void saveFreeAd(Context context, boolean freeAd) {
        prefs(context).edit().putBoolean("FreeAd", freeAd).apply();
    }

    public static String loadConsent(Context context) {
        return prefs(context).getString("Consent", getUnknownValue());
    }

    public static void saveConsent(Context context, String consent) {
        prefs(context).edit().putString("Consent", consent).apply();
    }

    public static String getUnknownValue() {
        return ConsentStatus.UNKNOWN.name();
    }

    public static String getNonPersonalizedValue() {
        return ConsentStatus.NON_PERSONALIZED.name();
    }

    public static String getPersonalizedValue() {
        return ConsentStatus.PERSONALIZED.name();
    }
}
