/*
 * Shows a vehicle track on a Baidu map: the track is drawn as polylines, the car is a rotating
 * marker, and the phone's own position is shown as the map's location layer. GPS samples reach the
 * map through pointToLatLng/coordToLatLng, which convert each point by its coordinate mode before
 * any overlay is built. Location fixes arrive from a LocationClient through a weakly held
 * listener, are pushed to the map, and may trigger a reverse geocode whose city is saved to
 * preferences. onDestroy nulls mapView and baiduMap, so most later calls hit their null guards and
 * do nothing.
 */
package com.car.control.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.car.control.R;
import com.media.tool.GpsData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BaiduMapTrackView extends MapTrackView implements BaiduMap.OnMapTouchListener, OnGetGeoCoderResultListener {

    private TextureMapView mapView;
    private BaiduMap baiduMap;
    /**
     * Created lazily by drawCarMarker and reset to null whenever the map is cleared, because
     * clearing also removes the marker overlay.
     */
    private Marker carMarker;
    /**
     * Holds one entry per track segment from the last drawTrack; the per-step lines drawn by
     * drawCarMarker are not kept here.
     */
    private ArrayList<PolylineOptions> routePolylines = new ArrayList<PolylineOptions>();
    private BitmapDescriptor carIcon;
    /**
     * Shared by all instances and never decremented, so each instance gets a distinct suffix in
     * its tag: Baidu_1, Baidu_2 and so on.
     */
    private static int sInstanceCount = 1;
    private GeoCoder geoCoder;
    private LocationClient locationClient;
    private WeakLocationListener locationListener = new WeakLocationListener(this);

    /**
     * Holds the view through a WeakReference, so the LocationClient's registration does not keep
     * the view alive; fixes that arrive after the view is collected are dropped.
     */
    static class WeakLocationListener extends BDAbstractLocationListener {
        private final WeakReference<BaiduMapTrackView> viewRef;

        WeakLocationListener(BaiduMapTrackView view) {
            viewRef = new WeakReference<BaiduMapTrackView>(view);
        }

        @Override
        public void onReceiveLocation(BDLocation location) {
            BaiduMapTrackView view = viewRef.get();
            if (view != null) {
                view.onLocationReceived(location);
            }
        }
    }

    public BaiduMapTrackView(Context context) {
        super(context);
        this.carIcon = BitmapDescriptorFactory.fromResource(R.drawable.car);
        initViews();
    }

    public BaiduMapTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.carIcon = BitmapDescriptorFactory.fromResource(R.drawable.car);
        initViews();
    }

    public BaiduMapTrackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.carIcon = BitmapDescriptorFactory.fromResource(R.drawable.car);
        initViews();
    }

    private void initViews() {
        // Appends to the tag set by the superclass, so log lines from several map views can be
        // told apart.
        tag += "Baidu_" + sInstanceCount++;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the layout into this view itself, so the findViewById calls below search its
        // children.
        inflater.inflate(R.layout.baidumap_track_view, this);

        mapView = (TextureMapView) findViewById(R.id.baidumap_tarck_bmapView);
        baiduMap = mapView.getMap();
        baiduMap.setOnMapTouchListener(this);
        baiduMap.setMyLocationEnabled(true);
        mapView.showZoomControls(false);
        // The map load event is forwarded to the superclass's onMapLoaded.
        baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                BaiduMapTrackView.this.onMapLoaded();
            }
        });
        baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Map clicks are reported as MODE_2D points, which convertCoord passes through
                // unchanged, since the tapped position is already in the map's own coordinates.
                if (mapClickListener != null) {
                    mapClickListener.onMapClick(new CoordPoint(GpsData.MODE_2D, latLng.latitude, latLng.longitude));
                }
            }

            @Override
            public boolean onMapPoiClick(MapPoi poi) {
                // Returning false leaves POI taps to the map's default handling.
                return false;
            }
        });

        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(this);

        locationClient = new LocationClient(getContext());
        locationClient.registerLocationListener(locationListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // Fixes are requested in bd09ll, the map's own system, so onLocationReceived uses them
        // without conversion; the client asks for a fix every 1000 ms once started.
        option.setCoorType("bd09ll");
        option.setScanSpan(1000);
        locationClient.setLocOption(option);

        TrackControls trackControls = new TrackControls();
        trackControls.myLocationButton = findViewById(R.id.baidumap_tarck_follow_button);
        trackControls.carLocationButton = findViewById(R.id.baidumap_tarck_car_button);
        trackControls.zoomInButton = findViewById(R.id.baidumap_tarck_zoom_in);
        trackControls.zoomOutButton = findViewById(R.id.baidumap_tarck_zoom_out);
        trackControls.timeView = (TextView) findViewById(R.id.baidumap_track_time);
        // Hands the buttons and time label to the superclass, which owns their behaviour.
        super.initControls(trackControls);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
        // geoCoder, baiduMap and locationClient are used without null checks here, so this expects
        // initViews to have run.
        geoCoder.destroy();
        baiduMap.setMyLocationEnabled(false);
        locationClient.unRegisterLocationListener(locationListener);
        locationClient.stop();
        // Nulling the references turns later calls to drawCarMarker, setLocationEnabled,
        // doAnimateMapStatus and takeSnapshot into no-ops.
        mapView = null;
        baiduMap = null;
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    protected void clearMap() {
        if (mapView != null) {
            mapView.getMap().clear();
        }
        // clear() removed the marker overlay as well, so the stale reference is dropped and the
        // next drawCarMarker adds a new one.
        carMarker = null;
    }

    @Override
    protected void drawCarMarker(GpsData location, GpsData lastLocation) {
        if (baiduMap == null) {
            Log.w(tag, "mMap is not ready.");
            return;
        }
        // The satellites field carries the point's coordinate mode, which pointToLatLng also
        // reads.
        Log.v(tag, "draw car marker :" + location.time + ",corrdtype:" + location.satellites);
        LatLng pos = pointToLatLng(location);
        if (carMarker == null) {
            MarkerOptions options = new MarkerOptions().position(pos).icon(carIcon).zIndex(9).draggable(true);
            carMarker = (Marker) baiduMap.addOverlay(options);
        }
        // With a previous point, a single two-point line in the first map colour joins it to the
        // new position, so the driven path grows one step per call.
        if (lastLocation != null) {
            ArrayList<LatLng> pointlist = new ArrayList<LatLng>();
            pointlist.add(pointToLatLng(lastLocation));
            pointlist.add(pos);
            PolylineOptions options = new PolylineOptions().width(10).color(mapColors[0]).points(pointlist);
            baiduMap.addOverlay(options);
        }
        carMarker.setPosition(pos);
        // converts the car heading to a marker rotation relative to the map
        carMarker.setRotate((360 - location.angle + baiduMap.getMapStatus().rotate) % 360);
    }

    @Override
    public void setLocationEnabled(boolean enabled) {
        if (baiduMap != null) {
            if (enabled) {
                baiduMap.setMyLocationEnabled(true);
                // Starting the client begins the 1000 ms fix cycle that feeds onLocationReceived.
                locationClient.start();
            } else {
                baiduMap.setMyLocationEnabled(false);
                locationClient.stop();
            }
        }
    }

    /**
     * Inputs are checked in order bounds, then center, then zoom, and only the first present one
     * is used; a zoom of 0 means "keep the current level". Returns the map's zoom read right after
     * the update is started, or 0 when the map is gone.
     */
    @Override
    protected float doAnimateMapStatus(GeoBounds bounds, CoordPoint center, float zoom) {
        float mapLevel = 0.0f;
        if (baiduMap != null) {
            MapStatusUpdate update;
            if (bounds != null) {
                Log.v(tag, "doAnimateMapStatus," + bounds);
                update = MapStatusUpdateFactory.newLatLngBounds(toLatLngBounds(bounds));
                baiduMap.animateMapStatus(update);
                mapLevel = baiduMap.getMapStatus().zoom;
            } else if (center != null) {
                Log.v(tag, "doAnimateMapStatus," + center + ",zoom:" + zoom);
                // With center given and zoom 0 the map only pans; with zoom 15 it pans and zooms
                // to level 15.
                update = zoom == 0.0f ? MapStatusUpdateFactory.newLatLng(coordToLatLng(center)) :
                        MapStatusUpdateFactory.newLatLngZoom(coordToLatLng(center), zoom);
                baiduMap.animateMapStatus(update);
                mapLevel = baiduMap.getMapStatus().zoom;
            } else if (zoom != 0.0f) {
                Log.v(tag, "doAnimateMapStatus, zoom:" + zoom);
                // 1000 requests a zoom-in step, 2000 a zoom-out step; other values are absolute levels
                if (zoom == 1000.0f) {
                    update = MapStatusUpdateFactory.zoomIn();
                } else if (zoom == 2000.0f) {
                    update = MapStatusUpdateFactory.zoomOut();
                } else {
                    update = MapStatusUpdateFactory.zoomTo(zoom);
                }
                baiduMap.animateMapStatus(update);
                mapLevel = baiduMap.getMapStatus().zoom;
            } else {
                // Nothing was requested, so only the current zoom is reported.
                mapLevel = baiduMap.getMapStatus().zoom;
            }
        }
        return mapLevel;
    }

    @Override
    protected void drawTrack(TrackData trackData) {
        if (mapView != null) {
            mapView.getMap().clear();
        }
        // Clearing removed every overlay, car marker included, so the marker is rebuilt on the
        // next drawCarMarker.
        carMarker = null;
        routePolylines.clear();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (ArrayList<GpsData> route : trackData.segments) {
            ArrayList<LatLng> pointlist = new ArrayList<LatLng>();
            for (final GpsData p : route) {
                LatLng pos = pointToLatLng(p);
                pointlist.add(pos);
                builder.include(pos);
            }
            // Colours cycle through mapColors by segment index: with three colours the fourth
            // segment gets mapColors[0] again.
            PolylineOptions options = new PolylineOptions().width(10).color(mapColors[routePolylines.size() % mapColors.length]).points(pointlist);
            routePolylines.add(options);
        }
        try {
            // With no segments nothing is drawn and the camera is left alone; the bounds cover
            // every point of every segment.
            if (!routePolylines.isEmpty() && baiduMap != null) {
                for (final PolylineOptions options : routePolylines) {
                    baiduMap.addOverlay(options);
                }
                LatLngBounds bs = builder.build();
                // The bounds go back through the superclass's animateMapStatus with a null first
                // argument.
                animateMapStatus(null, toGeoBounds(bs));
            }
        } catch (Exception e) {
            // Any exception from adding overlays or building the bounds is only logged; overlays
            // added before it stay on the map.
            Log.w(tag, "onDrawInfoReady err:" + e);
        }
    }

    @Override
    public void takeSnapshot(final SnapshotCallback callback) {
        // When the map is gone the callback is never invoked.
        if (baiduMap != null) {
            baiduMap.snapshot(new BaiduMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap bitmap) {
                    callback.onSnapshot(bitmap);
                }
            });
        }
    }

    @Override
    public void onTouch(MotionEvent motionEvent) {
        // Ancestor views are told not to intercept touches from finger-down until up or cancel, so
        // drag gestures stay with the map.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                requestDisallowInterceptTouchEvent(false);
                break;
            default:
                break;
        }
    }

    void onLocationReceived(BDLocation bdLocation) {
        if (bdLocation != null && mapView != null && baiduMap != null) {
            double lat = bdLocation.getLatitude();
            double lng = bdLocation.getLongitude();
            // A fix with both |lat| and |lng| at or below 0.1 is ignored, e.g. lat 0.05, lng 0.02,
            // which drops (0,0) placeholders.
            if (Math.abs(lat) > 0.1 || Math.abs(lng) > 0.1) {
                MyLocationData locData = new MyLocationData.Builder()
                        .accuracy(bdLocation.getRadius())
                        .direction(100).latitude(lat)
                        .longitude(lng).build();
                baiduMap.setMyLocationData(locData);
                // A reverse geocode is started only when the superclass's updateMyLocation returns
                // true for the new point.
                if (super.updateMyLocation(new CoordPoint(GpsData.MODE_2D, lat, lng))) {
                    geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(lat, lng)));
                }
            }
        }
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Log.d(tag, "Can not get the detail of this address from video");
        } else {
            ReverseGeoCodeResult.AddressComponent addr = result.getAddressDetail();
            // Only a present city is stored, under last_location_city in the default preferences;
            // apply() writes it asynchronously.
            if (addr != null && addr.city != null) {
                SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = spf.edit();
                editor.putString("last_location_city", addr.city);
                editor.apply();
            }
        }
    }

    /**
     * MODE_NONE points are converted from raw GPS coordinates, MODE_3D points from the COMMON
     * type; every other mode, MODE_2D included, is returned unchanged as already in map
     * coordinates.
     */
    private final static LatLng convertCoord(final int type, final double lat, final double lng) {
        LatLng latlng = new LatLng(lat, lng);
        if (type == GpsData.MODE_NONE) {
            CoordinateConverter converter = new CoordinateConverter();
            converter.from(CoordinateConverter.CoordType.GPS);
            converter.coord(latlng);
            latlng = converter.convert();
        } else if (type == GpsData.MODE_3D) {
            CoordinateConverter converter = new CoordinateConverter();
            converter.from(CoordinateConverter.CoordType.COMMON);
            converter.coord(latlng);
            latlng = converter.convert();
        }
        return latlng;
    }

    private LatLng pointToLatLng(GpsData p) {
        return convertCoord(p.satellites, p.latitude, p.longitude);
    }

    /**
     * Builds bounds from the two stored corners; toGeoBounds below is its inverse, used by
     * drawTrack to hand bounds to the superclass.
     */
    private static LatLngBounds toLatLngBounds(GeoBounds bounds) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(bounds.northEastLat, bounds.northEastLng));
        builder.include(new LatLng(bounds.southWestLat, bounds.southWestLng));
        return builder.build();
    }

    private static GeoBounds toGeoBounds(LatLngBounds bounds) {
        GeoBounds result = new GeoBounds();
        result.northEastLat = bounds.northeast.latitude;
        result.northEastLng = bounds.northeast.longitude;
        result.southWestLat = bounds.southwest.latitude;
        result.southWestLng = bounds.southwest.longitude;
        return result;
    }

    private static LatLng coordToLatLng(CoordPoint point) {
        return convertCoord(point.type, point.latitude, point.longitude);
    }

}
