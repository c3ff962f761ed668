/*
 * Shows a driver-score web page for one device, or an empty message when there is no device or no
 * page link. The serial comes from the CloudClient's current device when the view becomes visible,
 * or from a DevicePicker choice made through the options menu. loadDriverScore then asks an HTTP
 * service for a link and loads it with the serial appended as terminalId. The progress bar, empty
 * text and WebView are switched only through messageHandler, whose three message codes each leave
 * exactly one of them visible.
 */
package com.car.control.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.car.cloud.CloudClient;
import com.car.cloud.CloudMessage;
import com.car.control.R;
import com.car.control.util.HttpClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverScoreView extends BaseCloudView {

    private ProgressBar progressBar;
    private WebView scoreWebView;
    private TextView emptyText;
    private static final int MSG_START_LOAD = 101;
    private static final int MSG_SHOW_EMPTY = 102;
    private static final int MSG_SHOW_WEBVIEW = 103;

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the view. The HTTP callback posts here rather than changing visibility directly.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            if (msg.what == MSG_START_LOAD) {
                progressBar.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                scoreWebView.setVisibility(View.GONE);
            } else if (msg.what == MSG_SHOW_EMPTY) {
                progressBar.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                scoreWebView.setVisibility(View.GONE);
            } else if (msg.what == MSG_SHOW_WEBVIEW) {
                progressBar.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                scoreWebView.setVisibility(View.VISIBLE);
            }
        }
    };

    public DriverScoreView(Context context) {
        super(context);
        initViews();
    }

    public DriverScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DriverScoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    @Override
    public void setVisibility(int visibility) {
        // Acts only on an actual change of visibility; each change to VISIBLE reloads the score.
        if (getVisibility() != visibility) {
            super.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                String serialNo = "";
                CloudClient client = CloudManager.getCloudClient();
                if (client != null) {
                    CloudMessage.DeviceInfo device = client.getCurrentDevice();
                    if (device != null) {
                        serialNo = device.sn;
                    }
                }
                // An empty serial, whether from a missing client or a missing device, shows the
                // empty text without making any request.
                if (serialNo.equals("")) {
                    // Removing pending copies first keeps at most one message of each kind queued.
                    messageHandler.removeMessages(MSG_SHOW_EMPTY);
                    messageHandler.sendEmptyMessage(MSG_SHOW_EMPTY);
                } else {
                    loadDriverScore(serialNo);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        boolean retval = true;
        inflater.inflate(R.menu.driver_score_menu, menu);
        return retval;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;
        int id = item.getItemId();
        // Returns true only for driver_score_device, after opening the picker. The chosen serial
        // goes through the same empty check as in setVisibility.
        if (id == R.id.driver_score_device) {
            DevicePicker.showDevicePicker(getContext(), 0,
                    new DevicePicker.DeviceSelectListener() {
                        @Override
                        public void onDeviceSelected(DeviceItem item) {
                            String serialNo = item.getSerialNumber();
                            if (serialNo.equals("")) {
                                messageHandler.removeMessages(MSG_SHOW_EMPTY);
                                messageHandler.sendEmptyMessage(MSG_SHOW_EMPTY);
                            } else {
                                loadDriverScore(serialNo);
                            }
                        }
                    });
            retval = true;
        }
        return retval;
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.driver_score_fragment, this);
        progressBar = (ProgressBar) findViewById(R.id.driver_score_progressbar);
        scoreWebView = (WebView) findViewById(R.id.driver_score_webview);
        emptyText = (TextView) findViewById(R.id.no_driver_score);
    }

    /**
     * Shows the progress bar first, then requests a link with the serial sent in the x-imei
     * header.
     */
    private void loadDriverScore(final String serialNo) {
        messageHandler.removeMessages(MSG_START_LOAD);
        messageHandler.sendEmptyMessage(MSG_START_LOAD);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("x-from", "rvm");
        headers.put("x-imei", serialNo);
        headers.put("x-brand", "YOUR_BRAND_ID");
        HttpClient.getInstance().get("http://api.scoreservice.example/1.2/partner/links", headers,
                new HttpClient.HttpCallback() {

            @Override
            public void onHttpResponse(String result) {
                Log.i("CarSvc_DriverScoreView", "loadDriverScore:result = " + result);
                // Every failure path shows the empty text and returns before loadUrl: a null or
                // empty body, unparsable JSON, a missing data object or an empty url.
                String url = "";
                JSONObject data = null;
                if(result != null && !result.isEmpty()){
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        data = resultJson.optJSONObject("data");
                        if(data == null){
                            messageHandler.removeMessages(MSG_SHOW_EMPTY);
                            messageHandler.sendEmptyMessage(MSG_SHOW_EMPTY);
                            return;
                        }else{
                            url = data.optString("url");
                            if(url.isEmpty()){
                                messageHandler.removeMessages(MSG_SHOW_EMPTY);
                                messageHandler.sendEmptyMessage(MSG_SHOW_EMPTY);
                                return;
                            }else{
                                // Example: a url of "/score" with serial "AB12" becomes
                                // "/score?terminalId=AB12".
                                url = url + "?terminalId=" + serialNo;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        messageHandler.removeMessages(MSG_SHOW_EMPTY);
                        messageHandler.sendEmptyMessage(MSG_SHOW_EMPTY);
                        return;
                    }
                }else{
                    messageHandler.removeMessages(MSG_SHOW_EMPTY);
                    messageHandler.sendEmptyMessage(MSG_SHOW_EMPTY);
                    return;
                }
                // The WebView receives the URL before the message to reveal it is posted, so
                // loading starts while the switch is still queued.
                scoreWebView.loadUrl(url);
                messageHandler.removeMessages(MSG_SHOW_WEBVIEW);
                messageHandler.sendEmptyMessage(MSG_SHOW_WEBVIEW);
            }
        });
    }
}
