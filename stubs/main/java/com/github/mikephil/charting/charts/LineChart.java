// Stand-in for MPAndroidChart 3.0's LineChart: a View that draws its LineData (lines, fill, values, highlight),
// axes and legend, shows x from the point moveViewToX set to the x axis maximum, and reports touched entries.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;
import java.util.Locale;

public class LineChart extends View {
    private static final int LABEL_COUNT = 6;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();
    private LineData data;
    private Highlight highlight;
    private OnChartValueSelectedListener listener;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean highlightPerTap = true;
    private boolean highlightPerDrag = true;
    private String noDataText = "No chart data available.";
    private int maxVisibleValueCount = 100;
    private float viewLeft;
    private float xLo;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        line.setStyle(Paint.Style.STROKE);
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { listener = l; }
    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }
    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }
    public void setHighlightPerTapEnabled(boolean enabled) { highlightPerTap = enabled; }
    public void setHighlightPerDragEnabled(boolean enabled) { highlightPerDrag = enabled; }
    // This stand-in has no zoom gestures.
    public void setScaleEnabled(boolean enabled) { }
    public void setPinchZoom(boolean enabled) { }
    public void setNoDataText(String text) { noDataText = text; }
    public void setMaxVisibleValueCount(int count) { maxVisibleValueCount = count; }
    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public LineData getData() { return data; }

    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        viewLeft = 0;
    }

    // Ranges are read from the axes at each draw.
    public void notifyDataSetChanged() { }

    public void moveViewToX(float x) {
        viewLeft = x;
        invalidate();
    }

    public void highlightValue(Highlight h) {
        highlight = h;
        invalidate();
    }

    public Bitmap getChartBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        draw(canvas);
        return bitmap;
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    private static float lo(AxisBase a) { return Math.min(a.getAxisMinimum(), a.getAxisMaximum()); }

    /**
     * Ranges come only from the minimum and maximum set on the axis, both 0 unless set, whereas
     * the library fits unset ranges to the data; an empty range is widened to one unit so px and
     * py never divide by zero.
     */
    private static float hi(AxisBase a) {
        float h = Math.max(a.getAxisMinimum(), a.getAxisMaximum());
        return h > lo(a) ? h : lo(a) + 1;
    }

    private YAxis axisOf(ILineDataSet set) {
        return set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? axisRight : axisLeft;
    }

    private float px(float x) { return content.left + (x - xLo) / (hi(xAxis) - xLo) * content.width(); }

    private float py(float y, AxisBase a) { return content.bottom - (y - lo(a)) / (hi(a) - lo(a)) * content.height(); }

    private void useText(ComponentBase c, Paint.Align align) {
        text.setTypeface(c.getTypeface());
        text.setTextSize(dp(c.getTextSize()));
        text.setColor(c.getTextColor());
        text.setTextAlign(align);
    }

    private float labelWidth(YAxis a, boolean shown) {
        if (!shown || !a.isEnabled() || !a.isDrawLabelsEnabled())
            return 0;
        useText(a, Paint.Align.LEFT);
        return Math.max(text.measureText(label(a, lo(a))), text.measureText(label(a, hi(a)))) + dp(4);
    }

    private static String label(AxisBase a, float v) {
        return a.getValueFormatter() != null ? a.getValueFormatter().getFormattedValue(v, a)
                : String.format(Locale.ENGLISH, "%.1f", v);
    }

    @Override
    protected void onDraw(Canvas c) {
        if (data == null) {
            useText(description, Paint.Align.CENTER);
            c.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, text);
            return;
        }
        List<ILineDataSet> sets = data.getDataSets();
        boolean rightUsed = false;
        int entryCount = 0;
        for (ILineDataSet set : sets) {
            rightUsed |= set.getAxisDependency() == YAxis.AxisDependency.RIGHT;
            entryCount += set.getEntryCount();
        }
        float pad = dp(10);
        float top = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled() ? dp(xAxis.getTextSize() + 4) : 0;
        float bottom = legend.isEnabled() ? dp(legend.getTextSize() + 4) : 0;
        content.set(pad + labelWidth(axisLeft, true), pad + top,
                getWidth() - pad - labelWidth(axisRight, rightUsed), getHeight() - pad - bottom);
        xLo = viewLeft > lo(xAxis) && viewLeft < hi(xAxis) ? viewLeft : lo(xAxis);

        drawAxis(c, xAxis, 0);
        drawAxis(c, axisLeft, 1);
        if (rightUsed)
            drawAxis(c, axisRight, 2);

        c.save();
        c.clipRect(content);
        fill.setStyle(Paint.Style.FILL);
        for (int i = 0; i < sets.size(); i++) {
            ILineDataSet set = sets.get(i);
            int n = set.getEntryCount();
            if (n == 0)
                continue;
            YAxis axis = axisOf(set);
            Path path = new Path();
            for (int j = 0; j < n; j++) {
                Entry e = set.getEntryForIndex(j);
                if (j == 0)
                    path.moveTo(px(e.getX()), py(e.getY(), axis));
                else
                    path.lineTo(px(e.getX()), py(e.getY(), axis));
            }
            if (set.isDrawFilledEnabled()) {
                Path area = new Path(path);
                area.lineTo(px(set.getEntryForIndex(n - 1).getX()), content.bottom);
                area.lineTo(px(set.getEntryForIndex(0).getX()), content.bottom);
                area.close();
                fill.setColor(set.getFillColor());
                fill.setAlpha(85);
                c.drawPath(area, fill);
            }
            line.setColor(set.getColor());
            line.setStrokeWidth(dp(set.getLineWidth()));
            c.drawPath(path, line);
            fill.setColor(set.getColor());
            boolean values = set.isDrawValuesEnabled() && entryCount < maxVisibleValueCount;
            text.setTypeface(null);
            text.setTextSize(dp(set.getValueTextSize()));
            text.setColor(set.getValueTextColor());
            text.setTextAlign(Paint.Align.CENTER);
            for (int j = 0; j < n; j++) {
                Entry e = set.getEntryForIndex(j);
                float x = px(e.getX()), y = py(e.getY(), axis);
                if (set.isDrawCirclesEnabled())
                    c.drawCircle(x, y, dp(4), fill);
                if (values)
                    c.drawText(set.getValueFormatter() != null
                            ? set.getValueFormatter().getFormattedValue(e.getY(), e, i, viewPortHandler)
                            : String.format(Locale.ENGLISH, "%.1f", e.getY()), x, y - dp(5), text);
            }
        }
        drawHighlight(c, sets);
        c.restore();
        if (legend.isEnabled())
            drawLegend(c, sets);
    }

    /** side: 0 for the x axis (above the chart), 1 for the left axis, 2 for the right. */
    private void drawAxis(Canvas c, AxisBase a, int side) {
        if (!a.isEnabled())
            return;
        line.setColor(Color.GRAY);
        line.setStrokeWidth(dp(1));
        useText(a, side == 0 ? Paint.Align.CENTER : side == 1 ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float from = side == 0 ? xLo : lo(a), to = hi(a);
        for (int i = 0; i < LABEL_COUNT; i++) {
            float v = from + i * (to - from) / (LABEL_COUNT - 1);
            float p = side == 0 ? px(v) : py(v, a);
            if (a.isDrawGridLinesEnabled()) {
                if (side == 0)
                    c.drawLine(p, content.top, p, content.bottom, line);
                else
                    c.drawLine(content.left, p, content.right, p, line);
            }
            if (a.isDrawLabelsEnabled()) {
                if (side == 0)
                    c.drawText(label(a, v), p, content.top - dp(4), text);
                else
                    c.drawText(label(a, v), side == 1 ? content.left - dp(4) : content.right + dp(4),
                            p + text.getTextSize() / 3, text);
            }
        }
        if (a.isDrawAxisLineEnabled()) {
            float x = side == 2 ? content.right : content.left;
            if (side == 0)
                c.drawLine(content.left, content.top, content.right, content.top, line);
            else
                c.drawLine(x, content.top, x, content.bottom, line);
        }
    }

    private void drawHighlight(Canvas c, List<ILineDataSet> sets) {
        if (highlight == null || highlight.getDataSetIndex() < 0 || highlight.getDataSetIndex() >= sets.size())
            return;
        ILineDataSet set = sets.get(highlight.getDataSetIndex());
        Entry closest = null;
        for (int j = 0; j < set.getEntryCount(); j++) {
            Entry e = set.getEntryForIndex(j);
            if (closest == null || Math.abs(e.getX() - highlight.getX()) < Math.abs(closest.getX() - highlight.getX()))
                closest = e;
        }
        if (closest == null || !set.isHighlightEnabled())
            return;
        line.setColor(set.getHighLightColor());
        line.setStrokeWidth(dp(set.getHighlightLineWidth()));
        float x = px(closest.getX()), y = py(closest.getY(), axisOf(set));
        c.drawLine(x, content.top, x, content.bottom, line);
        if (set.isHorizontalHighlightIndicatorEnabled())
            c.drawLine(content.left, y, content.right, y, line);
    }

    private void drawLegend(Canvas c, List<ILineDataSet> sets) {
        useText(legend, Paint.Align.LEFT);
        float x = dp(10), y = getHeight() - dp(10), mid = y - text.getTextSize() / 3;
        line.setStrokeWidth(dp(3));
        for (ILineDataSet set : sets) {
            Legend.LegendForm form = set.getForm() != null ? set.getForm() : legend.getForm();
            if (form == Legend.LegendForm.NONE)
                continue;
            line.setColor(set.getColor());
            c.drawLine(x, mid, x + dp(8), mid, line);
            x += dp(12);
            if (set.getLabel() != null) {
                c.drawText(set.getLabel(), x, y, text);
                x += text.measureText(set.getLabel()) + dp(10);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null)
            return false;
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP && highlightPerTap)
                || (action == MotionEvent.ACTION_MOVE && dragEnabled && highlightPerDrag))
            selectNearest(event.getX(), event.getY());
        return true;
    }

    /**
     * Chooses the entry nearest in screen distance with no limit, so any touch selects an entry
     * while some set allows highlighting; the library highlights only within its maximum highlight
     * distance.
     */
    private void selectNearest(float tx, float ty) {
        List<ILineDataSet> sets = data.getDataSets();
        Entry best = null;
        int bestSet = -1;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < sets.size(); i++) {
            ILineDataSet set = sets.get(i);
            if (!set.isHighlightEnabled())
                continue;
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                double d = Math.hypot(px(e.getX()) - tx, py(e.getY(), axisOf(set)) - ty);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = e;
                    bestSet = i;
                }
            }
        }
        highlight = best == null ? null : new Highlight(best.getX(), bestSet, 0);
        invalidate();
        if (listener == null)
            return;
        if (best == null)
            listener.onNothingSelected();
        else
            listener.onValueSelected(best, highlight);
    }
}
