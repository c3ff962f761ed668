// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapStatusUpdate (the SDK is not served here): a change of the map status.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdate {
    private final LatLng target;
    private final LatLngBounds bounds;
    private final float zoom;
    private final float zoomBy;

    MapStatusUpdate(LatLng target, LatLngBounds bounds, float zoom, float zoomBy) {
        this.target = target;
        this.bounds = bounds;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }

    /** Bounds are fitted into a view of width x height pixels. */
    MapStatus apply(MapStatus status, int width, int height) {
        if (bounds != null) {
            double x1 = BaiduMap.worldX(bounds.southwest.longitude), x2 = BaiduMap.worldX(bounds.northeast.longitude);
            double y1 = BaiduMap.worldY(bounds.northeast.latitude), y2 = BaiduMap.worldY(bounds.southwest.latitude);
            double scale = Math.min(Math.max(width, 1) / Math.max(x2 - x1, 1e-9), Math.max(height, 1) / Math.max(y2 - y1, 1e-9));
            float fitZoom = (float) Math.floor(Math.log(scale / BaiduMap.TILE_SIZE) / Math.log(2));
            return new MapStatus(status.rotate, BaiduMap.fromWorld((x1 + x2) / 2, (y1 + y2) / 2), fitZoom);
        }
        LatLng newTarget = target != null ? target : status.target;
        float newZoom = zoom != 0 ? zoom : status.zoom + zoomBy;
        return new MapStatus(status.rotate, newTarget, newZoom);
    }
}
