/*
 * Copies R's ids into nested holder classes under the names the dialog code reads.
 */
package com.norrifen.smartalert;

/**
 * Resource ids the dialog's views read, taken from R.
 */
public final class AlertResources {
    /**
     * The styleable attribute array, and the indexes into it that pick each Rotate3dAnimation
     * attribute's value.
     */
    public static final class AlertStyleables {
        public static final int[] Rotate3dAnimation = R.styleable.Rotate3dAnimation;
        public static final int Rotate3dAnimation_fromDeg = R.styleable.Rotate3dAnimation_fromDeg;
        public static final int Rotate3dAnimation_toDeg = R.styleable.Rotate3dAnimation_toDeg;
        public static final int Rotate3dAnimation_rollType = R.styleable.Rotate3dAnimation_rollType;
        public static final int Rotate3dAnimation_rotatePivotX = R.styleable.Rotate3dAnimation_rotatePivotX;
        public static final int Rotate3dAnimation_rotatePivotY = R.styleable.Rotate3dAnimation_rotatePivotY;
    }

    /**
     * The color id, under the same name as in R.color.
     */
    public static final class AlertColors {
        public static final int smartAlertSuccessColor = R.color.smartAlertSuccessColor;
    }
}
