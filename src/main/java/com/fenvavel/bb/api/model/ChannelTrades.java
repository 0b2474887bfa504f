/*
 * Wraps a list of ChannelTrade entries; toString relies on the list's own string form.
 */
package com.fenvavel.bb.api.model;

import java.util.List;

public class ChannelTrades {

    public List<ChannelTrade> trades;

    @Override
    public String toString() {
        return "ChannelTrades{"
                + "trades='" + trades + '\''
                + '}';
    }
}
