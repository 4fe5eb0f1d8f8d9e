/*
 * Looks up the label and conversion factor of the distance, speed and altitude units the user
 * chose in the default SharedPreferences. The static initializer fills two shared tables keyed by
 * preference value strings from resources. The class can therefore only be loaded after
 * AppContextHolder's onCreated has stored the context, and loading it earlier makes initialization
 * fail. Each getter reads the preference named by the matching AppContextHolder key, falls back to
 * that group's default key when the preference is unset, and looks the result up in one table.
 */
package com.valsara.geotrack.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.TreeMap;

import kotlin.jvm.internal.Intrinsics;

/**
 * Provides unit conversion and label for user selected values:
 * <ul>
 *     <li><i>distance</i></li>
 *     <li><i>speed</i></li>
 *     <li><i>altitude</i></li>
 * </ul>
 *
 */
public final class Units {
    public static final Units INSTANCE = new Units();
    /**
     * Keys from all three groups share this map and conversionFactors, so the preference strings
     * must be distinct across groups. A repeated string would make a later put overwrite the
     * earlier entry.
     */
    private final static TreeMap<String, String> unitLabels = new TreeMap<>();
    private final static TreeMap<String, Float> conversionFactors = new TreeMap<>();
    /**
     * Set once in the static initializer from the kilometer, kilometer-per-hour and meter strings.
     * Used when a preference has no stored value.
     */
    private final static String distanceDefaultKey;
    private final static String speedDefaultKey;
    private final static String altDefaultKey;

    private Units() {}

    public final String getDistanceUnitLabel() {
        Context appContext = AppContextHolder.companion.getAppContextRef().get();
        if (appContext == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(appContext, "appContextRef.get()!!");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intrinsics.checkExpressionValueIsNotNull(prefs, "PreferenceManager.getDef…edPreferences(appContext)");
        // A stored value that is not one of the eight keys in unitLabels makes get return null,
        // which ends in a NullPointerException instead of a fallback label.
        String key = prefs.getString(AppContextHolder.companion.getDistUnitKey(), distanceDefaultKey);
        if (key == null) {
            Intrinsics.throwNpe();
        }

        String label = unitLabels.get(key);
        if (label == null) {
            Intrinsics.throwNpe();
        }

        return label;
    }

    /**
     * Unlike the preference-based getters, this returns null for an unknown key rather than
     * throwing.
     */
    public final String getUnitLabel(String key) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        return unitLabels.get(key);
    }

