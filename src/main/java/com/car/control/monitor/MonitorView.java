/*
 * Drives the monitor page of the currently selected cloud device, reading that device from
 * CloudManager on each refresh instead of holding it. refreshView runs from onResume and after a
 * device pick. When the serial has changed it rebuilds the alarm adapter with a first page of 50
 * and clears the track, and each time it subscribes GPS for that serial; onPause drops the
 * subscription. Pushed alarms and GPS points arrive through the web socket listener, and cloud
 * data changes come through the hub listener. Photo and recording requests share one progress
 * dialog and report through MessageHandler codes: 100 loads the next alarm page, 101 shows a
 * capture error, 103 updates progress text.
 */
package com.car.control.monitor;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.car.cloud.AlarmMessage;
import com.car.cloud.CloudClient;
import com.car.cloud.CloudEventListener;
import com.car.cloud.CloudMessage;
import com.car.cloud.CloudNotice;
import com.car.cloud.WebSocketUtil;
import com.car.control.BaseActivity;
import com.car.control.CarControlActivity;
import com.car.control.DisplayUtil;
import com.car.control.NotifyRadioButton;
import com.car.control.R;
import com.car.control.browser.VideoActivity;
import com.car.control.cloud.BaseCloudView;
import com.car.control.cloud.CarCloudService;
import com.car.control.cloud.CloudEventHub;
import com.car.control.cloud.CloudManager;
import com.car.control.cloud.DeviceItem;
import com.car.control.cloud.DevicePicker;
import com.car.control.cloud.MapTrackView;
import com.media.tool.GpsData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Monitor page for the current device. It shows the alarm list, the GPS track, and buttons to
 * request a photo, a recording or live view. The cloud hub listener is added at construction, the
 * web socket listener in onCreate, and both are removed in onDestroy.
 */
public class MonitorView extends BaseCloudView implements MapTrackView.TrackListener{

    private TextView titleView;
    private ListView itemList;
    private AlarmListAdapter adapter;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private NotifyRadioButton messageButton;
    private RadioGroup radioGroup;
    private RelativeLayout trackContainer;
    /**
     * One dialog shared by the photo and record buttons, created on the first press of either and
     * reused afterwards.
     */
    private ProgressDialog progressDialog;
    private MapTrackView trackView;
    /**
     * Serial whose GPS feed is currently subscribed, or empty when none; updateSubscription
     * unsubscribes this before replacing it, so at most one subscription is open.
     */
    private String subscribedSn = "";
    /**
     * Serial seen by the previous refreshView; a mismatch with the current serial triggers the
     * adapter rebuild and the track reset there.
     */
    private String lastSn = "";
    /**
     * GPS points of the current device in arrival order. They are kept while hidden so onTrackPoints
     * can focus on the latest one, and cleared when the device changes.
     */
    private List<GpsData> trackPoints = new ArrayList<>();
    /**
     * Handler bound to the constructing thread's looper; wrapped in MessageHandler so queued and
     * delayed messages hold this view only weakly.
     */
    private final Handler messageHandler = new MessageHandler(this);

    /**
     * Callbacks from the web socket; registered in onCreate and removed in onDestroy, so none
     * reach this view before onCreate.
     */
    final CloudEventListener socketListener = new CloudEventListener(){
        @Override
        public void onDeviceOnline(String sn, int online) {
            // Only a status change of the current device alters the title.
            if(sn.equals(CloudManager.getCurrentSn())) {
                updateTitle();
            }
        }
        @Override
        public void onNewMessage(AlarmMessage item) {
            // Messages of any other type are ignored here.
            if(item.type.equals("alarm"))
                handleAlarm(item);
        }
        @Override
        public void onGpsData(String sn, GpsData gps) {
            // Points from any other device are dropped, so the stored track only ever holds one
            // serial's path.
            if(CloudManager.getCurrentSn().equals(sn) == false)
                return;
            // Stored even while the page is hidden, so onTrackPoints can later focus on the latest
            // point.
            trackPoints.add(gps);
            if(MonitorView.this.getVisibility() == View.VISIBLE) {
                trackView.showTrack(gps, true, true);
            }
        }
        @Override
        public void onConnStateChanged(int state) {
            // On state 2, subscribedSn is reset before subscribing so the same-serial check in
            // updateSubscription does not skip re-sending the subscribe; without the reset the
            // same serial would not be subscribed again.
            if(state == 2) {
                boolean hasdev = checkDeviceOnline();
                if(hasdev) {
                    subscribedSn = "";
                    updateSubscription(true);
                }
            }
        }

    };

