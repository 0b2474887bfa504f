/*
 * Declares one no-argument method, onDone, for signalling completion without a result.
 */
package com.fenvavel.util;

public interface Callback {

    void onDone();
}
