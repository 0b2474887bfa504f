/*
 * Tracks an AsyncHttpRequest through a weak reference, so the handle does not keep the request
 * alive. Once the request has been collected, the handle reports it as both finished and
 * cancelled.
 */
package com.loopj.android.http;

import java.lang.ref.WeakReference;

public class k {
    private final WeakReference<AsyncHttpRequest> request;

    public k(final AsyncHttpRequest request) {
        this.request = new WeakReference(request);
    }

    public boolean isFinished() {
        AsyncHttpRequest callback = this.request.get();
        return (callback == null || callback.isDone());
    }

    public boolean isCancelled() {
        AsyncHttpRequest callback = this.request.get();
        return (callback == null || callback.isCancelled());
    }

    public boolean shouldBeGarbageCollected() {
        boolean isHolderInActive = isCancelled() || isFinished();
        if (isHolderInActive) {
            // After clearing, every later query returns true.
            this.request.clear();
        }
        return isHolderInActive;
    }
}
