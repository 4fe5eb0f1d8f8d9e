/*
 * Helper functions for SharedPreferences: three setters that each write one value through an
 * editor, and a register/unregister pair for change listeners on the default preferences of the
 * context held by AppContextHolder. The listener pair needs AppContextHolder's onCreated to have
 * run and its context to still be reachable.
 */
package com.valsara.geotrack.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import kotlin.jvm.internal.Intrinsics;

public final class PreferencesKt {
    public static final void setBoolean(SharedPreferences $receiver, String key, boolean value) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$setBoolean");
        Intrinsics.checkParameterIsNotNull(key, "key");
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // failed disk write is not reported to the caller.
        $receiver.edit().putBoolean(key, value).apply();
    }

    public static final void setFloat(SharedPreferences $receiver, String key, float value) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$setFloat");
        Intrinsics.checkParameterIsNotNull(key, "key");
        $receiver.edit().putFloat(key, value).apply();
    }

    public static final void setLong(SharedPreferences $receiver, String key, long value) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$setLong");
        Intrinsics.checkParameterIsNotNull(key, "key");
        $receiver.edit().putLong(key, value).apply();
    }

    public static final void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        Context appContext = AppContextHolder.companion.getAppContextRef().get();
        if (appContext == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(appContext, "appContextRef.get()!!");
        // Default preferences are cached per context name, so the unregister call below sees this
        // same instance and can find the listener.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intrinsics.checkExpressionValueIsNotNull(prefs, "PreferenceManager.getDef…edPreferences(appContext)");
        // SharedPreferences holds registered listeners only weakly, so the caller must keep its
        // own reference or the listener may stop receiving changes.
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Removing a listener that was never registered has no effect.
     */
    public static final void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        Context appContext = AppContextHolder.companion.getAppContextRef().get();
        if (appContext == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(appContext, "appContextRef.get()!!");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intrinsics.checkExpressionValueIsNotNull(prefs, "PreferenceManager.getDef…edPreferences(appContext)");
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
