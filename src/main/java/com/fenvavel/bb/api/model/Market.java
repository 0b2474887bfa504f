/*
 * Identifies a market by id, ticker_id and display name, all strings, with a toString that lists
 * the three.
 */
package com.fenvavel.bb.api.model;

public class Market {
    public String id;
    public String ticker_id;
    public String name;

    @Override
    public String toString() {
        return "Market{"
                + "id='" + id + '\''
                + ", ticker_id='" + ticker_id + '\''
                + ", name='" + name + '\''
                + '}';
    }
}
