package com.github.zaldavex.kchartlib.chart;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.github.zaldavex.kchartlib.chart.draw.BBMainDraw;
import com.github.zaldavex.kchartlib.chart.draw.BBVolumeDraw;
import com.github.zaldavex.kchartlib.utils.ViewUtil;

/**
 * The k-line chart of the layouts: candles with the long-press box over volume bars.
 */
public class BBKChartView extends BaseKChartView {

    private BBMainDraw mMainDraw;

    public BBKChartView(Context context) {
        this(context, null);
    }

    public BBKChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMainDraw = new BBMainDraw(mMainRect, this);
        mMainDraw.setCandleLineWidth(ViewUtil.Dp2Px(context, 1));
        mMainDraw.setSelectorTextColor(Color.WHITE);
        mMainDraw.setSelectorTextSize(ViewUtil.Dp2Px(context, 11));
        mMainDraw.setSelectorBackgroundColor(Color.argb(200, 40, 48, 64));
        setMainDraw(mMainDraw);
        setVolumeDraw(new BBVolumeDraw(mVolumeRect, this));
        setScale(getScaleX());
    }

    /**
     * Candles take three quarters of an item's width, so zooming widens them too.
     */
    @Override
    protected void setScale(float scale) {
        super.setScale(scale);
        if (mMainDraw != null) {
            mMainDraw.setCandleWidth(ViewUtil.Dp2Px(getContext(), 6) * getScaleX());
        }
    }
}
