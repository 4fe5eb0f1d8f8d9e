/*
 * Axis formatter for charts whose x values are elapsed milliseconds; the axis argument is only
 * checked for null.
 */
package com.valsara.geotrack.activity.widget;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.Arrays;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

final class ElapsedTimeFormatter implements IAxisValueFormatter {
    public ElapsedTimeFormatter() {
    }

    // milliseconds shown as hours:minutes
    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        Intrinsics.checkParameterIsNotNull(axis, "axis");
        // Adding 0.5 before truncating rounds to the nearest whole second, and the integer
        // division then drops any leftover seconds. For example, 5,429,600 ms gives 5430 s, then
        // 90 minutes, then the label "01:30".
        int totalMinutes = (int) (value / 1000.0F + 0.5F) / 60;
        int minutes = totalMinutes % 60;
        // Hours are not wrapped at 24; %02d only pads, so 100 hours prints "100:00".
        int hours = totalMinutes / 60;
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Locale locale = Locale.getDefault();
        Intrinsics.checkExpressionValueIsNotNull(locale, "Locale.getDefault()");
        Object[] formatArgs = new Object[]{hours, minutes};
        String formatted = String.format(locale, "%1$02d:%2$02d", Arrays.copyOf(formatArgs, formatArgs.length));
        Intrinsics.checkExpressionValueIsNotNull(formatted, "java.lang.String.format(locale, format, *args)");
        return formatted;
    }


}
