/*
 * Base type for map overlays. It holds the owning MapView, separate enabled and visible flags, and
 * a scratch rect for drawRotated. Subclasses implement draw. The tap and long-press hooks return
 * false, leaving the event unconsumed, and onDetach does nothing, unless overridden. A new overlay
 * starts visible but not enabled.
 */
package com.valsara.geotrack.maps.overlay;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.valsara.geotrack.maps.osm.MapView;
import com.valsara.geotrack.maps.osm.Projection;

public abstract class Overlay {
    private final MapView mapView;
    private boolean enabled;
    private boolean visible;
    private final Rect tmpRect;

    public abstract void draw(Canvas canvas, Projection projection);

    public boolean onTap(MotionEvent e) {
        return false;
    }

    public boolean onLongPress(MotionEvent e) {
        return false;
    }

    public void onDetach() {
    }

    public void enable() {
        this.enabled = true;
    }

    public void disable() {
        this.enabled = false;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void drawRotated(Canvas canvas, Drawable drawable, double x, double y, float rotation) {
        // Canvas state is saved only when there is a rotation, matching the conditional restore
        // below.
        if(rotation != 0.0F) {
            canvas.save();
            // Rotates by the negated angle around the draw point, so the drawable turns in place.
            canvas.rotate(-rotation, (float)x, (float)y);
        }

        // Temporarily move the drawable's bounds to the target point, then restore them.
        drawable.copyBounds(this.tmpRect);
        // Adds x and y to the current bounds, so the drawable's bounds should be relative to the
        // origin. Bounds (-16, -16, 15, 15) at (100, 50) become (84, 34, 115, 65).
        drawable.setBounds(kotlin.math.MathKt.roundToInt(((double)this.tmpRect.left + x)), kotlin.math.MathKt.roundToInt(((double)this.tmpRect.top + y)), kotlin.math.MathKt.roundToInt(((double)this.tmpRect.right + x)), kotlin.math.MathKt.roundToInt(((double)this.tmpRect.bottom + y)));
        drawable.draw(canvas);
        // Restoring the original bounds keeps them origin-relative for the next call.
        drawable.setBounds(this.tmpRect);
        if(rotation != 0.0F) {
            canvas.restore();
        }

    }

    public final MapView getMapView() {
        return this.mapView;
    }

    public Overlay(MapView map) {
        super();
        this.mapView = map;
        this.visible = true;
        this.tmpRect = new Rect();
    }
}
