/*
 * Compass overlay for the map that rotates its image against the device bearing delivered by
 * "Bearing" events. It is shown only when a compass sensor exists and the map preferences enable
 * GPS following. Without a sensor the constructor sets it GONE, and attach and detach then skip
 * all registration. With a sensor, updateVisibility switches only between VISIBLE and INVISIBLE.
 * The Bearing subscription follows that switch and the attached flag, while the preference
 * listener lives from attach to detach.
 */
package com.valsara.geotrack.activity.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.valsara.cache.Event;
import com.valsara.annotations.LabeledParam;
import com.valsara.annotations.MethodInfo;
import com.valsara.geotrack.R;
import com.valsara.geotrack.common.PreferencesKt;
import com.valsara.geotrack.maps.MapPreferences;
import com.valsara.geotrack.maps.MapPreferencesKt;
import com.valsara.geotrack.sensor.SensorsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MapCompasView extends AppCompatImageView implements SharedPreferences.OnSharedPreferenceChangeListener {
    private float bearingDegrees;
    /**
     * True between onAttachedToWindow and onDetachedFromWindow; updateVisibility checks it so that
     * Bearing is registered only while the view is attached.
     */
    private boolean attached;
    /**
     * Reused for every bearing update and reset each time, so rotations do not accumulate.
     */
    private final Matrix rotationMatrix;

    /**
     * Handler for the "Bearing" event; a NaN yaw is treated as 0, which leaves the image
     * unrotated.
     */
    @MethodInfo(names = {"Bearing"})
    public final void bearingU(@LabeledParam(value = "YawAngle") float yawAngle) {
        float cc = Float.isNaN(yawAngle) ? 0.0F : yawAngle;
        this.bearingDegrees = cc;
        // Only a VISIBLE view (0) is rotated. The pivot uses half the width for both coordinates,
        // so it is the centre only for a square view; a width under 4 px, as before layout, skips
        // the update.
        if (this.getVisibility() == 0) {
            float rotatePivot = (float) (this.getWidth() / 2);
            if (rotatePivot > 1.0F) {
                this.rotationMatrix.reset();
                // Rotating by the negative yaw turns the image against the device. For example, a
                // yaw of 90 rotates the image 90 degrees counter-clockwise on screen.
                this.rotationMatrix.postRotate(-cc, rotatePivot, rotatePivot);
                this.setImageMatrix(this.rotationMatrix);
            }
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set before updateVisibility so that the Bearing registration inside it takes place.
        this.attached = true;
        // 8 is GONE, which here is the no-compass marker set by the constructor.
        if (this.getVisibility() != 8) {
            PreferencesKt.registerListener((SharedPreferences.OnSharedPreferenceChangeListener) this);
            this.updateVisibility();
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.attached = false;
        if (this.getVisibility() != 8) {
            Event.unregister("Bearing", null, (Object) this);
            PreferencesKt.unregisterListener((SharedPreferences.OnSharedPreferenceChangeListener) this);
        }

    }

    private void updateVisibility() {
        // Rejects GONE with an IllegalArgumentException; both callers reach this method only when
        // the view is not GONE.
        if (!(this.getVisibility() != 8)) {
            String message = "Failed requirement.";
            throw new IllegalArgumentException(message.toString());
        } else {
            int visible;
            Context context = this.getContext();
            Intrinsics.checkExpressionValueIsNotNull(context, "context");
            // With follow enabled, the view subscribes to bearings and becomes VISIBLE (0).
            // Otherwise it unsubscribes and becomes INVISIBLE (4), which keeps its layout space
            // and never sets GONE.
            if (MapPreferencesKt.mapPreferences(context).isGpsFollowEnabled()) {
                if (this.attached) {
                    Event.register("Bearing", this);
                }

                visible = 0;
            } else {
                if (this.attached) {
                    Event.unregister("Bearing", null, (Object) this);
                }
                visible = 4;
            }
            this.setVisibility(visible);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Intrinsics.checkParameterIsNotNull(sharedPreferences, "sharedPreferences");
        Intrinsics.checkParameterIsNotNull(key, "key");
        // Only the GPS mode and follow-my-position keys can change the follow state; other keys
        // are ignored.
        if (Intrinsics.areEqual((Object) key, (Object) MapPreferences.getGpsModeKey())
                || Intrinsics.areEqual((Object) key, (Object) MapPreferences.getFollowMyPositionKey())) {
            this.updateVisibility();
        }

    }

    public MapCompasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.rotationMatrix = new Matrix();
        Intrinsics.checkParameterIsNotNull(context, "context");
        if (SensorsKt.getCompassSensor() != null) {
            // The MATRIX scale type is what lets setImageMatrix in bearingU take effect.
            this.setScaleType(ImageView.ScaleType.MATRIX);
            this.setImageResource(R.drawable.compass);
        } else {
            this.setVisibility(8);
        }

    }

    // constructor for Kotlin default arguments
    public MapCompasView(Context context, AttributeSet attrs, int defStyle, int mask,
            DefaultConstructorMarker marker) {
        // Same mask convention as the other default-argument constructor: bit 2 nulls attrs and
        // bit 4 zeroes defStyle.
        this(context, (mask & 2) != 0 ? (AttributeSet) null : attrs, (mask & 4) != 0 ? 0 : defStyle);
    }

    public MapCompasView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 4, (DefaultConstructorMarker) null);
    }

    public MapCompasView(Context context) {
        this(context, (AttributeSet) null, 0, 6, (DefaultConstructorMarker) null);
    }
}
