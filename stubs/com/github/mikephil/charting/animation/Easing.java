// Stand-in for MPAndroidChart (not served here): the easing option named in an animate call.
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption { Linear, EaseInElastic }
}