    /**
     * Hub callbacks are posted to messageHandler so the adapter and menu updates run on its looper
     * rather than on the caller's thread.
     */
    private CloudEventHub.CloudHubListener cloudStatusListener = new CloudEventHub.CloudHubListener() {
        @Override
        public void onDataChanged() {
            super.onDataChanged();
            MonitorView.this.messageHandler.post(new Runnable(){
                public void run() {
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                    // While rows are being selected the menu is left alone, so the delete menu
                    // stays in place; a hidden page also skips the refresh.
                    if(adapter == null || !adapter.isSelectMode()) {
                        if (MonitorView.this.getVisibility() == View.VISIBLE) {
                            refreshOptionsMenu();
                        }
                    }
                }
            });

        }
    };
    public MonitorView(Context context) {
        super(context);
        initView();
    }
    
    public MonitorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MonitorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Inflates the layout and wires every control; the hub listener is added at the end, so hub
     * updates can reach the view before onCreate runs.
     */
    private void initView() {
        Log.i("Car_MonitorView", "initView with obj:" + this);

        LayoutInflater inflater =
            (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.monitor_fragment, this);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Editor kept for markAlarmsRead, which writes the read timestamp through it.
        prefsEditor = prefs.edit();
        messageButton = (NotifyRadioButton)findViewById(R.id.monitor_message);
        titleView = (TextView)findViewById(R.id.monitor_title);
        itemList = (ListView)findViewById(R.id.monitor_itemlist);
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> avp, View view, int pos, long id) {
                // Guards against positions past the loaded rows, e.g. a tap at position 3 on a
                // list of 3, and against an empty or missing list.
                List<CloudMessage.AlarmMessage> list = adapter.getItems();
                if(list == null || list.size() <= 0 || pos >= list.size())
                    return;

                // In select mode a tap only toggles that row's check and rebuilds the menu so the
                // select-all icon follows.
                if(adapter.isSelectMode()) {
                    adapter.toggleItem(pos);
                    refreshOptionsMenu();
                    return;
                }
                CloudMessage.AlarmMessage item = list.get(pos);
                Intent intent = new Intent(getContext(), AlarmDetailActivity.class);
                intent.putExtra("key_msg_id", item.id);
                getContext().startActivity(intent);
                // Opening an alarm counts as reading the tab, so the notify badge is cleared.
                markAlarmsRead();
            }
        });

        itemList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> avp, View view, int pos, long id) {
                // Checks are cleared in both directions, so leaving select mode leaves nothing
                // checked and entering it leaves only the pressed row checked.
                adapter.setAllChecked(false);
                if(adapter.isSelectMode()) {
                    adapter.setSelectMode(false);
                } else {
                    adapter.setSelectMode(true);
                    adapter.setItemChecked(pos, true);
                }
                refreshOptionsMenu();
                return true;
            }
        });

        itemList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging starts only once a full first page of 50 rows is loaded; a shorter list
                // is taken as complete.
                if(totalItemCount < 50)
                    return;
                // load more items from cloud
                if(firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // When the last row is visible, e.g. first 42 plus 8 visible of 50 total,
                    // message 100 is rescheduled 500 ms out; removing the pending one first means
                    // a burst of scroll events triggers one page load.
                    messageHandler.removeMessages(100);
                    messageHandler.sendEmptyMessageDelayed(100, 500);
                }
            }
        });

        findViewById(R.id.monitor_itemlist_wrap).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

            }
        });

        findViewById(R.id.monitor_image).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // An empty serial means there is no device or it is offline; getOnlineSn has
                // already told the user.
                final String sn = getOnlineSn(this, v);
                if(sn.equals(""))
                    return;

                // The dialog is built once by whichever button is pressed first, so its message is
                // set again each time it is shown.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getContext().getString(R.string.fetching_image));
                    progressDialog.setTitle(R.string.capturing);
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
                    progressDialog.setCancelable(false);
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                    String msg = getContext().getResources().getString(R.string.fetching_image);
                    progressDialog.setMessage(msg);
                }
             
                // Replies to one request can arrive several times: stage updates carrying "prog",
                // then a final reply without it.
                long id = WebSocketUtil.getInstance().sendTakePhoto(sn, new WebSocketUtil.ReplyCallback() {
                    @Override
                    public void onReply(int status, JSONObject jso, byte[] data) {                   
                        Log.d("Car_MonitorView", "jso =" + jso);
                        // A reply without JSON is treated as a failed capture.
                        if(jso == null) {
                            messageHandler.sendEmptyMessage(101);
                            return;
                        }
                        int err = jso.optInt("ret");
                        // ret 7 closes the dialog and shows the device-offline alert, posted so
                        // the dialog work runs on the handler's looper.
                        if(err == 7) {
                            messageHandler.post(new Runnable() {
                                public void run() {
                                    progressDialog.dismiss();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setTitle(R.string.device_offline_title);
                                    builder.setMessage(R.string.device_offline);
                                    builder.setPositiveButton(R.string.ok, null);
                                    builder.create().show();
                                }
                            });
                            return;
                        }
                        else if(jso.has("prog")){
                        	 // Each known stage cmd picks its own label; a progress reply with any
                        	 // other cmd is reported as a failure.
                        	 String cmd = jso.optString("cmd");
                             if(cmd.equals("tping")) {
                                 int progress = jso.optInt("prog");
                                 String proMsg = getContext().getResources().getString(R.string.dvr_tping);
                                 Message msg = messageHandler.obtainMessage(103,
                                         progress, 0, proMsg);
                                 // handleMessage is called directly rather than sent, so the
                                 // progress text is applied at once on the reply's thread instead
                                 // of being queued.
                                 messageHandler.handleMessage(msg);
                             }
                             else if(cmd.equals("upl")) {
                                 int progress = jso.optInt("prog");
                                 String proMsg = getContext().getResources().getString(R.string.dvr_upl_photo);
                                 Message msg = messageHandler.obtainMessage(103,
                                         progress, 0, proMsg);
                                 messageHandler.handleMessage(msg);
                             }
                             else if(cmd.equals("capd")) {                 
                                 int progress = jso.optInt("prog");
                                 String proMsg = getContext().getResources().getString(R.string.wait_tpmsg);
                                 Message msg = messageHandler.obtainMessage(103,
                                         progress, 0, proMsg);
                                 messageHandler.handleMessage(msg);
                             }else {                                           	 
                            	 messageHandler.sendEmptyMessage(101);
                             }
                        	
                        }
                        else {
                        	// A reply without "prog" is final: queued error messages are dropped,
                        	// and only a final cmd of "tping" counts as success; any other cmd
                        	// shows the capture error.
                        	progressDialog.dismiss();
                        	messageHandler.removeMessages(101);
                        	if(jso.optString("cmd").equals("tping")){
                        	    Toast toast = Toast.makeText(getContext(), getContext().getResources().getString(R.string.image_capture_done), Toast.LENGTH_LONG);
                        	    toast.show();
                        	}else {
                        	    messageHandler.sendEmptyMessage(101);
                        	}
                        }
                    }
                });
                Log.i("Car_MonitorView", "id = " + id);
                // Set on every press, replacing any earlier listener, so the dismiss callback
                // always uses the id of the latest request.
                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        WebSocketUtil.getInstance().removeReplyHandlerById(id+1);
                    }
                });
            }
        });

        // Same flow as the photo button, with the "vring" stage name and the recording strings.
        findViewById(R.id.monitor_video).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                final String sn = getOnlineSn(this, v);
                if(sn.equals(""))
                    return;

                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setTitle(R.string.capturing);
                    progressDialog.setMessage(getContext().getString(R.string.fetching_video));
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    progressDialog.setCancelable(false);
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                    String msg = getContext().getResources().getString(R.string.fetching_video);
                    progressDialog.setMessage(msg);
                }
                long id = WebSocketUtil.getInstance().sendVoiceRecord(sn, new WebSocketUtil.ReplyCallback() {
                    @Override
                    public void onReply(int status, JSONObject jso, byte[] data) {                   
                        Log.d("Car_MonitorView", "jso =" + jso);
                        if(jso == null) {
                            messageHandler.sendEmptyMessage(101);
                            return;
                        }
                        int err = jso.optInt("ret");
                        if(err == 7) {
                            messageHandler.post(new Runnable() {
                                public void run() {
                                    progressDialog.dismiss();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setTitle(R.string.device_offline_title);
                                    builder.setMessage(R.string.device_offline);
                                    builder.setPositiveButton(R.string.ok, null);
                                    builder.create().show();
                                }
                            });
                            return;
                        }
                        else if(jso.has("prog")){
                        	 String cmd = jso.optString("cmd");
                             if(cmd.equals("vring")) {
                                 int progress = jso.optInt("prog");
                                 String proMsg = getContext().getResources().getString(R.string.dvr_vring);
                                 Message msg = messageHandler.obtainMessage(103,
                                         progress, 0, proMsg);
                                 messageHandler.handleMessage(msg);
                             }
                             else if(cmd.equals("upl")) {
                                 int progress = jso.optInt("prog");
                                 String proMsg = getContext().getResources().getString(R.string.dvr_upl_video);
                                 Message msg = messageHandler.obtainMessage(103,
                                         progress, 0, proMsg);
                                 messageHandler.handleMessage(msg);
                             }
                             else if(cmd.equals("capd")) {                 
                                 int progress = jso.optInt("prog");
                                 String proMsg = getContext().getResources().getString(R.string.wait_vrmsg);
                                 Message msg = messageHandler.obtainMessage(103,
                                         progress, 0, proMsg);
                                 messageHandler.handleMessage(msg);
                             }else{
                                 messageHandler.sendEmptyMessage(101);
                             }
                        	
                        }
                        else {
                        	progressDialog.dismiss();
                        	messageHandler.removeMessages(101);
                        	// Only a final cmd of "vring" counts as success; the failure toast
                        	// sent through 101 uses the image capture error text.
                        	if(jso.optString("cmd").equals("vring")){
                        	    Toast toast = Toast.makeText(getContext(), getContext().getResources().getString(R.string.video_capture_done), Toast.LENGTH_LONG);
                        	    toast.show();
                        	}else {
                        	    messageHandler.sendEmptyMessage(101);
                        	}
                        }
                    }
                });
                Log.i("Car_MonitorView", "id = " + id);
                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        WebSocketUtil.getInstance().removeReplyHandlerById(id+1);               
                    }
                });
            }
        });

        findViewById(R.id.monitor_live_preview).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                final String sn = getOnlineSn(this, v);
                if(sn.equals(""))
                    return;

                Intent intent = new Intent(getContext(), VideoActivity.class);
                // Any failure while launching the activity is only logged.
                try {
                    String url = "p2p://living";
                    intent.setDataAndType(Uri.parse(url), "video/*");
                    intent.putExtra("key_living", true);
                    intent.putExtra("key_living_sn", sn);
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        trackContainer = (RelativeLayout)findViewById(R.id.monitor_track_container);
        // Created in code and listened to by this view, so onTrackPoints is called here.
        trackView = MapTrackView.create(getContext());
        trackView.setMapListener(this);
        trackContainer.addView(trackView);

        radioGroup = (RadioGroup)findViewById(R.id.monitor_radio_group);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // Switching tabs swaps which of the alarm list and the track container is visible,
                // each with an enter or exit animation.
                switch (id) {
                case R.id.monitor_message:
                    trackContainer.setAnimation(AnimationUtils.loadAnimation(getContext(),
                            R.anim.fragment_exit_right));
                    itemList.setAnimation(AnimationUtils.loadAnimation(getContext(),
                            R.anim.fragment_enter_right));
                    trackContainer.setVisibility(INVISIBLE);
                    itemList.setVisibility(VISIBLE);
                    // Showing the alarm tab counts as reading it, so the badge is cleared and the
                    // read time stored.
                    markAlarmsRead();
                    break;

                case R.id.monitor_track:
                    trackContainer.setAnimation(AnimationUtils.loadAnimation(getContext(),
                            R.anim.fragment_enter_left));
                    itemList.setAnimation(AnimationUtils.loadAnimation(getContext(),
                            R.anim.fragment_exit_left));
                    trackContainer.setVisibility(VISIBLE);
                    itemList.setVisibility(INVISIBLE);

                    // Leaving the list abandons any selection, so the delete menu does not stay up
                    // over the map.
                    if(adapter != null && adapter.isSelectMode()) {
                        adapter.setAllChecked(false);
                        adapter.setSelectMode(false);
                        refreshOptionsMenu();
                    }
                    break;

                default:
                    break;
                }
            }
        });

        CloudEventHub.getInstance().addListener(cloudStatusListener);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The map view gets the page's lifecycle calls: onCreate here, then onResume and onDestroy
        // in the matching methods.
        trackView.onCreate(savedInstanceState);
        WebSocketUtil.getInstance().addListener(socketListener);
    }

    @Override
    public void onDestroy() {
        // After both listeners are removed, the page no longer reacts to hub or socket events.
        CloudEventHub.getInstance().removeListener(cloudStatusListener);
        WebSocketUtil.getInstance().removeListener(socketListener);
        trackView.onDestroy();
        Log.d("Car_MonitorView", "onActivityDestroy:" + this);
    }

    @Override
    public void onLoadStart() {
    }

    @Override
    public void onResume() {
        super.onResume();
        trackView.onResume();
        // Location is on only while the page is resumed; onPause turns it off.
        trackView.setLocationEnabled(true);
        if(DisplayUtil.isTablet()) {
            // The tablet guide is shown while "key_monitor_cling" is true or unset, since the
            // default is true.
            boolean show = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("key_monitor_cling", true);
            if(show)
                ((CarControlActivity)getContext()).showGuide(R.id.monitor_cling, null, false, 0);
        }
        // Reloads device state and subscribes GPS again, undoing what onPause tore down.
        refreshView();
        
        NotificationManager nm = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if(nm != null) {
            // The alarm notification is the same one cancelled when a capture alarm arrives.
            nm.cancel(CarCloudService.ALARM_NOTIFICATION_ID);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the drawing is cleared; trackPoints keeps its points, so onTrackPoints can still
        // focus on the latest one after a resume for the same device.
        trackView.clearTrack();
        trackView.setLocationEnabled(false);
        // GPS is unsubscribed while paused; refreshView in onResume subscribes again.
        updateSubscription(false);
    }

    // handles an alarm pushed over the web socket
    private void handleAlarm(CloudMessage.AlarmMessage item) {
        // Alarms for other devices are dropped, and so is any alarm that arrives before
        // refreshView has built an adapter.
        if (CloudManager.getCurrentSn().equals(item.sn) == false)
            return;

        if (adapter == null)
            return;

        // New alarms go to the top, keeping the newest-first order that refreshView relies on when
        // it reads item 0 for the badge.
        adapter.addItem(0, item);
        adapter.notifyDataSetChanged();

        // Content is only inspected while a capture dialog is showing; otherwise the alarm is just
        // listed.
        if(progressDialog != null && progressDialog.isShowing()) {
            String text = "";
            try {
                final JSONObject jextra = new JSONObject(item.content);
                // alarmType 0, 1, 4 and 5 map to local strings. A missing or other type falls back
                // to the "text" field. Unparsable content leaves text empty, so nothing below
                // matches.
                if(jextra.has("alarmType")) {
                     // getInt throws JSONException when alarmType cannot be read as an int, which
                     // also leaves text empty.
                     int type = jextra.getInt("alarmType");
                     if(type == 0)
                         text = getResources().getString(R.string.start_alarm);
                     else if(type == 1)
                         text = getResources().getString(R.string.shake_alarm);
                     else if(type == 4)
                         text = getResources().getString(R.string.image_alarm);
                     else if(type == 5)
                         text = getResources().getString(R.string.video_alarm);
                }
                if(text.length() == 0) {
                    text = jextra.optString("text");
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }
            
            // photo or recording finished: cancel the notification and open the alarm detail
            if(text.contains("拍照") || text.contains("录制") || text.contains("Detail")) {        
                // The match is a substring test on the resolved text, so it depends on the strings
                // for types 4 and 5 or on the device's own text containing one of the three listed
                // words.
                progressDialog.dismiss();
                NotificationManager nm = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(CarCloudService.ALARM_NOTIFICATION_ID);
                
                Intent intent = new Intent(getContext(), AlarmDetailActivity.class);
                intent.putExtra("key_msg_id", item.id);
                getContext().startActivity(intent);
                markAlarmsRead();
            }
 
        }
    }

    /**
     * Keeps at most one GPS subscription, always for the current serial. With "A" subscribed and
     * current "B", it sends (A,0) then (B,1); current "A" sends nothing; an empty current serial
     * sends (A,0) and clears. With subscribe false it sends (A,0) only when something is
     * subscribed.
     */
    void updateSubscription(boolean subscribe) {
        if (subscribe) {
            String sn = CloudManager.getCurrentSn();
            if(sn.isEmpty()) {
                if(!subscribedSn.isEmpty()) {
                    WebSocketUtil.getInstance().subscribeGps(subscribedSn, 0);
                    subscribedSn = "";
                }
                return;
            }

            if(sn.equals(subscribedSn))
                return;

            if(!subscribedSn.isEmpty())
                WebSocketUtil.getInstance().subscribeGps(subscribedSn, 0);
            subscribedSn = sn;
            WebSocketUtil.getInstance().subscribeGps(subscribedSn, 1);
        } else {
            if(subscribedSn.equals(""))
                return;

            WebSocketUtil.getInstance().subscribeGps(subscribedSn, 0);
            subscribedSn = "";
        }
    }

    /**
     * Called by the map view; it focuses the car marker on the newest stored point and does
     * nothing until a point has arrived.
     */
    @Override
    public void onTrackPoints(List<GpsData> list) {
        if(trackPoints.size() > 0) {
            GpsData last = trackPoints.get(trackPoints.size()-1);
            trackView.showCarPointWithFocus(last, true);
        }
    }

    /**
     * online 0 is offline, 1 is online and any other value is standby; with no current device only
     * the base title is returned.
     */
    @Override
    public String getTitle() {
        CloudMessage.DeviceInfo dev = CloudManager.getCurrentDevice();
        String status = "";
        if (dev != null) {
            if (dev.online == 0)
                status = getResources().getString(R.string.setting_cloud_offline);
            else if (dev.online == 1)
                status = getResources().getString(R.string.setting_cloud_online);
            else
                status = getResources().getString(R.string.setting_cloud_standby);
        }
        return getContext().getString(R.string.monitor_fragment) + status;
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        // In select mode the delete menu is used, and its select icon shows what a tap would do:
        // unselect_all when every row is checked, select_all otherwise.
        if(adapter != null && adapter.isSelectMode()) {
            if(adapter != null && adapter.isSelectMode()) {
                inflater.inflate(R.menu.message_delete, menu);
                MenuItem item = menu.findItem(R.id.message_select);
                if(adapter.isAllSelected())
                    item.setIcon(R.drawable.unselect_all);
                else
                    item.setIcon(R.drawable.select_all);
            }
        } else {
            inflater.inflate(R.menu.monitor_menu, menu);

            // Cached monitor notices from the hub; null when none were stored under that key.
            List<CloudNotice> notices = CloudEventHub.
                    getInstance().getNoticeMap().get(CloudEventHub.NOTICE_MONITOR);

            CloudClient client = CloudManager.getCloudClient();
            ArrayList<? extends CloudMessage.DeviceInfo> devs = null;
            if(client != null) {
                devs = client.getDeviceInfoList();
            }

            // With cached monitor notices and more than one device, a device-picker hint is
            // shown. It is posted so it runs after this menu is built.
            if(notices != null && notices.size() > 0 &&
                    devs != null && devs.size() > 1) {
                messageHandler.post(new Runnable(){
                    public void run() {
                        DevicePicker.showHint(MonitorView.this.getContext(), R.id.monitor_device);
                    }
                });
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // After a pick, refreshView compares serials and rebuilds the list, track and subscription
        // only if the serial changed.
        if (item.getItemId() == R.id.monitor_device) {
            DevicePicker.showDevicePicker(getContext(), 1, new DevicePicker.DeviceSelectListener(){
                @Override
                public void onDeviceSelected(DeviceItem item) {
                    refreshView();
                }
            });
        } else if(item.getItemId() == R.id.message_delete) {
            // Deleting can leave less than a page: with 49 or fewer rows, e.g. 50 minus 3 leaving
            // 47, message 100 is scheduled to top the list up from the cloud.
            adapter.deleteSelected();
            if(adapter.getItems().size() <= 49) {
                messageHandler.removeMessages(100);
                messageHandler.sendEmptyMessageDelayed(100, 500);
            }
        } else if(item.getItemId() == R.id.message_select) {
            // Toggles between all checked and none, then rebuilds the menu so the icon follows.
            if(adapter.isAllSelected()) {
                adapter.setAllChecked(false);

            } else {
                adapter.setAllChecked(true);
            }
            refreshOptionsMenu();
        } else {
            // Returning false leaves unknown items to other handlers.
            ret = false;
        }
        return ret;
    }

    @Override
    public boolean onBackPressed() {
        Log.i("Car_MonitorView", "onBackPressed()");
        // Back first leaves select mode and consumes the press; only when not selecting does it
        // report the press as unhandled.
        if(this.adapter != null && this.adapter.isSelectMode()) {
            this.adapter.setAllChecked(false);
            this.adapter.setSelectMode(false);
            refreshOptionsMenu();
            return true;
        }
        return false; // means not process.
    }

    private void refreshOptionsMenu() {
        // Asks the host activity to rebuild the menu, which runs onCreateOptionsMenu again.
        BaseActivity.invalidateOptionsMenu(this);
    }

    private void refreshView() {
        // client is only used below when a device exists.
        CloudClient client = CloudManager.getCloudClient();
        CloudMessage.DeviceInfo device = CloudManager.getCurrentDevice();
        String currentSn = "";
        if(device != null)
            currentSn = device.sn;

        if(device != null) {
            // lastSn still holds the old serial here and is updated at the end, so this check and
            // the track reset below see the same change.
            if(!lastSn.equals(currentSn)) {
                // re-create list adapter when device changed.
                ArrayList<CloudMessage.AlarmMessage> list = client.queryAlarms(device.sn, -1, 50, "alarm");

                // The first page is queried with cursor -1 and 50 rows, the same cursor
                // dispatchMessage uses for an empty list.
                adapter = new AlarmListAdapter(getContext(), list);
                itemList.setAdapter(adapter);
            }
            // The badge shows only when the newest alarm is new to the hub and newer than the last
            // read time. Alarm time is in seconds and scaled to milliseconds: 1,700 s becomes
            // 1,700,000 ms, compared with the millisecond value markAlarmsRead stored, or 0 when
            // the tab was never read.
            long lastClickTime = prefs.getLong("tab_monitor_last_clicked_time", 0);
            CloudMessage.AlarmMessage last = null;
            if(adapter.getCount() > 0L)
                last = (CloudMessage.AlarmMessage)adapter.getItem(0);
            if(last != null && CloudEventHub.getInstance().isAlarmNew(last) &&
                    last.time * 1000L > lastClickTime) {
                messageButton.setNotify(true);
            } else {
                messageButton.setNotify(false);
            }
        }
 
        View livePreview = findViewById(R.id.monitor_live_preview);
        // The live view button shows when bit 0 of flags is set: flags 3 shows it, flags 2 hides
        // it, and no device hides it.
        if(device != null && (device.flags & 1) == 1) {
            livePreview.setVisibility(View.VISIBLE);
        } else {
            livePreview.setVisibility(View.GONE);
        }

        Log.d("Car_MonitorView", "device flag=" + (device == null ? -1 : device.flags));

        updateTitle();

        // A change of serial, including to no device (""), drops the stored points and the drawn
        // track so the new device starts with an empty path.
        if(!lastSn.equals(currentSn)) {
            trackPoints.clear();
            trackView.clearTrack();

            lastSn = currentSn;
        }

        // Called on every refresh; it sends nothing when the current serial is already subscribed.
        updateSubscription(true);
    }

    /**
     * Returns the current device's serial when it can take commands, or "" after telling the user
     * why not: a toast when there is no device, a posted offline alert when online is 0. Any other
     * online value, such as standby, passes.
     */
    private String getOnlineSn(View.OnClickListener listener, View v) {
        final CloudMessage.DeviceInfo dev = CloudManager.getCurrentDevice();
        if (dev == null) {
            Toast toast = Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found, Toast.LENGTH_SHORT);
            toast.show();
            return "";
        }

        if(dev.online == 0) {
            messageHandler.post(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.device_offline_title);
                    builder.setMessage(R.string.device_offline);
                    builder.setPositiveButton(R.string.ok, null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
            return "";
        }
        return dev.sn;
    }

    /**
     * Does nothing unless checkDeviceOnline is true. While this page is hidden, only
     * setActionBarTitle is used, on any device type, and it leaves the bar alone.
     */
    void updateTitle() {
        boolean hasDevice = checkDeviceOnline();
        if(hasDevice) {
            String sn = "";
            CloudClient client = CloudManager.getCloudClient();
            CloudMessage.DeviceInfo info = null;
            if(client != null)
                info = client.getCurrentDevice();
            if(info != null)
                sn = info.sn;
            // With no serial from the client, the label says no device was found and the bar gets
            // the plain page title without status.
            if(sn.equals("")) {
                titleView.setText(getContext().getString(R.string.monitor_title) + "(" + getContext().getString(R.string.tip_pickup_nodevice_found)+")");
               
                String title = getResources().getString(R.string.monitor_fragment);
                if(DisplayUtil.isTablet()) {
                    BaseActivity.setActionBarTitle(this, title);
                } else {
                    BaseActivity.setActionBarMidtitleAndUpIndicator(this, title);
                }
                return;
            }

            // A nickname saved in default preferences under the serial as key replaces the raw
            // serial in the label.
            String nicksn = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(sn, "");
            if(!nicksn.equals(""))
                sn = nicksn;

            String status = "";
            if (info != null) {
                if (info.online == 0)
                    status = getResources().getString(R.string.setting_cloud_offline);
                else if (info.online == 1)
                    status = getResources().getString(R.string.setting_cloud_online);
                else
                    status = getResources().getString(R.string.setting_cloud_standby);
            }

            // The status text is appended straight after the name, with no separator.
            titleView.setText(getContext().getString(R.string.monitor_title) + "-" +  sn  + status);
                
            String title = getResources().getString(R.string.monitor_fragment) + status;
            if(getVisibility() == VISIBLE) {
                if(DisplayUtil.isTablet()) {
                    BaseActivity.setActionBarTitle(this, title);
                } else {
                    BaseActivity.setActionBarMidtitleAndUpIndicator(this, title);
                }
            } else {
                BaseActivity.setActionBarTitle(this, title);
            }
        }
    }

    private void markAlarmsRead() {
        // Stored in milliseconds as the read time that refreshView compares against; commit writes
        // synchronously before the badge is cleared.
        long now = System.currentTimeMillis();
        prefsEditor.putLong("tab_monitor_last_clicked_time", now);
        prefsEditor.commit();
        // will set hint bubble not visible
        messageButton.setNotify(false);
    }

    /**
     * Runs messages delivered by MessageHandler, plus the code 103 messages that capture replies
     * pass to handleMessage directly.
     */
    void dispatchMessage(Message msg) {
        switch(msg.what) {
        case 100:
            Log.d("Car_MonitorView", "Trigger more msg");
            if(adapter != null) {
                List<CloudMessage.AlarmMessage> list = adapter.getItems();
                if(list != null) {
                    // The oldest loaded alarm's time is the paging cursor; an empty list uses -1,
                    // the same first-page cursor as refreshView.
                    long id;
                    if(list.size() > 0)
                        id = list.get(list.size()-1).time;
                    else
                        id = -1;

                    CloudClient client = CloudManager.getCloudClient();
                    if(client != null) {
                        String sn = CloudManager.getCurrentSn();
                        // break leaves the whole switch, so without a current serial there is no
                        // query and no select-mode reset.
                        if(sn.equals(""))
                            break;
                        ArrayList<CloudMessage.AlarmMessage> results = client.queryAlarms(sn, id, 50, "alarm");
                        // Results are appended to the adapter's own list, after the rows already
                        // loaded.
                        adapter.getItems().addAll(results);
                        adapter.notifyDataSetChanged();
                    }

                    // If the list is still empty after the load, select mode ends, since nothing
                    // is left to select.
                    if(list.size() == 0) {
                        adapter.setAllChecked(false);
                        adapter.setSelectMode(false);
                        refreshOptionsMenu();
                    }
                }
            }
            break;

        case 101:
            // Drops any other queued 101, so failures already queued together produce a single
            // toast.
            messageHandler.removeMessages(101);
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The same image capture error text is used for recording failures too.
            CharSequence text = getContext().getResources().getString(R.string.image_capture_error);
            Toast toast = Toast
            .makeText(getContext(), text, Toast.LENGTH_LONG);
            toast.show();
            break;
 
        case 103:
            String progressText = (String)msg.obj;
            int percent = msg.arg1;
            if(progressDialog != null && progressDialog.isShowing()) {
                // E.g. text "X" with arg1 40 becomes "X40%..."; the update is skipped when the
                // dialog is not showing.
                progressDialog.setMessage(progressText + percent + "%...");
            }
            break;
        }
    }

    static class MessageHandler extends Handler {
        /**
         * Weak reference, so a delayed message 100 does not keep a destroyed page in memory;
         * messages that arrive after the view is collected are dropped.
         */
        private final WeakReference<MonitorView> viewRef;
        
        MessageHandler(MonitorView view) {
            viewRef = new WeakReference<MonitorView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            MonitorView view = viewRef.get();
            if(view != null)
                view.dispatchMessage(msg);
        }
    }
    
}
