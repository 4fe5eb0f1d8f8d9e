/*
 * Stores the recording session in the app's default SharedPreferences: whether the recording
 * service runs, whether it is paused, and the id of the current record. Every getter and setter
 * fetches the app context from AppContextHolder anew, so each throws a NullPointerException if
 * that reference is empty. startRecording and clearSession write all three values, and
 * BoundServiceConnection reads the running flag to decide whether to start the recording service.
 */
package com.valsara.geotrack.trip;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.common.PreferencesKt;

import kotlin.jvm.internal.Intrinsics;

public final class TripPrefs {
   public static final TripPrefs INSTANCE;

   static {
      TripPrefs instance = new TripPrefs();
      INSTANCE = instance;
   }

   private TripPrefs() {
   }

   /**
    * Resets to the same values the getters return for missing keys: not running, not paused, and
    * id -1.
    */
   public final void clearSession() {
      this.setServiceRunning(false);
      this.setServicePaused(false);
      this.setCurrentRecordId(-1L);
   }

   public final long getCurrentRecordId() {
      Object appContext = AppContextHolder.companion.getAppContextRef().get();
      if (appContext == null) {
         Intrinsics.throwNpe();
      }

      Intrinsics.checkExpressionValueIsNotNull(appContext, "appContextRef.get()!!");
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences((Context)appContext);
      Intrinsics.checkExpressionValueIsNotNull(preferences, "PreferenceManager.getDef…edPreferences(appContext)");
      // -1 means no current record. It is also the value returned when the key was never written.
      return preferences.getLong("CurRecId", -1L);
   }

   public final boolean isServicePaused() {
      Object appContext = AppContextHolder.companion.getAppContextRef().get();
      if (appContext == null) {
         Intrinsics.throwNpe();
      }

      Intrinsics.checkExpressionValueIsNotNull(appContext, "appContextRef.get()!!");
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences((Context)appContext);
      Intrinsics.checkExpressionValueIsNotNull(preferences, "PreferenceManager.getDef…edPreferences(appContext)");
      // Reads as false when the key is unset.
      return preferences.getBoolean("ServicePause", false);
   }

   public final boolean isServiceRunning() {
      Object appContext = AppContextHolder.companion.getAppContextRef().get();
      if (appContext == null) {
         Intrinsics.throwNpe();
      }

      Intrinsics.checkExpressionValueIsNotNull(appContext, "appContextRef.get()!!");
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences((Context)appContext);
      Intrinsics.checkExpressionValueIsNotNull(preferences, "PreferenceManager.getDef…edPreferences(appContext)");
      // Reads as false when the key is unset; ServiceStarter uses it to skip starting a service
      // that is already running.
      return preferences.getBoolean("ServiceRun", false);
   }

   public final void setCurrentRecordId(long recordId) {
      Object appContext = AppContextHolder.companion.getAppContextRef().get();
      if (appContext == null) {
         Intrinsics.throwNpe();
      }

      Intrinsics.checkExpressionValueIsNotNull(appContext, "appContextRef.get()!!");
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences((Context)appContext);
      Intrinsics.checkExpressionValueIsNotNull(preferences, "PreferenceManager.getDef…edPreferences(appContext)");
      // Written through the PreferencesKt helper, like the other two setters.
      PreferencesKt.setLong(preferences, "CurRecId", recordId);
   }

   public final void setServicePaused(boolean paused) {
      Object appContext = AppContextHolder.companion.getAppContextRef().get();
      if (appContext == null) {
         Intrinsics.throwNpe();
      }

      Intrinsics.checkExpressionValueIsNotNull(appContext, "appContextRef.get()!!");
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences((Context)appContext);
      Intrinsics.checkExpressionValueIsNotNull(preferences, "PreferenceManager.getDef…edPreferences(appContext)");
      PreferencesKt.setBoolean(preferences, "ServicePause", paused);
   }

   public final void setServiceRunning(boolean running) {
      Object appContext = AppContextHolder.companion.getAppContextRef().get();
      if (appContext == null) {
         Intrinsics.throwNpe();
      }

      Intrinsics.checkExpressionValueIsNotNull(appContext, "appContextRef.get()!!");
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences((Context)appContext);
      Intrinsics.checkExpressionValueIsNotNull(preferences, "PreferenceManager.getDef…edPreferences(appContext)");
      PreferencesKt.setBoolean(preferences, "ServiceRun", running);
   }

   public final void startRecording(long recordId, boolean paused) {
      // Writes running, then paused, then the id, each by its own call rather than as one edit, so
      // a reader between calls can see running as true with the previous id. Example:
      // startRecording(42, false) leaves ServiceRun true, ServicePause false and CurRecId 42.
      this.setServiceRunning(true);
      this.setServicePaused(paused);
      this.setCurrentRecordId(recordId);
   }
}
