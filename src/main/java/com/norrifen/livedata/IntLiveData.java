package com.norrifen.livedata;

import androidx.lifecycle.LiveData;

import kotlin.jvm.internal.Intrinsics;

/**
 * An IntLiveData has a few enhancements:
 *   It will only allow values >= 0.
 *   It will only trigger observers if the number is set to a different value.
 *   If autoReset is true, it will reset the value to -1 after each trigger.
 */
public class IntLiveData extends LiveData<Integer> {
    /**
     * With autoReset the stored number returns to -1 after each change, and reading and add are
     * refused.
     */
    private final boolean autoReset;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue(Integer value) {
        setNumber(value.intValue());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getValue() {
        return getCurrent();
    }

    /**
     * Set the number, requiring a valid number, and a changed value.
     * @param newNumber - the number to use
     */
    public void setNumber(int newNumber) {
        if (newNumber < 0) throw new IllegalArgumentException("IntLiveData value should not be <0");
        // only set new number if it changes from previous one
        Integer current = super.getValue();
        if (current == null) Intrinsics.throwNpe();
        // The same number returns without notifying. With autoReset the stored -1 never matches,
        // so every call notifies.
        if (current != null && newNumber == current.intValue()) return;
        super.setValue(Integer.valueOf(newNumber));
        if (autoReset) {
            // Reset the internally stored number
            super.setValue(-1);
        }
    }

    /**
     * Add a number to the current value
     * @param addAmount - the number to add to the current value
     */
    public void add(int addAmount) {
        if (autoReset) throw new UnsupportedOperationException("add is not supported for IntLiveData resetting values");
        Integer current = super.getValue();
        if (current == null) Intrinsics.throwNpe();
        // Current is never negative here, so a sum past Integer.MAX_VALUE wraps negative and is
        // rejected below. E.g. 5 + -3 gives 2; 5 + -6 gives -1 and throws, leaving the value
        // unchanged.
        int newNumber = current.intValue() + addAmount;
        if (newNumber < 0)
            throw new IllegalArgumentException("Adding "+addAmount+" gives a negative result "+newNumber);
        // add(0) notifies nobody, since setNumber drops unchanged values.
        setNumber(newNumber);
    }

    /**
     * Get the current value.
     * Getting is not supported for auto-resetting instances, use normal observer pattern instead.
     * @return the value (if needed)
     */
    public Integer getCurrent() {
        if (autoReset) throw new UnsupportedOperationException("getValue is not supported for IntLiveData resetting values");
        Integer current = super.getValue();
        if (current == null) Intrinsics.throwNpe();
        return current;
    }

    /**
     * Constructor: Build an IntLiveData
     * @param autoReset - whether the number should be reset after it is triggered
     */
    public IntLiveData(boolean autoReset) {
        this.autoReset = autoReset;
        // Non-resetting instances start at 0 so add has a base. Resetting ones start at -1 as
        // after a reset, so a first 0 still notifies.
        super.setValue(autoReset ? -1 : 0);
    }
}
