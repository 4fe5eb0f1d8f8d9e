/*
 * After device boot, BoundServiceConnection.startOnBoot restarts the background connection, but
 * only when TripPrefs or GuidePrefs still flags its service as running. The action is compared
 * without regard to case, and any other broadcast is ignored.
 */
package com.valsara.geotrack.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valsara.audioguide.GuidePrefs;
import com.valsara.geotrack.trip.TripPrefs;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

public final class AppBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(intent, "intent");
        String action = intent.getAction();
        if (action != null && StringsKt.equals(action, "android.intent.action.BOOT_COMPLETED", true) && (TripPrefs.INSTANCE.isServiceRunning() || GuidePrefs.INSTANCE.isRunning())) {
            BoundServiceConnection.Companion.startOnBoot(context);
        }

    }
}
