/*
 * Represents one order by its identity, side, type, state, market and creation time, with price,
 * average price and the total, remaining and executed volumes all kept as strings, plus an int
 * trade count; toString prints every field.
 */
package com.fenvavel.bb.api.model;

public class Order {

    public String id;
    public String side;
    public String ord_type;
    public String price;
    public String avg_price;
    public String state;
    public String market;
    public String created_at;
    public String volume;
    public String remaining_volume;
    public String executed_volume;
    /**
     * trades_count is the only numeric field, yet toString still wraps it in quotes like the
     * string fields.
     */
    public int trades_count;

    @Override
    public String toString() {
        return "Order{"
                + "id='" + id + '\''
                + ", side='" + side + '\''
                + ", ord_type='" + ord_type + '\''
                + ", price='" + price + '\''
                + ", avg_price='" + avg_price + '\''
                + ", state='" + state + '\''
                + ", market='" + market + '\''
                + ", created_at='" + created_at + '\''
                + ", volume='" + volume + '\''
                + ", remaining_volume='" + remaining_volume + '\''
                + ", executed_volume='" + executed_volume + '\''
                + ", trades_count='" + trades_count + '\''
                + '}';
    }
}
