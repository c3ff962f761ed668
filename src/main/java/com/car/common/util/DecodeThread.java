/*
 * Runs Task objects on one background thread in the order addTask queued them. The running task
 * stays at the head of the list until it returns, so containsTask also matches it and quit also
 * cancels it. The list and the quit flag share the list's lock, whose wait and notifyAll wake the
 * worker when a task arrives or quit is called.
 */
package com.car.common.util;

import android.util.Log;

import java.util.LinkedList;

/**
 * A worker thread that runs queued tasks one at a time, oldest first. quit cancels what is still
 * queued and ends the thread after the running task.
 */
public class DecodeThread extends Thread {
    private static final String TAG = "CarSvc_DecodeThread";

    private final LinkedList<Task> tasks = new LinkedList<Task>();
    /**
     * Read and written only under the tasks lock; once set, addTask drops new tasks and run
     * returns at its next check.
     */
    private boolean quit = false;

    public DecodeThread(String name) {
        super(name);
    }

    public void addTask(Task task) {
        synchronized (tasks) {
            if (quit) {
                return;
            }
            tasks.add(task);
            tasks.notifyAll();
        }
    }

    public boolean containsTask(TaskMatcher matcher) {
        synchronized (tasks) {
            for (Task task : tasks) {
                if (matcher.accepts(task)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void quit() {
        synchronized (tasks) {
            quit = true;
            for (Task task : tasks) {
                task.cancel();
            }
            tasks.clear();
            tasks.notifyAll();
        }
    }

    @Override
    public void run() {
        while (true) {
            Task task;
            synchronized (tasks) {
                // Loops because wait can wake with nothing queued; an interrupt while waiting ends
                // the thread without running the queued tasks.
                while (!quit && tasks.isEmpty()) {
                    try {
                        tasks.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (quit) {
                    return;
                }
                task = tasks.getFirst();
            }
            // The task runs outside the lock, so addTask, containsTask and quit don't wait for it;
            // an exception is logged and the loop goes on.
            try {
                task.execute();
            } catch (Exception e) {
                Log.w(TAG, "task failed", e);
            }
            synchronized (tasks) {
                // If quit cleared the list meanwhile, this finds nothing and the loop returns at
                // the quit check.
                tasks.remove(task);
            }
        }
    }
}
