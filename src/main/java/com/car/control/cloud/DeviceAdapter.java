/*
 * Shows each bonded device as a checked-text row: the name followed by its online state, with a
 * check on the row whose serial matches currentSerial.
 */
package com.car.control.cloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.car.control.R;

import java.util.List;

/**
 * Rows of the bonded devices: the name with the online state, the current device checked.
 */
public class DeviceAdapter extends BaseAdapter {
    private final Context context;
    private final List<DeviceItem> items;
    /**
     * Starts empty; callers set it and then refresh the list.
     */
    private String currentSerial = "";

    public DeviceAdapter(Context context, List<DeviceItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setCurrentSerial(String serial) {
        currentSerial = serial;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView row = (CheckedTextView) convertView;
        if (row == null) {
            row = (CheckedTextView) LayoutInflater.from(context).inflate(
                    android.R.layout.simple_list_item_checked, parent, false);
        }
        DeviceItem item = items.get(position);
        // 0 shows offline, 1 shows online, and any other value shows standby.
        int state = item.getOnlineStatus();
        int stateText = state == 0 ? R.string.setting_cloud_offline
                : state == 1 ? R.string.setting_cloud_online : R.string.setting_cloud_standby;
        // The state text is appended directly to the name, with no separator added.
        row.setText(item.getName() + context.getString(stateText));
        // Exact string match, so only the device with the same serial is checked.
        row.setChecked(item.getSerialNumber().equals(currentSerial));
        return row;
    }
}
