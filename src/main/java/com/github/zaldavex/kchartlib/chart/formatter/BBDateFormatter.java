/*
 * Turns a date into year-month-day text for chart labels, using the default time zone; a null date
 * gives an empty string.
 */
package com.github.zaldavex.kchartlib.chart.formatter;

import com.github.zaldavex.kchartlib.chart.base.IDateTimeFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Candles of a day or longer: the date, e.g. 2024-05-01.
 */
public class BBDateFormatter implements IDateTimeFormatter {
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public String format(Date date) {
        return date == null ? "" : format.format(date);
    }
}
