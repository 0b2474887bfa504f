/*
 * Groups two Rate objects, cny and usd; toString prefixes its output with Rate.
 */
package com.fenvavel.bb.api.model;

public class RateList {

    public Rate cny;
    public Rate usd;

    @Override
    public String toString() {
        return "Rate{"
                + "cny='" + cny + '\''
                + ", usd='" + usd + '\''
                + '}';
    }
}
