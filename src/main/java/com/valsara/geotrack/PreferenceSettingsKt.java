/*
 * Reads and writes two boolean settings, keep screen on and confirm before deleting a trip, in the
 * default SharedPreferences of the application context held by AppContextHolder. Each call fetches
 * that held context afresh, so the passed Context only supplies the string resources that name the
 * keys and is never used to open preferences. Both reads default to true when the key is absent.
 * The setter stores the value through PreferencesKt.setBoolean under the same resource key the
 * getter reads.
 */
package com.valsara.geotrack;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.common.PreferencesKt;

import kotlin.jvm.internal.Intrinsics;

public final class PreferenceSettingsKt {
  public static final boolean isKeepScreenOn(Context context) {
    Intrinsics.checkParameterIsNotNull(context, "$this$isKeepScreenOn");
    AppContextHolder.Companion companion = AppContextHolder.companion;
    AppContextHolder.Companion holder = AppContextHolder.companion;
    // The held reference is read on every call; if it is empty, throwNpe raises a
    // NullPointerException before any preference is touched.
    Object appContext = AppContextHolder.companion.getAppContextRef().get();
    if (appContext == null) {
      Intrinsics.throwNpe();
    }

    Intrinsics.checkExpressionValueIsNotNull(appContext, "appContextRef.get()!!");
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences((Context) appContext);
    Intrinsics.checkExpressionValueIsNotNull(preferences, "PreferenceManager.getDef…edPreferences(appContext)");
    // A key that was never written yields true.
    return preferences.getBoolean(getScreenSaverKey(context), true);
  }

  public static final boolean isConfirmDelTrip(Context context) {
    Intrinsics.checkParameterIsNotNull(context, "$this$isConfirmDelTrip");
    AppContextHolder.Companion companion = AppContextHolder.companion;
    AppContextHolder.Companion holder = AppContextHolder.companion;
    Object appContext = AppContextHolder.companion.getAppContextRef().get();
    if (appContext == null) {
      Intrinsics.throwNpe();
    }

    Intrinsics.checkExpressionValueIsNotNull(appContext, "appContextRef.get()!!");
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences((Context) appContext);
    Intrinsics.checkExpressionValueIsNotNull(preferences, "PreferenceManager.getDef…edPreferences(appContext)");
    return preferences.getBoolean(getConfirmDelTripKey(context), true);
  }

  public static final void setConfirmDelTrip(Context context, boolean enabled) {
    Intrinsics.checkParameterIsNotNull(context, "$this$isConfirmDelTrip");
    AppContextHolder.Companion companion = AppContextHolder.companion;
    AppContextHolder.Companion holder = AppContextHolder.companion;
    Object appContext = AppContextHolder.companion.getAppContextRef().get();
    if (appContext == null) {
      Intrinsics.throwNpe();
    }

    Intrinsics.checkExpressionValueIsNotNull(appContext, "appContextRef.get()!!");
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences((Context)appContext);
    Intrinsics.checkExpressionValueIsNotNull(preferences, "PreferenceManager.getDef…edPreferences(appContext)");
    // Writes under the key that isConfirmDelTrip reads, so a value set here is what that getter
    // returns next.
    PreferencesKt.setBoolean(preferences, getConfirmDelTripKey(context), enabled);
  }

  /**
   * Key names come from string resources, so changing a resource value moves the setting to a new
   * key, and values stored under the old key are no longer read.
   */
  private static final String getScreenSaverKey(Context context) {
    String key = context.getResources().getString(R.string.prefScreenSaverKey);
    Intrinsics.checkExpressionValueIsNotNull(key, "resources.getString(R.string.prefScreenSaverKey)");
    return key;
  }

  private static final String getConfirmDelTripKey(Context context) {
    String key = context.getResources().getString(R.string.prefConfirmDelTripKey);
    Intrinsics.checkExpressionValueIsNotNull(key, "resources.getString(R.st…ng.prefConfirmDelTripKey)");
    return key;
  }
}
