/*
 * Checks TechnicalIndicators.calculateAll against values worked by hand on short synthetic candle
 * series. Each candle gets open equal to close, high and low one above and below, and a volume ten
 * times the close, so every expected value follows from the closes alone. The tests cover moving
 * averages, the boll bands, MACD, RSI and KDJ, including how each starts on the first candle.
 */
package com.fenvavel.bb.indicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TechnicalIndicatorsTest {

    private static List<Candle> candles(float... closes) {
        List<Candle> list = new ArrayList<>();
        for (float close : closes) {
            Candle candle = new Candle();
            candle.open = close;
            candle.close = close;
            candle.high = close + 1;
            candle.low = close - 1;
            candle.volume = close * 10;
            list.add(candle);
        }
        return list;
    }

    /**
     * Closes 1, 2, …, n, so an average over a window is the middle of that window.
     */
    private static float[] oneTo(int n) {
        float[] closes = new float[n];
        for (int i = 0; i < n; i++) {
            closes[i] = i + 1;
        }
        return closes;
    }

    @Test
    public void movingAveragesCoverWhatThereIsThenSlideTheirWindow() {
        List<Candle> list = candles(oneTo(25));
        TechnicalIndicators.calculateAll(list);
        // At index 2 only three candles exist, so ma5 averages them: (1 + 2 + 3) / 3 = 2.
        assertEquals(2f, list.get(2).ma5, 1e-6);
        assertEquals(3f, list.get(4).ma5, 1e-6);
        // At index 5 the window slides to closes 2 to 6, average 4.
        assertEquals(4f, list.get(5).ma5, 1e-6);
        // ma10 at index 10 averages closes 2 to 11: 6.5.
        assertEquals(6.5f, list.get(10).ma10, 1e-6);
        assertEquals(10.5f, list.get(19).ma20, 1e-6);
        // ma20 at index 20 drops close 1: closes 2 to 21 average 11.5.
        assertEquals(11.5f, list.get(20).ma20, 1e-6);
        // Volumes are ten times the closes, so volMa5 at index 5 averages 20 to 60: 40.
        assertEquals(40f, list.get(5).volMa5, 1e-5);
    }

    @Test
    public void bollHasNoBandsOnTheFirstCandleThenTwoSampleDeviations() {
        // Closes 10 and 12 have mean 11 and sample variance (1 + 1) / (2 − 1) = 2.
        List<Candle> list = candles(10, 12);
        TechnicalIndicators.calculateAll(list);
        assertEquals(10f, list.get(0).mid, 1e-6);
        // One value has no sample deviation, so both bands are NaN.
        assertTrue(Float.isNaN(list.get(0).upper));
        assertTrue(Float.isNaN(list.get(0).lower));
        float std = (float) Math.sqrt(2);
        assertEquals(11f, list.get(1).mid, 1e-6);
        // Bands sit two deviations either side of the mean: 11 ± 2√2.
        assertEquals(11f + 2 * std, list.get(1).upper, 1e-5);
        assertEquals(11f - 2 * std, list.get(1).lower, 1e-5);
    }

    @Test
    public void macdStartsFlatFromTheFirstClose() {
        // Both averages start at the first close, so dif, dea and the bar are 0 on candle 0.
        List<Candle> list = candles(10, 23);
        TechnicalIndicators.calculateAll(list);
        assertEquals(0f, list.get(0).dif, 0);
        assertEquals(0f, list.get(0).dea, 0);
        assertEquals(0f, list.get(0).macdBar, 0);
        // The averages take weights 2/13 and 2/27 for the new close, the rest staying on the
        // previous value, 10.
        float diff = (2 * 23 + 11 * 10) / 13f - (2 * 23 + 25 * 10) / 27f;
        assertEquals(diff, list.get(1).dif, 1e-5);
        // dea starts at 0 and takes 2/10 of the new dif.
        assertEquals(diff * 2 / 10, list.get(1).dea, 1e-5);
        // The bar is twice the gap between dif and dea.
        assertEquals((diff - diff * 2 / 10) * 2, list.get(1).macdBar, 1e-5);
    }

    @Test
    public void rsiAndKdjFollowTheirSmoothing() {
        List<Candle> list = candles(10, 16, 13);
        TechnicalIndicators.calculateAll(list);
        // A single close has no change, so rsi6 starts at 0.
        assertEquals(0f, list.get(0).rsi6, 0);
        // Only a rise so far gives 100.
        assertEquals(100f, list.get(1).rsi6, 1e-4);
        // a fall of 3 after a rise of 6: up (6*5/6)/6, total (6*5/6 + 3)/6
        assertEquals(100f * (5f / 6) / (5f / 6 + 0.5f), list.get(2).rsi6, 1e-3);

        // first candle: K = D = RSV = 100 * (10 - 9) / (11 - 9), and J = 3K - 2D
        assertEquals(50f, list.get(0).kdjK, 1e-5);
        assertEquals(50f, list.get(0).kdjD, 1e-5);
        assertEquals(50f, list.get(0).kdjJ, 1e-5);
        // Over the first two candles the lowest low is 9 and the highest high 17, with close 16.
        float rsv = 100f * (16 - 9) / (17 - 9);
        // K and D each keep two thirds of their previous value, 50.
        float k = (rsv + 2 * 50f) / 3;
        float d = (k + 2 * 50f) / 3;
        assertEquals(k, list.get(1).kdjK, 1e-4);
        assertEquals(d, list.get(1).kdjD, 1e-4);
        assertEquals(3 * k - 2 * d, list.get(1).kdjJ, 1e-4);

        // a first candle with no range counts as the middle, and what follows stays a number
        List<Candle> flat = candles(10, 16);
        // The first candle gets no range: high equals low equals close.
        flat.get(0).high = 10;
        flat.get(0).low = 10;
        TechnicalIndicators.calculateAll(flat);
        assertEquals(50f, flat.get(0).kdjK, 1e-5);
        // The second candle's range runs from the flat low 10 up to high 17.
        assertEquals((100f * (16 - 10) / (17 - 10) + 2 * 50f) / 3, flat.get(1).kdjK, 1e-4);
    }
}
