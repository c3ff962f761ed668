// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.geocode.GeoCodeResult (the SDK is not served here). The stand-in does no forward geocoding.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
