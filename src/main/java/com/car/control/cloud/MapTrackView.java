/*
 * Provides the map-independent part of the track view: choosing the Google or Baidu
 * implementation, loading GPS tracks off the UI thread, thinning and splitting them into segments,
 * following the car and the user's location, and persisting the zoom and last location. Subclasses
 * supply drawing and camera movement through the abstract methods. They must call initControls
 * once their layout exists, and onMapLoaded once the map is ready. Camera requests made before
 * that are kept in a CameraState and applied by onMapLoaded; afterwards each animateMapStatus call
 * goes straight to doAnimateMapStatus. Track loads run in TrackLoadTask, whose result is drawn
 * with drawTrack and reported to the TrackListener.
 */
package com.car.control.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.car.control.R;
import com.car.control.dvr.DvrManager;
import com.car.control.util.SystemUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.media.tool.GpsData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base class for track show/load operations.
 */
public abstract class MapTrackView extends RelativeLayout {
    /**
     * Subclasses append to this during construction to give each instance a distinct log tag.
     */
    protected String tag = "Car_TrackView";

    // Record the map listener.
    protected TrackListener mapListener;
    /**
     * Receives map taps forwarded by the subclass; it may be null, and taps are then ignored.
     */
    protected MapClickListener mapClickListener;

    private      TextView infoView;
    /**
     * Last valid car point passed to showTrack. It is used to connect the next point, to center
     * the map when the car button is pressed, and to redraw the marker once the map loads.
     */
    private      GpsData  lastPoint;
    private      boolean  showCarInfoTime     = true;
    private      boolean  showCarInfo         = true;
    private      CoordPoint myLocation = null;
    /**
     * True while the first accepted user location should move the camera. It is cleared once a
     * stored location is used, a car point or non-empty track arrives, or bounds are applied.
     */
    private      boolean waitingForLocation = false;
    /**
     * True until the first car point after construction or clearTrack, so only that point
     * re-centers the camera unless the caller asks for it.
     */
    private      boolean autoFit = true;
    protected    CameraState mapState;

    /**
     * Track segment colors as ARGB ints, used in turn by segment index.
     */
    protected static final int[] mapColors = new int[]{
            0xFF000000,
            0xFFff0000,
            0xFF9400D3,
    };

    /**
     * Writes the map type only when none is stored (0) or when override is true, so a default
     * never replaces an earlier stored choice.
     */
    public static void setDefaultMap(Context ctx, int mapType, boolean override) {
        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (pre.getInt("maptype", 0) == 0 || override) {
            pre.edit().putInt("maptype", mapType).apply();
        }
    }

