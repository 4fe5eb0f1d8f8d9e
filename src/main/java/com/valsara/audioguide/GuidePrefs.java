/*
 * Stores one on/off flag under the key "GuideRun" in the app's default shared preferences, reached
 * through the application context held by AppContextHolder. The singleton INSTANCE offers start
 * and stop, which write true or false through setRunning, and isRunning, which reads the flag
 * back. A flag that was never written reads as false. Every read and write fetches the context and
 * preferences afresh, so no state is cached in this class.
 */
package com.valsara.audioguide;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.common.PreferencesKt;

import kotlin.jvm.internal.Intrinsics;

public final class GuidePrefs {

   private GuidePrefs() {

   }

   public void setRunning(boolean running) {
      AppContextHolder.Companion companion = AppContextHolder.Companion;
      AppContextHolder.Companion companion1= AppContextHolder.Companion;
      Context appContext = AppContextHolder.Companion.getAppContextRef().get();
      // A cleared context reference ends in a Kotlin NullPointerException here instead of a
      // preferences access.
      if (appContext == null) {
         Intrinsics.throwNpe();
      }

      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
      PreferencesKt.setBoolean(pref, "GuideRun", running);
   }

   public boolean isRunning() {
      AppContextHolder.Companion companion = AppContextHolder.Companion;
      AppContextHolder.Companion companion1= AppContextHolder.Companion;
      Context appContext = AppContextHolder.Companion.getAppContextRef().get();
      if (appContext == null) {
         Intrinsics.throwNpe();
      }

      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
      return pref.getBoolean("GuideRun", false);
   }

   public void stop() {
      this.setRunning(false);
   }
   public void start() {
      this.setRunning(true);
   }

   public static final GuidePrefs INSTANCE = new GuidePrefs();
}
