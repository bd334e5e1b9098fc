/*
 * Stand-in for the Box Android SDK's future of a request (com.box.androidsdk.content.BoxFutureTask).
 * The Box SDK is not served by any registry here. A listener added with
 * addOnCompletedListener(listener) is called with the response as soon as the task has one (at
 * once if it already has).
 */
package com.box.androidsdk.content;

import com.box.androidsdk.content.requests.BoxResponse;

import java.util.ArrayList;
import java.util.List;

public class BoxFutureTask<E> {
    private final List<OnCompletedListener<E>> listeners = new ArrayList<OnCompletedListener<E>>();
    private BoxResponse<E> response;

    public interface OnCompletedListener<E> {
        void onCompleted(BoxResponse<E> response);
    }

    public BoxFutureTask() { }

    public synchronized BoxFutureTask<E> addOnCompletedListener(OnCompletedListener<E> listener) {
        if (response != null)
            listener.onCompleted(response);
        else
            listeners.add(listener);
        return this;
    }

    public synchronized void complete(BoxResponse<E> response) {
        this.response = response;
        for (OnCompletedListener<E> listener : listeners)
            listener.onCompleted(response);
        listeners.clear();
    }
}
