// Stand-in for MPAndroidChart 3.0's LineDataSet: entries joined in the order added, with their drawing settings.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.Legend.LegendForm;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {
    private final List<Entry> entries;
    private final String label;
    private LegendForm form; // null: the legend's form
    private AxisDependency axisDependency = AxisDependency.LEFT;
    private int color = Color.rgb(140, 234, 255);
    private float lineWidth = 2.5f;
    private boolean drawCircles = true;
    private boolean drawFilled;
    private int fillColor = Color.rgb(140, 234, 255);
    private boolean drawValues = true;
    private float valueTextSize = 17f;
    private int valueTextColor = Color.BLACK;
    private IValueFormatter valueFormatter;
    private boolean highlightEnabled = true;
    private int highLightColor = Color.rgb(255, 187, 115);
    private float highlightLineWidth = 0.5f;
    private boolean drawHorizontalHighlight = true;

    public LineDataSet(List<Entry> entries, String label) {
        // Keeps the given list, even null; the library starts an empty list for null.
        this.entries = entries;
        this.label = label;
    }

    public void addEntry(Entry e) { entries.add(e); }
    public void removeEntry(int index) { entries.remove(index); }
    public int getEntryCount() { return entries.size(); }
    public Entry getEntryForIndex(int index) { return entries.get(index); }
    public String getLabel() { return label; }
    public void setForm(LegendForm form) { this.form = form; }
    public LegendForm getForm() { return form; }
    public void setAxisDependency(AxisDependency dependency) { axisDependency = dependency; }
    public AxisDependency getAxisDependency() { return axisDependency; }
    public void setColor(int color) { this.color = color; }
    public int getColor() { return color; }
    public void setLineWidth(float width) { lineWidth = width; }
    public float getLineWidth() { return lineWidth; }
    public void setDrawCircles(boolean enabled) { drawCircles = enabled; }
    public boolean isDrawCirclesEnabled() { return drawCircles; }
    public void setDrawFilled(boolean filled) { drawFilled = filled; }
    public boolean isDrawFilledEnabled() { return drawFilled; }
    public void setFillColor(int color) { fillColor = color; }
    public int getFillColor() { return fillColor; }
    public void setDrawValues(boolean enabled) { drawValues = enabled; }
    public boolean isDrawValuesEnabled() { return drawValues; }
    public void setValueTextSize(float size) { valueTextSize = size; }
    public float getValueTextSize() { return valueTextSize; }
    public void setValueTextColor(int color) { valueTextColor = color; }
    public int getValueTextColor() { return valueTextColor; }
    public void setValueFormatter(IValueFormatter formatter) { valueFormatter = formatter; }
    /**
     * This is null until a formatter is set, where the library returns a default formatter;
     * LineChart then prints the value with one decimal.
     */
    public IValueFormatter getValueFormatter() { return valueFormatter; }
    public void setHighlightEnabled(boolean enabled) { highlightEnabled = enabled; }
    public boolean isHighlightEnabled() { return highlightEnabled; }
    public void setHighLightColor(int color) { highLightColor = color; }
    public int getHighLightColor() { return highLightColor; }
    public void setHighlightLineWidth(float width) { highlightLineWidth = width; }
    public float getHighlightLineWidth() { return highlightLineWidth; }
    public void setDrawHorizontalHighlightIndicator(boolean enabled) { drawHorizontalHighlight = enabled; }
    public boolean isHorizontalHighlightIndicatorEnabled() { return drawHorizontalHighlight; }
}
