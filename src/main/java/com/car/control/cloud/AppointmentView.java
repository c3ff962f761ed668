/*
 * Lets the user pick a point on a map and hands it, with a place name, to a listener. A map tap
 * stores the point and starts an asynchronous reverse geocode. The geocode callback turns the
 * result into a name, shows it in a banner over the map and calls the listener. The default
 * listener asks for confirmation and sends the point to the current device over the websocket as
 * an "appointment" message, then toasts the reply. The host must forward onResume, onPause,
 * onDestroy and back presses for the map, location and geocoder to follow its lifecycle.
 */
package com.car.control.cloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.car.cloud.AlarmMessage;
import com.car.cloud.WebSocketUtil;
import com.car.control.R;
import com.media.tool.GpsData;

import org.json.JSONObject;

/**
 * Picks a point on the map: a tap selects it, reverse geocoding names it, and the listener gets
 * it. By default, as on the cloud page, the point is sent to the current device as a navigation
 * appointment; MapSelectActivity sets its own listener instead.
 */
public class AppointmentView extends BaseCloudView implements OnGetGeoCoderResultListener {
    /**
     * Log tag for this view.
     */
    private static final String TAG = "Car_AppointmentView";

    private MapTrackView mapView;
    private TextView pointView;
    private GeoCoder geoCoder;
    /**
     * Point of the last tap, kept until the geocode result arrives; null once back has closed it.
     */
    private CoordPoint selectedPoint;
    /**
     * Receives each named point; starts as sendToDevice.
     */
    private PointSelectListener pointSelectListener;

    public interface PointSelectListener {
        void onPointSelected(String name, double latitude, double longitude);
    }

    public AppointmentView(Context context) {
        super(context);
        initView();
    }

    public AppointmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        mapView = MapTrackView.create(getContext());
        addView(mapView);
        // The map needs onCreate before it is used; this view has no saved state to give it.
        mapView.onCreate(null);
        mapView.setMapClickListener(new MapTrackView.MapClickListener() {
            @Override
            public void onMapClick(CoordPoint point) {
                selectPoint(point);
            }
        });

        // Banner at the top that shows the resolved name; hidden until the first result arrives.
        pointView = new TextView(getContext());
        pointView.setBackgroundColor(getResources().getColor(R.color.white));
        pointView.setPadding(16, 16, 16, 16);
        pointView.setVisibility(GONE);
        addView(pointView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(this);
        // sendToDevice is declared below, but field initializers run before the constructor body,
        // so it is already set here.
        pointSelectListener = sendToDevice;
    }

    /**
     * A null listener still lets points be shown, but nothing receives them.
     */
    public void setPointSelectListener(PointSelectListener listener) {
        pointSelectListener = listener;
    }

    private void selectPoint(CoordPoint point) {
        Log.d(TAG, "selected " + point);
        // Stored before the lookup because the name arrives later in onGetReverseGeoCodeResult,
        // which reads this field.
        selectedPoint = point;
        LatLng latLng = new LatLng(point.latitude, point.longitude);
        // The geocoder works in Baidu coordinates.
        if (point.type == GpsData.MODE_NONE) {
            latLng = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(latLng).convert();
        }
        geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
    }

    /**
     * Only reverse lookups are started, so forward results need no handling.
     */
    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // Read once, because a back press in the meantime sets the field to null and the late
        // result is then dropped.
        CoordPoint point = selectedPoint;
        if (point == null) {
            return;
        }
        String name = "";
        // The name is the first nearby place if any, otherwise the street address. On an error or
        // a null result it stays "", and the listener is still called with the point.
        if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
            if (result.getPoiList() != null && !result.getPoiList().isEmpty()) {
                name = result.getPoiList().get(0).name;
            } else if (result.getAddress() != null) {
                name = result.getAddress();
            }
        } else {
            Log.w(TAG, "no address for " + point);
        }
        pointView.setText(name);
        pointView.setVisibility(VISIBLE);
        if (pointSelectListener != null) {
            pointSelectListener.onPointSelected(name, point.latitude, point.longitude);
        }
    }

    /**
     * Closes the selected point first.
     */
    public boolean handleBackPressed() {
        if (selectedPoint != null) {
            selectedPoint = null;
            pointView.setVisibility(GONE);
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        // Location tracking runs only while the view is resumed and is switched off again in
        // onPause.
        mapView.onResume();
        mapView.setLocationEnabled(true);
    }

    @Override
    public void onPause() {
        mapView.onPause();
        mapView.setLocationEnabled(false);
    }

    @Override
    public void onDestroy() {
        // The geocoder is released here; no lookups may be started after this.
        geoCoder.destroy();
        mapView.onDestroy();
    }

    private final PointSelectListener sendToDevice = new PointSelectListener() {
        @Override
        public void onPointSelected(final String name, final double latitude, final double longitude) {
            // The serial is read when the name arrives and captured for the dialog, so the device
            // chosen at that moment receives the point.
            final String sn = CloudManager.getCurrentSn();
            // getCurrentSn returns "" when no device is selected, so nothing can be sent.
            if (sn.isEmpty()) {
                Toast.makeText(getContext(), R.string.appointment_send_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            // The resolved name is the dialog message; the point is sent only after the positive
            // button is pressed.
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.appointment_fragment)
                    .setMessage(name)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendAppointment(sn, name, latitude, longitude);
                        }
                    }).show();
        }
    };

    private void sendAppointment(String sn, String name, double latitude, double longitude) {
        AlarmMessage msg = new AlarmMessage();
        msg.to = sn;
        msg.type = "appointment";
        // The content is JSON with keys "lng", "lat" and "addr". If building it fails, the error
        // is logged and nothing is sent.
        try {
            JSONObject content = new JSONObject();
            content.put("lng", longitude);
            content.put("lat", latitude);
            content.put("addr", name);
            msg.content = content.toString();
        } catch (Exception e) {
            Log.w(TAG, "appointment content: " + e);
            return;
        }
        WebSocketUtil.getInstance().sendAppointMsg(msg, new WebSocketUtil.ReplyCallback() {
            @Override
            public void onReply(int errCode, JSONObject object, byte[] data) {
                // Success is decided by the reply's "ret" field alone: a null reply or a missing
                // field gives -1 and counts as a failure.
                boolean sent = object != null && object.optInt("ret", -1) == 0;
                Toast.makeText(getContext(), sent ? R.string.appointment_sent : R.string.appointment_send_failed,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
