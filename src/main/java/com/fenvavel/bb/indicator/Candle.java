/*
 * Holds one kline's date, prices and volume alongside its indicator values, and hands open, high,
 * low, close, MA20 and volume to the chart library through its candle and volume interfaces.
 */
package com.fenvavel.bb.indicator;

import com.github.zaldavex.kchartlib.chart.entity.ICandle;
import com.github.zaldavex.kchartlib.chart.entity.IVolume;

import java.util.Date;

/**
 * One kline with the indicators TechnicalIndicators fills in.
 */
public class Candle implements ICandle, IVolume {
    public Date date;
    public float open;
    public float high;
    public float low;
    public float close;
    public float volume;

    /**
     * Indicator fields stay 0f, the Java default, until something assigns them.
     */
    public float ma5;
    public float ma10;
    public float ma20;
    public float mid;
    public float upper;
    public float lower;
    public float dif;
    public float dea;
    public float macdBar;
    public float rsi6;
    public float rsi12;
    public float rsi24;
    public float kdjK;
    public float kdjD;
    public float kdjJ;
    public float volMa5;
    public float volMa10;

    @Override
    public float getOpenPrice() {
        return open;
    }

    @Override
    public float getHighPrice() {
        return high;
    }

    @Override
    public float getLowPrice() {
        return low;
    }

    @Override
    public float getClosePrice() {
        return close;
    }

    /**
     * Of all the indicators, only ma20 is exposed through an interface; the other indicators are
     * read as public fields.
     */
    @Override
    public float getMA20Price() {
        return ma20;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    /**
     * Indicator values are left out of the text.
     */
    @Override
    public String toString() {
        return "Candle{date=" + date + ", open=" + open + ", high=" + high + ", low=" + low
                + ", close=" + close + ", volume=" + volume + '}';
    }
}
