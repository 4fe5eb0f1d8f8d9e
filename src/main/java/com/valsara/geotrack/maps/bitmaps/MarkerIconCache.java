/*
 * Builds map marker graphics for an ARGB colour and caches them per colour. Start and end marks
 * are a shared mask tinted with the colour, with a fixed foreground drawn over it. The location
 * mark is the location drawable tinted with the colour's inverted RGB, with an overlay drawn on
 * top. Source drawables, colours and bounds are loaded once during class initialization through
 * the context held by AppContextHolder. Marker getters return Drawables, and icon getters turn
 * those markers into map BitmapDescriptors. Both kinds of cache hold weak references only, so an
 * entry cleared by the garbage collector is rebuilt on the next request.
 */
package com.valsara.geotrack.maps.bitmaps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.common.ContextExtensionsKt;
import com.valsara.geotrack.maps.MapResources;
import com.norrifen.util.AndroidUtils;

import java.lang.ref.WeakReference;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MarkerIconCache {

    /**
     * Static fields initialize in source order on first use of the class, so the drawables exist
     * before the static block below reads their sizes.
     */
    private static final int lostTripColor = AndroidUtils.getCompatColor(
            AppContextHolder.companion.getAppContextRef().get(),
            MapResources.ColorIds.lostTripColor);

    /**
     * The constructor does nothing; every method works on the static drawables and caches.
     */
    public static final MarkerIconCache instance = new MarkerIconCache(); 
    
    private MarkerIconCache() {
    }

    public final int getLostTripColor() {
        return lostTripColor;
    }

    private static final int recTripColor = AndroidUtils.getCompatColor(AppContextHolder.companion.getAppContextRef().get(), MapResources.ColorIds.recTripColor);

    public final int getRecTripColor() {
        return recTripColor;
    }

    private static final Drawable markMask = AndroidUtils.getCompatDrawable(AppContextHolder.companion.getAppContextRef().get(), MapResources.DrawableIds.mark_mask);
    private static final Drawable markStart = AndroidUtils.getCompatDrawable(AppContextHolder.companion.getAppContextRef().get(), MapResources.DrawableIds.mark_start);
    private static final Drawable markEnd = AndroidUtils.getCompatDrawable(AppContextHolder.companion.getAppContextRef().get(), MapResources.DrawableIds.mark_end);

    private static final Drawable location = AndroidUtils.getCompatDrawable(AppContextHolder.companion.getAppContextRef().get(), MapResources.DrawableIds.location);
    private static final Drawable locationOver = AndroidUtils.getCompatDrawable(AppContextHolder.companion.getAppContextRef().get(), MapResources.DrawableIds.location_over);

    /**
     * Keyed by colour int. A weak reference whose object has been collected is treated by the
     * getters as a miss.
     */
    private static final TreeMap<Integer,WeakReference<Drawable>> startMarkCache = new TreeMap<>();
    private static final TreeMap<Integer,WeakReference<Drawable>> endMarkCache = new TreeMap<>();

    private static final TreeMap<Integer,WeakReference<Drawable>> locationCache = new TreeMap<>();

    private static final TreeMap<Integer,WeakReference<BitmapDescriptor>> startIcons = new TreeMap<>();
    private static final TreeMap<Integer,WeakReference<BitmapDescriptor>> endIcons = new TreeMap<>();
    private static final TreeMap<Integer,WeakReference<BitmapDescriptor>> locationIcons = new TreeMap<>();

    @NotNull
    private static final Rect markBounds;
    /**
     * Square of half the location drawable's diagonal: a 32 by 32 drawable gives (1024 + 1024) / 4
     * = 512.
     */
    private static long locationRadius;

    @NotNull
    private static final Rect locationBounds;

    static {
        final int markWidth_;
        final int markHeight_;
        {
            // The start mark's intrinsic size is applied to the mask, both foregrounds and the
            // bounds.
            markWidth_ = markStart.getIntrinsicWidth();
            markHeight_ = markStart.getIntrinsicHeight();
        }
        markMask.setBounds(0,0,markWidth_,markHeight_);
        markStart.setBounds(0,0,markWidth_,markHeight_);
        markEnd.setBounds(0,0,markWidth_,markHeight_);
        markBounds = new Rect(0,0,markWidth_,markHeight_);
        // Puts (0,0) at the middle of the bottom edge: a 40 by 60 mark gets bounds (-20, -60, 20,
        // 0).
        markBounds.offset(-(int)(0.5f*markWidth_),-(int)(1.0f*markHeight_));
        final int locWidth_;
        final int locHeight_;
        {
            locWidth_ = location.getIntrinsicWidth();
            locHeight_ = location.getIntrinsicHeight();
        }
        location.setBounds(0,0,locWidth_,locHeight_);
        locationOver.setBounds(0,0,locWidth_,locHeight_);
        locationRadius = (locWidth_*locWidth_+locHeight_*locHeight_)/4;
        locationBounds = new Rect(0,0,locWidth_,locHeight_);
        // The anchor sits 0.90625 of the height down, so a 32 by 32 drawable gets bounds (-16,
        // -29, 16, 3).
        locationBounds.offset(-(int)(0.5f*locWidth_),-(int)(0.90625f*locHeight_));
    }

    private final Drawable composeTinted(@NotNull final Drawable mask, final int bgColor, @NotNull final Drawable foreground) {
        // MULTIPLY combines the mask pixels with bgColor, so white areas of the mask take on the
        // colour.
        mask.setColorFilter(bgColor, PorterDuff.Mode.MULTIPLY);
        @NotNull final Bitmap bitmap = Bitmap.createBitmap(mask.getIntrinsicWidth(), mask.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        @NotNull final Canvas canvas = new Canvas(bitmap);
        {
            mask.draw(canvas);
            // The mask is a shared static drawable, and location is also returned untinted by
            // getLocation, so the filter is cleared right after drawing.
            mask.setColorFilter(null);
            // Drawn second so the foreground sits on top of the tinted mask, at the bounds set in
            // the static block.
            foreground.draw(canvas);
        }
        return ContextExtensionsKt.getCompatBitmapDrawable(AppContextHolder.companion.getAppContextRef().get(), bitmap);
    }

    @NotNull
    private final BitmapDescriptor toBitmapDescriptor(@NotNull final Drawable drawable) {
        @Nullable Bitmap bitmap = null;
        // A BitmapDrawable's own bitmap is used as is. Any other drawable, or one without a
        // bitmap, is rendered at its intrinsic size into a new ARGB_8888 bitmap.
        if (drawable instanceof BitmapDrawable)
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        if (bitmap==null) {
            {
                @NotNull final Canvas canvas = new Canvas();
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                canvas.setBitmap(bitmap);
                drawable.draw(canvas);
            }
        }
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public final Drawable getStartMarker(int color) {

        @Nullable final WeakReference<Drawable> drawableWeakRef;
        @Nullable Drawable drawable;{
            drawableWeakRef = startMarkCache.get(color);
            drawable = drawableWeakRef!=null? drawableWeakRef.get() : null;
        }
        if (drawable == null) {
            drawable = composeTinted(markMask, color, markStart);
            // The cached drawable keeps the offset bounds, so drawing it on a canvas places its
            // anchor at the origin.
            drawable.setBounds(markBounds);
            startMarkCache.put(color, new WeakReference<>(drawable));
        }
        return drawable;
    }

    @NotNull
    public final Drawable getEndMarker(int color) {

        @Nullable final WeakReference<Drawable> drawableWeakRef;
        @Nullable Drawable drawable; {
            drawableWeakRef = endMarkCache.get(color);
            drawable = drawableWeakRef != null ? drawableWeakRef.get() : null;
        }
        if (drawable == null) {
            drawable = composeTinted(markMask, color, markEnd);
            drawable.setBounds(markBounds);
            endMarkCache.put(color, new WeakReference<>(drawable));
        }
        return drawable;
    }

    public final Drawable getLocation() {
        return location;
    }

    public final Drawable getLocationMarker(int color) {

        @Nullable final WeakReference<Drawable> drawableWeakRef;
        @Nullable Drawable drawable;{
            drawableWeakRef = locationCache.get(color);
            drawable = drawableWeakRef!=null? drawableWeakRef.get() : null;
        }
        if (drawable == null) {
            // the location mask is tinted with the inverted RGB of the colour
            drawable = composeTinted(location,color ^ 0xFFFFFF, locationOver);
            drawable.setBounds(locationBounds);
            locationCache.put(color, new WeakReference<>(drawable));
        }
        return drawable;
    }

    public final long getLocationRadius() {
        return locationRadius;
    }

    public final BitmapDescriptor getStartIcon(int color) {

        @Nullable final  WeakReference<BitmapDescriptor> iconWeakRef;
        @Nullable BitmapDescriptor icon;{
            iconWeakRef = startIcons.get(color);
            icon = iconWeakRef != null ? iconWeakRef.get() : null;
        }
        if (icon == null) {
            // Built through the marker cache, so a still-live marker for this colour is reused
            // instead of composed again.
            icon = toBitmapDescriptor(getStartMarker(color));
            startIcons.put(color, new WeakReference<>(icon));
        }
        return icon;
    }

    public final BitmapDescriptor getEndIcon(int color) {

        @Nullable final  WeakReference<BitmapDescriptor> iconWeakRef;
        @Nullable BitmapDescriptor icon;{
            iconWeakRef = endIcons.get(color);
            icon = iconWeakRef != null ? iconWeakRef.get() : null;
        }
        if (icon == null) {
            icon = toBitmapDescriptor(getEndMarker(color));
            endIcons.put(color, new WeakReference<>(icon));
        }
        return icon;
    }

    public final BitmapDescriptor getLocationIcon(int color) {

        @Nullable final  WeakReference<BitmapDescriptor> iconWeakRef;
        @Nullable BitmapDescriptor icon;{
            iconWeakRef = locationIcons.get(color);
            icon = iconWeakRef != null ? iconWeakRef.get() : null;
        }
        // A missing or cleared entry is rebuilt, and the map slot is overwritten with a fresh weak
        // reference.
        if (icon == null) {
            icon = toBitmapDescriptor(getLocationMarker(color));
            locationIcons.put(color, new WeakReference<>(icon));
        }
        return icon;
    }
}
