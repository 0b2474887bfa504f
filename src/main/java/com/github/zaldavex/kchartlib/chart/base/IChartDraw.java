package com.github.zaldavex.kchartlib.chart.base;

import android.graphics.Canvas;

/**
 * 各种绘图类的接口
 */
public interface IChartDraw<T> extends IDraw{
    /**
     * 计算需要多少个出现的下标要多少的值
     * @param startIndex 开始下标
     * @param stopIndex 结束下标
     */
    void calculate(int startIndex,int stopIndex);
    /**
     * 绘制K线图，主图，副图都需要支持
     * @param canvas 画布
     * @param startIndex 开始下标
     * @param stopIndex 结束下标
     */
    void drawCharts(Canvas canvas, int startIndex, int stopIndex);
    /**
     * 绘制图表信息 主图需要绘制MA，Boll，以及开、高、低、收、涨跌，副图绘制各自的指标信息
     * @param canvas 画布
     * @param startIndex 开始下标
     * @param stopIndex 结束下标
     */
    void drawValues(Canvas canvas, int startIndex, int stopIndex);
    /**
     * 获得图表的最大值
     */
    float getMaxValue();
    /**
     * 获得图表的最小值
     */
    float getMinValue();
    /**
     * 获得当前图表的高度
     */
    int getHeight();
    /**
     * 获得当前图表的宽度
     */
    int getWidth();
    /**
     * 获得当前图表的itemview的顶部
     */
    int getTop();
    /**
     * 获得当前图表的itemview的底部
     */
    int getBottom();
    /**
     * 获得当前图表的itemview的左侧
     */
    int getLeft();
    /**
     * 获得当前图表的itemview的右侧
     */
    int getRight();
    /**
     * 每个图表可以设置各自的值格式器
     */
    IValueFormatter getValueFormatter();
    /**
     * 显示坐标
     * @param value 值
     */
    float getY(float value);
}