    public final float getDistanceFactor() {
        Context appContext = AppContextHolder.companion.getAppContextRef().get();
        if (appContext == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(appContext, "appContextRef.get()!!");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intrinsics.checkExpressionValueIsNotNull(prefs, "PreferenceManager.getDef…edPreferences(appContext)");
        // Same lookup as getDistanceUnitLabel, but in conversionFactors. The default kilometer key
        // gives 1.0 and the miles key gives 0.62137, so 10 scaled by it is 6.2137.
        String key = prefs.getString(AppContextHolder.companion.getDistUnitKey(), distanceDefaultKey);
        if (key == null) {
            Intrinsics.throwNpe();
        }

        Float factor = conversionFactors.get(key);
        if (factor == null) {
            Intrinsics.throwNpe();
        }

        return factor;
    }

    public final String getSpeedUnitLabel() {
        Context appContext = AppContextHolder.companion.getAppContextRef().get();
        if (appContext == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(appContext, "appContextRef.get()!!");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intrinsics.checkExpressionValueIsNotNull(prefs, "PreferenceManager.getDef…edPreferences(appContext)");
        String key = prefs.getString(AppContextHolder.companion.getSpeedUnitKey(), speedDefaultKey);
        if (key == null) {
            Intrinsics.throwNpe();
        }

        String label = unitLabels.get(key);
        if (label == null) {
            Intrinsics.throwNpe();
        }

        return label;
    }

    public final float getSpeedFactor() {
        Context appContext = AppContextHolder.companion.getAppContextRef().get();
        if (appContext == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(appContext, "appContextRef.get()!!");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intrinsics.checkExpressionValueIsNotNull(prefs, "PreferenceManager.getDef…edPreferences(appContext)");
        // Speed has its own default, the kilometer-per-hour key, which maps to 1.0. The knots key
        // maps to 0.53996, so 100 scaled by it is about 54.0.
        String key = prefs.getString(AppContextHolder.companion.getSpeedUnitKey(), speedDefaultKey);
        if (key == null) {
            Intrinsics.throwNpe();
        }

        Float factor = conversionFactors.get(key);
        if (factor == null) {
            Intrinsics.throwNpe();
        }

        return factor;
    }

    public final String getAltUnitLabel() {
        Context appContext = AppContextHolder.companion.getAppContextRef().get();
        if (appContext == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(appContext, "appContextRef.get()!!");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intrinsics.checkExpressionValueIsNotNull(prefs, "PreferenceManager.getDef…edPreferences(appContext)");
        String key = prefs.getString(AppContextHolder.companion.getAltUnitKey(), altDefaultKey);
        if (key == null) {
            Intrinsics.throwNpe();
        }

        String label = unitLabels.get(key);
        if (label == null) {
            Intrinsics.throwNpe();
        }

        return label;
    }

    public final float getAltFactor() {
        Context appContext = AppContextHolder.companion.getAppContextRef().get();
        if (appContext == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(appContext, "appContextRef.get()!!");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intrinsics.checkExpressionValueIsNotNull(prefs, "PreferenceManager.getDef…edPreferences(appContext)");
        // Altitude defaults to the meter key. The feet key gives 3.28084, so 1000 scaled by it is
        // 3280.84.
        String key = prefs.getString(AppContextHolder.companion.getAltUnitKey(), altDefaultKey);
        if (key == null) {
            Intrinsics.throwNpe();
        }

        Float factor = conversionFactors.get(key);
        if (factor == null) {
            Intrinsics.throwNpe();
        }

        return factor;
    }

    static {
        // Runs once, on the class's first use. If appContextRef was never set this throws, the
        // class fails to initialize, and every later use of Units fails as well.
        Context appContext = AppContextHolder.companion.getAppContextRef().get();
        if (appContext == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(appContext, "appContextRef.get()!!");
        Resources resources = appContext.getResources();
        // The literals match ResourceIds.StringIds PrefKeyKilometer, PrefKeyKilometerHour and
        // PrefKeyMeter. The next five are PrefKeyMiles, PrefKeyNautic, PrefKeyMilesHour,
        // PrefKeyKnots and PrefKeyFeet.
        String value = resources.getString(2131820637);
        Intrinsics.checkExpressionValueIsNotNull(value, "resources.getString(R.string.PrefKeyKilometer)");
        distanceDefaultKey = value;
        value = resources.getString(2131820638);
        Intrinsics.checkExpressionValueIsNotNull(value, "resources.getString(R.string.PrefKeyKilometerHour)");
        speedDefaultKey = value;
        value = resources.getString(2131820641);
        Intrinsics.checkExpressionValueIsNotNull(value, "resources.getString(R.string.PrefKeyMeter)");
        altDefaultKey = value;
        String distM = resources.getString(2131820642);
        String distNM = resources.getString(2131820644);
        String speedMH = resources.getString(2131820643);
        String speedKNOT = resources.getString(2131820639);
        String altFT = resources.getString(2131820634);
        unitLabels.put(distanceDefaultKey, "km");
        Intrinsics.checkExpressionValueIsNotNull(distM, "distM");
        unitLabels.put(distM, "mi.");
        Intrinsics.checkExpressionValueIsNotNull(distNM, "distNM");
        unitLabels.put(distNM, "n.m.");
        unitLabels.put(speedDefaultKey, "km/h");
        Intrinsics.checkExpressionValueIsNotNull(speedMH, "speedMH");
        unitLabels.put(speedMH, "mph");
        Intrinsics.checkExpressionValueIsNotNull(speedKNOT, "speedKNOT");
        unitLabels.put(speedKNOT, "kt.");
        unitLabels.put(altDefaultKey, "m");
        Intrinsics.checkExpressionValueIsNotNull(altFT, "altFT");
        unitLabels.put(altFT, "ft");
        // Each group's default key maps to 1.0F, so the factors are relative to kilometers,
        // kilometers per hour and meters. The miles and miles-per-hour keys share 0.62137, and the
        // nautical-miles and knots keys share 0.53996.
        conversionFactors.put(distanceDefaultKey, 1.0F);
        conversionFactors.put(distM, 0.62137F);
        conversionFactors.put(distNM, 0.53996F);
        conversionFactors.put(speedDefaultKey, 1.0F);
        conversionFactors.put(speedMH, 0.62137F);
        conversionFactors.put(speedKNOT, 0.53996F);
        conversionFactors.put(altDefaultKey, 1.0F);
        conversionFactors.put(altFT, 3.28084F);
    }
}
