package com.car.control.cloud;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.car.cloud.CloudNotice;
import com.car.control.BaseActivity;
import com.car.control.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The system notices (key 4 of the notice map), newest first. Opening the page reads them, so
 * the notification hint goes away.
 */
public class SystemMessageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_notification);
        ArrayList<String> rows = new ArrayList<String>();
        List<CloudNotice> notices = CloudEventHub.getInstance().getNoticeMap().get(CloudEventHub.NOTICE_SYSTEM);
        if (notices != null) {
            for (CloudNotice notice : notices) {
                rows.add(0, DateFormat.format("yyyy-MM-dd HH:mm", notice.time * 1000L) + "\n" + getText(notice));
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(list);
        CloudEventHub.getInstance().clearNotices(CloudEventHub.NOTICE_SYSTEM, null);
    }

    /** A notice's text: the "text" of a JSON content, else the content itself. */
    private static String getText(CloudNotice notice) {
        try {
            return new JSONObject(notice.message.content).optString("text", notice.message.content);
        } catch (Exception e) {
            return notice.message.content;
        }
    }
}
