/*
 * Abstract base for axes that gives each axis instance its own private Paint.
 */
package com.github.zaldavex.kchartlib.chart.axis;

import android.graphics.Paint;

/**
 * 所有Axis的基类
 */
public abstract class BaseAxis {
    private Paint mPaint = new Paint();


}
