/*
 * An observer that hands each non-negative Integer to a Kotlin callback and drops negative ones,
 * such as the -1 an auto-reset IntLiveData holds.
 */
package com.norrifen.livedata;

import androidx.lifecycle.Observer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class NonNegativeIntObserver
        implements Observer<Integer> {
    @Override
    public void onChanged(Integer value) {
        // Null is not skipped here; it throws.
        if (value == null) {
            Intrinsics.throwNpe();
        }

        if (value.intValue() >= 0) {
            this.callback.invoke(value);
        }

    }

    public NonNegativeIntObserver(Function1<? super Integer, Unit> observer) {
        Intrinsics.checkParameterIsNotNull(observer, "observer");
        this.callback = (Function1)observer;
    }

    private final Function1<Integer, Unit> callback;
}
