/*
 * Stores three rate values as strings under the fields eth, btc and usdt, with a debug string.
 */
package com.fenvavel.bb.api.model;

public class Rate {

    public String eth;
    public String btc;
    public String usdt;

    @Override
    public String toString() {
        return "Rate{"
                + "eth='" + eth + '\''
                + ", btc='" + btc + '\''
                + ", usdt='" + usdt + '\''
                + '}';
    }
}
