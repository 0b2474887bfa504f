package com.github.zaldavex.kchartlib.chart;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.zaldavex.kchartlib.chart.base.IAdapter;
import com.github.zaldavex.kchartlib.chart.base.IChartDraw;
import com.github.zaldavex.kchartlib.chart.base.IDateTimeFormatter;
import com.github.zaldavex.kchartlib.utils.ViewUtil;

import java.util.Date;

/**
 * K线图: a main chart over a volume chart, with a grid, value and date labels. Items sit side by
 * side, one point width each (times the horizontal zoom); the newest item is at the right edge
 * until the user drags back in time. A long press selects the item under the finger.
 */
public abstract class BaseKChartView extends View {

    /**
     * Called when a long press selects an item, and again each time the selection moves.
     */
    public interface OnSelectedChangedListener {
        void onSelectedChanged(BaseKChartView view, Object point, int index);
    }

    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 2f;

    protected final Rect mMainRect = new Rect();
    protected final Rect mVolumeRect = new Rect();
    private IChartDraw mMainDraw;
    private IChartDraw mVolumeDraw;

    private IAdapter mAdapter;
    private int mItemCount;
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mItemCount = mAdapter.getCount();
            mScrollX = 0;
            invalidate();
        }
    };

    private final float mPointWidth;
    private float mScaleX = 1f;
    private float mScrollX;
    private int mStartIndex;
    private int mStopIndex;

    private int mGridRows = 4;
    private int mGridColumns = 4;
    private IDateTimeFormatter mDateTimeFormatter;
    private final Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mTopPadding;
    private final int mBottomPadding;

    private boolean mLoading;
    private boolean mLongPress;
    private int mSelectedIndex;
    private OnSelectedChangedListener mOnSelectedChangedListener;

    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;

    public BaseKChartView(Context context) {
        this(context, null);
    }

    public BaseKChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPointWidth = ViewUtil.Dp2Px(context, 8);
        mTopPadding = ViewUtil.Dp2Px(context, 16);
        mBottomPadding = ViewUtil.Dp2Px(context, 16);
        mGridPaint.setColor(Color.argb(60, 160, 168, 184));
        mGridPaint.setStrokeWidth(1);
        mTextPaint.setColor(Color.rgb(160, 168, 184));
        mTextPaint.setTextSize(ViewUtil.Dp2Px(context, 10));
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mLongPress) {
                    scrollChartTo(mScrollX - distanceX);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mLongPress = true;
                select(e.getX());
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setScale(mScaleX * detector.getScaleFactor());
                return true;
            }
        });
    }

    protected void setMainDraw(IChartDraw mainDraw) {
        mMainDraw = mainDraw;
    }

    protected void setVolumeDraw(IChartDraw volumeDraw) {
        mVolumeDraw = volumeDraw;
    }

    public void setAdapter(IAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mDataSetObserver);
        mDataSetObserver.onChanged();
    }

    public IAdapter getAdapter() {
        return mAdapter;
    }

    public Object getItem(int index) {
        return mAdapter.getItem(index);
    }

    public void setDateTimeFormatter(IDateTimeFormatter dateTimeFormatter) {
        mDateTimeFormatter = dateTimeFormatter;
        invalidate();
    }

    public String formatDateTime(Date date) {
        return mDateTimeFormatter == null ? String.valueOf(date) : mDateTimeFormatter.format(date);
    }

    public void setGridRows(int gridRows) {
        mGridRows = gridRows;
        invalidate();
    }

    public void setGridColumns(int gridColumns) {
        mGridColumns = gridColumns;
        invalidate();
    }

    public void setOnSelectedChangedListener(OnSelectedChangedListener listener) {
        mOnSelectedChangedListener = listener;
    }

    public boolean isLongPress() {
        return mLongPress;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public int getTopPadding() {
        return mTopPadding;
    }

    public int getStartIndex() {
        return mStartIndex;
    }

    public int getStopIndex() {
        return mStopIndex;
    }

    /**
     * The horizontal zoom of the chart, 1 at start; not the view's own scale property.
     */
    @Override
    public float getScaleX() {
        return mScaleX;
    }

    protected void setScale(float scale) {
        mScaleX = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        scrollChartTo(mScrollX);
    }

    /**
     * How far the chart is dragged back in time, in pixels: 0 keeps the newest item at the right
     * edge, and the oldest item can come no further than the left edge.
     */
    private void scrollChartTo(float scrollX) {
        mScrollX = Math.max(0, Math.min(getDataWidth() - getWidth(), scrollX));
        invalidate();
    }

    private float getItemWidth() {
        return mPointWidth * mScaleX;
    }

    private float getDataWidth() {
        return mItemCount * getItemWidth();
    }

    /**
     * Chart coordinates start at the left of the oldest item; this is how far they sit from the
     * view's left edge. Items that fit the view start at its left edge.
     */
    private float getTranslateX() {
        return Math.min(0, getWidth() - getDataWidth() + mScrollX);
    }

    /**
     * The centre of item index, in chart coordinates.
     */
    public float getX(int index) {
        return index * getItemWidth() + getItemWidth() / 2;
    }

    /**
     * Chart coordinates to view coordinates.
     */
    public float translateXtoX(float x) {
        return x + getTranslateX();
    }

    /**
     * The item under view coordinate x, within 0 and the last item.
     */
    public int indexOfTranslateX(float x) {
        int index = (int) Math.floor((x - getTranslateX()) / getItemWidth());
        return Math.max(0, Math.min(mItemCount - 1, index));
    }

    private void select(float x) {
        mSelectedIndex = indexOfTranslateX(x);
        if (mOnSelectedChangedListener != null) {
            mOnSelectedChangedListener.onSelectedChanged(this, getItem(mSelectedIndex), mSelectedIndex);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mItemCount == 0) {
            return false;
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (mLongPress) {
                    select(event.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLongPress = false;
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The main chart takes three quarters of the height under the top padding, the volume chart
     * the rest above the date labels.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int chartHeight = h - mTopPadding - mBottomPadding;
        int mainBottom = mTopPadding + chartHeight * 3 / 4;
        mMainRect.set(0, mTopPadding, w, mainBottom);
        mVolumeRect.set(0, mainBottom + mTopPadding, w, h - mBottomPadding);
        scrollChartTo(mScrollX);
    }

    public void showLoading() {
        mLoading = true;
        invalidate();
    }

    public void refreshEnd() {
        mLoading = false;
        invalidate();
    }

    /**
     * Fades the chart in, e.g. after new data arrived.
     */
    public void startAnimation() {
        setAlpha(0f);
        animate().alpha(1f).setDuration(300);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawGrid(canvas);
        if (mItemCount == 0 || mMainDraw == null) {
            if (mLoading) {
                canvas.drawText("…", getWidth() / 2f, mMainRect.centerY(), mTextPaint);
            }
            return;
        }
        mStartIndex = indexOfTranslateX(0);
        mStopIndex = indexOfTranslateX(getWidth());
        mMainDraw.calculate(mStartIndex, mStopIndex);
        mVolumeDraw.calculate(mStartIndex, mStopIndex);
        canvas.save();
        canvas.translate(getTranslateX(), 0);
        mMainDraw.drawCharts(canvas, mStartIndex, mStopIndex);
        mVolumeDraw.drawCharts(canvas, mStartIndex, mStopIndex);
        canvas.restore();
        drawLabels(canvas);
        mMainDraw.drawValues(canvas, mStartIndex, mStopIndex);
        mVolumeDraw.drawValues(canvas, mStartIndex, mStopIndex);
    }

    private void drawGrid(Canvas canvas) {
        for (int i = 0; i <= mGridRows; i++) {
            float y = mMainRect.top + mMainRect.height() * i / (float) mGridRows;
            canvas.drawLine(0, y, getWidth(), y, mGridPaint);
        }
        canvas.drawLine(0, mVolumeRect.top, getWidth(), mVolumeRect.top, mGridPaint);
        canvas.drawLine(0, mVolumeRect.bottom, getWidth(), mVolumeRect.bottom, mGridPaint);
        for (int i = 1; i < mGridColumns; i++) {
            float x = getWidth() * i / (float) mGridColumns;
            canvas.drawLine(x, mMainRect.top, x, mVolumeRect.bottom, mGridPaint);
        }
    }

    /**
     * The main chart's range at its top and bottom, the volume maximum, and under each grid column
     * the date of the item there.
     */
    private void drawLabels(Canvas canvas) {
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(mMainDraw.getValueFormatter().format(mMainDraw.getMaxValue()), 0, mMainRect.top - 4, mTextPaint);
        canvas.drawText(mMainDraw.getValueFormatter().format(mMainDraw.getMinValue()), 0, mMainRect.bottom - 4, mTextPaint);
        canvas.drawText(mVolumeDraw.getValueFormatter().format(mVolumeDraw.getMaxValue()), 0, mVolumeRect.top - 4, mTextPaint);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 1; i < mGridColumns; i++) {
            float x = getWidth() * i / (float) mGridColumns;
            canvas.drawText(formatDateTime(mAdapter.getDate(indexOfTranslateX(x))), x, getHeight() - 4, mTextPaint);
        }
    }
}
