/*
 * Carries a type tag and an insertion-ordered map of tickers keyed by market id;
 * TickerListFragment uses only events typed "fav", taking the map as its list.
 */
package com.fenvavel.bb.event;

import com.fenvavel.bb.api.model.Ticker;

import java.util.LinkedHashMap;

public final class TickerEvent {
    private String type;
    private LinkedHashMap<String, Ticker> tickers;

    public TickerEvent(String type, LinkedHashMap<String, Ticker> tickers) {
        this.type = type;
        this.tickers = tickers;
    }

    public LinkedHashMap<String, Ticker> getTickers() {
        return tickers;
    }

    public String getType() {
        return type;
    }
}
