/*
 * Reads the two recording switches from the default shared preferences. The preference key text
 * comes from the receiver's resources, while the preferences themselves come from the application
 * context held by AppContextHolder.
 */
package com.valsara.geotrack.sensor;

import android.content.Context;
import android.content.SharedPreferences;

import com.valsara.geotrack.common.AppContextHolder;

public final class RecordPreferencesKt {

    public static final boolean isRecordStep(Context $receiver) {
        SharedPreferences preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(AppContextHolder.Companion.getAppContextRef().get());
        String recordStepKey = $receiver.getResources().getString(ResourceIds.StringIds.prefRecordStepKey);
        // Step recording counts as on until the user sets it.
        return preferences.getBoolean(recordStepKey, true);
    }

    public static final boolean isRecordFine(Context $receiver) {
        SharedPreferences preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(AppContextHolder.Companion.getAppContextRef().get());
        String recordFineKey = $receiver.getResources().getString(ResourceIds.StringIds.prefRecordFineKey);
        // Fine recording counts as off until the user sets it.
        return preferences.getBoolean(recordFineKey, false);
    }
}
