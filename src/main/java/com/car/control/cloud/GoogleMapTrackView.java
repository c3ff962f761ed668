/*
 * Shows driving tracks and a live car marker on a Google MapView, and feeds the device location
 * back to the base view. The constructor inflates the layout, starts a GoogleApiClient for fused
 * location updates and wires the shared controls. The host must then call onCreate, which requests
 * the map asynchronously. Until onMapReady stores the GoogleMap, drawing calls are skipped and
 * camera requests wait in the base class; onMapReady then applies the stored location setting and
 * calls onMapLoaded to flush them. Every camera change made here goes through updateCamera, which
 * keeps at most one animation in flight.
 */
package com.car.control.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.car.control.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.media.tool.GpsData;

import java.util.ArrayList;
import java.util.List;

public class GoogleMapTrackView extends MapTrackView implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        OnMapReadyCallback {
    /**
     * Shared across instances and incremented once per constructed view, so each view's log tag
     * gets its own number: the first instance logs as Car_TrackViewGoogle_1, the next as
     * Car_TrackViewGoogle_2.
     */
    private static int instanceCount = 1;

    /**
     * One marker is reused for every car position. clearMap and drawTrack reset it to null because
     * GoogleMap.clear removes it from the map, and drawCarMarker then recreates it.
     */
    private Marker carMarker;
    /**
     * Null until onMapReady and again after onDestroy; the drawing, snapshot, location and camera
     * entry points check it before use.
     */
    private GoogleMap googleMap;
    private MapView mapView;
    /**
     * Full-track polylines built by drawTrack, whose size while building selects each segment's
     * color. Lines added incrementally by drawCarMarker are not stored here.
     */
    private List<PolylineOptions> polylines = new ArrayList<>();
    private BitmapDescriptor carIcon;
    private GoogleApiClient apiClient;
    /**
     * Last value passed to setLocationEnabled, kept so onMapReady can apply a setting made before
     * the map existed.
     */
    private boolean locationEnabled;
    private Handler handler = new Handler();
    /**
     * The camera update whose animation was started and has not yet finished or been cancelled;
     * null when none is running.
     */
    private CameraUpdate pendingCamera;
    /**
     * True until the first camera update, which is applied instantly instead of animated.
     */
    private boolean firstCameraMove = true;

    public GoogleMapTrackView(Context context) {
        super(context);
        initView(context);
    }

    public GoogleMapTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public GoogleMapTrackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Runs from every constructor after the base constructor, so the base tag field already holds
     * its initial value when it is extended here. The location client is connected here rather
     * than in the map lifecycle; onConnected later starts the location updates.
     */
    private void initView(Context context) {
        // should be the first opration
        tag = tag + "Google_" + instanceCount++;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        inflater.inflate(R.layout.googlemap_track_view, this);

        // Held so onCreate, onPause, onResume and onDestroy can forward the host's lifecycle to
        // the MapView.
        mapView = (MapView) findViewById(R.id.map);

        Log.d(tag, "google api client connect...");
        apiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        apiClient.connect();

        TrackControls trackControls = new TrackControls();
        trackControls.myLocationButton = findViewById(R.id.my_location);
        trackControls.carLocationButton = findViewById(R.id.car_location);
        trackControls.zoomInButton = findViewById(R.id.tarck_zoom_in);
        trackControls.zoomOutButton = findViewById(R.id.tarck_zoom_out);
        trackControls.timeView = (TextView) findViewById(R.id.googlemap_track_time);
        // Runs after the layout is inflated because it needs the buttons. Camera requests it makes
        // are only stored until onMapLoaded.
        initControls(trackControls);
    }

    /**
     * The host must call this after construction, because this is the only place the map is
     * requested; without it onMapReady never runs. The savedInstanceState argument is not
     * forwarded, and the MapView receives null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(tag, "onCreate");
        mapView.onCreate(null);

        Log.d(tag, "getMapAsync");
        mapView.getMapAsync(this);
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            Log.d(tag, "onPause");
            mapView.onPause();
        } else {
            Log.w(tag, "onPause but mMapView not ready");
        }
    }

    @Override
    public void onResume() {
        if (mapView != null) {
            Log.d(tag, "onResume");
            mapView.onResume();
        } else {
            Log.w(tag, "onResume but mMapView not ready");
        }
    }

    /**
     * Turns off the my-location layer first, inside a try, so that a failure there still lets the
     * MapView and the client shut down. Location updates are removed only while the client is
     * connected, and then the client is disconnected. Nulling both map fields afterwards turns
     * later drawing and camera calls into no-ops, and makes onPause and onResume log a warning.
     */
    @Override
    public void onDestroy() {
        Log.i(tag, "onDestroy");

        try {
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(false);
            }
        } catch (Exception e) {
            Log.w(tag, "setMyLocationEnable false error:" + e);
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
        apiClient.disconnect();

        mapView = null;
        googleMap = null;
    }

