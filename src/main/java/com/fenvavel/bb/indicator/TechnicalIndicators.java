/*
 * Computes chart indicators in place on a list of candles: moving averages of close and volume,
 * MACD, Bollinger bands, RSI and KDJ, each written into Candle fields. Each pass walks the list
 * once from index 0 and carries running sums or smoothed values forward, so results depend on list
 * order and on every earlier candle. computeMa runs before computeBoll, which takes its band
 * centre from getMA20Price. An empty list leaves everything untouched.
 */
package com.fenvavel.bb.indicator;

import java.util.List;

public class TechnicalIndicators {
    /**
     * RSI over 6, 12 and 24 periods: each gain and absolute change since the previous close feeds
     * a running average avg = (x + (N−1)·avg)/N, and RSI = 100·gainAvg/changeAvg. For closes 10,
     * 12, 11, rsi6 is 100, then (0.278/0.444)·100 = 62.5.
     */
    static void computeRsi(List<Candle> list) {
        int N1 = 6;
        int N2 = 12;
        int N3 = 24;
        float rsi1 = 0;
        float rsi2 = 0;
        float rsi3 = 0;
        float buyMA1 = 0;
        float totalMA1 = 0;
        float buyMA2 = 0;
        float totalMA2 = 0;
        float buyMA3 = 0;
        float totalMA3 = 0;
        for (int i = 0; i < list.size(); i++) {
            final Candle c = list.get(i);
            float close = c.getClosePrice();

            // The first candle has no previous close, so all three RSIs keep their initial 0.
            if (i == 0) {
                c.rsi6 = rsi1;
                c.rsi12 = rsi2;
                c.rsi24 = rsi3;
                continue;
            }

            float buy = Math.max(0f, close - list.get(i - 1).getClosePrice());
            float total = Math.abs(close - list.get(i - 1).getClosePrice());

            buyMA1 = (buy + (N1 - 1) * buyMA1) / N1;
            totalMA1 = (total + (N1 - 1) * totalMA1) / N1;
            buyMA2 = (buy + (N2 - 1) * buyMA2) / N2;
            totalMA2 = (total + (N2 - 1) * totalMA2) / N2;
            buyMA3 = (buy + (N3 - 1) * buyMA3) / N3;
            totalMA3 = (total + (N3 - 1) * totalMA3) / N3;

            // When every change so far is zero, both averages are 0 and float division yields NaN.
            rsi1 = 100 * (buyMA1 / totalMA1);
            rsi2 = 100 * (buyMA2 / totalMA2);
            rsi3 = 100 * (buyMA3 / totalMA3);

            c.rsi6 = rsi1;
            c.rsi12 = rsi2;
            c.rsi24 = rsi3;
        }
    }

    /**
     * KDJ over a 9-candle window: RSV places the close within the window's low–high range on a
     * 0–100 scale, K smooths RSV and D smooths K with weight 1/3, and J = 3K − 2D. With high 12,
     * low 8 and close 11, RSV is 75; from K = D = 50, K becomes 58.33, D 52.78 and J 69.44.
     */
    static void computeKdj(List<Candle> list) {
        int N = 9;
        int M1 = 3;
        int M2 = 3;
        float rsv = 0f;
        float k = 0f;
        float d = 0f;

        for (int i = 0; i < list.size(); i++) {
            Candle c = list.get(i);
            float close = c.getClosePrice();

            float max = Float.MIN_VALUE;
            float min = Float.MAX_VALUE;
            // The window start is clamped at 0, so the first eight candles use every candle so
            // far.
            int start = i - N + 1 < 0 ? 0 : i - N + 1;
            for (int j = start; j <= i; j++) {
                Candle t = list.get(j);
                max = Math.max(max, t.getHighPrice());
                min = Math.min(min, t.getLowPrice());
            }
            // A window with no range (max equals min) counts as the middle, 50.
            rsv = max == min ? 50f : 100 * (close - min) / (max - min);
            if (i == 0) {
                // the first candle seeds both K and D with its RSV
                k = rsv;
                d = rsv;
            } else {
                k = (1 * rsv + (M1 - 1) * k) / M1;
                d = (1 * k + (M2 - 1) * d) / M2;
            }

            float j = 3f * k - 2f * d;
            c.kdjK = k;
            c.kdjD = d;
            c.kdjJ = j;
        }
    }