    /**
     * A stored 0 means no choice has been made. It resolves to 1 when SystemUtils.preferBaiduMap
     * says so; otherwise it resolves to 2 if Google Play services report SUCCESS, and to 1 if they
     * do not. The resolved value is not written back, so it is recomputed on every call, and 0 is
     * never returned.
     */
    public static int getMapType(Context ctx) {
        int type = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("maptype", 0);
        if (type == 0) {
            if (SystemUtils.preferBaiduMap()) {
                type = 1;
            } else {
                boolean hasGoogle = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx.getApplicationContext()) == ConnectionResult.SUCCESS;
                type = hasGoogle ? 2 : 1;
            }
        }
        return type;
    }

    public static boolean isGoogleMap(Context context) {
        return getMapType(context) == 2;
    }

    /**
     * Type 2 builds the Google view and every other type builds the Baidu view, sized to match the
     * parent in both dimensions.
     */
    public static MapTrackView create(Context context) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        MapTrackView view;
        if (getMapType(context) == 2) {
            view = new GoogleMapTrackView(context);
        } else {
            view = new BaiduMapTrackView(context);
        }
        view.setLayoutParams(params);
        return view;
    }

    public MapTrackView(Context context) {
        super(context);
    }

    public MapTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapTrackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must be called once, after the subclass has its control views, because it creates mapState,
     * which every later camera call uses. With a stored last location, a camera request is queued
     * and waiting is cleared; otherwise the first accepted live location will center the map.
     */
    protected void initControls(TrackControls trackControls) {
        mapState = new CameraState(getMapZoomLevel());
        myLocation = getMyLastLocation();
        if (myLocation != null) {
            animateMapStatus(myLocation, null);
            waitingForLocation = false;
        } else {
            waitingForLocation = true;
        }

        trackControls.myLocationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Locations within 0.1 degree of 0,0 on both axes count as no fix, the same filter
                // used by updateMyLocation. This passes zoom 0 to doAnimateMapStatus directly,
                // bypassing mapState.
                if (myLocation != null && !(Math.abs(myLocation.latitude) <= 0.1 && Math.abs(myLocation.longitude) <= 0.1)) {
                    doAnimateMapStatus(null, myLocation, 0);
                }
            }
        });

        trackControls.carLocationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lastPoint != null) {
                    // The car point's satellites value is reused as the coordinate type.
                    CoordPoint locationPoint = new CoordPoint(lastPoint.satellites, lastPoint.latitude, lastPoint.longitude);
                    doAnimateMapStatus(null, locationPoint, 0);
                }
            }
        });

        trackControls.zoomInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // 1000 requests one zoom step in. The returned level is saved per map class and
                // stored in mapState, so the next animateMapStatus uses it.
                float level = doAnimateMapStatus(null, null, 1000);
                saveMapZoomLevel(level);
                mapState.zoomLevel = level;
                Log.v(tag, "zoom changed to " + level);
            }
        });

        trackControls.zoomOutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // 2000 requests one zoom step out; the result is saved and stored the same way as
                // for zooming in.
                float level = doAnimateMapStatus(null, null, 2000);
                saveMapZoomLevel(level);
                Log.v(tag, "zoom changed to " + level);
                mapState.zoomLevel = level;
            }
        });
        infoView = trackControls.timeView;
    }

    /**
     * Returns true only for the first accepted location of this view instance, which is also the
     * only one persisted. For example, (0.05, -0.08) is ignored, while (10.0, 20.0) is accepted
     * and, if the view is still waiting, becomes the camera target.
     */
    protected boolean updateMyLocation(CoordPoint point) {
        boolean changed = false;

        // Ignore the bad locations.
        if (Math.abs(point.latitude) <= 0.1 && Math.abs(point.longitude) <= 0.1) {
            Log.w(tag, "Ignore bad myloc:" + point);
        } else {
            changed = myLocation == null;
            if (myLocation == null) {
                saveLastLocation(point);
            }
            myLocation = point;

            // if wait for location flag set, when catched, will auto animate to the point.
            if (waitingForLocation) {
                waitingForLocation = false;
                animateMapStatus(myLocation, null);
            }
        }
        return changed;
    }

    /**
     * The map loaded.
     */
    protected final void onMapLoaded() {
        // Called by subclasses once the map is usable. animateMapStatus(null, null) applies
        // whatever bounds, center and zoom were queued; with nothing queued it still applies the
        // saved zoom, because zoomLevel is reset only after a request is applied. The last car
        // point is then redrawn without a connecting line, since it could not be drawn before the
        // map existed.
        Log.d(tag, "map loaded now");
        mapState.mapLoaded = true;
        animateMapStatus(null, null);

        // Show the last car point.
        if (lastPoint != null) {
            showTrack(lastPoint, false, false);
        }
    }

    protected void animateMapStatus(CoordPoint point, GeoBounds bounds) {
        // Merges the request into mapState: a valid point sets the center, and non-empty bounds
        // replace any center and stop both auto-follow behaviors. An invalid point or empty bounds
        // aborts the whole call and leaves the queued state untouched.
        if (point != null) {
            if (!point.isValid()) {
                Log.w(tag, "animateMapStatus ingore latlng:" + point);
                return;
            }
            mapState.center = point;
        }
        if (bounds != null) {
            if (bounds.isEmpty()) {
                Log.w(tag, "ignore empty bounds");
                return;
            }
            mapState.bounds = bounds;
            waitingForLocation = false;
            autoFit = false;

            //
            // If bounds specified, center will be re-caculated by bounds center, and can not be specified.
            //
            mapState.center = null;
        }

        // Once the map is loaded, the merged state is applied and then reset, with zoomLevel set
        // to 0 so that later calls send no zoom of their own.
        if (mapState.mapLoaded) {
            doAnimateMapStatus(mapState.bounds, mapState.center, mapState.zoomLevel);

            mapState.bounds = null;
            mapState.center = null;
            mapState.zoomLevel = 0;
        } else {
            Log.v(tag, "Pend animateMapStatus:" + mapState);
        }
    }

    public final void setShowCarInfoTime(boolean show) {
        showCarInfoTime = show;
    }

    public final void setShowCarInfo(boolean show) {
        showCarInfo = show;
    }

    public void setMapListener(TrackListener listener) {
        mapListener = listener;
    }

    public void setMapClickListener(MapClickListener listener) {
        mapClickListener = listener;
    }

    protected final void updateInfoView(GpsData posPoint) {
        // Does nothing when car info is hidden or no time view was set. A null point fades the
        // view out; any other point fades it in if needed and shows the date, altitude and speed.
        if (showCarInfo && infoView != null) {
            if (posPoint == null) {
                if (infoView.getVisibility() == VISIBLE) {
                    infoView.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_dismiss));
                    infoView.setVisibility(INVISIBLE);
                }
            } else {

                if (infoView.getVisibility() != VISIBLE) {
                    infoView.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_show));
                    infoView.setVisibility(VISIBLE);
                }

                String timeInfo = "";
                // Time values below this threshold produce no date text; the others are treated as
                // seconds and multiplied by 1000 for Date.
                if (posPoint.time >= 1325347200) {
                    long time = (long) posPoint.time * 1000;
                    timeInfo += DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date(time)).toString();
                }

                DecimalFormat df = new DecimalFormat();
                df.applyPattern("0.0");
                // Speed is multiplied by 3.6 and shown with one decimal, so 12.5 becomes 45.0km/h.
                String s_TrackInfo = timeInfo + "   "
                        + getContext().getString(R.string.altitude)
                        + ":" + posPoint.altitude + "m"
                        + "   "
                        + getContext().getString(R.string.speed)
                        + ":" + df.format(posPoint.speed * 3.6f) + "km/h";
                infoView.setText(s_TrackInfo);
            }
        }
    }

    protected final void saveMapZoomLevel(float level) {
        // Keyed by the runtime class name in the private "map" preferences, so each map
        // implementation keeps its own zoom; failures are only logged.
        String className = this.getClass().getName();
        try {
            SharedPreferences.Editor edit = getContext().getSharedPreferences("map", Context.MODE_PRIVATE).edit();
            edit.putFloat(className + "-zoom", level);
            edit.apply();
            Log.v(tag, "save " + className + " map zoom level:" + level);
        } catch (Exception e) {
            Log.w(tag, "saveMapZoomLevel error" + e);
        }
    }

    private final float getMapZoomLevel() {
        // Reads the same per-class key, falling back to 16 when it is absent or on error.
        float level = 16;
        String className = this.getClass().getName();
        try {
            level = getContext().getSharedPreferences("map", Context.MODE_PRIVATE).getFloat(className + "-zoom", 16);
        } catch (Exception ex) {
            Log.w(tag, "getMapZoomLevel error" + ex);
        }
        Log.v(tag, "load " + className + " map zoom level:" + level);
        return level;
    }

    private final void saveLastLocation(CoordPoint point) {
        // Coordinates are stored as decimal strings and parsed back by getMyLastLocation.
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        edit.putInt("last_location_coordtype", point.type);
        edit.putString("last_location_latitude", "" + point.latitude);
        edit.putString("last_location_longitude", "" + point.longitude);
        edit.apply();
    }

    private final CoordPoint getMyLastLocation() {
        // Returns null when either coordinate is missing or fails to parse; the coordinate type
        // defaults to 0.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        int coordtype = pref.getInt("last_location_coordtype", 0);
        String latitudeStr = pref.getString("last_location_latitude", "");
        String longitudeStr = pref.getString("last_location_longitude", "");
        try {
            if (!latitudeStr.isEmpty() && !longitudeStr.isEmpty()) {
                double latitude = Double.parseDouble(latitudeStr);
                double longitude = Double.parseDouble(longitudeStr);
                return new CoordPoint(coordtype, latitude, longitude);
            }
        } catch (Exception ex) {
            // Malformed stored values: no last location.
        }
        return null;
    }

    /**
     * Appends the kept samples to drawInfo. Consecutive duplicates are dropped, a gap of more than
     * 1800 seconds between kept points starts a new segment, and only runs of two or more points
     * become segments.
     */
    private void buildDrawInfo(List<GpsData> gpsDatas, TrackData drawInfo, boolean hasCoordType) {
        int step = 1;
        int ignoreInterval = 0;
        // Above 36000 samples, every step-th sample is visited and every ignoreInterval-th visit
        // is skipped. For example, 100000 samples give step 2, count 50000, remain 14000 and
        // ignoreInterval 3, so visits 3, 6, 9 and so on are dropped and about 33334 are kept. With
        // 72000 samples remain is 0, and all 36000 visits are kept.
        if (gpsDatas.size() > 36000) {
            step = gpsDatas.size() / 36000;
            int count = gpsDatas.size() / step;
            int remain = count % 36000;
            ignoreInterval = remain == 0 ? 0 : count / remain;
        }
        Log.d(tag, "gps count=" + gpsDatas.size() + ",increase = " + step + ",interval = " + ignoreInterval + ",mustGPS=" + hasCoordType);

        ArrayList<GpsData> lastOne = new ArrayList<>();
        GpsData lastPoint = null;
        for (int counter = 1, index = 0; index < gpsDatas.size(); index += step, counter++) {
            if (ignoreInterval != 0) {
                // Mod equal to zero should be ignored, to optimize CPU performance.
                if (counter % ignoreInterval == 0) {
                    continue;
                }
            }

            GpsData posPoint = gpsDatas.get(index);
            if (posPoint.latitude == 0 && posPoint.longitude == 0) {
                // 不显示坐标0点
                continue;
            }
            if (posPoint.time == 0) {
                // Not show gps data which has invalid time.
                continue;
            }
            // 过滤非GPS坐标，保证轨迹准确性,如果找不到有效的GPS坐标，则改为显示所有点
            if (hasCoordType && posPoint.satellites != GpsData.MODE_NONE) {
                continue;
            }

            // 如果与上一座标连续超过半小时，算新一条线路.
            if (lastPoint != null && posPoint.time - lastPoint.time > 1800) {
                if (lastOne.size() >= 2) {
                    drawInfo.segments.add(lastOne);
                }
                lastOne = new ArrayList<GpsData>();
            }

            // Comparing with the last kept point means a stationary car adds only its first
            // sample.
            if (lastPoint == null || !lastPoint.isSamePosition(posPoint)) {
                lastOne.add(posPoint);
                drawInfo.allPoints.add(posPoint);
                lastPoint = posPoint;
            }
        }

        // add last line
        if (lastOne.size() >= 2) {
            drawInfo.segments.add(lastOne);
            lastOne = new ArrayList<>();
        }

        // Make sure drawInfo not empty
        if (lastPoint != null && drawInfo.segments.isEmpty()) {
            GpsData secondPoint = new GpsData(lastPoint);
            // When padding gps data point at last ensure two is not same object
            lastOne.add(lastPoint);
            lastOne.add(secondPoint);

            drawInfo.segments.add(lastOne);

            drawInfo.allPoints.add(lastPoint);
            drawInfo.allPoints.add(secondPoint);
        }
    }

    private TrackData generateDrawInfo(List<GpsData> gpsDatas) {
        // Tries MODE_NONE points first and falls back to all points only when that pass yields no
        // segment. Because the first pass pads any kept point into a segment, an empty result
        // means it kept nothing, so the second pass starts from an empty drawInfo.
        TrackData drawInfo = new TrackData();
        buildDrawInfo(gpsDatas, drawInfo, true);
        if (drawInfo.segments.isEmpty()) {
            buildDrawInfo(gpsDatas, drawInfo, false);
        }
        Log.i(tag, "generateDrawInfo " + drawInfo);
        return drawInfo;
    }

    public final void showTrack(GpsData point, boolean autoFit, boolean draw) {
        // Invalid points are ignored. The camera follows the point only for the first point after
        // construction or clearTrack, or when autoFit is passed. A line to the previous point is
        // drawn only when draw is true and isReachableFrom accepts the pair; otherwise only the
        // marker moves.
        if (point.isValid()) {
            // Once car point update, stop waiting for my location.
            waitingForLocation = false;
            if (this.autoFit || autoFit) {
                animateMapStatus(new CoordPoint(point.satellites, point.latitude, point.longitude), null);
            }

            if (draw && lastPoint != null && lastPoint.isReachableFrom(point)) {
                drawCarMarker(point, lastPoint);
            } else {
                drawCarMarker(point, null);
            }
            lastPoint = point;

            this.autoFit = false;
            updateInfoView(point);
        }
    }

    public final void loadTrackFile(String name) {
        // The file is parsed with DvrManager.parseGpsData on a background thread; a null result
        // draws nothing, and the listener then gets only onLoadStart.
        new TrackLoadTask(name, null).execute();
    }

    public final void showTrackPoints(List<GpsData> pointList) {
        // A null list clears the current track instead of loading; any other list is processed on
        // a background thread.
        if (pointList == null) {
            clearTrack();
        } else {
            new TrackLoadTask(null, pointList).execute();
        }
    }

    public final void showCarPoint(GpsData point) {
        showTrack(point, false, false);
    }

    public final void showCarPointWithFocus(GpsData point, boolean autoFit) {
        showTrack(point, autoFit, false);
    }

    public final void clearTrack() {
        // Resets the car state so the next point re-centers the camera, hides the info view,
        // clears the map and, when a usable user location exists, moves the camera there directly
        // without going through mapState.
        lastPoint = null;
        autoFit = true;
        updateInfoView(null);
        clearMap();
        if (myLocation != null && !(Math.abs(myLocation.latitude) <= 0.1 && Math.abs(myLocation.longitude) <= 0.1)) {
            doAnimateMapStatus(null, myLocation, 0);
        }
    }

    /**
     * Applies a camera change immediately and returns the resulting zoom. The zoom buttons pass
     * 1000 to step in and 2000 to step out, and center-only calls pass 0.
     */
    protected abstract float doAnimateMapStatus(GeoBounds inBounds, CoordPoint mapCenter, float zoom);

    public abstract void onCreate(Bundle savedInstanceState);

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onDestroy();

    /**
     * Called on the UI thread after a background load; segments may be empty when no point was
     * kept.
     */
    protected abstract void drawTrack(TrackData trackInfo);

    /**
     * lastPoint is null when the marker should move without a connecting line.
     */
    protected abstract void drawCarMarker(GpsData posPoint, GpsData lastPoint);

    public abstract void setLocationEnabled(boolean enable);

    protected abstract void clearMap();

    public abstract void takeSnapshot(SnapshotCallback callback);

    /**
     * Camera request collected before the map loads; mapLoaded decides whether animateMapStatus
     * applies a request or only stores it.
     */
    private static class CameraState {
        private boolean mapLoaded;
        private float zoomLevel;
        private GeoBounds bounds;
        private CoordPoint center;

        public CameraState(float zoom) {
            this.zoomLevel = zoom;
        }

        @Override
        public String toString() {
            String result = "";
            if (bounds != null) {
                result += bounds;
            } else if (center != null) {
                result += "center=" + center + ",zoom=" + zoomLevel;
            }
            return result;
        }
    }

    /**
     * filePath is used when set, otherwise pointList. Parsing and segmenting run in
     * doInBackground, while listener calls and drawing run in onPreExecute and onPostExecute,
     * which AsyncTask runs on the UI thread.
     */
    private class TrackLoadTask extends AsyncTask<Void, Void, TrackData> {
        private final String filePath;
        private final List<GpsData> pointList;

        public TrackLoadTask(String path, List<GpsData> list) {
            this.filePath = path;
            this.pointList = list;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (MapTrackView.this.mapListener != null) {
                MapTrackView.this.mapListener.onLoadStart();
            }
        }

        @Override
        protected TrackData doInBackground(Void... params) {
            List<GpsData> points;
            if (filePath != null) {
                points = DvrManager.parseGpsData(filePath);
            } else {
                points = pointList;
            }
            return points == null ? null : generateDrawInfo(points);
        }

        @Override
        protected void onPostExecute(TrackData drawInfo) {
            showDrawInfo(drawInfo);
        }

        protected void showDrawInfo(TrackData drawInfo) {
            if (drawInfo != null) {
                if (!drawInfo.segments.isEmpty()) {
                    // After a non-empty track is shown, a later first user location no longer
                    // moves the camera.
                    waitingForLocation = false;
                }
                drawTrack(drawInfo);

                if (mapListener != null) {
                    mapListener.onTrackPoints(drawInfo.allPoints);
                }
            }
        }
    }

    /**
     * Receives the map image produced by takeSnapshot.
     */
    public interface SnapshotCallback {
        void onSnapshot(Bitmap bitmap);
    }

    /**
     * A tap on the map, as a point in the map's own coordinates.
     */
    public interface MapClickListener {
        void onMapClick(CoordPoint point);
    }

    /**
     * onLoadStart fires before each load. onTrackPoints receives every kept point, including a
     * padded copy, and is called only when the load produced a result.
     */
    public interface TrackListener {
        void onLoadStart();
        void onTrackPoints(List<GpsData> points);
    }
}
