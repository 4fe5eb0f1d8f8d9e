/*
 * A generic observer that forwards every non-null value to a Kotlin callback.
 */
package com.norrifen.livedata;

import androidx.lifecycle.Observer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class NonNullObserver<T>
        implements Observer<T> {
    @Override
    public void onChanged(T value) {
        // Skips the null that EphemeralLiveData sets right after each value, so the callback sees
        // each event once.
        if (value != null) {
            this.callback.invoke(value);
        }

    }

    public NonNullObserver(Function1<? super T, Unit> observer) {
        Intrinsics.checkParameterIsNotNull(observer, "observer");
        this.callback = (Function1)observer;
    }

    private final Function1<T, Unit> callback;
}
