/*
 * An observer that forwards each non-null Boolean, true or false, to a Kotlin callback.
 */
package com.norrifen.livedata;

import androidx.lifecycle.Observer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class NonNullBooleanObserver
        implements Observer<Boolean> {
    @Override
    public void onChanged(Boolean value) {
        // Null is dropped silently, unlike in TrueObserver, which throws on null.
        if (value != null) {
            this.callback.invoke(value);
        }
    }

    public NonNullBooleanObserver(Function1<? super Boolean, Unit> observer) {
        Intrinsics.checkParameterIsNotNull(observer, "observer");
        this.callback = (Function1)observer;
    }


    private final Function1<Boolean, Unit> callback;
}
