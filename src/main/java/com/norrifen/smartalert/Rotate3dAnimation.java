/*
 * Rotates a view in 3D around the X, Y or Z axis, with the animation configured from XML
 * attributes and the angle moving linearly between two degree values. The constructor reads the
 * angles, the axis and two pivot attributes, and sorts each pivot into absolute, relative to self
 * or relative to parent. Absolute pivots are applied at once. Once the sizes are known, initialize
 * resolves all pivots against the view and parent sizes. On each frame, applyTransformation
 * rotates a Camera, copies its matrix into the transformation and shifts it so that the rotation
 * centres on the resolved pivot.
 */
package com.norrifen.smartalert;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class Rotate3dAnimation extends Animation {

    public static final Rotate3dCompanion Companion = new Rotate3dCompanion();
    /**
     * Created in initialize, so applyTransformation relies on initialize having run first.
     */
    private Camera camera;
    private final float fromDegrees;
    private final float toDegrees;
    private final int rollType;
    private float translateX;
    private float translateY;
    private int pivotXType;
    private int pivotYType;
    private float pivotXValue;
    private float pivotYValue;

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear interpolation: going from 0 to 90 degrees, an interpolatedTime of 0.25 gives 22.5
        // degrees.
        float degrees = this.fromDegrees + (this.toDegrees - this.fromDegrees) * interpolatedTime;
        Matrix matrix = t.getMatrix();

        // save and restore keep each rotation local to this frame, so angles do not build up from
        // frame to frame.
        camera.save();
        int rollType = this.rollType;

        // 0 rolls around the X axis, 1 around Y, 2 around Z
        if (rollType == 0) {
            this.camera.rotateX(degrees);
        } else if (rollType == 1) {
            camera.rotateY(degrees);
        } else if (rollType == 2) {
            camera.rotateZ(degrees);
        }

        camera.getMatrix(matrix);
        camera.restore();
        // Translating before and after moves the pivot to the origin, rotates, then moves it back,
        // so the view spins around the pivot rather than its top-left corner.
        matrix.preTranslate(-this.translateX, -this.translateY);
        matrix.postTranslate(this.translateX, this.translateY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        this.camera = new Camera();
        // resolveSize turns relative pivots into pixels: for example, relative to self at 0.5 with
        // a width of 200 gives 100.
        this.translateX = this.resolveSize(this.pivotXType, this.pivotXValue, width, parentWidth);
        this.translateY = this.resolveSize(this.pivotYType, this.pivotYValue, height, parentHeight);
    }

    public Rotate3dAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array =  context.obtainStyledAttributes(attrs, AlertResources.AlertStyleables.Rotate3dAnimation);
        this.fromDegrees = array.getFloat(AlertResources.AlertStyleables.Rotate3dAnimation_fromDeg, 0.0F);
        this.toDegrees = array.getFloat(AlertResources.AlertStyleables.Rotate3dAnimation_toDeg, 0.0F);
        this.rollType = array.getInt(AlertResources.AlertStyleables.Rotate3dAnimation_rollType, 0);
        // peekValue keeps the raw TypedValue so parsePivot can tell fractions from plain numbers.
        Rotate3dAnimation.PivotValue pivot = this.parsePivot(array.peekValue(AlertResources.AlertStyleables.Rotate3dAnimation_rotatePivotX));
        this.pivotXType = pivot.getType();
        this.pivotXValue = pivot.getValue();
        pivot = this.parsePivot(array.peekValue(AlertResources.AlertStyleables.Rotate3dAnimation_rotatePivotY));
        this.pivotYType = pivot.getType();
        this.pivotYValue = pivot.getValue();
        // Every attribute has already been copied into fields, so the array can be recycled here.
        array.recycle();
        this.resolvePivot();
    }

    // Fractions become RELATIVE_TO_PARENT (2) or RELATIVE_TO_SELF (1), floats and ints ABSOLUTE (0)
    private Rotate3dAnimation.PivotValue parsePivot(TypedValue value) {
        // A missing attribute keeps the default type 0 with value 0, which is an absolute pivot at
        // the origin.
        Rotate3dAnimation.PivotValue pivot = new Rotate3dAnimation.PivotValue();
        if (value == null) {
            return pivot;
        } else  {
            int v = value.type;
            // For a fraction, the unit bits in data pick parent (%p) or self (%), and
            // complexToFloat turns, for example, 50% into 0.5.
            if (v == 6) {
                pivot.setType((value.data & 15) == 1 ? 2 : 1);
                pivot.setValue(TypedValue.complexToFloat(value.data));
            } else if (v == 4) {
                pivot.setType(0);
                pivot.setValue(value.getFloat());
            } else if (16 <= v && 31 >= v) {
                pivot.setType(0);
                pivot.setValue((float)value.data);
            }

            return pivot;
        }
    }

    /**
     * Absolute pivots need no size, so they are set here already; relative ones wait for
     * initialize.
     */
    private void resolvePivot() {
        if (this.pivotXType == 0)
            this.translateX = this.pivotXValue;

        if (this.pivotYType == 0)
            this.translateY = this.pivotYValue;
    }


    public static final class Rotate3dCompanion {
        private Rotate3dCompanion() {
        }

    }

    /**
     * Mutable pair of an Animation pivot type and its value, filled by parsePivot.
     */
    public static final class PivotValue {
        private int type;
        private float value;

        public final int getType() {
            return this.type;
        }

        public final void setType(int type) {
            this.type = type;
        }

        public final float getValue() {
            return this.value;
        }

        public final void setValue(float value) {
            this.value = value;
        }
    }

}
