// Stand-in for MPAndroidChart 3.0's AxisBase: an axis range, its labels, grid lines and axis line.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisBase extends ComponentBase {
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private boolean drawLabels = true;
    /**
     * Both start at 0 and only the setters change them; the library derives the range from the
     * data unless it is set.
     */
    private float min;
    private float max;
    private IAxisValueFormatter formatter;

    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }
    public boolean isDrawGridLinesEnabled() { return drawGridLines; }
    public void setDrawAxisLine(boolean enabled) { drawAxisLine = enabled; }
    public boolean isDrawAxisLineEnabled() { return drawAxisLine; }
    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }
    public boolean isDrawLabelsEnabled() { return drawLabels; }
    public void setAxisMinimum(float min) { this.min = min; }
    public float getAxisMinimum() { return min; }
    public void setAxisMaximum(float max) { this.max = max; }
    public float getAxisMaximum() { return max; }
    public void setValueFormatter(IAxisValueFormatter formatter) { this.formatter = formatter; }
    public IAxisValueFormatter getValueFormatter() { return formatter; }
}
