// Stand-in for MPAndroidChart 3.0's ViewPortHandler; value formatters receive it and this one holds nothing.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
