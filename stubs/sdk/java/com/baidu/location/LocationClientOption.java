// Stand-in for the Baidu location SDK's com.baidu.location.LocationClientOption (the SDK is not served here).
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;
    String coorType = "gcj02";
    int scanSpan;

    public void setOpenGps(boolean open) {
        openGps = open;
    }

    /** "bd09ll" asks for Baidu coordinates; anything else gets the phone's own (GPS) ones. */
    public void setCoorType(String type) {
        coorType = type;
    }

    /** Below 1000 ms the client reports once per start(). */
    public void setScanSpan(int millis) {
        scanSpan = millis;
    }
}
