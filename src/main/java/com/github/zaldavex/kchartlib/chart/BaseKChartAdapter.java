/*
 * Keeps the chart's items in one list with an observable. Each mutation changes the list first and
 * then notifies, so observers such as BaseKChartView's recount and redraw from the new contents.
 */
package com.github.zaldavex.kchartlib.chart;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import com.github.zaldavex.kchartlib.chart.base.IAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds the chart's items in a list; every change tells the registered views to redraw.
 */
public abstract class BaseKChartAdapter<T> implements IAdapter<T> {

    private final DataSetObservable mDataSetObservable = new DataSetObservable();
    /**
     * getData() returns this very list, so editing it directly notifies nobody until
     * notifyDataSetChanged is called.
     */
    private final List<T> mData = new ArrayList<>();

    @Override
    public void notifyDataSetChanged() {
        // The view's observer resets the scroll to 0, so every change jumps the chart back to the
        // newest item.
        mDataSetObservable.notifyChanged();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public T getItem(int index) {
        return mData.get(index);
    }

    @Override
    public List<T> getData() {
        return mData;
    }

    @Override
    public void addData(Collection<? extends T> collection) {
        // New items are appended, at the newest end, with one notification per batch.
        mData.addAll(collection);
        notifyDataSetChanged();
    }

    @Override
    public void addData(T point) {
        mData.add(point);
        notifyDataSetChanged();
    }

    @Override
    public void setNewData(Collection<? extends T> collection) {
        // Clearing first makes this a replacement rather than an append.
        mData.clear();
        mData.addAll(collection);
        notifyDataSetChanged();
    }

    @Override
    public void changeItem(int position, T item) {
        mData.set(position, item);
        notifyDataSetChanged();
    }
}
