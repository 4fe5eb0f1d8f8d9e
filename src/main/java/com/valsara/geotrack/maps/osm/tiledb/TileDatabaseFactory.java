/*
 * A one-argument function object that turns a Context into a new TileDatabase;
 * TileDatabase.Companion passes it to SingleArgLazy as the constructor to use.
 */
package com.valsara.geotrack.maps.osm.tiledb;

import android.content.Context;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

final class TileDatabaseFactory extends FunctionReference implements Function1 {
    public static final TileDatabaseFactory INSTANCE = new TileDatabaseFactory();

    TileDatabaseFactory() {
        super(1);
    }

    public final TileDatabase invoke(Context p1) {
        Intrinsics.checkParameterIsNotNull(p1, "p1");
        return new TileDatabase(p1, null);
    }

    /**
     * Untyped Function1 entry point; an argument that is not a Context fails with
     * ClassCastException.
     */
    public final Object invoke(Object p1) {
        return invoke((Context) p1);
    }

    @Override
    public final KDeclarationContainer getOwner() {
        return Reflection.getOrCreateKotlinClass(TileDatabase.class);
    }

    /**
     * getName and getSignature, together with getOwner, describe this reference as the
     * TileDatabase constructor taking a Context.
     */
    @Override
    public final String getName() {
        return "<init>";
    }

    @Override
    public final String getSignature() {
        return "<init>(Landroid/content/Context;)V";
    }
}
