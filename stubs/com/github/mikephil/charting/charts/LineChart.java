// Stand-in for MPAndroidChart (not served here): a View that draws the lines of its data sets
// scaled to the range of their points, with x and y axis labels from the axes' value formatters,
// the legend and the description. Touch settings are kept but the chart neither drags nor zooms;
// animateX redraws at once.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

/**
 * Draws every data set as one path scaled to the combined range of all points, inside room kept
 * for the enabled axes' labels and the footer; unlike the library, it draws no grid lines, circles
 * or value labels.
 */
public class LineChart extends View {
    private static final int LABEL_COUNT = 5;

    private LineData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom;
    private boolean doubleTapToZoomEnabled = true;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public LineChart(Context context) {
        this(context, null, 0);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        linePaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(dp(10f));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    /** Drops the data; the chart shows its no-data text. */
    public void clear() {
        data = null;
        invalidate();
    }

    /**
     * Only redraws, with all points shown at once; the library reveals the lines along x over
     * durationMillis with the given easing.
     */
    public void animateX(int durationMillis, Easing.EasingOption option) {
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
        invalidate();
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    /**
     * The touch flags here are only stored, as this view handles no touches; the library's chart
     * drags and zooms as they say.
     */
    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public boolean isScaleEnabled() {
        return scaleEnabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public boolean isPinchZoomEnabled() {
        return pinchZoom;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public boolean isDoubleTapToZoomEnabled() {
        return doubleTapToZoomEnabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoomEnabled = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textSize = textPaint.getTextSize();
        if (data == null || data.getEntryCount() == 0) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        float xMin = data.getXMin(), xMax = data.getXMax(), yMin = data.getYMin(), yMax = data.getYMax();
        if (xMax == xMin) { xMin -= 1f; xMax += 1f; }
        if (yMax == yMin) { yMin -= 1f; yMax += 1f; }

        // Plot area: room for the y labels on each enabled side, the x labels and the bottom line
        float pad = dp(4f);
        float left = pad + (axisLeft.isEnabled() ? widestLabel(axisLeft, yMin, yMax) + pad : 0f);
        float right = getWidth() - pad - (axisRight.isEnabled() ? widestLabel(axisRight, yMin, yMax) + pad : 0f);
        boolean xOnTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP;
        boolean footer = legend.isEnabled() || description.isEnabled();
        float top = pad + textSize + (xAxis.isEnabled() && xOnTop ? textSize + pad : 0f);
        float bottom = getHeight() - pad - (footer ? textSize + pad : 0f) - (xAxis.isEnabled() && !xOnTop ? textSize + pad : 0f);
        if (right <= left || bottom <= top) return;
        float sx = (right - left) / (xMax - xMin), sy = (bottom - top) / (yMax - yMin);

        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(dp(1f));
        canvas.drawLine(left, xOnTop ? top : bottom, right, xOnTop ? top : bottom, linePaint);
        if (axisLeft.isEnabled()) canvas.drawLine(left, top, left, bottom, linePaint);
        if (axisRight.isEnabled()) canvas.drawLine(right, top, right, bottom, linePaint);

        // Five labels go at the data's exact minimum and maximum and three even steps between; the
        // library chooses rounded steps and, on y, leaves ten percent of space above and below the
        // data.
        for (int i = 0; i < LABEL_COUNT; i++) {
            float xv = xMin + (xMax - xMin) * i / (LABEL_COUNT - 1);
            float yv = yMin + (yMax - yMin) * i / (LABEL_COUNT - 1);
            float yPos = bottom - (yv - yMin) * sy;
            if (xAxis.isEnabled()) {
                textPaint.setTextAlign(i == 0 ? Paint.Align.LEFT : i == LABEL_COUNT - 1 ? Paint.Align.RIGHT : Paint.Align.CENTER);
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(xv, xAxis), left + (xv - xMin) * sx,
                        xOnTop ? top - pad : bottom + pad + textSize, textPaint);
            }
            if (axisLeft.isEnabled()) {
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(axisLeft.getValueFormatter().getFormattedValue(yv, axisLeft), left - pad, yPos + textSize / 3f, textPaint);
            }
            if (axisRight.isEnabled()) {
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(axisRight.getValueFormatter().getFormattedValue(yv, axisRight), right + pad, yPos + textSize / 3f, textPaint);
            }
        }

        float legendX = pad;
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> values = set.getValues();
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(dp(set.getLineWidth()));
            path.reset();
            float px = 0f, py = 0f;
            for (int i = 0; i < values.size(); i++) {
                Entry e = values.get(i);
                float x = left + (e.getX() - xMin) * sx, y = bottom - (e.getY() - yMin) * sy;
                // Curves put both control points halfway along x, at the previous and the current
                // y; the library derives them from neighbouring points and its cubic intensity.
                if (i == 0) path.moveTo(x, y);
                else if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) path.cubicTo((px + x) / 2f, py, (px + x) / 2f, y, x, y);
                else path.lineTo(x, y);
                px = x;
                py = y;
            }
            canvas.drawPath(path, linePaint);
            if (legend.isEnabled()) {
                float base = getHeight() - pad;
                linePaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(legendX, base - textSize * 0.8f, legendX + textSize * 0.8f, base, linePaint);
                linePaint.setStyle(Paint.Style.STROKE);
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(set.getLabel(), legendX + textSize, base, textPaint);
                legendX += textSize * 2f + textPaint.measureText(set.getLabel());
            }
        }
        String text = description.getText();
        if (description.isEnabled() && text != null && !text.isEmpty()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(text, getWidth() - pad, getHeight() - pad, textPaint);
        }
    }

    private float widestLabel(YAxis axis, float min, float max) {
        float widest = 0f;
        for (int i = 0; i < LABEL_COUNT; i++) {
            float value = min + (max - min) * i / (LABEL_COUNT - 1);
            widest = Math.max(widest, textPaint.measureText(axis.getValueFormatter().getFormattedValue(value, axis)));
        }
        return widest;
    }
}
