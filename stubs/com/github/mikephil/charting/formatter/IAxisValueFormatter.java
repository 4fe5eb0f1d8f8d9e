// Stand-in for MPAndroidChart (not served here): the axis label formatter interface.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {
    /** The label drawn for the axis value. */
    String getFormattedValue(float value, AxisBase axis);
}
