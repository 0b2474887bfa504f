package com.github.zaldavex.kchartlib.chart.entity;

/**
 * 蜡烛图的数据: one candle's prices and its MA20, read by the main draw.
 */
public interface ICandle {
    float getOpenPrice();
    float getHighPrice();
    float getLowPrice();
    float getClosePrice();
    float getMA20Price();
}
