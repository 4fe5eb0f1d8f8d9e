/*
 * Creates one shared instance of this class, lazily and with double-checked locking on the class
 * lock, wrapping the AppMeasurement returned by ay.a(context, o.a(bundle)).i(). When app.f() is
 * true, it first subscribes through subscriber to a_2 events, passing each event's boolean to c.a
 * on the shared instance under the same lock, and puts app.e() into the bundle as
 * "dataCollectionDefaultEnabled". Once the instance exists, later calls return it whatever
 * arguments they pass.
 */
package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.r;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.android.gms.measurement.a.ay;
import com.google.android.gms.measurement.a.o;
import com.google.firebase.FirebaseApp;
import com.google.firebase.a.d;
import com.google.firebase.a_2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class b implements a {
    final Map<String, Object> a;
    private final AppMeasurement c;
    /**
     * Volatile so that a thread reading it outside the lock sees the fully constructed instance.
     */
    private static volatile a b;

    private b(AppMeasurement measurement) {
        r.a(measurement);
        this.c = measurement;
        this.a = new ConcurrentHashMap<>();
    }

    public static a a(FirebaseApp app, Context context, d subscriber) {
        r.a(app);
        r.a(context);
        r.a(subscriber);
        r.a(context.getApplicationContext());
        if (b == null) {
            synchronized (b.class) {
                // Checked again under the lock because another thread may have created the
                // instance while this one waited.
                if (b == null) {
                    Bundle bundle = new Bundle(1);
                    if (app.f()) {
                        // The executor given here runs each task on the thread that hands it over.
                        subscriber.a(a_2.class, (script) -> {
                            script.run();
                        }, event -> {
                            a_2 payload = event.b();
                            boolean enabled = payload.a;
                            synchronized (b.class) {
                                ((b) b).c.a(enabled);
                            }
                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", app.e());
                    }

                    // Assigned only after the subscription and bundle are prepared, so the
                    // unlocked check sees either null or a finished instance.
                    b = new b(ay.a(context, o.a(bundle)).i());
                }
            }
        }

        return b;
    }
}
