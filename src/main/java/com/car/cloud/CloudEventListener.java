package com.car.cloud;

/**
 * The cloud listener that pages and services extend.
 */
public abstract class CloudEventListener implements CloudObserver {
}
