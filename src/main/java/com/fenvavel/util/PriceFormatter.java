/*
 * Turns numbers, numeric strings and timestamps into display text through shared static
 * DecimalFormat and SimpleDateFormat instances. Methods that take numeric strings parse them with
 * Double.parseDouble first. The date helpers parse with isoDateFormat and return their input
 * unchanged when parsing fails. formatCnyValue picks a per-currency rate from Rate and prefixes
 * the product with a yen sign.
 */
package com.fenvavel.util;

import com.fenvavel.bb.api.model.Rate;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PriceFormatter {
    private static final String TAG = PriceFormatter.class.getSimpleName();

    public static final DecimalFormat sixDigitsFormat = new DecimalFormat("#.######");
    public static final DecimalFormat eightDigitsFormat = new DecimalFormat("#.########");
    /**
     * '#' digits drop trailing zeros and '0' digits pad, so 1.5 gives "1.5" here but "1.50" from
     * twoFixedFormat.
     */
    public static final DecimalFormat twoDigitsFormat = new DecimalFormat("#.##");
    public static final DecimalFormat twoFixedFormat = new DecimalFormat("0.00");
    public static final DecimalFormat eightFixedFormat = new DecimalFormat("0.00000000");
    public static final DecimalFormat integerFormat = new DecimalFormat("#");
    /**
     * Used to parse by toDateTime and toTime and to format by formatUnixTime, with the default
     * locale and time zone.
     */
    public static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public static String formatFixedEight(double value) {
        return eightFixedFormat.format(value);
    }

    public static String formatFixedEight(String value) {
        // Non-numeric text throws NumberFormatException and null throws NullPointerException.
        Double d = Double.parseDouble(value);
        return eightFixedFormat.format(d);
    }

    public static String formatUpToEight(double value) {
        return eightDigitsFormat.format(value);
    }

    public static String formatFixedTwo(String value) {
        Double d = Double.parseDouble(value);
        return twoFixedFormat.format(d);
    }

    public static String toDateTime(String value) {
        try {
            Date date = isoDateFormat.parse(value);
            return dateTimeFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String toTime(String value) {
        try {
            Date date = isoDateFormat.parse(value);
            return timeFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String formatUnixTime(int unix_timestamp) {
        // The long multiply turns seconds into milliseconds without int overflow, and
        // DateFormat.format accepts the resulting Long as an instant.
        return isoDateFormat.format(1000L*unix_timestamp);
    }

    public static String formatPercent(double value) {
        // Fraction to percent without a sign, e.g. 0.1234 gives "12.34".
        return twoDigitsFormat.format(100*value);
    }

    public static String formatCnyValue(Rate rate, String currency, String value) {
        // Any currency other than BTC, ETH or USDT keeps multiplier 0 and yields "￥0.00".
        double multiplier = 0;
        switch (currency) {
            case "BTC":
                multiplier = Double.parseDouble(rate.btc);
                break;
            case "ETH":
                multiplier = Double.parseDouble(rate.eth);
                break;
            case "USDT":
                multiplier =  Double.parseDouble(rate.usdt);
                break;
        }
        double d = multiplier * Double.parseDouble(value);
        // E.g. a btc rate of "2" and value "1.5" give the fullwidth yen sign followed by "3.00".
        return "\uffe5"+twoFixedFormat.format(d);
    }
}
