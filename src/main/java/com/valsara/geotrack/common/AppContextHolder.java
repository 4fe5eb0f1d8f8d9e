/*
 * Keeps process-wide state behind a lazily created singleton. The companion's onCreated receives
 * the Application, keeps a weak reference to its application context, and reads three preference
 * key strings from resources into static fields. Every getter on the companion throws
 * UninitializedPropertyAccessException until onCreated has run. That means it must run before any
 * code here, in PreferencesKt or in Units reads those fields. The directory helpers use the stored
 * context to place files under the app's external files directory.
 */
package com.valsara.geotrack.common;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.lang.ref.WeakReference;

import com.norrifen.lazy.SingleArgLazy;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AppContextHolder {
    /**
     * Both fields hold the same Companion instance, and the other files in this package reach it
     * through companion.
     */
    public static final AppContextHolder.Companion companion = new AppContextHolder.Companion((DefaultConstructorMarker)null);
    public static final AppContextHolder.Companion Companion = companion;
    /**
     * Weak, so the holder does not keep the Context alive. get() can return null once the context
     * is collected, and every caller shown turns that into a NullPointerException.
     */
    public static WeakReference<Context> appContextRef;
    private static String distUnitKey;
    private static String speedUnitKey;
    private static String altUnitKey;

    /**
     * The Application argument is not kept, so instances carry no state and everything lives in
     * the static fields.
     */
    private AppContextHolder(Application ctx) {
    }

    /**
     * Used by AppContextHolderFactory, which always passes a null marker; the marker itself is
     * ignored.
     */
    public AppContextHolder(Application application, DefaultConstructorMarker marker) {
        this(application);
    }

    /**
     * Hands AppContextHolderFactory to SingleArgLazy as the creator and fills the static fields in
     * onCreated.
     */
    public static final class Companion extends SingleArgLazy<AppContextHolder, Application> {
        private final void setDistUnitKey(String key) {
            distUnitKey = key;
        }

        private final void setAppContextRef(WeakReference<Context> reference) {
            appContextRef = reference;
        }

        private final void setSpeedUnitKey(String key) {
            speedUnitKey = key;
        }

        private final void setAltUnitKey(String key) {
            altUnitKey = key;
        }

        /**
         * Null until onCreated stores the string read from KeyListDistance. Units uses the result
         * as the preference key for the distance unit.
         */
        public final String getDistUnitKey() {
            String dist = distUnitKey;
            if (dist == null) {
                Intrinsics.throwUninitializedPropertyAccessException("distUnitKey");
            }
            return dist;
        }

        public final String getSpeedUnitKey() {
            String speed = speedUnitKey;
            if (speed == null) {
                Intrinsics.throwUninitializedPropertyAccessException("speedUnitKey");
            }
            return speed;
        }

        public final String getAltUnitKey() {
            String alt = altUnitKey;
            if (alt == null) {
                Intrinsics.throwUninitializedPropertyAccessException("altUnitKey");
            }
            return alt;
        }

        public final WeakReference<Context> getAppContextRef() {
            WeakReference<Context> context = appContextRef;
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("appContextRef");
            }
            return context;
        }

        /**
         * Returns the app's external files directory, or the root directory if it is unavailable.
         */
        public final File getExternalDir() {
            // A collected context ends in a NullPointerException rather than a fallback.
            Context appContext = companion.getAppContextRef().get();
            if (appContext == null) {
                Intrinsics.throwNpe();
            }

            Intrinsics.checkExpressionValueIsNotNull(appContext, "appContextRef.get()!!");
            File dir = appContext.getExternalFilesDir((String)null);
            return dir == null ? new File("/") : dir;
        }

        public final File getAudioDir() {
            // Only one directory level is created and mkdir's result is ignored, so the returned
            // File may not exist, for example when the fallback root directory is not writable.
            File dir = new File(companion.getExternalDir(), "audio");
            if (!dir.exists()) {
                dir.mkdir();
            }

            return dir;
        }

        /**
         * Returns the storage directory for local note files, creating it if missing.
         */
        public final File getNoteDir() {
            File dir = new File(companion.getExternalDir(), "note");
            if (!dir.exists()) {
                dir.mkdir();
            }

            return dir;
        }

        @Override
        protected void onCreated(Application arg) {
            Intrinsics.checkParameterIsNotNull(arg, "arg");
            // Stores the application context rather than the argument itself, and only as a weak
            // reference.
            this.setAppContextRef(new WeakReference<Context>(arg.getApplicationContext()));
            // This literal is the same ID as ResourceIds.StringIds.KeyListDistance. Likewise
            // 2131820602 is KeyListSpeed and 2131820598 is KeyListAlt, so renumbering those
            // constants does not change these calls.
            String value = arg.getString(2131820599);
            Intrinsics.checkExpressionValueIsNotNull(value, "arg.getString(R.string.KeyListDistance)");
            this.setDistUnitKey(value);
            value = arg.getString(2131820602);
            Intrinsics.checkExpressionValueIsNotNull(value, "arg.getString(R.string.KeyListSpeed)");
            this.setSpeedUnitKey(value);
            value = arg.getString(2131820598);
            Intrinsics.checkExpressionValueIsNotNull(value, "arg.getString(R.string.KeyListAlt)");
            this.setAltUnitKey(value);
        }

        private Companion() {
            // The factory is the function SingleArgLazy is given for building the AppContextHolder
            // instance.
            super((Function1)AppContextHolderFactory.INSTANCE);
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
