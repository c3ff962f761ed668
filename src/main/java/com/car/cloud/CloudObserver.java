/*
 * Lists every event the cloud layer can announce, each as a default empty method, so an
 * implementer overrides only what it needs. CloudDispatcher implements all of them and forwards
 * each call to its registered observers, which is how the events reach the main thread.
 */
package com.car.cloud;

import java.util.ArrayList;

import com.media.tool.GpsData;

/**
 * The events of the cloud connection, delivered on the main thread. Observers override the
 * ones they need.
 */
public interface CloudObserver {
	default void onConnStateChanged(int state) {}
	default void onPickup(double lng, double lat, String addr) {}
	default void onAppointment(double lng, double lat, String addr) {}
	default void onGpsIntervalChanged(int interval) {}
	default void onNotice(String content) {}
	default void onNewMessage(AlarmMessage msg) {}
	default void onBondListChanged(ArrayList<BondRecord> list) {}
	default void onBondAccepted(BondRecord record) {}
	default void onDeviceListChanged(ArrayList<DeviceInfo> list) {}
	default void onDeviceOnline(String sn, int online) {}
	default void onLogout() {}
	default void onTakePhoto(String peer, long relayId) {}
	default void onVoiceRecord(String peer, long relayId) {}
	default void onGpsListRequest(String request) {}
	default void onCameraChange(String json) {}
	/**
	 * Called with the parsed login reply; see ConnectReply for how the heartbeat interval is set.
	 */
	default void onLoginReply(ConnectReply reply) {}
	default void onUserOnline(String uid, boolean online) {}
	default void onGpsHistory(String day, int ret) {}
	default void onGpsData(String sn, GpsData data) {}
}
