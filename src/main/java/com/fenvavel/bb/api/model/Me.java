/*
 * Holds a user's name, email and account list, building the accounts by turning an org.json array
 * back into text and parsing that text with Gson into Account objects.
 */
package com.fenvavel.bb.api.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;

public class Me {

    public String user_name;
    public String email;
    public List<Account> accounts;

    public Me(String user_name, String email, JSONArray accountArray) {
        this.user_name = user_name;
        this.email = email;
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic List<Account> type at runtime, so
        // Gson creates Account elements instead of generic maps.
        Type type = new TypeToken<List<Account>>() {
        }.getType();
        accounts = gson.fromJson(accountArray.toString(), type);
    }

    @Override
    public String toString() {
        return "User{"
                + "user_name='" + user_name + '\''
                + ", email='" + email + '\''
                + ", accounts=" + accounts
                + '}';
    }

}
