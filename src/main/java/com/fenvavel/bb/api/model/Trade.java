/*
 * Represents a trade with id, price, volume, funds, market, side, order id and two time fields;
 * four setters return this, so calls chain, e.g. new Trade().setPrice(p).setVolume(v).setSide(s).
 */
package com.fenvavel.bb.api.model;

public class Trade {

    public int id;
    public String price;
    public String volume;
    public String funds;
    public String market;
    public String created_at;
    public int at;
    public String side;
    public String order_id;

    /**
     * Each setter assigns one field and returns the same instance; id, funds, market, at and
     * order_id have no setter and are assigned directly.
     */
    public Trade setPrice(String price) {
        this.price = price;
        return this;
    }

    public Trade setVolume(String volume) {
        this.volume = volume;
        return this;
    }

    public Trade setSide(String side) {
        this.side = side;
        return this;
    }

    public Trade setCreatedAt(String created_at) {
        this.created_at = created_at;
        return this;
    }

    @Override
    public String toString() {
        return "Trade{" +
                "id='" + id + '\'' +
                ", price='" + price + '\'' +
                ", volume='" + volume + '\'' +
                ", funds='" + funds + '\'' +
                ", market='" + market + '\'' +
                ", created_at='" + created_at + '\'' +
                ", at='" + at + '\'' +
                ", side='" + side + '\'' +
                ", order_id='" + order_id + '\'' +
                '}';
    }

}
