package com.car.ad;

/**
 * What ADManager needs to know about the user and the phone; the app implements it.
 * clientId() 0 means no signed-in client, and then no ads are fetched or counted.
 */
public interface DeviceInfo {
    long clientId();

    long currentTime();

    String city();

    String model();

    String token();
}
