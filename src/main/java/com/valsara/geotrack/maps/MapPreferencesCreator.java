/*
 * Kotlin function reference to the MapPreferences constructor: invoke builds a new MapPreferences
 * from a Context, and the owner, name and signature overrides describe that constructor to Kotlin
 * reflection. Its single INSTANCE is passed to SingleArgLazy by the Companion.
 */
package com.valsara.geotrack.maps;

import android.content.Context;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

final class MapPreferencesCreator extends FunctionReference implements Function1 {
    public static final MapPreferencesCreator INSTANCE = new MapPreferencesCreator();

    MapPreferencesCreator() {
        super(1);
    }

    public final MapPreferences invoke(Context p1) {
        Intrinsics.checkParameterIsNotNull(p1, "p1");
        return new MapPreferences(p1);
    }

    /**
     * Generic bridge: an argument that is not a Context fails the cast.
     */
    public final Object invoke(Object p1) {
        return invoke((Context) p1);
    }

    @Override
    public final KDeclarationContainer getOwner() {
        return Reflection.getOrCreateKotlinClass(MapPreferences.class);
    }

    @Override
    public final String getName() {
        return "<init>";
    }

    @Override
    public final String getSignature() {
        return "<init>(Landroid/content/Context;)V";
    }
}
