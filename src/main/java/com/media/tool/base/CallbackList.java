package com.media.tool.base;

import android.os.Handler;

import java.util.ArrayList;

/**
 * Listeners of a player. dispatch runs the action for every listener on the handler's thread,
 * over the listeners registered when dispatch was called.
 */
public class CallbackList<T> {

    public interface CallbackAction<T> {
        void invoke(T cb);
    }

    private final ArrayList<T> callbacks = new ArrayList<T>();

    public synchronized void add(T cb) {
        if (cb != null && !callbacks.contains(cb)) {
            callbacks.add(cb);
        }
    }

    public synchronized void remove(T cb) {
        callbacks.remove(cb);
    }

    public void dispatch(Handler handler, final CallbackAction<T> action) {
        final ArrayList<T> targets;
        synchronized (this) {
            targets = new ArrayList<T>(callbacks);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (T cb : targets) {
                    action.invoke(cb);
                }
            }
        });
    }
}
