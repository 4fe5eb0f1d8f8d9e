/*
 * Supplies WeakList with weak references, so listed items do not prevent garbage collection.
 */
package com.norrifen.cache;

import java.lang.ref.WeakReference;

public final class WeakRefList<E> extends WeakList<E> {
    @Override
    public WeakReference<E> createReference(E item) {
        return new WeakReference<>(item);
    }
}
