package com.norrifen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

/**
 * Image view whose click listener can lock itself so that repeated taps are dropped.
 */
public class TemporizedImageView extends AppCompatImageView implements TemporizedClickable {
    private boolean clickLocked;

    final public boolean isClickLocked() {
        return this.clickLocked;
    }

    /**
     * After a temporized click, this must be called, or every later tap is ignored.
     */
    public void resetClickLock() {
        this.clickLocked = false;
    }

    @Override
    public void setTemporizedOnClickListener(final boolean isTemporized, final Function1<? super View, Unit> listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        super.setOnClickListener((OnClickListener)(new OnClickListener() {
            public void onClick(View v) {
                // Taps made while locked are dropped, not queued.
                if (TemporizedImageView.this.isClickLocked()) {
                    return;
                }

                // The lock is set before the listener runs. If the listener throws, the lock stays
                // set even when not temporized.
                TemporizedImageView.this.clickLocked = true;
                listener.invoke(TemporizedImageView.this);
                // A temporized listener stays locked until resetClickLock() is called
                if (!isTemporized) {
                    TemporizedImageView.this.clickLocked = false;
                }

            }
        }));
    }

    /**
     * A tap posts the click. Outside any window (a map's info window, which gets its touches
     * forwarded) Android 7 and later keep posted actions until the view is attached, so the click
     * never came: there it runs at once.
     */
    @Override
    public boolean post(Runnable action) {
        if (isAttachedToWindow()) return super.post(action);
        action.run();
        return true;
    }

    public TemporizedImageView(Context context) {
        super(context);
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    public TemporizedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(attrs, "attrs");
    }

    public TemporizedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(attrs, "attrs");
    }
}
