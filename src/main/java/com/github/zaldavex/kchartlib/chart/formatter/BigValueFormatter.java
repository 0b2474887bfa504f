/*
 * Shortens large values by dividing by a million or a thousand and adding M or K, judged on the
 * absolute value, so -1500 gives "-1.5K".
 */
package com.github.zaldavex.kchartlib.chart.formatter;

import com.github.zaldavex.kchartlib.chart.base.IValueFormatter;

import java.text.DecimalFormat;

/**
 * Volumes: thousands as K and millions as M, e.g. 12500 gives "12.5K".
 */
public class BigValueFormatter implements IValueFormatter {
    private final DecimalFormat format = new DecimalFormat("#.##");

    @Override
    public String format(float value) {
        // For example, 2345678 becomes 2.345678, which "#.##" rounds to "2.35M"; values below 1000
        // print as they are, with at most two decimals.
        if (Math.abs(value) >= 1000000) {
            return format.format(value / 1000000) + "M";
        }
        if (Math.abs(value) >= 1000) {
            return format.format(value / 1000) + "K";
        }
        return format.format(value);
    }
}
