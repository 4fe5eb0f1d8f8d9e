/*
 * Wraps AppContextHolder's one-argument constructor as a Kotlin function object of arity one,
 * which the companion passes to SingleArgLazy. getName, getOwner and getSignature describe that
 * constructor for Kotlin reflection. invoke builds a new holder from a non-null Application.
 */
package com.valsara.geotrack.common;

import android.app.Application;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

final class AppContextHolderFactory extends FunctionReference implements Function1 {
    public static final AppContextHolderFactory INSTANCE = new AppContextHolderFactory();

    @Override
    public final String getName() {
        return "<init>";
    }

    @Override
    public final KDeclarationContainer getOwner() {
        return Reflection.getOrCreateKotlinClass(AppContextHolder.class);
    }

    @Override
    public final String getSignature() {
        return "<init>(Landroid/app/Application;)V";
    }

    public final AppContextHolder invoke(Application p1) {
        // A null Application is rejected here, before any holder is built.
        Intrinsics.checkParameterIsNotNull(p1, "p1");
        return new AppContextHolder(p1, (DefaultConstructorMarker)null);
    }

    /**
     * Untyped entry reached through Function1. A non-Application argument fails the cast, while
     * null passes the cast and then fails the parameter check.
     */
    public final Object invoke(Object p1) {
        return invoke((Application) p1);
    }

    AppContextHolderFactory() {
        super(1);
    }
}
