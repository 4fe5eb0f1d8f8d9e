// Stand-in for MPAndroidChart (not served here): the data sets of a line chart and the range of
// all their points.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<LineDataSet> dataSets;
    private float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;
    private float yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;

    public LineData(LineDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
        for (LineDataSet set : dataSets) {
            for (Entry e : set.getValues()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    /** Number of points over all data sets. */
    public int getEntryCount() {
        int count = 0;
        for (LineDataSet set : dataSets) count += set.getValues().size();
        return count;
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }

    public float getYMin() {
        return yMin;
    }

    public float getYMax() {
        return yMax;
    }
}
