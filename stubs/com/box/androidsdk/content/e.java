/*
 * Stand-in for the Box Android SDK's future of a request, under the shrunk name the app uses
 * (com.box.androidsdk.content.e = BoxFutureTask, nested a = its on-completed listener). The Box SDK
 * is not served by any registry here. A listener added with a(listener) is called with the
 * response as soon as the task has one (at once if it already has).
 */
package com.box.androidsdk.content;

import com.box.androidsdk.content.requests.h;

import java.util.ArrayList;
import java.util.List;

public class e<E> {
    private final List<a<E>> listeners = new ArrayList<a<E>>();
    private h<E> response;

    public interface a<E> {
        void a(h<E> response);
    }

    public e() { }

    public synchronized e<E> a(a<E> listener) {
        if (response != null)
            listener.a(response);
        else
            listeners.add(listener);
        return this;
    }

    public synchronized void complete(h<E> response) {
        this.response = response;
        for (a<E> listener : listeners)
            listener.a(response);
        listeners.clear();
    }
}
