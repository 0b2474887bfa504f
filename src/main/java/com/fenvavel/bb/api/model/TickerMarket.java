/*
 * Pairs a Ticker with an int at value; toString nests the ticker's own string.
 */
package com.fenvavel.bb.api.model;

public class TickerMarket {

    public int at;
    public Ticker ticker;

    @Override
    public String toString() {
        return "TickerMarket{"
                + "at='" + at + '\''
                + ", ticker=" + ticker
                + '}';
    }
}
