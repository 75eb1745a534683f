// Stand-in for MPAndroidChart 3.0's XAxis; its labels are drawn above the chart, as the library's default.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
