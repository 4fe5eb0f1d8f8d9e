/*
 * Lets a GestureDetector watch the touches this layout sees, both events headed for its children
 * and events the layout handles itself. The detector only observes: its result is discarded and
 * each method returns what FrameLayout would, so dispatch and interception behave as they would
 * without it. With no detector set, the layout acts as a plain FrameLayout.
 */
package com.norrifen.googlemapinfowindow.customview;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import kotlin.jvm.internal.Intrinsics;

public final class TouchInterceptFrameLayout extends FrameLayout {
    /**
     * Optional. Null turns gesture watching off, and it can be set or cleared at any time.
     */
    private GestureDetector detector;

    public final GestureDetector getDetector() {
        return this.detector;
    }


    public final void setDetector(GestureDetector detector) {
        this.detector = detector;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Intrinsics.checkParameterIsNotNull(ev, "ev");
        GestureDetector gestureDetector = this.detector;
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Intrinsics.checkParameterIsNotNull(event, "event");
        GestureDetector gestureDetector = this.detector;
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }

        return super.onTouchEvent(event);
    }

    public TouchInterceptFrameLayout(Context context) {
        super(context);
    }

    public TouchInterceptFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchInterceptFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21.
     */
    @TargetApi(21)
    public TouchInterceptFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
