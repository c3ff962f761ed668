/*
 * Shows one alarm, looked up by its local id from the key_msg_id extra: its text, its time, and
 * the picture or video it carries. The media URL and alarm type come from the alarm's JSON
 * content. If the cloud client is missing or knows no such id, the page closes. Otherwise, opening
 * it clears the monitor notices of the alarm's device.
 */
package com.car.control.monitor;

import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.car.cloud.AlarmMessage;
import com.car.cloud.CloudClient;
import com.car.control.BaseActivity;
import com.car.control.R;
import com.car.control.cloud.CloudEventHub;
import com.car.control.cloud.CloudManager;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

/**
 * One alarm (extra key_msg_id, its local id): its text, its time and the picture or video the
 * camera uploaded with it. Opening it reads the device's alarm notices.
 */
public class AlarmDetailActivity extends BaseActivity {
    private TextView textView;
    private TextView timeView;
    private ImageView imageView;
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.monitor_fragment);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        textView = new TextView(this);
        timeView = new TextView(this);
        imageView = new ImageView(this);
        imageView.setAdjustViewBounds(true);
        videoView = new VideoView(this);
        content.addView(textView);
        content.addView(timeView);
        content.addView(imageView);
        // Weight 1 with height 0 lets the video take the space left below the text and image.
        content.addView(videoView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(content);

        CloudClient client = CloudManager.getCloudClient();
        // A missing extra gives -1, which is handed to getMessage like any other id.
        long id = getIntent().getLongExtra("key_msg_id", -1);
        AlarmMessage alarm = client != null ? client.getMessage(id) : null;
        // With no client or no such alarm the page closes and no notices are cleared.
        if (alarm == null) {
            Log.w("Car_AlarmDetailActivity", "no alarm " + id);
            finish();
            return;
        }
        showAlarm(alarm);
        // Notices are cleared for the alarm's own device, after the alarm is shown.
        CloudEventHub.getInstance().clearNotices(CloudEventHub.NOTICE_MONITOR, alarm.sn);
    }

    private void showAlarm(AlarmMessage alarm) {
        textView.setText(AlarmListAdapter.getAlarmText(this, alarm));
        // The time is in seconds; multiplying by 1000 gives the milliseconds DateFormat expects.
        timeView.setText(DateFormat.format("yyyy-MM-dd HH:mm:ss", alarm.time * 1000L));
        String url = "";
        int type = -1;
        // If the content is not JSON, the url stays "" and the type -1, so no media is shown.
        try {
            JSONObject content = new JSONObject(alarm.content);
            url = content.optString("url");
            type = content.optInt("alarmType", -1);
        } catch (Exception e) {
            Log.w("Car_AlarmDetailActivity", "content " + alarm.content);
        }
        // Alarm type 5 or a URL ending in ".mp4" means video: type 2 with "a.jpg" shows a picture,
        // while type 2 with "a.mp4" plays a video.
        boolean video = type == 5 || url.endsWith(".mp4");
        // With no URL both media views are hidden, and the early return below skips loading.
        imageView.setVisibility(!url.isEmpty() && !video ? View.VISIBLE : View.GONE);
        videoView.setVisibility(!url.isEmpty() && video ? View.VISIBLE : View.GONE);
        if (url.isEmpty()) {
            return;
        }
        if (video) {
            // The video plays at once, with the standard play controls attached.
            videoView.setMediaController(new MediaController(this));
            videoView.setVideoURI(Uri.parse(url));
            videoView.start();
        } else {
            // Picasso fetches the picture off the UI thread and puts it into the view when it
            // arrives.
            Picasso.with(this).load(url).into(imageView);
        }
    }
}
