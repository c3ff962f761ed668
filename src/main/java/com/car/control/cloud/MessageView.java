/*
 * Shows the chat with the current device and lets the user send it text. Messages come from three
 * places: loadMessages refills the list from the cloud client's text alarms, addMessage appends
 * one that arrived, and sendText appends one the user wrote. The adapter reads the shared list
 * directly, so every change to it is followed by notifyDataSetChanged. An empty unionid means no
 * one is signed in; it blocks loading, adding and sending. Each time the view is shown, the list
 * is reloaded and the device's chat notices are cleared.
 */
package com.car.control.cloud;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.car.cloud.AlarmMessage;
import com.car.cloud.CloudClient;
import com.car.cloud.CloudMessage;
import com.car.cloud.WebSocketUtil;
import com.car.control.R;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * The chat with the current device: its text messages, newest last, and a line to send one.
 * Showing the page reads the device's chat notices.
 */
public class MessageView extends BaseCloudView {
    /**
     * Owned by this view and read by the adapter on every draw; sent messages go in here before
     * the server replies, and the reply changes them in place.
     */
    private final ArrayList<CloudMessage.AlarmMessage> messages = new ArrayList<CloudMessage.AlarmMessage>();
    private final MessageAdapter adapter = new MessageAdapter();
    private ListView listView;
    private EditText input;
    /**
     * Starts as the signed-in user's id; setUnionid replaces it, and "" stands for signed out.
     */
    private String unionid;

    public MessageView(Context context) {
        super(context);
        unionid = CloudManager.getUserInfo().unionid;
        initViews();
    }

    private void initViews() {
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(getContext());
        // Stacking from the bottom and always scrolling as a transcript keep the latest row in
        // view as rows are added.
        listView.setStackFromBottom(true);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setAdapter(adapter);
        // A height of 0 with weight 1 gives the list all the space the input bar leaves free.
        content.addView(listView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bar = new LinearLayout(getContext());
        input = new EditText(getContext());
        input.setHint(R.string.hint_send_video);
        bar.addView(input, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(getContext());
        send.setText(R.string.message_send);
        send.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
        bar.addView(send);
        content.addView(bar);
        addView(content);
    }

    /** The signed-in user; "" after a logout empties the chat. */
    public void setUnionid(String unionid) {
        this.unionid = unionid;
        // The reload empties the list after a logout, because loadMessages loads nothing while
        // unionid is "".
        loadMessages();
    }

    /** A text that arrived; shown when it belongs to the current device's chat. */
    public void addMessage(AlarmMessage msg) {
        // Drops the message while signed out or when it belongs to a device other than the current
        // one.
        if (unionid.isEmpty() || !msg.sn.equals(CloudManager.getCurrentSn())) {
            return;
        }
        // A linear scan by id, so a message delivered twice shows only once.
        for (CloudMessage.AlarmMessage m : messages) {
            if (m.id == msg.id) {
                return;
            }
        }
        messages.add(msg);
        adapter.notifyDataSetChanged();
        // Notices are cleared only while the page is on show; otherwise they wait, and the next
        // setVisibility(VISIBLE) clears them through loadMessages.
        if (getVisibility() == VISIBLE) {
            CloudEventHub.getInstance().clearNotices(CloudEventHub.NOTICE_CHAT, msg.sn);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // The super call comes first so that the visibility check inside loadMessages already sees
        // VISIBLE and clears the notices.
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            loadMessages();
        }
    }

    private void loadMessages() {
        // Clearing first means that with no client, no user or no current device the list ends up
        // empty.
        messages.clear();
        CloudClient client = CloudManager.getCloudClient();
        String sn = CloudManager.getCurrentSn();
        if (client != null && !unionid.isEmpty() && !sn.isEmpty()) {
            // Asks for up to 100 "text" alarms of the device (the -1 is passed as it is), then
            // reverses them so the rows run in the opposite order to the query's result.
            messages.addAll(client.queryAlarms(sn, -1, 100, "text"));
            Collections.reverse(messages);
            if (getVisibility() == VISIBLE) {
                CloudEventHub.getInstance().clearNotices(CloudEventHub.NOTICE_CHAT, sn);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void sendText() {
        String text = input.getText().toString().trim();
        // A message of only blanks is not sent.
        if (text.isEmpty()) {
            return;
        }
        if (unionid.isEmpty() || CloudManager.getCloudClient() == null) {
            Toast.makeText(getContext(), R.string.msg_operation_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        String sn = CloudManager.getCurrentSn();
        if (sn.isEmpty()) {
            Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found, Toast.LENGTH_SHORT).show();
            return;
        }
        // Both the recipient and the owning device are the current serial number, so addMessage's
        // device check would accept an echo of this message, and its id check would keep it from
        // showing twice.
        final AlarmMessage msg = new AlarmMessage();
        msg.type = "text";
        msg.to = sn;
        msg.sn = sn;
        msg.content = text;
        msg.persist = 1;
        WebSocketUtil.getInstance().sendMsg(msg, new WebSocketUtil.ReplyCallback() {
            @Override
            public void onReply(int errCode, JSONObject object, byte[] data) {
                // The state becomes 0 only when the reply holds ret 0; a null reply or any other
                // ret gives -1, which the row shows as a failed send.
                msg.state = object != null && object.optInt("ret", -1) == 0 ? 0 : -1;
                adapter.notifyDataSetChanged();
            }
        });
        // The input is cleared and the message shown at once, without waiting for the reply;
        // onReply later updates the same object.
        input.setText("");
        messages.add(msg);
        adapter.notifyDataSetChanged();
    }

    private class MessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return messages.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                // A recycled row is reused; a new one is inflated only when there is none.
                row = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            CloudMessage.AlarmMessage msg = messages.get(position);
            CloudClient client = CloudManager.getCloudClient();
            // A message counts as the user's own when its sender equals the client's self id; with
            // no client, every message is drawn as the other side's.
            boolean mine = client != null && msg.from.equals(client.getSelfId());
            TextView text = (TextView) row.findViewById(android.R.id.text1);
            TextView info = (TextView) row.findViewById(android.R.id.text2);
            text.setText(msg.content);
            // State 1 shows the sending text, -1 the failure text, and any other value nothing.
            String state = msg.state == 1 ? getContext().getString(R.string.message_sending)
                    : msg.state == -1 ? getContext().getString(R.string.message_send_failed) : "";
            // The time is in seconds and DateFormat wants milliseconds, so 90 becomes 90000.
            info.setText(DateFormat.format("MM-dd HH:mm", msg.time * 1000L) + " " + state);
            text.setGravity(mine ? Gravity.END : Gravity.START);
            info.setGravity(mine ? Gravity.END : Gravity.START);
            return row;
        }
    }
}
