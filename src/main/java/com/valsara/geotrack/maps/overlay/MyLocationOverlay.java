/*
 * Draws the device position marker: an arrow turned by the bearing when a bearing is known,
 * otherwise a center dot. updateLocation projects each accepted fix to world pixels in mapPoint
 * and invalidates the map only when position or bearing has changed enough. draw turns mapPoint
 * into canvas pixels and draws the current icon rotated. Until the first fix, the overlay is
 * hidden and mapPoint is at positive infinity.
 */
package com.valsara.geotrack.maps.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.valsara.geotrack.common.geoid.GeoLocation;
import com.valsara.geotrack.maps.MapSourceManager;
import com.valsara.geotrack.maps.R;
import com.valsara.geotrack.maps.osm.MapView;
import com.valsara.geotrack.maps.osm.Projection;
import com.valsara.geotrack.maps.geometry.PointD;
import com.norrifen.util.AndroidUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MyLocationOverlay extends Overlay {
    private final Drawable arrowIcon;
    private final Drawable centerIcon;
    /**
     * NaN means no bearing is known, which also selects the center icon.
     */
    private float bearing;
    private final PointD mapPoint;
    /**
     * lastX and lastY hold the latitude and longitude of the last fix that caused a redraw, not
     * pixel coordinates.
     */
    private double lastX;
    private double lastY;
    private Drawable currentIcon;
    private final PointD screenPoint;
    public static final Companion Companion = new Companion((DefaultConstructorMarker)null);

    @Override
    public void draw(Canvas canvas, Projection projection) {
        if(this.isVisible()) {
            // Conversion runs in two steps, world to screen pixels and then screen to canvas
            // pixels. screenPoint serves as both input and output of the second step.
            projection.projectToPixels(this.mapPoint, this.screenPoint);
            projection.toCanvasPixels(this.screenPoint.getX(), this.screenPoint.getY(), this.screenPoint);
            // Combines map orientation and bearing, both negated. drawRotated then rotates the
            // canvas by the negation of this value.
            float r = -this.getMapView().getMapOrientationU() - this.bearing;
            // A NaN bearing makes r NaN, so it is replaced by 0 and the icon is drawn unrotated.
            r = Float.isNaN(r) ? 0.0F : r;
            this.drawRotated(canvas, this.currentIcon, this.screenPoint.getX(), this.screenPoint.getY(), r);
        }
    }

    public final void updateLocation(GeoLocation location, float newBearing) {
        // While the overlay is disabled, updates are ignored and the marker stays as last drawn.
        if(this.isEnabled()) {
            if(location == null) {
                // Losing the fix parks the point at infinity and hides the marker. The map is
                // invalidated only if the marker was showing, so its old image is cleared.
                this.mapPoint.setPosition(kotlin.jvm.internal.DoubleCompanionObject.INSTANCE.getPOSITIVE_INFINITY(), kotlin.jvm.internal.DoubleCompanionObject.INSTANCE.getPOSITIVE_INFINITY());
                if(this.isVisible()) {
                    this.getMapView().invalidate();
                }

                this.setVisible(false);
            } else {
                this.setVisible(true);
                // The zoom level is truncated to an int and clamped by MapSourceManager. The
                // result is used as the projection scale.
                double zoomScale = MapSourceManager.INSTANCE.clampZoomLevel((int) this.getMapView().getZoomLevelU());
                // Projects the latitude and longitude difference between the last accepted fix and
                // this one into scaled pixels in screenPoint. The next check compares that against
                // a 0.7 pixel tolerance and the bearing change against 2.
                Projection.Companion.geoToPixelsScaled(this.lastX - location.getLatitude(), this.lastY - location.getLongitude(), zoomScale, this.screenPoint);
                // Skip the redraw while position and bearing have barely changed.
                if(!(Math.abs(this.screenPoint.getX() - zoomScale * 0.5D) < 0.7D) || !(Math.abs(this.screenPoint.getY()) < 0.7D) || !(Math.abs(this.bearing - newBearing) < 2.0F)) {
                    // lastX and lastY change only when a redraw happens, so small moves add up
                    // against the last drawn fix until they pass the tolerance.
                    this.lastX = location.getLatitude();
                    this.lastY = location.getLongitude();
                    this.bearing = newBearing;
                    // The icon choice follows the new bearing: NaN gives the center dot and any
                    // number gives the arrow.
                    this.currentIcon = Float.isNaN(newBearing)?this.centerIcon:this.arrowIcon;
                    // Stores the new world-pixel position that draw will project.
                    Projection.Companion.geoToPixels(location.getLatitude(), location.getLongitude(), this.mapPoint);
                    this.getMapView().invalidate();
                }

            }
        }
    }

    public MyLocationOverlay(MapView map) {
        super(map);
        Context context = map.getContext();
        this.arrowIcon = AndroidUtils.getCompatDrawable(context, R.drawable.my_pos_arrow);
        context = map.getContext();
        this.centerIcon = AndroidUtils.getCompatDrawable(context, R.drawable.my_pos_center);
        // Starting at NaN makes the bearing comparison false, so the first non-null fix always
        // passes the change check and is drawn.
        this.bearing = kotlin.jvm.internal.FloatCompanionObject.INSTANCE.getNaN();
        this.mapPoint = new PointD(kotlin.jvm.internal.DoubleCompanionObject.INSTANCE.getPOSITIVE_INFINITY(), kotlin.jvm.internal.DoubleCompanionObject.INSTANCE.getPOSITIVE_INFINITY());
        this.currentIcon = this.centerIcon;
        this.screenPoint = new PointD(0.0D, 0.0D, 3, (DefaultConstructorMarker)null);
        // Hidden until updateLocation receives a non-null fix.
        this.setVisible(false);
        // Center both icons on the drawing point.
        int arrowWidth = this.arrowIcon.getIntrinsicWidth();
        int arrowHeight = this.arrowIcon.getIntrinsicHeight();
        // Bounds are centered on the origin, so drawRotated can shift them to the target point. A
        // width of 31 gives left -16 and right 15.
        int arrowLeft = -kotlin.math.MathKt.roundToInt((float)arrowWidth * 0.5F);
        int arrowTop = -kotlin.math.MathKt.roundToInt((float)arrowHeight * 0.5F);
        this.arrowIcon.setBounds(arrowLeft, arrowTop, arrowWidth + arrowLeft, arrowHeight + arrowTop);
        int centerWidth = this.centerIcon.getIntrinsicWidth();
        int centerHeight = this.centerIcon.getIntrinsicHeight();
        int centerLeft = -kotlin.math.MathKt.roundToInt((float)centerWidth * 0.5F);
        int centerTop = -kotlin.math.MathKt.roundToInt((float)centerHeight * 0.5F);
        this.centerIcon.setBounds(centerLeft, centerTop, centerWidth + centerLeft, centerHeight + centerTop);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
