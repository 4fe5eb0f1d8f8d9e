/*
 * Exposes the receiver as a Context extension that passes the application context, not the
 * caller's own, to Companion.getOrCreate.
 */
package com.valsara.geotrack.maps.bitmaps;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

public final class NetworkChangeReceiverKt {

    @NotNull
    public static final NetworkChangeReceiver networkChangeReceiver(
            @NotNull final Context $this$networkChangeReceiver) {
        return NetworkChangeReceiver.Companion
                .getOrCreate($this$networkChangeReceiver.getApplicationContext());
    }

}
