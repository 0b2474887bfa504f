/*
 * Holds asks and bids as lists of Order objects, unlike ChannelUpdate, whose levels are raw string
 * lists.
 */
package com.fenvavel.bb.api.model;

import java.util.List;

public class OrderBook {

    public List<Order> asks;
    public List<Order> bids;

    @Override
    public String toString() {
        return "OrderBook{"
                + "asks='" + asks + '\''
                + ", bids=" + bids
                + '}';
    }
}
