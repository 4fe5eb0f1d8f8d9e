/*
 * Covers the visible canvas area with map tile bitmaps from the current source. draw applies the
 * projection's rotation matrix when there is one, then calls drawTiles. drawTiles maps the clip
 * bounds to world pixels, picks the tile zoom nearest the fractional map zoom, and scales the
 * display tile size to match. It then walks every tile row and column overlapping that area. Tile
 * indices wrap modulo the number of tiles per axis, so the map repeats past the world edge. The
 * points and rects are fields reused on every frame.
 */
package com.valsara.geotrack.maps.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.valsara.geotrack.maps.MapSourceManager;
import com.valsara.geotrack.maps.osm.MapView;
import com.valsara.geotrack.maps.osm.Projection;
import com.valsara.geotrack.maps.geometry.PointD;
import com.valsara.geotrack.maps.tilecache.DrawableProvider;
import com.valsara.geotrack.maps.tilecache.DrawableProviderKt;
import com.valsara.geotrack.maps.tilecache.TileKey;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MapTileOverlay extends Overlay {
    private final DrawableProvider tileProvider;
    private final RectF tileRect;
    private final PointD topLeft;
    private final PointD bottomRight;
    private final PointD tilePoint;
    private final Rect clipRect;
    private static final Paint tilePaint;
    public static final Companion Companion = new Companion((DefaultConstructorMarker)null);

    private final void drawTiles(Canvas canvas, Projection projection) {
        // The clip bounds, in current canvas coordinates, define the area that must be covered.
        canvas.getClipBounds(this.clipRect);
        double zoom = projection.getZoomLevel();
        int z = (int)zoom;
        // Round the fractional zoom to the nearest tile zoom level.
        int z_zoom = z + (zoom - (double)z > 0.5D?1:0);
        projection.toMapPixels((double)this.clipRect.left, (double)this.clipRect.top, this.topLeft);
        projection.toMapPixels((double)this.clipRect.right, (double)this.clipRect.bottom, this.bottomRight);
        // Displayed tile edge in pixels is the base size times 2^(zoom - tile zoom). With base 256
        // and zoom 3.4, tile zoom is 3 and the edge is about 338. At zoom 3.6, tile zoom is 4 and
        // the edge is about 194.
        double tileSize = (double) MapSourceManager.INSTANCE.getDisplayTileSize() * Math.pow((double)2, zoom - (double)z_zoom);
        // Floor keeps negative coordinates in the tile that contains them, so -10 / 256 gives
        // index -1 rather than 0.
        int xStart = (int)Math.floor(this.topLeft.getX() / tileSize);
        int yStart = (int)Math.floor(this.topLeft.getY() / tileSize);
        // End indices are used inclusively by the loops below.
        int xEnd = (int)(this.bottomRight.getX() / tileSize);
        int yEnd = (int)(this.bottomRight.getY() / tileSize);
        // The source id goes into every tile key, so the same tile position from different sources
        // gives different keys.
        int mapTileUpperBound = MapSourceManager.INSTANCE.getCurrentTileSource().getSourceId();
        // Tiles per axis at the tile zoom, for example 8 at zoom 3. This is the modulus for
        // wrapping.
        int tileSize_i = (int)Math.pow((double)2, (double)z_zoom);
        float tileSizeF = (float)tileSize;
        double y = (double)tileSizeF;
        double yStartD = (double)yStart;
        // World-pixel y of the current row's top edge. Both row and column positions advance by
        // the float-rounded tile size held in y.
        double pxStep = yStartD * tileSize;
        if(yStart <= yEnd) {
            while(true) {
                int ytile;
                // Wraps the row into [0, tiles per axis), so -1 at tile zoom 3 becomes 7.
                ytile = Companion.mod(Companion, yStart, tileSize_i);
                double xStartD = (double)xStart;
                double pxX = xStartD * tileSize;
                if(xStart <= xEnd) {
                    int xIndex = xStart;
                    while(true) {
                        int xtile;
                        xtile = Companion.mod(Companion, xIndex, tileSize_i);
                        // The key uses the wrapped indices, but the unwrapped pixel position is
                        // what gets projected. A repeated tile is therefore drawn at its repeated
                        // place on screen.
                        TileKey tileKey = TileKey.Companion.createKey(z_zoom, xtile, ytile, mapTileUpperBound);
                        BitmapDrawable tileDrawable = this.tileProvider.getDrawable(tileKey);
                        // Converts the tile's world-pixel top-left corner to screen pixels in
                        // tilePoint.
                        projection.toScreenPixels(pxX, pxStep, this.tilePoint);
                        float left = (float) this.tilePoint.getX();
                        float top = (float)this.tilePoint.getY();
                        tileRect.set(left, top, left + tileSizeF, top + tileSizeF);
                        // A null source rect draws the whole bitmap scaled into tileRect. The
                        // paint's bitmap filtering smooths that scaling.
                        canvas.drawBitmap(tileDrawable.getBitmap(), (Rect)null, tileRect, tilePaint);
                        pxX += y;
                        // Both loops include their end index and break after drawing it, so xStart
                        // equal to xEnd draws exactly one column.
                        if(xIndex == xEnd) {
                            break;
                        }

                        ++xIndex;
                    }
                }

                pxStep += y;
                if(yStart == yEnd) {
                    break;
                }

                ++yStart;
            }
        }

    }

    @Override
    public void draw(Canvas canvas, Projection projection) {
        if(this.isVisible()) {
            Matrix rotMatrix = projection.getRotationMatrix();
            if(rotMatrix != null) {
                // Save and restore bracket the rotation so it does not carry over into whatever is
                // drawn after this overlay.
                canvas.save();
                canvas.concat(rotMatrix);
                this.drawTiles(canvas, projection);
                canvas.restore();
            } else {
                this.drawTiles(canvas, projection);
            }

        }
    }

    public MapTileOverlay(MapView map) {
        super(map);
        this.tileRect = new RectF();
        this.topLeft = new PointD(0.0D, 0.0D, 3, (DefaultConstructorMarker)null);
        this.bottomRight = new PointD(0.0D, 0.0D, 3, (DefaultConstructorMarker)null);
        this.tilePoint = new PointD(0.0D, 0.0D, 3, (DefaultConstructorMarker)null);
        this.clipRect = new Rect();
        Context context = map.getContext();
        this.tileProvider = DrawableProviderKt.drawableProvider(context);
    }

    static {
        tilePaint = new Paint();
        tilePaint.setFilterBitmap(true);
    }

    public static final class Companion {
        // Wraps a tile index into the range [0, m).
        private final int mod(int x, int m) {
            // Steps by m one at a time, so the cost grows with how far x lies outside the range. m
            // must be positive: for example, mod(-9, 8) adds 8 twice and returns 7.
            while(x >= m) {
                x -= m;
            }

            while(x < 0) {
                x += m;
            }

            return x;
        }

        public static final int mod(Companion companion, int x, int m) {
            return companion.mod(x, m);
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
