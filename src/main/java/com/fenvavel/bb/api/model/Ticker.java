/*
 * Ticker snapshot whose open is a double while buy, sell, low, high, last and vol stay strings;
 * the constructor takes all seven values in field order.
 */
package com.fenvavel.bb.api.model;

public class Ticker {

    public double open;
    public String buy;
    public String sell;
    public String low;
    public String high;
    public String last;
    public String vol;

    /**
     * The arguments are positional and six of them are Strings, so swapping two still compiles;
     * keep call sites in the order open, buy, sell, low, high, last, vol.
     */
    public Ticker(double open, String buy, String sell, String low, String high, String last, String vol) {
        this.open = open;
        this.buy = buy;
        this.sell = sell;
        this.low = low;
        this.high = high;
        this.last = last;
        this.vol = vol;
    }

    @Override
    public String toString() {
        return "Ticker{"
                + "open='" + open + '\''
                + "buy='" + buy + '\''
                + ", sell='" + sell + '\''
                + ", low='" + low + '\''
                + ", high='" + high + '\''
                + ", last='" + last + '\''
                + ", vol='" + vol + '\''
                + '}';
    }
}
