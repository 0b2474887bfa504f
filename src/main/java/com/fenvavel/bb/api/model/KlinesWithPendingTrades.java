/*
 * Pairs candle rows k with trade rows, both stored as lists of string lists, and prints the two
 * together.
 */
package com.fenvavel.bb.api.model;

import java.util.List;

public class KlinesWithPendingTrades {

    public List<List<String>> k;
    public List<List<String>> trades;

    @Override
    public String toString() {
        return "KlinesWithPendingTrades{"
                + "k='" + k + '\''
                + ", trades='" + trades + '}';
    }
}
