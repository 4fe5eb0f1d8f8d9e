/*
 * Builds a value once from two arguments and caches it, using double-checked locking on this
 * instance so that concurrent callers get one shared result. After the value is stored, the
 * creator is released and onCreated runs once inside the lock.
 */
package com.norrifen.lazy;

import kotlin.jvm.functions.Function2;

/**
 * Similar to [kotlin.lazy] delegate, but the initialization function requires two arguments
 *
 */

public class DoubleArgLazy <T, A1, A2> {

    private Function2<? super A1, ? super A2, ? extends T> creator;
    /**
     * Volatile so the unlocked read sees a fully published value; null means the value is not
     * created yet.
     */
    private volatile T cachedValue;

    public DoubleArgLazy(Function2<? super A1, ? super A2, ? extends T> creator) {
        this.creator = creator;
    }

    protected void onCreated(A1 arg1, A2 arg2) {
        //subclass should override if needed
    }

    public final T getOrCreate(A1 arg1, A2 arg2) {
        T _v1 = cachedValue;
        if (_v1 != null) {
            return _v1;
        } else {
            synchronized(this) {
                T _v2 = cachedValue;
                if (_v2 == null) {
                    _v2 = creator.invoke(arg1, arg2);
                    cachedValue = _v2;
                    creator = null;
                    onCreated(arg1, arg2);
                }
                return _v2;
            }
        }
    }
}
