/*
 * A one-argument function object that builds a DrawableProvider from a Context;
 * DrawableProvider.Companion hands it to SingleArgLazy as the way to create instances.
 */
package com.valsara.geotrack.maps.tilecache;

import android.content.Context;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

final class DrawableProviderFactory extends FunctionReference implements Function1 {
    public static final DrawableProviderFactory INSTANCE = new DrawableProviderFactory();

    DrawableProviderFactory() {
        super(1);
    }

    public final DrawableProvider invoke(Context p1) {
        Intrinsics.checkParameterIsNotNull(p1, "p1");
        return new DrawableProvider(p1, null);
    }

    /**
     * Untyped Function1 entry point; it casts its argument to Context, so any other type fails
     * with ClassCastException.
     */
    public final Object invoke(Object p1) {
        return invoke((Context) p1);
    }

    @Override
    public final KDeclarationContainer getOwner() {
        return Reflection.getOrCreateKotlinClass(DrawableProvider.class);
    }

    @Override
    public final String getName() {
        return "<init>";
    }

    /**
     * Together with getName and getOwner, this identifies the reference as the DrawableProvider
     * constructor taking a Context.
     */
    @Override
    public final String getSignature() {
        return "<init>(Landroid/content/Context;)V";
    }
}
