/*
 * Live ticker for one market, holding base and quote unit names and a name as strings, open, buy,
 * sell, low, high, last and volume as doubles, and an int at value, all printed by toString.
 */
package com.fenvavel.bb.api.model;

public class ChannelTicker {

    public String base_unit;
    public String quote_unit;
    /**
     * Price and volume fields are doubles here, whereas Ticker keeps most of the same quantities
     * as strings.
     */
    public double open;
    public String name;
    public double buy;
    public double sell;
    public double low;
    public double high;
    public double last;
    public double volume;
    public int at;


    @Override
    public String toString() {
        return "ChannelTicker{"
                + "base_unit='" + base_unit + '\''
                + "quote_unit='" + quote_unit + '\''
                + "open='" + open + '\''
                + "name='" + name + '\''
                + "buy='" + buy + '\''
                + ", sell='" + sell + '\''
                + ", low='" + low + '\''
                + ", high='" + high + '\''
                + ", last='" + last + '\''
                + ", volume='" + volume + '\''
                + ", at='" + at + '\''
                + '}';
    }
}
