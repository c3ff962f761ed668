/*
 * Fans each cloud event out to the registered observers on the main thread, so network code can
 * call it from any thread. Every CloudObserver method wraps its arguments in an Event lambda and
 * hands it to post. post queues one Runnable on the handler, so events arrive in the order they
 * were posted.
 */
package com.car.cloud;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import android.os.Handler;

import com.media.tool.GpsData;

/**
 * Posts each event to the main handler, where every observer registered at that moment gets it.
 */
class CloudDispatcher implements CloudObserver {
	private final Handler mainHandler;
	/**
	 * Copy-on-write, so registering on one thread and taking snapshots on another need no lock;
	 * addIfAbsent keeps one entry per observer.
	 */
	private final CopyOnWriteArrayList<CloudObserver> observers = new CopyOnWriteArrayList<CloudObserver>();

	/**
	 * Has a single method, so each forwarding call below can be a lambda that calls the matching
	 * observer method.
	 */
	private interface Event {
		void deliver(CloudObserver o);
	}

	CloudDispatcher(Handler mainHandler) {
		this.mainHandler = mainHandler;
	}

	void addObserver(CloudObserver observer) {
		observers.addIfAbsent(observer);
	}

	void removeObserver(CloudObserver observer) {
		observers.remove(observer);
	}

	private void post(final Event event) {
		// The snapshot is taken when the event is posted. An observer removed before the Runnable
		// runs still gets the event, and one added after does not.
		final Object[] snapshot = observers.toArray();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Object o : snapshot) {
					event.deliver((CloudObserver) o);
				}
			}
		});
	}

	/**
	 * Each handler captures its arguments as they are at call time; a list argument is passed as
	 * the same object to every observer.
	 */
	@Override public void onConnStateChanged(final int state) { post(o -> o.onConnStateChanged(state)); }
	@Override public void onPickup(final double lng, final double lat, final String addr) { post(o -> o.onPickup(lng, lat, addr)); }
	@Override public void onAppointment(final double lng, final double lat, final String addr) { post(o -> o.onAppointment(lng, lat, addr)); }
	@Override public void onGpsIntervalChanged(final int interval) { post(o -> o.onGpsIntervalChanged(interval)); }
	@Override public void onNotice(final String content) { post(o -> o.onNotice(content)); }
	@Override public void onNewMessage(final AlarmMessage msg) { post(o -> o.onNewMessage(msg)); }
	@Override public void onBondListChanged(final ArrayList<BondRecord> list) { post(o -> o.onBondListChanged(list)); }
	@Override public void onBondAccepted(final BondRecord record) { post(o -> o.onBondAccepted(record)); }
	@Override public void onDeviceListChanged(final ArrayList<DeviceInfo> list) { post(o -> o.onDeviceListChanged(list)); }
	@Override public void onDeviceOnline(final String sn, final int online) { post(o -> o.onDeviceOnline(sn, online)); }
	@Override public void onLogout() { post(o -> o.onLogout()); }
	@Override public void onTakePhoto(final String peer, final long relayId) { post(o -> o.onTakePhoto(peer, relayId)); }
	@Override public void onVoiceRecord(final String peer, final long relayId) { post(o -> o.onVoiceRecord(peer, relayId)); }
	@Override public void onGpsListRequest(final String request) { post(o -> o.onGpsListRequest(request)); }
	@Override public void onCameraChange(final String json) { post(o -> o.onCameraChange(json)); }
	@Override public void onLoginReply(final ConnectReply reply) { post(o -> o.onLoginReply(reply)); }
	@Override public void onUserOnline(final String uid, final boolean online) { post(o -> o.onUserOnline(uid, online)); }
	@Override public void onGpsHistory(final String day, final int ret) { post(o -> o.onGpsHistory(day, ret)); }
	@Override public void onGpsData(final String sn, final GpsData data) { post(o -> o.onGpsData(sn, data)); }
}
