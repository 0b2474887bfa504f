/*
 * Links chart data to the view. Items, dates and the count are read by index. New data is appended
 * or replaces the old data, and registered DataSetObservers hear notifyDataSetChanged.
 */
package com.github.zaldavex.kchartlib.chart.base;

import android.database.DataSetObserver;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * K线图的适配器，处理了数据和界面的关系，如果需要更新界面，调用{@link IAdapter#notifyDataSetChanged()}
 */
public interface IAdapter<T> {
    /**
     * @see DataSetObserver#onChanged()
     */
    void notifyDataSetChanged();

    void registerDataSetObserver(DataSetObserver observer);
    void unregisterDataSetObserver(DataSetObserver observer);
    int getCount();
    T getItem(int index);
    List<? extends T> getData();
    /**
     * Gives the date for one item; BBMainDraw formats it as the first line of its selector box.
     */
    Date getDate(int index);
    void addData(Collection<? extends T> collection);
    void addData(T point);
    void setNewData(Collection<? extends T> collection);
    void changeItem(int position, T item);
}
