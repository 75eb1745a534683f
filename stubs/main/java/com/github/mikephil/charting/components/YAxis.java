// Stand-in for MPAndroidChart 3.0's YAxis (left or right of the chart).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    public enum YAxisLabelPosition { OUTSIDE_CHART }

    // Labels are always drawn outside the chart.
    public void setPosition(YAxisLabelPosition position) { }
}
