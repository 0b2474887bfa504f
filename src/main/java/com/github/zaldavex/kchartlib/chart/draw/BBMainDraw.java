/*
 * Draws the main price chart as one candlestick per position and, while the view reports a long
 * press, a box with the selected item's date, high, low, open and close. foreachDrawChart passes
 * each point's four prices to drawCandle at getX(position). drawCandle turns the prices into
 * pixels with getY and picks a paint by comparing the mapped open and close. getMaxValue and
 * getMinValue include MA20 next to high and low, so the value range covers both. Candle sizes, the
 * solid or hollow style and the selector paints come from setters and are read at draw time.
 */
package com.github.zaldavex.kchartlib.chart.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;

import com.github.zaldavex.kchartlib.R;
import com.github.zaldavex.kchartlib.chart.BaseKChartView;
import com.github.zaldavex.kchartlib.chart.base.IValueFormatter;
import com.github.zaldavex.kchartlib.chart.entity.ICandle;
import com.github.zaldavex.kchartlib.chart.formatter.ValueFormatter;
import com.github.zaldavex.kchartlib.utils.ViewUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class BBMainDraw extends BaseChartDraw<ICandle> {

  /**
   * Zero until setCandleWidth and setCandleLineWidth run; at zero, bodies and wicks are drawn with
   * no width.
   */
  private float mCandleWidth = 0;
  private float mCandleLineWidth = 0;
  private Paint mRisePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint mDropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint ma5Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint ma10Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint ma20Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint mSelectorTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint mSelectorBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  //实心还是空心
  private boolean mCandleSolid = true;

  /**
   * Prints up to eight decimals and drops trailing zeros, so 12.50 shows as 12.5 and 3.0 as 3.
   */
  private DecimalFormat df=new DecimalFormat("#.########");

  /**
   * Taken from the chart view; used to resolve colors and convert dp to pixels.
   */
  private Context mContext;

  public BBMainDraw(Rect rect, BaseKChartView baseKChartView) {
    super(rect, baseKChartView);
    mContext = mKChartView.getContext();
    mRisePaint
        .setColor(ContextCompat
            .getColor(mContext, R.color.chart_green));
    mDropPaint
        .setColor(ContextCompat
            .getColor(mContext, R.color.chart_red));
  }

  @Override
  protected void foreachDrawChart(Canvas canvas, int position, ICandle currentPoint, ICandle lastPoint) {
    // Draws one candle centered at getX(position) from the current point's high, low, open and
    // close.
    drawCandle(canvas,getX(position)
            ,currentPoint.getHighPrice(),currentPoint.getLowPrice()
            ,currentPoint.getOpenPrice(),currentPoint.getClosePrice());
  }

  @Override
  public void drawValues(Canvas canvas, int startIndex, int endIndex) {
    // The selector box is drawn only during a long press, for the view's selected index.
    if (mKChartView.isLongPress()){
      drawSelector(mKChartView,canvas);
    }
  }

  @Override
  public float getMaxValue(ICandle point) {
    // Includes MA20 so the range fits the moving average as well as the candle; high 10.5 with
    // MA20 11 gives 11.
    return Math.max(point.getHighPrice(),point.getMA20Price());
  }

  @Override
  public float getMinValue(ICandle point) {
    // Mirrors getMaxValue; MA20 9.8 with low 10 gives 9.8.
    return Math.min(point.getMA20Price(),point.getLowPrice());
  }

  @Override
  public IValueFormatter getValueFormatter() {
    // A new formatter is created on every call.
    return new ValueFormatter();
  }

  /**
   * 画k线
   * @param canvas 画布
   * @param x x轴坐标
   * @param high 最高值
   * @param low 最低值
   * @param open 开盘值
   * @param close 收盘值
   */
  private void drawCandle(Canvas canvas, float x, float high, float low, float open, float close) {
    // From here on every value is a screen y coordinate, not a price.
    high = getY(high);
    low = getY(low);
    open = getY(open);
    close = getY(close);
    // With mCandleWidth 10 and mCandleLineWidth 2, the body spans x-5 to x+5 and the wick spans
    // x-1 to x+1.
    float r = mCandleWidth / 2;
    float lineR = mCandleLineWidth / 2;
    // Compares mapped y values, so which price order takes this branch depends on how getY maps
    // prices. Only this branch honors mCandleSolid.
    if (open > close) {
      //实心
      if (mCandleSolid) {
        //实体
        canvas.drawRect(x - r, close, x + r, open, mRisePaint);
        //影线
        canvas.drawRect(x - lineR, high, x + lineR, low, mRisePaint);
      } else {
        // Hollow style outlines the body with lines. The wick pieces stop at the body's close and
        // open edges so they don't cross the hollow inside.
        mRisePaint.setStrokeWidth(mCandleLineWidth);
        //画上影线
        canvas.drawLine(x, high, x, close, mRisePaint);
        //画下影线
        canvas.drawLine(x, open, x, low, mRisePaint);
        // Side strokes are inset by lineR so they stay inside the body: with r 5 and lineR 1 they
        // center at x-4 and x+4 and cover x-5..x-3 and x+3..x+5.
        canvas.drawLine(x - r + lineR, open, x - r + lineR, close, mRisePaint);
        canvas.drawLine(x + r - lineR, open, x + r - lineR, close, mRisePaint);
        // The top and bottom edges use the line width times the view's scaleX. The next hollow
        // candle resets the width at the earlier setStrokeWidth call.
        mRisePaint.setStrokeWidth(mCandleLineWidth*mKChartView.getScaleX());
        canvas.drawLine(x - r, open, x + r, open, mRisePaint);//上横线
        canvas.drawLine(x - r, close, x + r, close, mRisePaint);//下横线
      }
    } else if (open < close) {
      // This direction is always filled with mDropPaint, whatever mCandleSolid says.
      canvas.drawRect(x - r, open, x + r, close, mDropPaint);
      canvas.drawRect(x - lineR, high, x + lineR, low, mDropPaint);
    } else {
      // Equal open and close would give a zero-height body, so one pixel is added below to keep a
      // visible line.
      canvas.drawRect(x - r, open, x + r, close + 1, mRisePaint);
      canvas.drawRect(x - lineR, high, x + lineR, low, mRisePaint);
    }
  }

  /**
   * 画表格信息
   * @param view K线视图
   * @param canvas 画布
   */
  private void drawSelector(BaseKChartView view, Canvas canvas) {
    Paint.FontMetrics fontMetrics = mSelectorTextPaint.getFontMetrics();
    // Height of one text line, from ascent to descent.
    float textHeight = fontMetrics.descent - fontMetrics.ascent;
    int index=view.getSelectedIndex();
    // Padding and margin are both 5dp converted to pixels.
    float padding = ViewUtil.Dp2Px(mContext, 5);
    float margin = ViewUtil.Dp2Px(mContext, 5);

    float width = 0;
    float top=margin+view.getTopPadding();
    float bottom;
    float left;
    float right;
    int size = 5;
    // Fits five text lines: eight paddings plus five text heights. With padding 10 and textHeight
    // 30 that is 80 + 150 = 230 pixels.
    float height = padding * (size + 3) + textHeight * size;

    // The cast throws ClassCastException if the view's item does not implement ICandle.
    ICandle point=(ICandle) view.getItem(index);
    List<String> list=new ArrayList<>();
    list.add(view.formatDateTime(view.getAdapter().getDate(index)));
    list.add("高:"+df.format(point.getHighPrice()));
    list.add("低:"+df.format(point.getLowPrice()));
    list.add("开:"+df.format(point.getOpenPrice()));
    list.add("收:"+df.format(point.getClosePrice()));
    // The box width follows the widest of the five strings.
    for (String text:list) {
      width = Math.max(width,mSelectorTextPaint.measureText(text));
    }
    view.translateXtoX(view.getX(index));

    bottom=top+height;
    // The box always sits at the left margin, wherever the selected candle is.
    left = margin;
    right = left + width + 2 * padding;

    RectF r = new RectF(left, top, right, bottom);
    canvas.drawRoundRect(r, padding, padding, mSelectorBackgroundPaint);

    // The first baseline centers text in a textHeight slot two paddings below the box top. Each
    // later line moves down by textHeight plus padding.
    float y = top + 2 * padding + (textHeight -fontMetrics.bottom-fontMetrics.top)/ 2;
    for (String text:list) {
      canvas.drawText(text,padding+left,y,mSelectorTextPaint);
      y+=(textHeight+padding);
    }
  }

  /**
   * 设置蜡烛宽
   * @param mCandleWidth 蜡烛宽
   */
  public void setCandleWidth(float mCandleWidth) {
    // Read by drawCandle as the full body width, halved per side.
    this.mCandleWidth = mCandleWidth;
  }

  /**
   * 设置蜡烛线宽
   * @param mCandleLineWidth 蜡烛线宽
   */
  public void setCandleLineWidth(float mCandleLineWidth) {
    // Full wick width, also the stroke width of hollow outlines.
    this.mCandleLineWidth = mCandleLineWidth;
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
   * 设置MA20颜色
   *
   * @param color 颜色
   */
  public void setMa20Color(int color) {
    ma20Paint.setColor(color);
  }

  /**
   * Selector paints are only colored and sized by these setters; the text size sets both line
   * height and box width.
   */
  public void setSelectorTextColor(int color){mSelectorTextPaint.setColor(color);}

  public void setSelectorTextSize(float size){mSelectorTextPaint.setTextSize(size);}

  public void setSelectorBackgroundColor(int color){mSelectorBackgroundPaint.setColor(color);}
  /**
   * 设置MA线宽度
   */
  public void setLineWidth(float width){
    // Applies one stroke width to all three MA paints.
    ma20Paint.setStrokeWidth(width);
    ma10Paint.setStrokeWidth(width);
    ma5Paint.setStrokeWidth(width);
  }
  /**
   * 设置文字大小
   */
  public void setTextSize(float mTextSize){
    ma20Paint.setTextSize(mTextSize);
    ma10Paint.setTextSize(mTextSize);
    ma5Paint.setTextSize(mTextSize);
  }
  /**
   * 空心还是实心蜡烛图
   * @param mCandleSolid true为实心，false为空心
   */
  public void setCandleSolid(boolean mCandleSolid) {
    // Read on each draw, so a change shows on the next redraw.
    this.mCandleSolid = mCandleSolid;
  }
}
