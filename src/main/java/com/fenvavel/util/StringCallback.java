/*
 * Declares one method, onResult, that receives a single string value from its caller.
 */
package com.fenvavel.util;

public interface StringCallback {

    void onResult(String value);
}
