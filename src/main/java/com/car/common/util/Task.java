package com.car.common.util;

/** A unit of work run on a DecodeThread. */
public interface Task {
    void execute();

    void cancel();
}
