// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.Overlay (the SDK is not served here): something drawn on the map.
package com.baidu.mapapi.map;

public class Overlay {
    int zIndex;
}
