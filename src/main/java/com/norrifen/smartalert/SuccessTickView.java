/*
 * Draws a success check mark from two rounded bars and can animate the drawing of it. Sizes come
 * from dp, which converts density-independent units using the display density it caches.
 * resetState sets the success colour and full-length bars, so an idle view shows the finished
 * tick. animateTick zeroes both bars and starts a 750 ms animation whose phases update
 * currentLength, longLength and reversed, then call invalidate. draw reads those fields and also
 * recomputes tickCenterX, which the animation then uses.
 */
package com.norrifen.smartalert;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class SuccessTickView extends View {

    private float currentLength;
    /**
     * -1 marks the density as not yet read; the field initializers below call dp during
     * construction, so this field must be declared before them.
     */
    private float density = -1.0F;
    /**
     * When true, the short bar grows rightward from x 0; when false, it is anchored at its right
     * end, the corner of the tick.
     */
    private boolean reversed;
    /**
     * Written by draw and read by the animation, so it holds the value from the last drawn layout
     * and stays 0 until the first draw.
     */
    private float tickCenterX;
    private float longLength;
    private final Paint paint = new Paint();

    private final  RectF shortBarRect = new RectF();

    private final RectF longBarRect = new RectF();

    private final float strokeRadius = this.dp(1.2f);
    private final float strokeWidth = this.dp(3.0f);
    private final float shortSegment = this.dp(15.0f);
    private final float longSegment = this.dp(25.0f);
    private final float tipPadding = this.dp(3.3f);
    /**
     * The long bar overshoots its rest length by 6.7 dp; the last phase shrinks it back to
     * longSegment.
     */
    private final float longSegmentFull = this.longSegment + this.dp(6.7f);
    
    public final void animateTick(final View target) {
        // Zeroing both lengths hides the tick until the first phase begins.
        this.currentLength = 0.0F;
        this.longLength = 0.0F;
        invalidate();
        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                // The target fades in over the last 46% of the animation: at 0.77 its alpha is
                // (0.77 - 0.54) / 0.46 = 0.5.
                if (target != null && (double) interpolatedTime >= (double) 0.54F) {
                    target.setAlpha((interpolatedTime - (float) 0.54F) / (float) 0.46F);
                }

                // Phase 1 (0.54 to 0.7): the short bar grows from the left to tickCenterX, and
                // from 0.65 the long bar starts growing too.
                if ((double) 0.54F < (double) interpolatedTime && (double) 0.7F >= (double) interpolatedTime) {
                    SuccessTickView.this.reversed = true;
                    SuccessTickView.this.currentLength = SuccessTickView.this.tickCenterX * ((interpolatedTime - (float) 0.54F) / (float) 0.16F);
                    if ((double) 0.65F < (double) interpolatedTime) {
                        SuccessTickView.this.longLength = SuccessTickView.this.longSegmentFull * ((interpolatedTime - (float) 0.65F) / (float) 0.19F);
                    }
                } else if ((double) 0.7F < (double) interpolatedTime && (double) 0.84F >= (double) interpolatedTime) {
                    // Phase 2 (0.7 to 0.84): the short bar shrinks back toward the corner, for
                    // example to half of tickCenterX at 0.77, but never below tipPadding; the long
                    // bar reaches longSegmentFull at 0.84.
                    SuccessTickView.this.reversed = false;
                    SuccessTickView.this.currentLength = SuccessTickView.this.tickCenterX * ((float) 1 - (interpolatedTime - (float) 0.7F) / (float) 0.14F);
                    float currentLength = SuccessTickView.this.currentLength;
                    float tipPadding = SuccessTickView.this.tipPadding;
                    if ((double) currentLength < (double) tipPadding) {
                        SuccessTickView.this.currentLength = tipPadding;
                    }

                    SuccessTickView.this.longLength = SuccessTickView.this.longSegmentFull * ((interpolatedTime - (float) 0.65F) / (float) 0.19F);
                } else if ((double) 0.84F < (double) interpolatedTime && (double) 1.0F >= (double) interpolatedTime) {
                    // Phase 3 (0.84 to 1): the short bar grows from tipPadding to shortSegment and
                    // the long bar eases back to longSegment, ending in the state that resetState
                    // sets.
                    SuccessTickView.this.reversed = false;
                    SuccessTickView.this.currentLength = SuccessTickView.this.tipPadding + (SuccessTickView.this.shortSegment - SuccessTickView.this.tipPadding) * ((interpolatedTime - (float) 0.84F) / (float) 0.16F);
                    SuccessTickView.this.longLength = SuccessTickView.this.longSegment + (SuccessTickView.this.longSegmentFull - SuccessTickView.this.longSegment) * (float) (1 - (interpolatedTime - (float) 0.84F) / (float) 0.16F);
                } else {
                    // Nothing to draw yet before the first phase starts
                    return;
                }

                invalidate();
            }

        };
        // The phase boundaries above are fractions of this 750 ms, which starts after a 100 ms
        // offset.
        anim.setDuration((long) 750);
        anim.setStartOffset((long) 100);
        this.startAnimation((Animation) anim);
    }

    // The tick is drawn as two rounded bars on a canvas rotated by 45 degrees
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int w = this.getWidth();
        int h = this.getHeight();
        // Rotates about the view centre; all bar coordinates below are in this rotated space.
        canvas.rotate(45.0F, (float) (w / 2), (float) (h / 2));
        // Derived from the view size: for example, a 120 by 140 view gives left 100 and top 100.
        int top = (int) ((double) h / 1.4D);
        int left = (int) ((double) w / 1.2D);

        // The short bar's right end uses the same corner point; with left 100, shortSegment 45 px
        // and strokeWidth 9 px, this gives (145 / 2 + 9) - 1 = 80.5.
        this.tickCenterX = ((left + this.shortSegment) / 2F + this.strokeWidth) - 1;
        if (this.reversed) {
            this.shortBarRect.left = (float) 0;
            this.shortBarRect.right = this.shortBarRect.left + this.currentLength;
        } else {
            this.shortBarRect.right = ((left + this.shortSegment) / 2F + this.strokeWidth) - 1;
            this.shortBarRect.left = this.shortBarRect.right - this.currentLength;
        }

        this.shortBarRect.top = (top + this.longSegment) / (float) 2;
        this.shortBarRect.bottom = this.shortBarRect.top + this.strokeWidth;
        canvas.drawRoundRect(this.shortBarRect, this.strokeRadius, this.strokeRadius, this.paint);
        // The long bar ends 1 px above the short bar's bottom, so the two overlap at the corner.
        this.longBarRect.bottom = ((top + this.longSegment) / (float) 2 + this.strokeWidth) - (float) 1;
        this.longBarRect.left = (left + this.shortSegment) / (float) 2;
        this.longBarRect.right = this.longBarRect.left + this.strokeWidth;
        // The long bar is vertical and grows upward from a fixed bottom as longLength rises.
        this.longBarRect.top = this.longBarRect.bottom - this.longLength;
        canvas.drawRoundRect(this.longBarRect, this.strokeRadius, this.strokeRadius, this.paint);
    }

    private final float dp(float value) {
        if (this.density == -1.0F) {
            Resources resources = this.getResources();
            this.density = resources.getDisplayMetrics().density;
        }

        // Adds half a pixel without rounding, so 3 dp at density 2 gives 6.5 px.
        return value * this.density + (float) 0.5;
    }

    private final void resetState() {
        // The getColor overload with a theme argument is called only on API 23 and later; older
        // versions use the one-argument form.
        this.paint.setColor(Build.VERSION.SDK_INT >= 23 ? this.getResources().getColor(AlertResources.AlertColors.smartAlertSuccessColor, null) : this.getResources().getColor(AlertResources.AlertColors.smartAlertSuccessColor));
        this.currentLength = this.shortSegment;
        this.longLength = this.longSegment;
        this.reversed = false;
    }

    public SuccessTickView(Context context) {
        super(context);
        this.resetState();
    }

    public SuccessTickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.resetState();
    }

}
