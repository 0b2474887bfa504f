/*
 * Draws volume as vertical bars from the zero value up to each item's volume. Each bar is colored
 * by whether close is at least open. getMinValue always returns 0 and getMaxValue the volume, so
 * the value range starts at zero. Bar width is fixed at 4dp in the constructor, and drawValues
 * draws nothing.
 */
package com.github.zaldavex.kchartlib.chart.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;

import com.github.zaldavex.kchartlib.R;
import com.github.zaldavex.kchartlib.chart.BaseKChartView;
import com.github.zaldavex.kchartlib.chart.base.IValueFormatter;
import com.github.zaldavex.kchartlib.chart.entity.IVolume;
import com.github.zaldavex.kchartlib.chart.formatter.BigValueFormatter;
import com.github.zaldavex.kchartlib.utils.ViewUtil;

public class BBVolumeDraw extends BaseChartDraw<IVolume> {

    private Paint mRisePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mDropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint ma5Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint ma10Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // 柱子宽度
    private int pillarWidth=0;

    public BBVolumeDraw(Rect rect, BaseKChartView KChartView) {
        super(rect, KChartView);
        Context context=mKChartView.getContext();
        mRisePaint.setColor(ContextCompat.getColor(context, R.color.chart_green));
        mDropPaint.setColor(ContextCompat.getColor(context, R.color.chart_red));
        // No setter changes the bar width, so it stays at 4dp converted to pixels.
        pillarWidth = ViewUtil.Dp2Px(context,4);
    }

    /**
     * 画直方图（成交量）
     *
     * @param canvas 绘图句柄
     * @param point 数据点
     * @param x x轴坐标
     */
    private void drawHistogram(Canvas canvas, IVolume point, float x) {
        // Integer halving: a pillarWidth of 9 gives w 4 and a bar 8 pixels wide.
        int w = pillarWidth/2;
        float high = getY(point.getVolume());
        // Bars start at getY(0), the same zero that getMinValue returns as the range floor.
        float low = getY(0);
        // Equal open and close counts as rising and uses mRisePaint.
        if (point.getClosePrice() >= point.getOpenPrice()) {
            canvas.drawRect(x - w, high, x + w, low, mRisePaint);
        } else {
            canvas.drawRect(x - w, high, x + w, low, mDropPaint);
        }
    }

    /**
     * 保留
     */
    @Override
    public void drawValues(Canvas canvas, int startIndex, int endIndex) {

    }

    @Override
    protected void foreachDrawChart(Canvas canvas,int position,IVolume currentPoint, IVolume lastPoint) {
        drawHistogram(canvas,currentPoint,getX(position));
    }

    @Override
    public float getMaxValue(IVolume point) {
        return point.getVolume();
    }

    @Override
    public float getMinValue(IVolume point) {
        return 0;
    }

    @Override
    public IValueFormatter getValueFormatter() {
        // Returns a new BigValueFormatter on every call.
        return new BigValueFormatter();
    }

    /**
     * 设置MA5颜色
     * @param color 颜色
     */
    public void setMa5Color(int color) {
        ma5Paint.setColor(color);
    }

    /**
     * 设置MA10颜色
     * @param color 颜色
     */
    public void setMa10Color(int color) {
        ma10Paint.setColor(color);
    }
    /**
     * 设置MA线宽度
     */
    public void setLineWidth(float width){
        ma5Paint.setStrokeWidth(width);
        ma10Paint.setStrokeWidth(width);
    }
    /**
     * 设置文字大小
     */
    public void setTextSize(float mTextSize){
        ma5Paint.setTextSize(mTextSize);
        ma10Paint.setTextSize(mTextSize);
    }
}
