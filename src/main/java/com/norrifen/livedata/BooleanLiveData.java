/*
 * A Boolean LiveData that only accepts true and works as a trigger. It starts at false and, with
 * autoReset, drops back to false right after notifying.
 */
package com.norrifen.livedata;

import androidx.lifecycle.LiveData;

import kotlin.jvm.internal.Intrinsics;

public class BooleanLiveData extends LiveData<Boolean>{
    /**
     * Fixed at construction. When true, reading the value throws, because the value is always
     * false between triggers.
     */
    private final boolean autoReset;

    @Override
    public Boolean getValue() {
        return getCurrent();
    }

    @Override
    public void setValue(Boolean value) {
        trigger(value.booleanValue());
    }

    /**
     * Trigger the observers.
     * Only a true value is accepted; if autoReset is set, the value is reset to false afterwards.
     */
    public void trigger(boolean newValue) {
        // setValue(false) lands here too and throws.
        if (!newValue) throw new IllegalArgumentException("BooleanLiveData value should be true");
        Boolean newBool = Boolean.valueOf(newValue);
        Boolean current = super.getValue();
        if (current == null) Intrinsics.throwNpe();
        // Without autoReset, a second trigger while the value is already true changes nothing and
        // notifies no one.
        if (!Intrinsics.areEqual(newBool, current)) {
            super.setValue(Boolean.valueOf(newValue));
            // Active observers receive true and then false. The stored value ends as false, so the
            // next trigger fires again.
            if (autoReset) super.setValue(Boolean.valueOf(false));
        }
    }

    public Boolean getCurrent() {
        if (autoReset) throw new UnsupportedOperationException("getValue is not supported for BooleanLiveData resetting values");
        Boolean current = super.getValue();
        if (current == null) Intrinsics.throwNpe();
        return current;
    }

    public BooleanLiveData(boolean autoReset) {
        this.autoReset = autoReset;
        super.setValue(false);
    }
}
