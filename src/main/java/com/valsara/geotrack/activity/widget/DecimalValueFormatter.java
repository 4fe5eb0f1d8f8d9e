/*
 * Chart axis formatter that prints values with grouping separators and exactly one decimal digit,
 * using the default locale's symbols. For example, 1234.56 becomes "1,234.6" in an English locale
 * and 0.04 becomes "0.0".
 */
package com.valsara.geotrack.activity.widget;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

import kotlin.jvm.internal.Intrinsics;

final class DecimalValueFormatter implements IAxisValueFormatter {
    private final DecimalFormat decimalFormat;

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        Intrinsics.checkParameterIsNotNull(axis, "axis");
        String formatted = this.decimalFormat.format(value);
        Intrinsics.checkExpressionValueIsNotNull(formatted, "format.format(value.toDouble())");
        return formatted;
    }

    public DecimalValueFormatter() {
        this.decimalFormat = new DecimalFormat("###,###,##0.0");
    }
}
