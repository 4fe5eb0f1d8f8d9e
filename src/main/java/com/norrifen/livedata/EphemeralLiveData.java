package com.norrifen.livedata;

import androidx.lifecycle.LiveData;

/**
 * LiveData of T (usually an event)
 *   This is a LiveData variant that is very short-lived.
 *   It forgets the value immediately after it sends it to the
 *   observers.  I.e. the .value is set to null.
 *
 * @param <T> - The type of the event being triggered (or the inner value)
 */
public class EphemeralLiveData<T> extends LiveData<T> {
    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue(T newValue) {
        // Active observers receive newValue during this call, before the null below replaces it.
        super.setValue(newValue);
        // Make the LiveData "ephemeral"
        super.setValue(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T getValue() {
        // Reading is refused because after any setValue the stored value is null.
        throw new UnsupportedOperationException("getValue is not supported for EphemeralLiveData");
    }
}
