/*
 * BaseAxis subclass that holds a float maximum and a float minimum value.
 */
package com.github.zaldavex.kchartlib.chart.axis;

public class YAxis extends BaseAxis {
    private float mMaxValue;
    private float mMinValue;
}
