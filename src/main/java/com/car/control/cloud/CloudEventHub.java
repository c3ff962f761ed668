package com.car.control.cloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import android.util.Log;

import com.car.cloud.AlarmMessage;
import com.car.cloud.CloudMessage;
import com.car.cloud.CloudNotice;

/**
 * Unread notices of new cloud messages, kept per category: 1 monitor (alarms), 2 chat (text),
 * 4 system (system and forum). Listeners hear of changes on the thread that made them.
 */
public class CloudEventHub {
	public static final int NOTICE_MONITOR = 1;
	public static final int NOTICE_CHAT = 2;
	public static final int NOTICE_SYSTEM = 4;

	private static final CloudEventHub instance = new CloudEventHub();
	private final Map<Integer, List<CloudNotice>> noticeMap = new HashMap<Integer, List<CloudNotice>>();
	private final CopyOnWriteArrayList<CloudHubListener> listeners = new CopyOnWriteArrayList<CloudHubListener>();

	public static class CloudHubListener {
		public void onMonitorChanged() {}
		public void onChatChanged() {}
		public void onMenuChanged() {}
		public void onDataChanged() {}
	}

	public static CloudEventHub getInstance() {
		return instance;
	}

	public void addListener(CloudHubListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(CloudHubListener listener) {
		listeners.remove(listener);
	}

	public Map<Integer, List<CloudNotice>> getNoticeMap() {
		return noticeMap;
	}

	/** Adds a notice for a new message under its category and returns it. */
	public CloudNotice notifyMessage(AlarmMessage msg) {
		int category = msg.type.equals("alarm") ? NOTICE_MONITOR : msg.type.equals("text") ? NOTICE_CHAT : NOTICE_SYSTEM;
		CloudNotice notice = new CloudNotice(category, msg);
		synchronized (noticeMap) {
			List<CloudNotice> list = noticeMap.get(category);
			if (list == null) {
				list = new CopyOnWriteArrayList<CloudNotice>();
				noticeMap.put(category, list);
			}
			// The server pushes a message again until it is acknowledged; it counts once.
			for (CloudNotice n : list) {
				if (n.message.index == msg.index && n.sn.equals(notice.sn)) {
					return n;
				}
			}
			list.add(notice);
		}
		fireChanged(category);
		return notice;
	}

	/** Unread while the alarm still has a monitor notice. */
	public boolean isAlarmNew(CloudMessage.AlarmMessage alarm) {
		List<CloudNotice> list = noticeMap.get(NOTICE_MONITOR);
		if (list != null) {
			for (CloudNotice n : list) {
				if (n.message.index == alarm.index && n.sn.equals(alarm.sn)) return true;
			}
		}
		return false;
	}

	/** Drops the notices of a device that is no longer bonded. */
	public void removeDevice(String sn) {
		ArrayList<Integer> changed = new ArrayList<Integer>();
		synchronized (noticeMap) {
			for (Map.Entry<Integer, List<CloudNotice>> e : noticeMap.entrySet()) {
				if (e.getValue().removeIf(n -> n.sn.equals(sn))) changed.add(e.getKey());
			}
		}
		Log.d("CarSvc_CloudEventHub", "removeDevice " + sn + " changed=" + changed);
		for (int category : changed) fireChanged(category);
	}

	/** Marks a category's notices read: all of them, or those of one device when sn is given. */
	public void clearNotices(int category, String sn) {
		boolean changed;
		synchronized (noticeMap) {
			List<CloudNotice> list = noticeMap.get(category);
			changed = list != null && list.removeIf(n -> sn == null || n.sn.equals(sn));
		}
		if (changed) fireChanged(category);
	}

	private void fireChanged(int category) {
		for (CloudHubListener l : listeners) {
			if (category == NOTICE_MONITOR) l.onMonitorChanged();
			else if (category == NOTICE_CHAT) l.onChatChanged();
			else l.onMenuChanged();
			l.onDataChanged();
		}
	}
}
