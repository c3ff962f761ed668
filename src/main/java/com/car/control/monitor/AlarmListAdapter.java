/*
 * Backs a list of alarm messages: each row shows the alarm's text, in bold while the cloud event
 * hub reports it as new, over its time. A separate set holds the checked alarm objects. Select
 * mode only decides whether checked rows get a grey background, so checks survive leaving and
 * re-entering select mode. deleteSelected drops the checked alarms from the list it was given and
 * asks the cloud client to delete each one by id. The list passed in is kept as the same object,
 * so addItem and outside changes show once notifyDataSetChanged runs.
 */
package com.car.control.monitor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.car.cloud.CloudClient;
import com.car.cloud.CloudMessage;
import com.car.control.R;
import com.car.control.cloud.CloudEventHub;
import com.car.control.cloud.CloudManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * The alarms of the current device, newest first; unread ones in bold. In select mode a tap
 * checks a row and the checked rows can be deleted.
 */
public class AlarmListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<CloudMessage.AlarmMessage> items;
    /**
     * Checked alarms are kept by object rather than by position, so inserting a row with addItem
     * does not shift which rows are checked; lookups rely on AlarmMessage's equals and hashCode.
     */
    private final Set<CloudMessage.AlarmMessage> checked = new HashSet<CloudMessage.AlarmMessage>();
    private boolean selectMode;

    public AlarmListAdapter(Context context, ArrayList<CloudMessage.AlarmMessage> items) {
        this.context = context;
        this.items = items;
    }

    /** The text an alarm shows: its type's name, else the "text" of its content. */
    public static String getAlarmText(Context context, CloudMessage.AlarmMessage alarm) {
        JSONObject content;
        // Content that does not parse as a JSON object is shown as raw text.
        try {
            content = new JSONObject(alarm.content);
        } catch (Exception e) {
            return alarm.content;
        }
        // A missing or non-numeric alarmType gives -1 and falls to the default, like any other
        // unlisted type; the default returns an empty string when there is no "text" key.
        switch (content.optInt("alarmType", -1)) {
        case 0:
            return context.getString(R.string.start_alarm);
        case 1:
            return context.getString(R.string.shake_alarm);
        case 4:
            return context.getString(R.string.image_alarm);
        case 5:
            return context.getString(R.string.video_alarm);
        default:
            return content.optString("text");
        }
    }

    public List<CloudMessage.AlarmMessage> getItems() {
        return items;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        notifyDataSetChanged();
    }

    public void toggleItem(int position) {
        setItemChecked(position, !checked.contains(items.get(position)));
    }

    public void setItemChecked(int position, boolean check) {
        if (check) {
            checked.add(items.get(position));
        } else {
            checked.remove(items.get(position));
        }
        notifyDataSetChanged();
    }

    public void setAllChecked(boolean check) {
        // Clearing first means false empties the set and true leaves exactly the current items
        // checked, dropping entries for alarms no longer in the list.
        checked.clear();
        if (check) {
            checked.addAll(items);
        }
        notifyDataSetChanged();
    }

    public boolean isAllSelected() {
        // An empty list never counts as all selected, though containsAll of an empty list would be
        // true.
        return !items.isEmpty() && checked.containsAll(items);
    }

    /** Removes the checked alarms from the list and from the local store. */
    public void deleteSelected() {
        // Without a cloud client the checked alarms still leave the list but are not deleted from
        // the store.
        CloudClient client = CloudManager.getCloudClient();
        for (Iterator<CloudMessage.AlarmMessage> it = items.iterator(); it.hasNext();) {
            CloudMessage.AlarmMessage alarm = it.next();
            if (checked.contains(alarm)) {
                // Removing through the iterator avoids the ConcurrentModificationException that
                // items.remove would raise in the middle of the loop.
                it.remove();
                if (client != null) {
                    client.deleteMessage(alarm.id);
                }
            }
        }
        // Every checked alarm has just been removed, so the set is emptied.
        checked.clear();
        notifyDataSetChanged();
    }

    public void addItem(int position, CloudMessage.AlarmMessage alarm) {
        // Does not call notifyDataSetChanged; the caller has to, for the new row to show.
        items.add(position, alarm);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The alarm's id serves as the row id, so it follows the alarm when rows are inserted or
        // removed.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // Rows use the platform two-line item layout: text1 holds the alarm text and text2 the
            // time.
            row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        CloudMessage.AlarmMessage alarm = items.get(position);
        TextView text = (TextView) row.findViewById(android.R.id.text1);
        text.setText(getAlarmText(context, alarm));
        // alarm.time is in seconds and is multiplied by 1000 below because DateFormat takes
        // milliseconds.
        text.setTypeface(null, CloudEventHub.getInstance().isAlarmNew(alarm) ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) row.findViewById(android.R.id.text2)).setText(
                DateFormat.format("yyyy-MM-dd HH:mm:ss", alarm.time * 1000L));
        // Recycled rows keep their old background, so unchecked rows are set to TRANSPARENT
        // explicitly; outside select mode no row is grey even if it is still checked.
        row.setBackgroundColor(selectMode && checked.contains(alarm) ? Color.LTGRAY : Color.TRANSPARENT);
        return row;
    }
}
