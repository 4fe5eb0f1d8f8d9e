/*
 * Creates a value from one argument on first request and caches it, using double-checked locking
 * on this instance; later calls return the stored value and ignore their argument.
 */
package com.norrifen.lazy;

import kotlin.jvm.functions.Function1;

/**
 * Similar to [kotlin.lazy] delegate, but the initialization function requires a single argument
 *
 */
public class SingleArgLazy <T, A> {

    private Function1<? super A, ? extends T> creator;
    private volatile T cachedValue;

    public SingleArgLazy(Function1<? super A, ? extends T> creator) {
        this.creator = creator;
    }

    protected void onCreated(A arg) {
        //subclass should override if needed
    }

    public final T getOrCreate(A arg) {
        T _v1 = cachedValue;
        if (_v1 != null) {
            return _v1;
        } else {
            synchronized(this) {
                T _v2 = cachedValue;
                if (_v2 == null) {
                    // If the creator throws, nothing is stored and the creator is kept, so the
                    // next call tries again.
                    _v2 = creator.invoke(arg);
                    cachedValue = _v2;
                    creator = null;
                    onCreated(arg);
                }
                return _v2;
            }
        }
    }
}
