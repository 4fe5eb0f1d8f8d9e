package com.norrifen.livedata;

import androidx.lifecycle.LiveData;

import kotlin.jvm.internal.Intrinsics;

/**
 * An IdLiveData has a few enhancements:
 *   It will only allow values >= 0.
 *   It will only trigger observers if the ID is set to a different value.
 *   If autoReset is true, it will reset the value to -1 after each trigger.
 */
public class IdLiveData extends LiveData<Long> {
    /**
     * When true, the stored ID returns to -1 after each change, so the same ID can be sent again;
     * reading is then refused.
     */
    private final boolean autoReset;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue(Long newValue) {
        // Unboxing makes a null value throw NullPointerException.
        setId(newValue.longValue());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Long getValue() {
        return getCurrent();
    }

    /**
     * Set the ID, requiring it is a valid ID, and a changed value.
     * @param newId - the ID to use
     */
    public void setId(long newId) {
        if (newId < 0) throw new IllegalArgumentException("IdLiveData value should not be <0");
        // only set new ID if it changes from previous one
        Long current = super.getValue();
        if (current == null) Intrinsics.throwNpe();
        // A repeated ID returns without notifying. With autoReset the stored -1 never equals a
        // valid ID, so every call notifies.
        if (current != null && newId == current.longValue()) return;
        super.setValue(Long.valueOf(newId));
        if (autoReset) {
            // Reset the internally stored ID
            super.setValue(-1L);
        }
    }

    /**
     * Get the current value.
     * Getting is not supported for auto-resetting instances, use normal observer pattern instead.
     * @return the value (if needed)
     */
    public Long getCurrent() {
        if (autoReset) throw new UnsupportedOperationException("getValue is not supported for IntLiveData resetting values");
        Long current = super.getValue();
        if (current == null) Intrinsics.throwNpe();
        return current;
    }

    /**
     * Constructor: Build an IdLiveData
     * @param autoReset - whether the ID should be reset after it is triggered
     */
    public IdLiveData(boolean autoReset) {
        this.autoReset = autoReset;
        // -1 means no ID yet. setId rejects negatives, so -1 only comes from here or the reset.
        super.setValue(-1L);
    }
}
