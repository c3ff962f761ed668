// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.core.PoiInfo (the SDK is not served here).
package com.baidu.mapapi.search.core;

public class PoiInfo {
    public String name;
    public String address;
}
