/*
 * Plain serializable record of one currency's holdings, with balance, locked and saving amounts
 * kept as strings rather than numbers.
 */
package com.fenvavel.bb.api.model;

import java.io.Serializable;

/**
 * Because it is Serializable, renaming or retyping fields changes the serialized form.
 */
public class Account implements Serializable {

    // 可用量
    public String balance;
    // 冻结量
    public String locked;
    // currency
    public String currency;
    //节约
    public String saving;

    @Override
    public String toString() {
        return "Account{" +
                "balance='" + balance + '\'' +
                ", locked='" + locked + '\'' +
                ", currency='" + currency + '\'' +
                ", saving='" + saving + '\'' +
                '}';
    }
}
