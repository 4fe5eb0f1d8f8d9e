/*
 * Image button that can add one of two custom drawable states, state_running or state_limited, so
 * a state-list drawable can change its look. Each flag has a setter that refreshes the drawable
 * state only when the value actually changes. onCreateDrawableState then merges at most one extra
 * state, and running takes precedence over limited. Every constructor starts the button in the
 * limited state.
 */
package com.valsara.geotrack.activity.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.valsara.geotrack.R;
import com.norrifen.widget.TemporizedImageView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AudioGuideButton extends TemporizedImageView {
    private boolean runningState;
    private boolean limitedState;
    public static final AudioGuideButton.Companion Companion = new AudioGuideButton.Companion((DefaultConstructorMarker) null);
    /**
     * Single-entry arrays in the form View.mergeDrawableStates takes as its additional states.
     */
    private static final int[] RUNNING_STATE_SET = new int[]{R.attr.state_running};
    private static final int[] LIMITED_STATE_SET = new int[]{R.attr.state_limited};

    public final boolean getLimitedState() {
        return this.limitedState;
    }

    public final boolean getRunningState() {
        return this.runningState;
    }

    public final void setLimitedState(boolean limitedState) {
        // Skipping an equal value avoids calling refreshDrawableState, which rebuilds the state
        // array through onCreateDrawableState.
        if (this.limitedState != limitedState) {

            this.limitedState = limitedState;
            this.refreshDrawableState();
        }

    }

    public final void setRunningState(boolean runningState) {
        if (this.runningState != runningState) {

            this.runningState = runningState;
            this.refreshDrawableState();
        }

    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] drawableState;
        // Running wins: when both flags are true, only state_running is added. super is asked for
        // one spare slot because mergeDrawableStates writes the added state into the array's free
        // room rather than growing the array.
        if (this.runningState) {
            drawableState = mergeStates(super.onCreateDrawableState(extraSpace + 1), RUNNING_STATE_SET);
            Intrinsics.checkExpressionValueIsNotNull(drawableState,
                    "View.mergeDrawableStates\u2026           STATE_RUNNING)");
        } else if (this.limitedState) {
            drawableState =
                    mergeStates(super.onCreateDrawableState(extraSpace + 1), LIMITED_STATE_SET);
            Intrinsics.checkExpressionValueIsNotNull(drawableState,
                    "View.mergeDrawableStates\u2026           STATE_LIMITED)");
        } else {
            // With neither flag set, no spare slot is requested and the base states are returned
            // unchanged.
            drawableState = super.onCreateDrawableState(extraSpace);
            Intrinsics.checkExpressionValueIsNotNull(drawableState,
                    "super.onCreateDrawableState(extraSpace)");
        }

        return drawableState;
    }

    public static final int[] mergeStates(int[] states, int[] additionalStates) {
        return View.mergeDrawableStates(states, additionalStates);
    }

    public AudioGuideButton(Context context) {
        super(context);
        // Limited is the starting state in all three constructors. It is assigned only after super
        // returns, so any drawable state built during super's construction sees it as false.
        this.limitedState = true;
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    public AudioGuideButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.limitedState = true;
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(attrs, "attrs");
    }

    public AudioGuideButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.limitedState = true;
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(attrs, "attrs");
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
