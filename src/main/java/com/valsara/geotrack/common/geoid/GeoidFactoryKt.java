package com.valsara.geotrack.common.geoid;

import android.content.Context;

import com.valsara.geotrack.common.AppContextHolder;

import kotlin.jvm.internal.Intrinsics;

public final class GeoidFactoryKt {
    /**
     * Takes the application context from AppContextHolder and passes it to
     * GeoidGrid.Companion.getOrCreate. If the reference yields null, throwNpe throws a
     * NullPointerException before the factory is reached.
     */
    public static final GeoidGrid getGeoid() {
        GeoidGrid.Companion factory = GeoidGrid.Companion;
        AppContextHolder.Companion companion = AppContextHolder.companion;
        Object obj = AppContextHolder.companion.getAppContextRef().get();
        if (obj == null) {
            Intrinsics.throwNpe();
        }
        Intrinsics.checkExpressionValueIsNotNull(obj, "appContextRef.get()!!");
        return factory.getOrCreate((Context) obj);
    }
}
