// Stand-in for MPAndroidChart (not served here): the legend (a colour box and the label of each
// data set, drawn at the chart's bottom left).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
