// Stand-in for MPAndroidChart 3.0's LineData: the data sets a LineChart draws, in order.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;

    public LineData(List<ILineDataSet> dataSets) { this.dataSets = dataSets; }

    public List<ILineDataSet> getDataSets() { return dataSets; }

    /**
     * A null set is added too; the library ignores it.
     */
    public void addDataSet(ILineDataSet set) { dataSets.add(set); }

    public int getIndexOfDataSet(ILineDataSet set) { return dataSets.indexOf(set); }

    public void setValueTextColor(int color) {
        for (ILineDataSet set : dataSets)
            set.setValueTextColor(color);
    }
}
