package com.norrifen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.p;

import kotlin.jvm.a.m;
import kotlin.jvm.functions.Function1;
import kotlin.r;

/**
 * Image view whose click listener can lock itself so that repeated taps are dropped.
 */
public class TemporizedImageView extends p implements TemporizedClickable {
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
    public void setTemporizedOnClickListener(final boolean isTemporized, final Function1<? super View, r> listener) {
        m.b(listener, "listener");
        super.setOnClickListener((OnClickListener)(new OnClickListener() {
            public void onClick(View v) {
                // Taps made while locked are dropped, not queued.
                if (TemporizedImageView.this.isClickLocked()) {
                    return;
                }

                // The lock is set before the listener runs. If the listener throws, the lock stays
                // set even when not temporized.
                TemporizedImageView.this.clickLocked = true;
                listener.a(TemporizedImageView.this);
                // A temporized listener stays locked until resetClickLock() is called
                if (!isTemporized) {
                    TemporizedImageView.this.clickLocked = false;
                }

            }
        }));
    }

    public TemporizedImageView(Context context) {
        super(context);
        m.b(context, "context");
    }

    public TemporizedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m.b(context, "context");
        m.b(attrs, "attrs");
    }

    public TemporizedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m.b(context, "context");
        m.b(attrs, "attrs");
    }
}
