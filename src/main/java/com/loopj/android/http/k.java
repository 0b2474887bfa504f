package com.loopj.android.http;

import java.lang.ref.WeakReference;

public class k {
    private final WeakReference<b> a;

    public k(final b callback) {
        this.a = new WeakReference(callback);
    }

    public boolean a() {
        b callback = this.a.get();
        return (callback == null || callback.b());
    }

    public boolean b() {
        b callback = this.a.get();
        return (callback == null || callback.a());
    }

    public boolean c() {
        boolean isHolderInActive = b() || a();
        if (isHolderInActive) {
            this.a.clear();
        }
        return isHolderInActive;
    }
}
