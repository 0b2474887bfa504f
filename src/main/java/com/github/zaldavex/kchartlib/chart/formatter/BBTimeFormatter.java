package com.github.zaldavex.kchartlib.chart.formatter;

import com.github.zaldavex.kchartlib.chart.base.IDateTimeFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Candles shorter than a day: the time of day, e.g. 09:45.
 */
public class BBTimeFormatter implements IDateTimeFormatter {
    private final SimpleDateFormat format = new SimpleDateFormat("HH:mm");

    @Override
    public String format(Date date) {
        return date == null ? "" : format.format(date);
    }
}
