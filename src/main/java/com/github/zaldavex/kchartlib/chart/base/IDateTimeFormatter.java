package com.github.zaldavex.kchartlib.chart.base;

import java.util.Date;

/**
 * Turns an item's date into the text shown under the chart and in the long-press box.
 */
public interface IDateTimeFormatter {
    String format(Date date);
}
