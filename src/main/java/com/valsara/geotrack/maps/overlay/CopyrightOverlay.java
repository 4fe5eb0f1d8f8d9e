/*
 * Draws the current tile source's attribution text in the bottom-left corner of the map canvas.
 * The text is hidden while the map view reports a zoom in progress. The paint is configured once
 * in the constructor, with the text size scaled by screen density, and reused on every draw.
 */
package com.valsara.geotrack.maps.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import com.valsara.geotrack.maps.MapSourceManager;
import com.valsara.geotrack.maps.osm.MapView;
import com.valsara.geotrack.maps.osm.Projection;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class CopyrightOverlay extends Overlay {
    private final Paint paint;
    public static final Companion Companion = new Companion((DefaultConstructorMarker)null);

    @Override
    public void draw(Canvas canvas, Projection projection) {
        // During a zoom nothing is drawn, so the attribution disappears until the zoom ends.
        if(!this.getMapView().isZooming()) {
            String copyright = MapSourceManager.INSTANCE.getCurrentTileSource().getAttribution();
            // A tile source without attribution text draws nothing.
            if(copyright != null) {
                // Left-aligned text starts 10 px from the left edge, with its baseline 10 px above
                // the canvas bottom.
                canvas.drawText(copyright, 10.0F, (float)canvas.getHeight() - 10.0F, this.paint);
            }
        }

    }

    public CopyrightOverlay(MapView map) {
        super(map);
        Context context = map.getContext();
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        this.paint = new Paint();
        Paint textPaint = this.paint;
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // 12 units times density, so a density-2 screen gets 24 px text.
        textPaint.setTextSize(12.0F * dm.density);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
