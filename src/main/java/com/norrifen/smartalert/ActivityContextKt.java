/*
 * Finds the Activity behind a Context by unwrapping ContextWrapper base contexts one layer at a
 * time.
 */
package com.norrifen.smartalert;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public final class ActivityContextKt {
    public static final Activity findActivity(Context context) {
        Context ctx = context;

        do {
            if (ctx == null) {
                return null;
            }

            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }

            // A context that is not a wrapper cannot lead further, so the search ends with null; a
            // null base context is caught on the next pass.
            if (!(ctx instanceof ContextWrapper)) {
                return (Activity) null;
            }

            ctx = ((ContextWrapper) ctx).getBaseContext();
        } while (!(ctx instanceof Activity));

        return (Activity) ctx;
    }
}
