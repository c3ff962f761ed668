package com.car.common.util;

/** Tells whether a queued task is the same work as the matcher's. */
public interface TaskMatcher {
    boolean accepts(Task task);
}
