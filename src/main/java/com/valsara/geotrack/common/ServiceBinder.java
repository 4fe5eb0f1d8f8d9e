/*
 * Binder that hands a bound client the service it was built with, plus an optional target held
 * weakly so the binder does not keep it alive. setTarget(null) clears the target. getTarget
 * returns null when no target was set, it was cleared, or it has been collected.
 */
package com.valsara.geotrack.common;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

/**
 * Service binder; associates a service with a target, which may be
 * set or cleared.
 */
public class ServiceBinder<S extends Service, N> extends Binder {
    /**
     * Held strongly for the binder's whole lifetime; the constructor rejects null.
     */
    private final S service;
    private WeakReference<N> target;

    public final void setTarget(N target) {
        WeakReference<N> reference;
        if (target == null) {
            reference = null;
        } else {
            reference = new WeakReference<>(target);
        }

        this.target = reference;
    }

    /**
     * The target can be collected between this call and a later getTarget, so callers that need it
     * should keep the result of getTarget instead.
     */
    public final boolean hasTarget() {
        return this.getTarget() != null;
    }

    public final N getTarget() {
        WeakReference<N> reference = this.target;
        Object obj;
        if (reference != null) {
            obj = reference.get();
        } else {
            obj = null;
        }

        return (N) obj;
    }

    public final S getService() {
        return this.service;
    }

    public ServiceBinder(S service) {
        super();
        Intrinsics.checkParameterIsNotNull(service, "service");
        this.service = service;
    }
}
