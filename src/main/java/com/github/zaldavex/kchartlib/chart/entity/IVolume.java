package com.github.zaldavex.kchartlib.chart.entity;

/**
 * 成交量的数据: one item's volume, with the open and close that colour its bar.
 */
public interface IVolume {
    float getOpenPrice();
    float getClosePrice();
    float getVolume();
}
