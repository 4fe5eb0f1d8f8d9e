/*
 * Tracks whether the device has an active network and whether it is Wi-Fi. It reads the active
 * NetworkInfo once at construction and again on every connectivity broadcast. The private
 * constructor registers the receiver itself, and instances come only from the Companion factory.
 */
package com.valsara.geotrack.maps.bitmaps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norrifen.lazy.SingleArgLazy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Volatile so that isConnected on any thread sees the latest value written by onReceive.
     */
    private volatile boolean connected;
    public final boolean isConnected() {
        return connected;
    }

    @Nullable
    private final ConnectivityManager connectivityManager;

    private boolean wifi;

    @Override
    public void onReceive(@NotNull final Context context, @NotNull final Intent intent) {
        @Nullable final ConnectivityManager connectivityManager_ = connectivityManager;
        if (connectivityManager_ != null) {
            {
                @Nullable final NetworkInfo nei = connectivityManager_.getActiveNetworkInfo();
                connected = (nei != null && nei.isConnectedOrConnecting());
                // wifi changes only while connected, so after a disconnect it keeps the type of
                // the last connected network.
                if (connected)
                    wifi = (nei.getType() == ConnectivityManager.TYPE_WIFI);
            }
        }
    }

    private NetworkChangeReceiver(@NotNull final Context context) {
        super();
        {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        // Starts as true, so without a ConnectivityManager the receiver reports connected and
        // never registers.
        connected = true;
        if (connectivityManager!=null) {
            {
                @NotNull final IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                // Registering on the application context binds the receiver to the app rather than
                // to the caller's context.
                context.getApplicationContext().registerReceiver(this, intentFilter);
            }
            @Nullable final NetworkInfo nei = connectivityManager.getActiveNetworkInfo();
            connected = (nei != null && nei.isConnectedOrConnecting());
            if (connected) {
                @SuppressWarnings("ConstantConditions")
                @NotNull final NetworkInfo activeNetwork = nei;
                wifi = (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
            }
        }
    }

    @NotNull
    public static final Companion Companion = new Companion();

    public static final class Companion extends SingleArgLazy<NetworkChangeReceiver,Context> {

        private Companion() {
            super(context -> new NetworkChangeReceiver(context));
        }

    }
}
