/*
 * Static helpers that derive values from a View or Context: the Activity found from a view's
 * context (null when the view has no context), the app version from a string resource with "1.0"
 * as fallback, a user agent string, and the package name followed by ".provider".
 */
package com.valsara.geotrack;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.norrifen.smartalert.ContextUtils;

import kotlin.jvm.internal.Intrinsics;

public final class ActivityContextKt {
  public static final Activity getAttachedActivity(View view) {
    Intrinsics.checkParameterIsNotNull(view, "$this$attachedActivity");
    Context context = view.getContext();
    if (context != null) {
      return ContextUtils.findActivity(context);
    } else {
      return null;
    }
  }

  public static final String getAppVersion(Context context) {
    Intrinsics.checkParameterIsNotNull(context, "$this$version");
    String version = context.getString(R.string.app_version);
    if (version != null) {
      return version;
    } else {
      return "1.0";
    }
  }

  public static final String getUserAgent(Context context) {
    Intrinsics.checkParameterIsNotNull(context, "$this$userAgent");
    // For package a.b and version 2.1 this gives "a.b.V2.1".
    return context.getPackageName() + ".V" + getAppVersion(context);
  }

  public static final String getProviderAuthority(Context context) {
    Intrinsics.checkParameterIsNotNull(context, "$this$provider");
    return context.getPackageName() + ".provider";
  }
}
