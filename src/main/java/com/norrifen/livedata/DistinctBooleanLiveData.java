package com.norrifen.livedata;

import androidx.lifecycle.LiveData;

import kotlin.jvm.internal.Intrinsics;

/**
 * A distinct boolean LiveData
 *   Its observers are only triggered,
 *     if the new set value is different to the current value.
 *   Its set value stays in effect all the time and can be read at any time.
 *   Unlike {@link BooleanLiveData} it supports both true and false values.
 */
public class DistinctBooleanLiveData extends LiveData<Boolean> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue(Boolean value) {
        // Unboxing makes a null value throw NullPointerException instead of being stored.
        setIfChanged(value.booleanValue());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean getValue() {
        return getCurrent();
    }

    /**
     * Set the boolean
     * @param newValue - the boolean value to use
     */
    public void setIfChanged(boolean newValue) {
        // only set new value if it changes from previous one
        if (newValue != getCurrent().booleanValue()) {
            // super.setValue bypasses the override, so this does not loop back into setIfChanged.
            super.setValue(Boolean.valueOf(newValue));
        }
    }

    /**
     * Get the current boolean value.
     * @return the value
     */
    public Boolean getCurrent() {
        Boolean current = super.getValue();
        if (current == null) Intrinsics.throwNpe();
        return current;
    }

    /**
     * Constructor: Build a DistinctBooleanLiveData
     */
    public DistinctBooleanLiveData() {
        // Starts at false so getCurrent never meets null; a first set to false therefore notifies
        // nobody.
        super.setValue(false);
    }
}
