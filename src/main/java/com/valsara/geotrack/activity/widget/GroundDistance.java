/*
 * Draws a map scale bar: a row of five alternating segments whose total length is a round ground
 * distance, with that distance as a centred label. While attached, the view receives "MapMove"
 * events carrying the map centre and zoom, and it listens for changes to the distance-unit
 * preference. Both paths only store values and call invalidate; draw does all of the computing.
 * mapScale and absCenterLatitude start at -1, so nothing is drawn until the first map move. The
 * unit label must be "n.m.", "mi." or "km"; any other label throws an AssertionError in draw.
 */
package com.valsara.geotrack.activity.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatImageView;

import com.valsara.cache.Event;
import com.valsara.annotations.LabeledParam;
import com.valsara.annotations.MethodInfo;
import com.valsara.annotations.ParamFlag;
import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.common.PreferencesKt;
import com.valsara.geotrack.common.Units;
import com.valsara.geotrack.common.geoid.GeoPoint;
import com.valsara.geotrack.maps.MapSourceManager;
import com.valsara.geotrack.maps.osm.Projection;

import java.util.Arrays;
import java.util.Locale;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

public final class GroundDistance extends AppCompatImageView implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Shared by all five segments; draw sets its colour before each rectangle.
     */
    private final Paint fillPaint;
    private final Paint strokePaint;
    private final Paint textPaint;
    /**
     * Zoom after MapSourceManager.applyScale; a negative value means no map position has arrived
     * yet.
     */
    private double mapScale;
    /**
     * Only the magnitude is kept and passed to metersPerPixel. -1 marks that no map move has
     * arrived, since a real magnitude is never negative.
     */
    private double absCenterLatitude;
    private float unitFactor;
    /**
     * Selects the conversion in draw and is printed as the label's unit, unless the smaller-unit
     * fallback replaces it.
     */
    private String unitLabel;
    public static final GroundDistance.Companion Companion = new GroundDistance.Companion((DefaultConstructorMarker) null);

    /**
     * Handler named "MapMove", the event registered in onAttachedToWindow and dropped on detach;
     * it takes the labelled map centre and zoom.
     */
    @MethodInfo(names = {"MapMove"})
    public final void mapMovedU(@LabeledParam(value = "geoPoint") @ParamFlag GeoPoint center,
            @LabeledParam(value = "zoom") double zoom) {
        Intrinsics.checkParameterIsNotNull(center, "center");
        zoom = MapSourceManager.INSTANCE.applyScale(zoom);
        double absLatitude = Math.abs(center.getLatitude());
        // Invalidates only when the scale or the latitude magnitude changes, so repeated events
        // for an unchanged map cause no redraw. Moving from 10 to -10 degrees latitude counts as
        // no change.
        if (zoom != this.mapScale || absLatitude != this.absCenterLatitude) {
            this.mapScale = zoom;
            this.absCenterLatitude = absLatitude;
            this.invalidate();
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Units are read here and again by reloadUnits below. The second read also invalidates, so
        // a unit change made while the view was detached shows on the next draw.
        this.unitFactor = Units.INSTANCE.getDistanceFactor();
        this.unitLabel = Units.INSTANCE.getDistanceUnitLabel();
        PreferencesKt.registerListener((SharedPreferences.OnSharedPreferenceChangeListener) this);
        this.reloadUnits();
        // Registered last, once the units are current, so the first MapMove redraw uses the right
        // unit.
        Event.register("MapMove", this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Undoes both registrations from onAttachedToWindow, so a detached view gets neither
        // preference nor map-move callbacks.
        PreferencesKt.unregisterListener((SharedPreferences.OnSharedPreferenceChangeListener) this);
        Event.unregister("MapMove", null, (Object) this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Intrinsics.checkParameterIsNotNull(sharedPreferences, "sharedPreferences");
        Intrinsics.checkParameterIsNotNull(key, "key");
        // Other preference keys are ignored; only the distance unit affects this view.
        if (Intrinsics.areEqual((Object) key, (Object) AppContextHolder.companion.getDistUnitKey())) {
            this.reloadUnits();
        }

    }

    private void reloadUnits() {
        this.unitLabel = Units.INSTANCE.getDistanceUnitLabel();
        this.unitFactor = Units.INSTANCE.getDistanceFactor();
        this.invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        Intrinsics.checkParameterIsNotNull(canvas, "canvas");
        super.draw(canvas);
        // Both fields stay at -1 until the first MapMove arrives, so until then only the
        // underlying image is drawn.
        if (!(this.mapScale < 0) && !(this.absCenterLatitude < 0.0)) {
            float margin = 2.0F;
            // The usable width is the view width minus the horizontal padding and a 2 px margin on
            // each side. For example, a width of 300 with no padding gives barLeft 2 and barWidth
            // 296.
            float barLeft = this.getPaddingLeft() + margin;
            float barWidth = this.getWidth() - barLeft - this.getPaddingRight() - margin;
            float top = this.getPaddingTop() + margin;
            // barBottom is the height minus the top and bottom padding and both margins. It serves
            // as the y coordinate of the bar's lower edge, and the 12 px tall bar sits just above
            // it.
            float barBottom = this.getHeight() - top - this.getPaddingBottom() - margin;
            // If either dimension has less than one pixel of room, nothing is drawn.
            if (!(barWidth < 1.0F) && !(barBottom < 1.0F)) {
                // Meters covered by the whole usable width at the current latitude magnitude and
                // scale.
                double groundDistance = Projection.GeoDistance.INSTANCE.metersPerPixel(this.absCenterLatitude,
                        this.mapScale) * (double) barWidth;
                // meters to the chosen unit
                double unitPerMeter;
                // For example, 1,500 m becomes 1.5 in km, and 1,852 m becomes 1.0 in n.m.
                switch (this.unitLabel) {
                    case "n.m.":
                        unitPerMeter = 0.0005399568034557236;
                        break;
                    case "mi.":
                        unitPerMeter = 0.0006213881811967936;
                        break;
                    case "km":
                        unitPerMeter = 0.001;
                        break;
                    default:
                        throw new AssertionError("Illegal unit for distance: " + this.unitLabel);
                }

                groundDistance *= unitPerMeter;
                String unit = this.unitLabel;
                // For example, 0.35 mi becomes 1,848 ft and 0.35 km becomes 350 m.
                if (groundDistance < 1.0) {
                    // below one unit the bar is labelled in the smaller unit
                    switch (this.unitLabel) {
                        case "n.m.":
                            groundDistance *= 6076.12;
                            unit = "ft";
                            break;
                        case "mi.":
                            groundDistance *= 5280.0;
                            unit = "ft";
                            break;
                        case "km":
                            groundDistance *= 1000.0;
                            unit = "m";
                            break;
                        default:
                            throw new AssertionError("Illegal unit for distance: " + this.unitLabel);
                    }
                }

                // round down to 1, 2 or 5 times a power of ten
                double mantissa = groundDistance;
                // Normalises groundDistance into a mantissa in [1, 10) plus the power of ten it
                // was scaled by. For example, 347 gives mantissa 3.47 with increment 100, and 0.35
                // gives 3.5 with increment 0.1.
                double increment = 1.0;
                for (; mantissa < 1.0; mantissa *= 10.0) {
                    increment /= 10.0;
                }

                for (; mantissa >= 10.0; mantissa /= 10.0) {
                    increment *= 10.0;
                }

                // A mantissa below 2 picks 1, below 5 picks 2, and otherwise picks 5; with 3.47
                // and increment 100 the bar shows 200. The chosen value never exceeds
                // groundDistance, so the bar fits inside the usable width.
                double niceDistance = increment * (!(mantissa < 2.0) ? mantissa < 5.0 ? 2.0 : 5.0 : 1.0);
                // The width is scaled by the same ratio. For example, 200 of 347 units on a 296 px
                // width gives about 170.6 px; the remaining 125.4 px is split evenly on both
                // sides, and the bar is divided into five segments of about 34.1 px.
                float niceWidth = (float) (niceDistance / groundDistance) * barWidth;
                float niceLeft = barLeft + (barWidth - niceWidth) * 0.5F;
                float segmentWidth = (float) (niceWidth / 5.0);

                float x = niceLeft;
                // Even and odd segments use two different fill colours. When the loop ends, x is
                // the bar's right edge, which the outline below reuses.
                for (int segment = 0; segment <= 4; segment++) {
                    this.fillPaint.setColor(segment % 2 == 0 ? 2130706432 : Integer.MAX_VALUE);
                    float segmentLeft = x;
                    x += segmentWidth;
                    canvas.drawRect(segmentLeft, barBottom - 12.0F, x, barBottom, this.fillPaint);
                }

                // The outline is drawn after the fills so it stays on top of them.
                canvas.drawRect(niceLeft, barBottom - 12.0F, x, barBottom, this.strokePaint);
                StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
                Locale locale = Locale.getDefault();
                Intrinsics.checkExpressionValueIsNotNull(locale, "Locale.getDefault()");
                // niceDistance is cast to int for %d. When groundDistance was at least 1, the
                // increment is a whole power of ten, so the cast loses nothing.
                Object[] formatArgs = new Object[]{(int) niceDistance, unit};
                String label = String.format(locale, "%1$d %2$s", Arrays.copyOf(formatArgs, formatArgs.length));
                Intrinsics.checkExpressionValueIsNotNull(label, "java.lang.String.format(locale, format, *args)");
                // The label is centred on the usable width, which is also the bar's centre because
                // the bar is centred there; textPaint aligns text around that x.
                canvas.drawText(label, barLeft + barWidth * 0.5F, barBottom / 2.0F + 2.0F, this.textPaint);
            }
        }

    }

    public GroundDistance(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.fillPaint = new Paint();
        this.strokePaint = new Paint();
        this.textPaint = new Paint();
        // -1 in both fields keeps draw from drawing the bar before the first map move.
        this.mapScale = -1.0D;
        this.absCenterLatitude = -1.0D;
        this.unitFactor = Units.INSTANCE.getDistanceFactor();
        this.unitLabel = Units.INSTANCE.getDistanceUnitLabel();
        Resources res = context.getResources();
        Intrinsics.checkExpressionValueIsNotNull(res, "context.resources");
        DisplayMetrics displayMetrics = res.getDisplayMetrics();
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setAntiAlias(true);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setColor(2130706432);
        this.strokePaint.setStrokeWidth(4.0F);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setColor(-16777216);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        // The text size is 15 density-independent pixels converted to pixels, for example 30 px at
        // density 2.
        this.textPaint.setTextSize(displayMetrics.density * 15.0F);
    }

    // constructor for Kotlin default arguments
    public GroundDistance(Context context, AttributeSet attrs, int defStyle, int mask,
            DefaultConstructorMarker marker) {
        // Bit 2 of the mask replaces attrs with null, and bit 4 replaces defStyle with 0. The
        // shorter constructors pass 4 or 6 to choose those defaults.
        this(context, (mask & 2) != 0 ? (AttributeSet) null : attrs, (mask & 4) != 0 ? 0 : defStyle);
    }

    public GroundDistance(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 4, (DefaultConstructorMarker) null);
    }

    public GroundDistance(Context context) {
        this(context, (AttributeSet) null, 0, 6, (DefaultConstructorMarker) null);
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

}
