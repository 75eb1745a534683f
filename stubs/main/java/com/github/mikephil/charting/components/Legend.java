// Stand-in for MPAndroidChart 3.0's Legend: one row of labelled data set colours below the chart, at the left.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendForm { NONE, LINE }

    public enum LegendVerticalAlignment { BOTTOM }

    public enum LegendHorizontalAlignment { LEFT }

    public enum LegendOrientation { HORIZONTAL }

    private LegendForm form = LegendForm.LINE;

    public void setForm(LegendForm form) { this.form = form; }
    public LegendForm getForm() { return form; }

    // The place and direction are fixed: one row, bottom left, outside the chart.
    public void setVerticalAlignment(LegendVerticalAlignment alignment) { }
    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) { }
    public void setOrientation(LegendOrientation orientation) { }
    public void setDrawInside(boolean drawInside) { }
}
