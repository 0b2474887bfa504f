/*
 * Holds a key, a secret and a state as strings; toString prints all three fields.
 */
package com.fenvavel.bb.api.model;

public class Auth {

    public String key;
    public String secret;
    public String state;

    @Override
    public String toString() {
        return "Auth{"
                + "key='" + key + '\''
                + ", secret=" + secret
                + ", state=" + state
                + '}';
    }
}
