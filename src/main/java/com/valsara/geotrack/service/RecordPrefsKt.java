/*
 * Reads the weak-recording preference, written as an extension on Context.
 */
package com.valsara.geotrack.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valsara.geotrack.common.AppContextHolder;

import kotlin.jvm.internal.Intrinsics;

public final class RecordPrefsKt {
   public static final boolean isRecordWeak(Context context) {
      Intrinsics.checkParameterIsNotNull(context, "$this$isRecordWeak");
      // The preference file is the default one of the app context held by AppContextHolder, not of
      // the receiver; the receiver only resolves the key string. An empty context reference ends
      // in a NullPointerException, and an unset key reads as false.
      Object appContext = AppContextHolder.companion.getAppContextRef().get();
      if (appContext == null) {
         Intrinsics.throwNpe();
      }

      Intrinsics.checkExpressionValueIsNotNull(appContext, "appContextRef.get()!!");
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences((Context)appContext);
      Intrinsics.checkExpressionValueIsNotNull(preferences, "PreferenceManager.getDef…edPreferences(appContext)");
      return preferences.getBoolean(context.getResources().getString(ServiceResources.StringIds.prefRecordWeakKey), false);
   }
}
