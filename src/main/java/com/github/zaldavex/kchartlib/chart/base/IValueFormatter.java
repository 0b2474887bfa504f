package com.github.zaldavex.kchartlib.chart.base;

/**
 * Turns a chart value into the text shown on the axis.
 */
public interface IValueFormatter {
    String format(float value);
}
