// Stand-in for MPAndroidChart (not served here): a y axis (the chart's left or right one).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
