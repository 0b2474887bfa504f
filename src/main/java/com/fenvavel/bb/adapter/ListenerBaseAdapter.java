/*
 * Gives adapters one optional Callback; subclasses call notifyListener to fire onDone, which does
 * nothing until setListener supplies one.
 */
package com.fenvavel.bb.adapter;

import android.widget.BaseAdapter;

import com.fenvavel.util.Callback;

public abstract class ListenerBaseAdapter extends BaseAdapter {

    private Callback listener;

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    protected void notifyListener() {
        if (listener != null) {
            listener.onDone();
        }
    }
}
