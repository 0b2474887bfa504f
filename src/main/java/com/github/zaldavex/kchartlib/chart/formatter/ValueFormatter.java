/*
 * Prints a price with at most eight decimals and no trailing zeros; 0.1f widens to 0.10000000149
 * as a double and prints as "0.1".
 */
package com.github.zaldavex.kchartlib.chart.formatter;

import com.github.zaldavex.kchartlib.chart.base.IValueFormatter;

import java.text.DecimalFormat;

/**
 * Prices: up to eight decimals, trailing zeros dropped.
 */
public class ValueFormatter implements IValueFormatter {
    private final DecimalFormat format = new DecimalFormat("#.########");

    @Override
    public String format(float value) {
        return format.format(value);
    }
}
