/*
 * One trade with an int tid and an int date, price and amount kept as strings, and a type string;
 * toString prints every field quoted.
 */
package com.fenvavel.bb.api.model;

public class ChannelTrade {
    public int tid;
    public String type;
    public int date;
    public String price;
    public String amount;

    @Override
    public String toString() {
        return "ChannelTrade{"
                + "tid='" + tid + '\''
                + ", type='" + type + '\''
                + ", date='" + date + '\''
                + ", price='" + price + '\''
                + ", amount='" + amount + '\''
                + '}';
    }

}
