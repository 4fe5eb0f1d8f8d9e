/*
 * Declares a click-listener setter taking a keepLocked flag, plus a static helper that fills in
 * the flag's default value.
 */
package com.norrifen.widget;

import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public interface TemporizedClickable {
    void setTemporizedOnClickListener(boolean keepLocked, Function1<? super View, Unit> listener);

    final class DefaultImpls {
        // Uses false for keepLocked when bit 0 of the mask is set
        public static void setTemporizedOnClickListener$default(TemporizedClickable clickable, boolean keepLocked, Function1 listener, int mask, Object superMarker) {
            // A non-null superMarker marks a super call with default arguments, which this helper
            // rejects.
            if (superMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setTemporizedOnClickListener");
            }
            // Example: mask 1 forces keepLocked to false, and mask 0 passes the caller's value
            // through.
            clickable.setTemporizedOnClickListener((mask & 1) != 0 ? false : keepLocked, listener);
        }
    }
}
