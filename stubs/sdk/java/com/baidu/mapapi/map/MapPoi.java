// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapPoi (the SDK is not served here). The stand-in map has no POIs of its own.
package com.baidu.mapapi.map;

public class MapPoi {
}
