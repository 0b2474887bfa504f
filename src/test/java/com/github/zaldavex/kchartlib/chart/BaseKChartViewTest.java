/*
 * Lays out a BBKChartView 400 px high at a chosen width, with flat candles from a KChartAdapter,
 * and checks how item indexes map to x positions and back and how setScale is clamped. At density
 * 1 each item is 8 px wide at scale 1.
 */
package com.github.zaldavex.kchartlib.chart;

import static org.junit.Assert.assertEquals;

import com.fenvavel.bb.indicator.Candle;
import com.fenvavel.bb.indicator.KChartAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseKChartViewTest {

    private static KChartAdapter adapter(int count) {
        List<Candle> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Candle candle = new Candle();
            candle.open = candle.close = candle.high = candle.low = 1;
            list.add(candle);
        }
        KChartAdapter adapter = new KChartAdapter();
        adapter.setNewData(list);
        return adapter;
    }

    private static BBKChartView chart(int width, int count) {
        BBKChartView view = new BBKChartView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, width, 400);
        view.setAdapter(adapter(count));
        return view;
    }

    @Test
    public void newestItemSitsAtTheRightEdgeAndIndexesFollowX() {
        // 8 dp items at density 1: a 400 px view shows 50 of 100 items
        BBKChartView view = chart(400, 100);
        // The newest item's centre sits half an item, 4 px, left of the 400 px edge.
        assertEquals(396f, view.translateXtoX(view.getX(99)), 1e-3);
        assertEquals(99, view.indexOfTranslateX(399));
        // x 0 is the 50th item from the right, index 100 − 50 = 50.
        assertEquals(50, view.indexOfTranslateX(0));
        // x left of everything clamps to index 0.
        assertEquals(0, view.indexOfTranslateX(-1000));
    }

    @Test
    public void fewItemsStartAtTheLeftAndZoomIsBounded() {
        BBKChartView view = chart(400, 10);
        // Ten items fill only 80 px, so item 0 starts at the left edge with its centre at 4.
        assertEquals(4f, view.translateXtoX(view.getX(0)), 1e-3);
        // x past the last item clamps to index 9.
        assertEquals(9, view.indexOfTranslateX(399));

        view.setScale(2f);
        // At scale 2 items are 16 px wide, so item 0 is centred at 8.
        assertEquals(8f, view.translateXtoX(view.getX(0)), 1e-3);
        // Item 4 spans 64 to 80 at scale 2, so x 79 falls in it.
        assertEquals(4, view.indexOfTranslateX(79));
        view.setScale(10f);
        // Scale is clamped to the range 0.5 to 2.
        assertEquals(2f, view.getScaleX(), 0);
        view.setScale(0.1f);
        assertEquals(0.5f, view.getScaleX(), 0);
    }
}