    /**
     * MACD from exponential averages of close with spans 12 and 26, each with weight 2/(span+1);
     * DIF is their difference, DEA a 9-span average of DIF, and the bar is 2·(DIF − DEA).
     */
    static void computeMacd(List<Candle> list) {
        int S = 12;
        int L = 26;
        int DIF = 9;
        float dea = 0f;
        float devema12 = 0f;
        float devema26 = 0f;
        for (int i = 0; i < list.size(); i++) {
            Candle candle = list.get(i);
            float close = candle.getClosePrice();
            // Both averages start at the first close, so DIF starts at 0 and DEA stays 0 on the
            // first candle. For closes 10 then 11: ema12 = 10.154, ema26 = 10.074, DIF = 0.080,
            // DEA = 0.016, bar = 0.128.
            if (i == 0) {
                devema12 = close;
                devema26 = close;
            } else {
                devema12 = (2 * close) / (S + 1) + (S - 1) * devema12 / (S + 1);
                devema26 = (2 * close) / (L + 1) + (L - 1) * devema26 / (L + 1);
            }
            float diff = devema12 - devema26;
            dea = (2 * diff) / (DIF + 1) + (DIF - 1) * dea / (DIF + 1);
            float macd = (diff - dea) * 2;
            candle.dif = diff;
            candle.dea = dea;
            candle.macdBar = macd;
        }
    }

    /**
     * Bollinger bands around getMA20Price: the sample standard deviation of close about that value
     * over up to 20 candles, with the upper and lower bands at ±2 deviations.
     */
    static void computeBoll(List<Candle> list) {
        for (int i = 0; i < list.size(); i++) {
            Candle c = list.get(i);
            float closeDiff2_sum = 0f;
            int n;
            float std;
            float close = c.getClosePrice();
            // A single close has no sample deviation, since n−1 would be 0, so the first candle
            // gets a mid and NaN bands.
            if (i == 0) {
                c.mid = close;
                c.upper = Float.NaN;
                c.lower = Float.NaN;
            } else {
                // The window grows as n = 2, 3, … up to 20, so early candles use every close so
                // far.
                if (i < 20) {
                    n = i + 1;
                } else {
                    n = 20;
                }
                for (int j = i - n + 1; j <= i; j++) {
                    Candle candle = list.get(j);
                    float t = candle.getClosePrice() - c.getMA20Price();
                    closeDiff2_sum += t * t;
                }
                // Dividing by n−1 gives the sample deviation: closes 10 and 12 about a mid of 11
                // sum to 2, so std = √2 ≈ 1.414 and the bands are 11 ± 2.83.
                std = (float) Math.sqrt(closeDiff2_sum / (n - 1));
                c.mid = c.getMA20Price();
                c.upper = c.mid + (std * 2);
                c.lower = c.mid - (std * 2);
            }
        }
    }

    /**
     * Simple moving averages of close over 5, 10 and 20 candles, kept as running sums: each close
     * is added, and the close leaving the window is subtracted once the window is full.
     */
    static void computeMa(List<Candle> list) {
        float closeSum5 = 0;
        float closeSum10 = 0;
        float closeSum20 = 0;
        for (int i = 0; i < list.size(); i++) {
            Candle c = list.get(i);
            closeSum5 += c.getClosePrice();
            closeSum10 += c.getClosePrice();
            closeSum20 += c.getClosePrice();

            // Until the window fills, the sum is divided by the count so far; closes 10, 12, 14
            // give ma5 = 36/3 = 12 at index 2, and from index 5 the close at i−5 leaves the sum.
            if (i >= 5) {
                closeSum5 -= list.get(i - 5).getClosePrice();
                c.ma5 = closeSum5 / 5f;
            } else {
                c.ma5 = closeSum5 / (i + 1f);
            }

            if (i >= 10) {
                closeSum10 -= list.get(i - 10).getClosePrice();
                c.ma10 = closeSum10 / 10f;
            } else {
                c.ma10 = closeSum10 / (i + 1f);
            }

            if (i >= 20) {
                closeSum20 -= list.get(i - 20).getClosePrice();
                c.ma20 = closeSum20 / 20f;
            } else {
                c.ma20 = closeSum20 / (i + 1f);
            }
        }
    }

    /**
     * Every pass restarts its own local state, so calling this again after candles are appended
     * recomputes all indicators over the whole list.
     */
    public static void calculateAll(List<Candle> chartList) {
        computeMa(chartList);
        computeMacd(chartList);
        computeBoll(chartList);
        computeRsi(chartList);
        computeKdj(chartList);
        computeVolumeMa(chartList);
    }

    /**
     * Uses the same running-sum scheme as computeMa, applied to getVolume with windows of 5 and
     * 10; volumes 100 and 300 give volMa5 = 200 at index 1.
     */
    private static void computeVolumeMa(List<Candle> list) {
        float volumeSum5 = 0;
        float volumeSum10 = 0;
        for (int i = 0; i < list.size(); i++) {
            Candle c = list.get(i);
            volumeSum5 += c.getVolume();
            volumeSum10 += c.getVolume();

            if (i >= 5) {
                volumeSum5 -= list.get(i - 5).getVolume();
                c.volMa5 = volumeSum5 / 5f;
            } else {
                c.volMa5 = volumeSum5 / (i + 1f);
            }

            if (i >= 10) {
                volumeSum10 -= list.get(i - 10).getVolume();
                c.volMa10 = volumeSum10 / 10f;
            } else {
                c.volMa10 = volumeSum10 / (i + 1f);
            }
        }
    }
}
