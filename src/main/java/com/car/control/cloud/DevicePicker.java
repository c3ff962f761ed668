package com.car.control.cloud;

import java.util.ArrayList;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.car.cloud.CloudClient;
import com.car.cloud.DeviceInfo;
import com.car.control.R;

/**
 * Dialogs for choosing the current device and for short lists, and hints at menu items.
 */
public class DevicePicker {

	public interface DeviceSelectListener {
		void onDeviceSelected(DeviceItem item);
	}

	/**
	 * Lists the bonded devices under their user-given names with the current one checked; mode 1
	 * also shows whether each is online. A pick makes that device current, then tells the
	 * listener, if any.
	 */
	public static void showDevicePicker(Context context, int mode, final DeviceSelectListener listener) {
		final CloudClient client = CloudManager.getCloudClient();
		if (client == null) {
			return;
		}
		final ArrayList<DeviceInfo> devices = client.getDeviceInfoList();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		DeviceInfo current = client.getCurrentDevice();
		final ArrayList<DeviceItem> items = new ArrayList<DeviceItem>();
		String[] labels = new String[devices.size()];
		int checked = -1;
		for (int i = 0; i < devices.size(); i++) {
			DeviceInfo d = devices.get(i);
			DeviceItem item = new DeviceItem(prefs.getString(d.sn, ""), d.sn);
			item.setOnlineStatus(d.online);
			items.add(item);
			labels[i] = item.getName();
			if (mode == 1) {
				labels[i] += context.getString(d.online == 0 ? R.string.setting_cloud_offline
						: d.online == 1 ? R.string.setting_cloud_online : R.string.setting_cloud_standby);
			}
			if (current != null && current.sn.equals(d.sn)) {
				checked = i;
			}
		}
		new AlertDialog.Builder(context)
				.setTitle(R.string.menu_device)
				.setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						client.selectDevice(devices.get(which));
						if (listener != null) {
							listener.onDeviceSelected(items.get(which));
						}
					}
				}).show();
	}

	/** Shows the menu item's title next to it, to draw the eye there. */
	public static void showHint(Context context, int menuItemId) {
		View anchor = context instanceof Activity ? ((Activity) context).findViewById(menuItemId) : null;
		if (anchor == null) {
			return;
		}
		// A text item shows its title as its text; an icon item has it as its description.
		CharSequence title = anchor instanceof TextView && ((TextView) anchor).length() > 0
				? ((TextView) anchor).getText() : anchor.getContentDescription();
		if (title == null) {
			return;
		}
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Toast toast = Toast.makeText(context, title, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.START, location[0], location[1] + anchor.getHeight());
		toast.show();
	}

	public static void showListDialog(Context context, String title, String[] items,
			final AdapterView.OnItemClickListener listener) {
		final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setItems(items, null).create();
		dialog.show();
		dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				listener.onItemClick(parent, view, position, id);
			}
		});
	}
}
