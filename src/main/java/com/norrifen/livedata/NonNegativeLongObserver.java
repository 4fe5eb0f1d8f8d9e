/*
 * An observer that passes each non-negative Long to a Kotlin callback and ignores negatives, such
 * as the -1 IdLiveData stores.
 */
package com.norrifen.livedata;

import androidx.lifecycle.Observer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class NonNegativeLongObserver
        implements Observer<Long> {
    @Override
    public void onChanged(Long value) {
        // Null throws rather than being skipped.
        if (value == null) {
            Intrinsics.throwNpe();
        }

        if (value.longValue() >= 0L) {
            this.callback.invoke(value);
        }

    }

    public NonNegativeLongObserver(Function1<? super Long, Unit> observer) {
        Intrinsics.checkParameterIsNotNull(observer, "observer");
        this.callback = (Function1)observer;
    }

    private final Function1<Long, Unit> callback;
}
