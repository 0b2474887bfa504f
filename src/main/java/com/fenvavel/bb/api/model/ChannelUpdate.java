/*
 * Book update as asks and bids, each a list of string lists; toString labels its output OrderBook.
 */
package com.fenvavel.bb.api.model;

import java.util.List;

public class ChannelUpdate {

    public List<List<String>> asks;
    public List<List<String>> bids;

    @Override
    public String toString() {
        return "OrderBook{"
                + "asks='" + asks + '\''
                + ", bids=" + bids
                + '}';
    }
}
