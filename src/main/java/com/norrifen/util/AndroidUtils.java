/*
 * Extension-style helpers on Context that resolve colors and drawables across API levels, check
 * for a browser or a debug flag, find the hosting Activity, and open a URL.
 */
package com.norrifen.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

public final class AndroidUtils {
    public static final boolean hasBrowser(Context $this$hasBrowser) {
        // Probes with a fixed https URL; the result is true when at least one activity resolves
        // the VIEW intent.
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.google.com"));
        return $this$hasBrowser.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
    }

    public static final int getCompatColor(Context $this$getCompatColor, int colorResId) {
        int color;
        // From API 23 the theme-aware overload is used; older levels fall back to the overload
        // without a theme.
        if (Build.VERSION.SDK_INT >= 23) {
            color = $this$getCompatColor.getResources().getColor(colorResId, $this$getCompatColor.getTheme());
        } else {
            color = $this$getCompatColor.getResources().getColor(colorResId);
        }
        return color;
    }

    public static final Drawable getCompatDrawable(Context $this$getCompatDrawable, int drawableResId) {
        Drawable drawable;
        // The theme-aware drawable overload is used from API 21; below that the single-argument
        // call is used.
        if (Build.VERSION.SDK_INT >= 21) {
            drawable = $this$getCompatDrawable.getResources().getDrawable(drawableResId, $this$getCompatDrawable.getTheme());
            return drawable;
        }
        drawable = $this$getCompatDrawable.getResources().getDrawable(drawableResId);
        return drawable;
    }

    public static final boolean isAppDebug(Context $this$isAppDebug) {
        // Tests a single bit of the application flags; true only when that bit is set.
        return ($this$isAppDebug.getApplicationInfo().flags & 2) != 0;
    }

    // Unwraps context wrappers until an Activity is found
    public static final Activity getActivity(Context $this$getActivity) {
        Context ctx = $this$getActivity;
        // Each ContextWrapper layer is checked before stepping to its base context; a context that
        // is not a wrapper ends the loop with null.
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            Context baseContext = ((ContextWrapper) ctx).getBaseContext();
            ctx = baseContext;
        }
        return null;
    }

    public static final void openBrowser(Context $this$openBrowser, String url) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        // Outside an Activity the intent needs FLAG_ACTIVITY_NEW_TASK
        if (getActivity($this$openBrowser) == null) {
            intent.setFlags(intent.getFlags() | 268435456);
        }
        // Any exception from startActivity, such as when no app handles the URL, is dropped, so
        // the call fails silently.
        try {
            $this$openBrowser.startActivity(intent);
        } catch (Exception exception) {
        }
    }
}
