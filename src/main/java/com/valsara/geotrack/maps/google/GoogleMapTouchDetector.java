/*
 * Wraps the map in a FrameLayout that does two jobs on touch input. In dispatchTouchEvent it first
 * offers each touch to a view drawn over a marker whose info window is shown, after shifting the
 * event into that view's coordinates, and passes the touch on to its children only if that view
 * did not consume it. In onInterceptTouchEvent it counts down/up gestures so isTouching can report
 * an ongoing touch, and it stops the map's camera animation when the first finger goes down. Two
 * map references are kept and set separately: setMap supplies the strongly held map used for
 * projection, and setGoogleMap supplies the weakly held one used for stopAnimation.
 */
package com.valsara.geotrack.maps.google;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.valsara.geotrack.maps.widgets.WayPointInfo;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class GoogleMapTouchDetector extends FrameLayout {
    private WeakReference<GoogleMap> mapRef = new WeakReference<>(null);
    private int touchCount;
    private Marker marker;
    private View view;
    public GoogleMap map;

    public GoogleMapTouchDetector(Context context) {
        this(context, null, 0, 6, null);
    }

    public GoogleMapTouchDetector(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0, 4, null);
    }

    public GoogleMapTouchDetector(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    /**
     * Builds the defaulted overloads: bit 2 of mask replaces attributeSet with null and bit 4
     * replaces defStyleAttr with 0, so mask 6 defaults both and mask 4 defaults only the style.
     */
    public GoogleMapTouchDetector(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker constructorMarker) {
        this(context, (mask & 2) != 0 ? (AttributeSet) null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    public final void setTarget(Marker marker, View view) {
        this.marker = marker;
        this.view = view;
    }

    /**
     * True while more down events than up or cancel events have been seen since the last reset.
     */
    public final boolean isTouching() {
        return this.touchCount > 0;
    }

    public final void resetTouch() {
        this.touchCount = 0;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        boolean handled = false;
        Marker target = this.marker;
        View view = this.view;
        boolean dispatched = false;
        // Forward the touch to the view shown above the marker, in that view's coordinates
        if (!(target == null || !target.isInfoWindowShown() || view == null)) {
            GoogleMap googleMap = this.map;
            // Requires map to be set through setMap before any target is set.
            Point point = googleMap.getProjection().toScreenLocation(target.getPosition());
            // Works on a copy so the original event keeps its coordinates for the super dispatch
            // below.
            MotionEvent obtain = MotionEvent.obtain(motionEvent);
            // Places the view's left edge at marker x minus half its width plus offsetX, and its
            // bottom at marker y plus offsetY; e.g. width 200, offsetX 10 and marker x 500 put the
            // left edge at 410, so a touch at x 450 arrives at x 40.
            obtain.offsetLocation((((float) (-point.x)) + (((float) view.getWidth()) / 2.0f)) - WayPointInfo.offsets.getOffsetX(), (((float) (-point.y)) + ((float) view.getHeight())) - WayPointInfo.offsets.getOffsetY());
            dispatched = view.dispatchTouchEvent(obtain);
        }
        // Short-circuit: when the info view consumed the touch, the map beneath never receives it.
        if (dispatched || super.dispatchTouchEvent(motionEvent)) {
            handled = true;
        }
        return handled;
    }

    public final GoogleMap getMap() {
        return this.map;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            // resetTouch clears the count.
            case MotionEvent.ACTION_DOWN:
                this.touchCount++;
                // Stops the animation only on the first finger down; if the weak reference was
                // cleared or was never set, nothing is stopped.
                if (this.touchCount == 1) {
                    GoogleMap googleMap = this.mapRef.get();
                    if (googleMap != null) {
                        googleMap.stopAnimation();
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.touchCount--;
                break;
        }
        // Never intercepts on its own account, so children still get every event that super lets
        // through.
        return super.onInterceptTouchEvent(motionEvent);
    }

    public final void setGoogleMap(GoogleMap googleMap) {
        // Held weakly, so this layout does not keep the map alive; it is independent of the map
        // field used for projection.
        this.mapRef = new WeakReference<>(googleMap);
    }

    public final void setMap(GoogleMap googleMap) {
        this.map = googleMap;
    }
}
