// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapStatus (the SDK is not served here): where the map looks.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {
    public final float rotate;
    public final LatLng target;
    public final float zoom;

    MapStatus(float rotate, LatLng target, float zoom) {
        this.rotate = rotate;
        this.target = target;
        this.zoom = Math.max(BaiduMap.MIN_ZOOM, Math.min(BaiduMap.MAX_ZOOM, zoom));
    }

    @Override
    public String toString() {
        return "MapStatus[target=" + target + ", zoom=" + zoom + ", rotate=" + rotate + "]";
    }
}
