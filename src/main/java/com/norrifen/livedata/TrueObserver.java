/*
 * An observer that runs a no-argument callback on each true value and ignores false.
 */
package com.norrifen.livedata;

import androidx.lifecycle.Observer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class TrueObserver
        implements Observer<Boolean> {
    @Override
    public void onChanged(Boolean value) {
        if (value == null) {
            Intrinsics.throwNpe();
        }
        // An auto-reset BooleanLiveData delivers true and then false to an active observer, so the
        // callback runs once per trigger. Null throws.
        if (value.booleanValue()) {
            this.callback.invoke();
        }

    }

    public TrueObserver(Function0<Unit> callback) {
        Intrinsics.checkParameterIsNotNull(callback, "observer");
        this.callback = callback;
    }

    private final Function0<Unit> callback;
}
