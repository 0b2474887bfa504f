/*
 * Feeds Candle items to the chart library's base adapter and reports each position's date from its
 * candle.
 */
package com.fenvavel.bb.indicator;

import com.github.zaldavex.kchartlib.chart.BaseKChartAdapter;

import java.util.Date;

public class KChartAdapter extends BaseKChartAdapter<Candle> {
    @Override
    public Date getDate(int position) {
        return getItem(position).date;
    }
}
