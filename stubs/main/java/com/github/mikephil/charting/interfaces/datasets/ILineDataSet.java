// Stand-in for MPAndroidChart 3.0's ILineDataSet: what a LineChart reads of a line data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.Legend.LegendForm;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

/**
 * Only these methods are declared here; the library's ILineDataSet inherits many more from its
 * parent interfaces.
 */
public interface ILineDataSet {
    int getEntryCount();
    Entry getEntryForIndex(int index);
    String getLabel();
    LegendForm getForm();
    AxisDependency getAxisDependency();
    int getColor();
    float getLineWidth();
    boolean isDrawCirclesEnabled();
    boolean isDrawFilledEnabled();
    int getFillColor();
    boolean isDrawValuesEnabled();
    float getValueTextSize();
    int getValueTextColor();
    void setValueTextColor(int color);
    IValueFormatter getValueFormatter();
    boolean isHighlightEnabled();
    int getHighLightColor();
    float getHighlightLineWidth();
    boolean isHorizontalHighlightIndicatorEnabled();
}
