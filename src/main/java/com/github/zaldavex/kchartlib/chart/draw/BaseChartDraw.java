package com.github.zaldavex.kchartlib.chart.draw;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.zaldavex.kchartlib.chart.BaseKChartView;
import com.github.zaldavex.kchartlib.chart.base.IChartDraw;

/**
 * A chart in one rect of the view: the visible items' range sets the vertical scale, and each
 * visible item is drawn by foreachDrawChart.
 */
public abstract class BaseChartDraw<T> implements IChartDraw<T> {

    protected final Rect mRect;
    protected final BaseKChartView mKChartView;
    private float mMaxValue;
    private float mMinValue;

    /**
     * rect is kept, not copied, so the view can move or resize it later.
     */
    public BaseChartDraw(Rect rect, BaseKChartView kChartView) {
        mRect = rect;
        mKChartView = kChartView;
    }

    protected abstract void foreachDrawChart(Canvas canvas, int position, T currentPoint, T lastPoint);

    public abstract float getMaxValue(T point);

    public abstract float getMinValue(T point);

    /**
     * A flat range is widened by one unit each way, so getY never divides by zero.
     */
    @Override
    public void calculate(int startIndex, int stopIndex) {
        mMaxValue = -Float.MAX_VALUE;
        mMinValue = Float.MAX_VALUE;
        for (int i = startIndex; i <= stopIndex; i++) {
            T point = item(i);
            mMaxValue = Math.max(mMaxValue, getMaxValue(point));
            mMinValue = Math.min(mMinValue, getMinValue(point));
        }
        if (mMaxValue <= mMinValue) {
            mMaxValue += 1;
            mMinValue -= 1;
        }
    }

    @Override
    public void drawCharts(Canvas canvas, int startIndex, int stopIndex) {
        for (int i = startIndex; i <= stopIndex; i++) {
            foreachDrawChart(canvas, i, item(i), i == 0 ? null : item(i - 1));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        drawCharts(canvas, mKChartView.getStartIndex(), mKChartView.getStopIndex());
    }

    @SuppressWarnings("unchecked")
    private T item(int index) {
        return (T) mKChartView.getItem(index);
    }

    /**
     * The item's centre in chart coordinates, see BaseKChartView#getX(int).
     */
    public float getX(int position) {
        return mKChartView.getX(position);
    }

    /**
     * The maximum maps to the rect's top and the minimum to its bottom.
     */
    @Override
    public float getY(float value) {
        return mRect.bottom - (value - mMinValue) * mRect.height() / (mMaxValue - mMinValue);
    }

    @Override
    public float getMaxValue() {
        return mMaxValue;
    }

    @Override
    public float getMinValue() {
        return mMinValue;
    }

    @Override
    public int getHeight() {
        return mRect.height();
    }

    @Override
    public int getWidth() {
        return mRect.width();
    }

    @Override
    public int getTop() {
        return mRect.top;
    }

    @Override
    public int getBottom() {
        return mRect.bottom;
    }

    @Override
    public int getLeft() {
        return mRect.left;
    }

    @Override
    public int getRight() {
        return mRect.right;
    }
}
