package com.github.zaldavex.kchartlib.chart.base;

import android.graphics.Canvas;

/**
 * 绘图接口
 */
public interface IDraw {
    /**
     * 绘制
     * @param canvas 画布
     */
    void draw(Canvas canvas);
}