    /**
     * Order matters here: googleMap is assigned before setLocationEnabled so the stored flag
     * reaches the map, and onMapLoaded runs last so the queued camera request and the car marker
     * are applied to a ready map. The my-location listener routes map-reported positions into the
     * same onLocationChanged path as the fused updates.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        Log.d(tag, "onMapReady");
        carIcon = BitmapDescriptorFactory.fromResource(R.drawable.car);
        googleMap = map;
        UiSettings uis = googleMap.getUiSettings();
        // disable default location button.
        uis.setMyLocationButtonEnabled(false);

        // Enable/disable my loation.
        setLocationEnabled(locationEnabled);

        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                GoogleMapTrackView.this.onLocationChanged(location);
            }
        });
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (mapClickListener != null) {
                    // Taps are reported with type GpsData.MODE_NONE and the raw tap coordinates.
                    mapClickListener.onMapClick(new CoordPoint(GpsData.MODE_NONE, latLng.latitude, latLng.longitude));
                }
            }
        });

        super.onMapLoaded();
    }

    @Override
    protected void clearMap() {
        // Removes everything from the map and forgets the marker, so the next drawCarMarker
        // creates a fresh one.
        Log.d(tag, "map clear");
        if (googleMap != null) {
            googleMap.clear();
        }
        carMarker = null;
    }

    @Override
    protected void drawCarMarker(GpsData posPoint, GpsData lastPoint) {
        // Before the map is ready nothing is drawn; the base class redraws the last point from
        // onMapLoaded. When a previous point is given, each call adds one two-point segment,
        // always in the first track color.
        if (googleMap == null) {
            Log.w(tag, "mMap is not ready.");
        } else {
            Log.v(tag, "draw car marker :" + posPoint.time + ",corrdtype:" + posPoint.satellites);
            LatLng position = new LatLng(posPoint.latitude, posPoint.longitude);

            // Draw car icon.
            if (carMarker == null) {
                MarkerOptions markerOptions = new MarkerOptions().position(position).icon(carIcon).flat(true);
                carMarker = googleMap.addMarker(markerOptions);
            }

            // If last point not existed, only to draw single marker.
            if (lastPoint != null) {
                // Draw lines between last point and current point.
                LatLng lastPosition = new LatLng(lastPoint.latitude, lastPoint.longitude);
                List<LatLng> latLngs = new ArrayList<>();
                latLngs.add(lastPosition);
                latLngs.add(position);
                PolylineOptions polylineOptions = new PolylineOptions()
                        .width(10f)
                        .color(mapColors[0])
                        .addAll(latLngs);
                googleMap.addPolyline(polylineOptions);
            }

            // move car marker at final.
            carMarker.setPosition(position);
            // The modulo keeps the rotation within one turn: 370 becomes 10, while -30 stays -30
            // because Java's remainder keeps the sign.
            carMarker.setRotation(posPoint.angle % 360);
        }
    }

    @Override
    public void setLocationEnabled(boolean enable) {
        // The flag is always stored, but it reaches the map only when the map is ready; otherwise
        // onMapReady applies it later.
        locationEnabled = enable;
        if (googleMap != null) {
            Log.i(tag, "setLocationEnabled(" + enable + ")");
            if (enable) {
                googleMap.setMyLocationEnabled(true);
            } else {
                googleMap.setMyLocationEnabled(false);
            }
        }
    }

    @Override
    protected void drawTrack(TrackData trackInfo) {
        // Replaces anything on the map with the given track. Each segment becomes one polyline and
        // every point is added to a bounds builder; then all polylines are drawn and the camera is
        // fitted to the bounds through animateMapStatus. When the map is null, the polylines are
        // still built but are neither drawn nor used for the camera.
        if (googleMap != null) {
            googleMap.clear();
        }
        carMarker = null;
        polylines.clear();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (ArrayList<GpsData> gpsLine : trackInfo.segments) {
            List<LatLng> latLngs = new ArrayList<>();
            for (GpsData point : gpsLine) {
                LatLng latLng = new LatLng(point.latitude, point.longitude);
                latLngs.add(latLng);
                builder.include(latLng);
            }
            // Colors cycle by segment index: with three colors, the fourth segment (index 3) uses
            // mapColors[0] again.
            PolylineOptions polylineOptions = new PolylineOptions()
                    .width(10f)
                    .color(mapColors[polylines.size() % mapColors.length])
                    .addAll(latLngs);
            polylines.add(polylineOptions);
        }

        // Exceptions from drawing or from building the bounds are caught and printed, so a bad
        // track does not reach the caller.
        try {
            if (!polylines.isEmpty() && googleMap != null) {
                for (PolylineOptions polyline : polylines) {
                    googleMap.addPolyline(polyline);
                }

                animateMapStatus(null, toGeoBounds(builder.build()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callers check googleMap first. After the first instant move, an animation still in progress
     * is finished by jumping straight to its target with moveCamera before the new animation
     * starts. For example, if A is animating and B arrives, A is applied instantly, B becomes
     * pendingCamera, and B animates.
     */
    private final void updateCamera(final CameraUpdate cameraUpdate) {
        if (firstCameraMove) {
            Log.v(tag, "updateCamera: first move camera");
            googleMap.moveCamera(cameraUpdate);
            firstCameraMove = false;
        } else {
            if (pendingCamera != null) {
                googleMap.moveCamera(pendingCamera);
                Log.v(tag, "updateCamera: move pending camera:" + pendingCamera);
            }
            pendingCamera = cameraUpdate;
            Log.v(tag, "updateCamera: animate camera:" + pendingCamera);
            googleMap.animateCamera(cameraUpdate, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    Log.v(tag, "updateCamera: onfinish:" + cameraUpdate + "/" + pendingCamera);
                    // Compared by identity, so a late callback from an earlier animation does not
                    // clear a newer pending update.
                    if (pendingCamera == cameraUpdate) {
                        pendingCamera = null;
                    }
                }

                @Override
                public void onCancel() {
                    Log.v(tag, "updateCamera: oncancel:" + cameraUpdate + "/" + pendingCamera);
                    if (pendingCamera == cameraUpdate) {
                        pendingCamera = null;
                    }
                }
            });
        }
    }

    @Override
    protected float doAnimateMapStatus(GeoBounds bounds, CoordPoint center, float zoomlevel) {
        // Applies one kind of change, chosen in this order: bounds with 100 px padding, then a
        // center (keeping the current zoom when zoomlevel is 0), then a zoom. A zoomlevel of 1000
        // steps in and 2000 steps out; any other non-zero value is an absolute level. Returns the
        // camera zoom read right after the update is issued, or 0 when the map is not ready.
        float zoom = 0;
        if (googleMap != null) {
            if (bounds != null) {
                Log.v(tag, "doAnimateMapStatus bound:" + bounds);
                updateCamera(CameraUpdateFactory.newLatLngBounds(toLatLngBounds(bounds), 100));
                zoom = googleMap.getCameraPosition().zoom;
            } else if (center != null) {
                Log.v(tag, "doAnimateMapStatus latlng:" + center + ",zoom:" + zoomlevel);
                updateCamera(zoomlevel == 0
                        ? CameraUpdateFactory.newLatLng(toLatLng(center))
                        : CameraUpdateFactory.newLatLngZoom(toLatLng(center), zoomlevel));
                zoom = googleMap.getCameraPosition().zoom;
            } else if (zoomlevel != 0) {
                Log.v(tag, "doAnimateMapStatus, zoom:" + zoomlevel);
                updateCamera(zoomlevel == 1000
                        ? CameraUpdateFactory.zoomIn()
                        : zoomlevel == 2000
                                ? CameraUpdateFactory.zoomOut()
                                : CameraUpdateFactory.zoomTo(zoomlevel));
                zoom = googleMap.getCameraPosition().zoom;
            } else {
                zoom = googleMap.getCameraPosition().zoom;
            }
        }
        return zoom;
    }

    @Override
    public void takeSnapshot(final MapTrackView.SnapshotCallback callback) {
        // The callback is never invoked while the map is not ready.
        if (googleMap != null) {
            googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap bitmap) {
                    callback.onSnapshot(bitmap);
                }
            });
        }
    }

    /* Begin Google location related code. */

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(tag, "GoogleApiClient connected");

        // Requests high-accuracy fused updates about every 1000 ms, each delivered to
        // onLocationChanged. Without location permission the request throws SecurityException,
        // which is only logged.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // our app need limit for updating locations every second.
        locationRequest.setInterval(1000);
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        } catch (SecurityException e) {
            Log.d(tag, "requestLocationUpdates:" + e);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Suspension and failure are only logged; no reconnect is attempted here.
        Log.i(tag, "GoogleApiClient connection has been suspend");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i(tag, "GoogleApiClient connection has failed");
    }

    @Override
    public void onLocationChanged(Location location) {
        // Both the fused API and the map's my-location listener call this. Positions are dropped
        // until the map is ready, then passed as MODE_NONE points to updateMyLocation, which
        // discards points near 0,0.
        if (location != null && googleMap != null) {
            super.updateMyLocation(new CoordPoint(GpsData.MODE_NONE, location.getLatitude(), location.getLongitude()));
        }
    }

    /**
     * Both corners are included again, so the order of the corners does not matter.
     */
    private static LatLngBounds toLatLngBounds(GeoBounds bounds) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(bounds.northEastLat, bounds.northEastLng));
        builder.include(new LatLng(bounds.southWestLat, bounds.southWestLng));
        return builder.build();
    }

    /**
     * Copies the built bounds' corners field by field into the base class's type, so drawTrack can
     * hand them to animateMapStatus.
     */
    private static GeoBounds toGeoBounds(LatLngBounds latLngBounds) {
        GeoBounds bounds = new GeoBounds();
        bounds.northEastLat = latLngBounds.northeast.latitude;
        bounds.northEastLng = latLngBounds.northeast.longitude;
        bounds.southWestLat = latLngBounds.southwest.latitude;
        bounds.southWestLng = latLngBounds.southwest.longitude;
        return bounds;
    }

    private static LatLng toLatLng(CoordPoint point) {
        return new LatLng(point.latitude, point.longitude);
    }

    /* End. */
}
