/*
 * Stores and reads map-screen settings in the app's default SharedPreferences: map centre and
 * zoom, tile source, offline mode, magnification and several confirmation and follow flags. Most
 * preference key strings live in static fields that the Companion fills from string resources in
 * onCreated; until then, every accessor that reads one of those keys throws
 * UninitializedPropertyAccessException. Latitude, longitude and zoom use fixed literal keys and
 * work without that step. Each accessor looks up the Context from AppContextHolder on every call
 * rather than using the constructor's argument, so that holder must already hold a Context.
 * Instances are built through the Companion with MapPreferencesCreator.
 */
package com.valsara.geotrack.maps;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.common.PreferencesKt;
import com.norrifen.lazy.SingleArgLazy;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class MapPreferences {

    /**
     * Lazily built holder of the shared instance; MapPreferencesKt.mapPreferences reaches the
     * instance through it.
     */
    public static final Companion Companion = new Companion();

    /**
     * The Context must be non-null but is only checked here; every read and write takes its
     * Context from AppContextHolder instead.
     */
    public MapPreferences(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");

    }

    /**
     * Resource-defined key for the offline-mode boolean; null until the Companion's onCreated
     * assigns it.
     */
    private static String offlineKey;

    /**
     * These static setters accept any value, including null; a null key makes the matching
     * accessor throw again.
     */
    public static final void setOfflineKey(String value) {
        offlineKey = value;
    }

    public static final void setGoogleMapKey(String s) {
        googleMapKey =s;
    }

    public static final void setMagnificationKey(String s) {
        magnificationKey =s;
    }

    public final static void setFollowMyPositionKey(String value) {
        followMyPositionKey = value;
    }
    public final static void setGpsModeKey(String value) {
        gpsModeKey = value;
    }

    public static final void setConfirmAudioKey(String s) {
        confirmAudioKey = s;
    }

    public static final void setAutoHideKey(String s) {
        autoHideKey = s;
    }

    public static final void setConfirmDelPointKey(String s) {
        confirmDelPointKey = s;
    }

    public static final void setMapListKey(String s) {
        mapListKey = s;
    }

    /**
     * These static getters return the raw field and may return null, whereas the Companion getters
     * of the same names throw instead.
     */
    public static final String getOfflineKey() {
        return offlineKey;
    }

    public static final String getMagnificationKey() {
        return magnificationKey;
    }

    public static final String getFollowMyPositionKey() {
        return followMyPositionKey;
    }
    public static final String getGpsModeKey() {
        return gpsModeKey;
    }

    /**
     * All stay null until onCreated assigns them. googleMapKey is not a preference name:
     * getMapSource returns it as the default value, and isGoogleMap compares the stored source
     * against it.
     */
    private static String magnificationKey, mapListKey, googleMapKey, confirmDelPointKey, confirmAudioKey, autoHideKey;

    /**
     * Reads under the literal key "mapLatitude" and gives 0.0 when nothing was saved, so no
     * resource key needs to be set first.
     */
    public final float getMapLatitude() {
        AppContextHolder.Companion companion = AppContextHolder.Companion;
        Object obj = companion.getAppContextRef().get();
        // This is the Kotlin !! on the held Context: an unset or cleared reference ends here with
        // a NullPointerException, the same as in every accessor below.
        if (obj == null) Intrinsics.throwNpe();
        Intrinsics.checkExpressionValueIsNotNull(obj, "appContextRef.get()!!");
        Context appContext = (Context) obj;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intrinsics.checkExpressionValueIsNotNull(defaultSharedPreferences, "PreferenceManager.getDef…edPreferences(appContext)");
        return defaultSharedPreferences.getFloat("mapLatitude", 0.0f);

    }

    /**
     * The write is delegated to PreferencesKt.setFloat under the same literal key that
     * getMapLatitude reads, which keeps the two paired.
     */
    public final void setMapLatitude(float mapLatitude) {
        AppContextHolder.Companion companion = AppContextHolder.Companion;
        Object obj = companion.getAppContextRef().get();
        if (obj == null) Intrinsics.throwNpe();
        Intrinsics.checkExpressionValueIsNotNull(obj, "appContextRef.get()!!");
        Context appContext = (Context) obj;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intrinsics.checkExpressionValueIsNotNull(defaultSharedPreferences, "PreferenceManager.getDef…edPreferences(appContext)");
        SharedPreferences preferences = defaultSharedPreferences;
        PreferencesKt.setFloat(preferences, "mapLatitude", mapLatitude);
    }

    /**
     * Stores the chosen source under the resource key that getMapSource reads. Because
     * getMapSource falls back to googleMapKey, storing that value and storing nothing look the
     * same to readers.
     */
    public final void setMapSource(String map) {
        Intrinsics.checkParameterIsNotNull(map, "map");
        AppContextHolder.Companion companion = AppContextHolder.Companion;
        Object obj = companion.getAppContextRef().get();
        if (obj == null) Intrinsics.throwNpe();
        Intrinsics.checkExpressionValueIsNotNull(obj, "appContextRef.get()!!");
        Context appContext = (Context) obj;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intrinsics.checkExpressionValueIsNotNull(defaultSharedPreferences, "PreferenceManager.getDef…edPreferences(appContext)");
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        // mapListKey is checked only after the Context lookup; if onCreated has not run, this
        // throws rather than writing under a null key.
        if (mapListKey == null) Intrinsics.throwUninitializedPropertyAccessException("MAP_LIST");
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getMapSource call already sees the new value.
        editor.putString(mapListKey, map).apply();
    }

    /**
     * isConfirmDelPoint reads this flag back, with true as its default when nothing was stored.
     */
    public final void setConfirmDelPoint(boolean confirm) {
        AppContextHolder.Companion companion = AppContextHolder.Companion;
        Object obj = companion.getAppContextRef().get();
        if (obj == null) Intrinsics.throwNpe();
        Intrinsics.checkExpressionValueIsNotNull(obj, "appContextRef.get()!!");
        Context appContext = (Context) obj;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intrinsics.checkExpressionValueIsNotNull(defaultSharedPreferences, "PreferenceManager.getDef…edPreferences(appContext)");
        if (confirmDelPointKey == null) Intrinsics.throwUninitializedPropertyAccessException("CONFIRM_DEL_POINT");
        PreferencesKt.setBoolean(defaultSharedPreferences, confirmDelPointKey, confirm);
    }

    /**
     * Mirrors getMapLatitude with the key "mapLongitude" and a default of 0.0, so an unsaved
     * position reads as 0,0.
     */
    public final float getMapLongitude() {
        AppContextHolder.Companion companion = AppContextHolder.Companion;
        Object obj = companion.getAppContextRef().get();
        if (obj == null) Intrinsics.throwNpe();
        Intrinsics.checkExpressionValueIsNotNull(obj, "appContextRef.get()!!");
        Context appContext = (Context) obj;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intrinsics.checkExpressionValueIsNotNull(defaultSharedPreferences, "PreferenceManager.getDef…edPreferences(appContext)");
        return defaultSharedPreferences.getFloat("mapLongitude", 0.0f);
    }

    public final void setMapLongitude(float lon) {
        AppContextHolder.Companion companion = AppContextHolder.Companion;
        Object obj = companion.getAppContextRef().get();
        if (obj == null) Intrinsics.throwNpe();
        Intrinsics.checkExpressionValueIsNotNull(obj, "appContextRef.get()!!");
        Context appContext = (Context) obj;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intrinsics.checkExpressionValueIsNotNull(defaultSharedPreferences, "PreferenceManager.getDef…edPreferences(appContext)");
        SharedPreferences preferences = defaultSharedPreferences;
        PreferencesKt.setFloat(preferences, "mapLongitude", lon);
    }

    /**
     * Stored under confirmAudioKey; isConfirmAudio reads it back and defaults to true when absent.
     */
    public final void setConfirmAudio(boolean confirm) {
        AppContextHolder.Companion companion = AppContextHolder.Companion;
        Object obj = companion.getAppContextRef().get();
        if (obj == null) Intrinsics.throwNpe();
        Intrinsics.checkExpressionValueIsNotNull(obj, "appContextRef.get()!!");
        Context appContext = (Context) obj;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intrinsics.checkExpressionValueIsNotNull(defaultSharedPreferences, "PreferenceManager.getDef…edPreferences(appContext)");
        if (confirmAudioKey == null) Intrinsics.throwUninitializedPropertyAccessException("CONFIRM_OVER_AUDIO");
        PreferencesKt.setBoolean(defaultSharedPreferences, confirmAudioKey, confirm);
    }

    /**
     * Unlike latitude and longitude, an unsaved zoom returns 2.0, not 0.
     */
    public final float getMapZoom() {
        AppContextHolder.Companion companion = AppContextHolder.Companion;
        Object obj = companion.getAppContextRef().get();
        if (obj == null) Intrinsics.throwNpe();
        Intrinsics.checkExpressionValueIsNotNull(obj, "appContextRef.get()!!");
        Context appContext = (Context) obj;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intrinsics.checkExpressionValueIsNotNull(defaultSharedPreferences, "PreferenceManager.getDef…edPreferences(appContext)");
        return defaultSharedPreferences.getFloat("mapZoom", 2.0f);
    }

    /**
     * Saved under the literal "mapZoom" key that getMapZoom reads.
     */
    public final void setMapZoom(float zoom) {
        AppContextHolder.Companion companion = AppContextHolder.Companion;
        Object obj = companion.getAppContextRef().get();
        if (obj == null) Intrinsics.throwNpe();
        Intrinsics.checkExpressionValueIsNotNull(obj, "appContextRef.get()!!");
        Context appContext = (Context) obj;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intrinsics.checkExpressionValueIsNotNull(defaultSharedPreferences, "PreferenceManager.getDef…edPreferences(appContext)");
        SharedPreferences preferences = defaultSharedPreferences;
        PreferencesKt.setFloat(preferences, "mapZoom", zoom);
    }

    /**
     * Both isFollowMyPosition and isGpsFollowEnabled read this flag back.
     */
    public final void setFollowMyPosition(boolean follow) {
        AppContextHolder.Companion companion = AppContextHolder.Companion;
        Object obj = companion.getAppContextRef().get();
        if (obj == null) Intrinsics.throwNpe();
        Intrinsics.checkExpressionValueIsNotNull(obj, "appContextRef.get()!!");
        Context appContext = (Context) obj;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intrinsics.checkExpressionValueIsNotNull(defaultSharedPreferences, "PreferenceManager.getDef…edPreferences(appContext)");
        if (followMyPositionKey == null) Intrinsics.throwUninitializedPropertyAccessException("FOLLOW_MY_POSITION");
        PreferencesKt.setBoolean(defaultSharedPreferences, followMyPositionKey, follow);
    }

    /**
     * Tiles cannot be fetched again in offline mode, so the tile cache is not trimmed then.
     */
    public final boolean isCleanupDisabled() {
        return isOfflineMode();
    }

    /**
     * Defaults to false when the key holds no stored value; isCleanupDisabled returns exactly this
     * result.
     */
    public final boolean isOfflineMode() {
        AppContextHolder.Companion companion = AppContextHolder.Companion;
        Object obj = companion.getAppContextRef().get();
        if (obj == null) Intrinsics.throwNpe();
        Intrinsics.checkExpressionValueIsNotNull(obj, "appContextRef.get()!!");
        Context appContext = (Context) obj;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intrinsics.checkExpressionValueIsNotNull(prefs, "PreferenceManager.getDef…edPreferences(appContext)");
        if (offlineKey == null) Intrinsics.throwUninitializedPropertyAccessException("PREF_OFFLINE_KEY");
        return prefs.getBoolean(offlineKey, false);
    }

    // The magnification is stored as a percentage string.
    public final double getMagnificationFactor() {
        AppContextHolder.Companion companion = AppContextHolder.Companion;
        Object obj = companion.getAppContextRef().get();
        if (obj == null) Intrinsics.throwNpe();
        Intrinsics.checkExpressionValueIsNotNull(obj, "appContextRef.get()!!");
        Context appContext = (Context) obj;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intrinsics.checkExpressionValueIsNotNull(prefs, "PreferenceManager.getDef…edPreferences(appContext)");
        // The key check comes before getString, so a missing key fails with the property name
        // rather than looking up a null key.
        if (magnificationKey == null) Intrinsics.throwUninitializedPropertyAccessException("PREF_MAGNIFICATION_KEY");
        String value = prefs.getString(magnificationKey, "0");
        if (value == null) Intrinsics.throwNpe();
        // Example: a stored "150" gives 150 / 100.0 = 1.5, and the default "0" gives 0.0. A value
        // that is not a plain integer makes Integer.parseInt throw NumberFormatException.
        return (double) Integer.parseInt(value) / 100.0D;
    }

    public final String getMapSource() {
        AppContextHolder.Companion companion = AppContextHolder.Companion;
        Object obj = companion.getAppContextRef().get();
        if (obj == null) Intrinsics.throwNpe();
        Intrinsics.checkExpressionValueIsNotNull(obj, "appContextRef.get()!!");
        Context appContext = (Context) obj;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intrinsics.checkExpressionValueIsNotNull(prefs, "PreferenceManager.getDef…edPreferences(appContext)");
        // Both keys are checked: mapListKey names the preference, and googleMapKey is the value
        // returned when no source was stored.
        if (mapListKey == null) Intrinsics.throwUninitializedPropertyAccessException("MAP_LIST");
        if (googleMapKey == null) Intrinsics.throwUninitializedPropertyAccessException("MAP_GOOGLE");
        String value = prefs.getString(mapListKey, googleMapKey);
        if (value == null) Intrinsics.throwNpe();
        return value;
    }

    /**
     * True when the stored source equals googleMapKey. This includes the case where no source was
     * ever stored, since getMapSource then returns googleMapKey itself.
     */
    public final boolean isGoogleMap() {
        if (googleMapKey == null) Intrinsics.throwUninitializedPropertyAccessException("MAP_GOOGLE");
        return Intrinsics.areEqual((Object) googleMapKey, (Object) getMapSource());
    }

    /**
     * Defaults to true, so confirmation stays on until false is stored through setConfirmDelPoint.
     */
    public final boolean isConfirmDelPoint() {
        AppContextHolder.Companion companion = AppContextHolder.Companion;
        Object obj = companion.getAppContextRef().get();
        if (obj == null) Intrinsics.throwNpe();
        Intrinsics.checkExpressionValueIsNotNull(obj, "appContextRef.get()!!");
        Context appContext = (Context) obj;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intrinsics.checkExpressionValueIsNotNull(prefs, "PreferenceManager.getDef…edPreferences(appContext)");
        if (confirmDelPointKey == null) Intrinsics.throwUninitializedPropertyAccessException("CONFIRM_DEL_POINT");
        return prefs.getBoolean(confirmDelPointKey, true);
    }

    /**
     * Follows the same pattern as isConfirmDelPoint, using confirmAudioKey, and also defaults to
     * true.
     */
    public final boolean isConfirmAudio() {
        AppContextHolder.Companion companion = AppContextHolder.Companion;
        Object obj = companion.getAppContextRef().get();
        if (obj == null) Intrinsics.throwNpe();
        Intrinsics.checkExpressionValueIsNotNull(obj, "appContextRef.get()!!");
        Context appContext = (Context) obj;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intrinsics.checkExpressionValueIsNotNull(prefs, "PreferenceManager.getDef…edPreferences(appContext)");
        if (confirmAudioKey == null) Intrinsics.throwUninitializedPropertyAccessException("CONFIRM_OVER_AUDIO");
        return prefs.getBoolean(confirmAudioKey, true);
    }

    /**
     * Defaults to true when nothing is stored under autoHideKey.
     */
    public final boolean isAutoHide() {
        AppContextHolder.Companion companion = AppContextHolder.Companion;
        Object obj = companion.getAppContextRef().get();
        if (obj == null) Intrinsics.throwNpe();
        Intrinsics.checkExpressionValueIsNotNull(obj, "appContextRef.get()!!");
        Context appContext = (Context) obj;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intrinsics.checkExpressionValueIsNotNull(prefs, "PreferenceManager.getDef…edPreferences(appContext)");
        if (autoHideKey == null) Intrinsics.throwUninitializedPropertyAccessException("AUTO_HIDE");
        return prefs.getBoolean(autoHideKey, true);
    }

    /**
     * Defaults to false. It is read on its own by callers and also by isGpsFollowEnabled.
     */
    public final boolean isFollowMyPosition() {
        AppContextHolder.Companion companion = AppContextHolder.Companion;
        Object obj = companion.getAppContextRef().get();
        if (obj == null) Intrinsics.throwNpe();
        Intrinsics.checkExpressionValueIsNotNull(obj, "appContextRef.get()!!");
        Context appContext = (Context) obj;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intrinsics.checkExpressionValueIsNotNull(prefs, "PreferenceManager.getDef…edPreferences(appContext)");
        if (followMyPositionKey == null) Intrinsics.throwUninitializedPropertyAccessException("FOLLOW_MY_POSITION");
        return prefs.getBoolean(followMyPositionKey, false);
    }
    /**
     * Private, so outside this class the GPS-mode flag is read only through isGpsFollowEnabled; it
     * defaults to false.
     */
    private final boolean isGpsModeEnabled() {
        AppContextHolder.Companion companion = AppContextHolder.Companion;
        Object obj = companion.getAppContextRef().get();
        if (obj == null) Intrinsics.throwNpe();
        Intrinsics.checkExpressionValueIsNotNull(obj, "appContextRef.get()!!");
        Context appContext = (Context) obj;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intrinsics.checkExpressionValueIsNotNull(prefs, "PreferenceManager.getDef…edPreferences(appContext)");
        if (gpsModeKey == null) Intrinsics.throwUninitializedPropertyAccessException("GPS_MODE");
        return prefs.getBoolean(gpsModeKey,false);
    }

    public final boolean isGpsFollowEnabled() {
        // The && short-circuits: when GPS mode is off, the follow flag is never read. Example: GPS
        // mode true with follow false gives false, and only both true gives true.
        return isGpsModeEnabled() && isFollowMyPosition();
    }

    /**
     * Public, unlike the other key fields, so they can also be read or assigned directly,
     * bypassing the accessors.
     */
    public static String followMyPositionKey, gpsModeKey;

    // Singleton holder; reads the preference keys from resources when the instance is first created.
    public static final class Companion extends SingleArgLazy<MapPreferences, Context> {
        /**
         * Hands MapPreferencesCreator, which builds a MapPreferences from a Context, to the
         * SingleArgLazy constructor.
         */
        private Companion() {
            super((Function1)MapPreferencesCreator.INSTANCE);
        }

        /**
         * Unlike the static MapPreferences.getOfflineKey, this throws
         * UninitializedPropertyAccessException before onCreated instead of returning null.
         */
        public final String getOfflineKey() {
            String value = MapPreferences.getOfflineKey();
            if (value == null) Intrinsics.throwUninitializedPropertyAccessException("PREF_OFFLINE_KEY");
            return value;
        }

        /**
         * Private with no null check; its only caller is onCreated, which passes a resource
         * string.
         */
        private final void setOfflineKeyValue(String value) {
            MapPreferences.setOfflineKey(value);
        }

        public final String getMagnificationKey() {
            String value = MapPreferences.getMagnificationKey();
            if (value == null) Intrinsics.throwUninitializedPropertyAccessException("PREF_MAGNIFICATION_KEY");
            return value;
        }
        private final void setMagnificationKeyValue(String value) {
            MapPreferences.setMagnificationKey(value);
        }

        public final String getFollowMyPositionKey() {
            String value = MapPreferences.getFollowMyPositionKey();
            if (value == null) Intrinsics.throwUninitializedPropertyAccessException("FOLLOW_MY_POSITION");
            return value;
        }

        public final String getGpsModeKey() {
            String value = MapPreferences.getGpsModeKey();
            if (value == null) Intrinsics.throwUninitializedPropertyAccessException("GPS_MODE");
            return value;
        }

        /**
         * Public and null-checked, so a null value fails here before it reaches the static field.
         */
        public final void setGpsModeKeyValue(String value){
            Intrinsics.checkParameterIsNotNull(value, "<set-?>");
            MapPreferences.setGpsModeKey(value);
        }


        public final void setFollowMyPositionKeyValue(String value) {
            Intrinsics.checkParameterIsNotNull(value, "<set-?>");
            MapPreferences.setFollowMyPositionKey(value);
        }

        /**
         * Stores nine key strings, one per static field, in a single pass, so no key-based
         * accessor works until this has run. The strings come from the argument Context's
         * resources, not from AppContextHolder.
         */
        @Override
        protected void onCreated(Context arg) {
            Intrinsics.checkParameterIsNotNull(arg, "arg");
            Resources res = arg.getResources();
            String value = res.getString(R.string.prefOfflineKey);
            Intrinsics.checkExpressionValueIsNotNull(value, "res.getString(R.string.prefOfflineKey)");
            setOfflineKeyValue(value);
            String value2 = res.getString(R.string.KeyListMagnification);
            Intrinsics.checkExpressionValueIsNotNull(value2, "res.getString(R.string.KeyListMagnification)");
            setMagnificationKeyValue(value2);
            String mapListValue = res.getString(R.string.KeyListMapSource);
            Intrinsics.checkExpressionValueIsNotNull(mapListValue, "res.getString(R.string.KeyListMapSource)");
            // The map-source key and the Google value below must both be set before getMapSource
            // or isGoogleMap can run; both setters write the static fields directly.
            MapPreferences.setMapListKey(mapListValue);
            String googleValue = res.getString(R.string.PrefKeyGoogle);
            Intrinsics.checkExpressionValueIsNotNull(googleValue, "res.getString(R.string.PrefKeyGoogle)");
            MapPreferences.setGoogleMapKey(googleValue);
            String confirmDelValue = res.getString(R.string.prefConfirmDelPointKey);
            Intrinsics.checkExpressionValueIsNotNull(confirmDelValue, "res.getString(R.string.prefConfirmDelPointKey)");
            MapPreferences.setConfirmDelPointKey(confirmDelValue);
            String confirmAudioValue = res.getString(R.string.prefConfirmAudioExistsKey);
            Intrinsics.checkExpressionValueIsNotNull(confirmAudioValue, "res.getString(R.string.prefConfirmAudioExistsKey)");
            MapPreferences.setConfirmAudioKey(confirmAudioValue);
            String autoHideValue = res.getString(R.string.prefAutoHideKey);
            Intrinsics.checkExpressionValueIsNotNull(autoHideValue, "res.getString(R.string.prefAutoHideKey)");
            MapPreferences.setAutoHideKey(autoHideValue);
            String fmpk = res.getString(R.string.prefFollowMyPositionKey);
            Intrinsics.checkExpressionValueIsNotNull(fmpk,"res.getString(R.string.prefFollowMyPositionKey)");
            // These last two go through the null-checking Companion setters, unlike the direct
            // assignments above.
            setFollowMyPositionKeyValue(fmpk);
            String gmk= res.getString(R.string.prefGPSModeKey);
            Intrinsics.checkExpressionValueIsNotNull(gmk,"res.getString(R.string.prefGPSModeKey)");
            setGpsModeKeyValue(gmk);
        }
    }


}
