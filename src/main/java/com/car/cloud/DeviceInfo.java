/*
 * Adds JSON parsing and a bond list to the cloud's device record; absent fields become empty
 * strings or zero.
 */
package com.car.cloud;

import java.util.ArrayList;

import org.json.JSONObject;

public class DeviceInfo extends CloudMessage.DeviceInfo {
	/**
	 * parse leaves this empty; CloudClient.fetchDeviceBond adds the signed-in uid to it, once.
	 */
	public ArrayList<String> bondList = new ArrayList<String>();

	public static DeviceInfo parse(JSONObject object) {
		DeviceInfo info = new DeviceInfo();
		info.sn = object.optString("sn");
		info.name = object.optString("name");
		info.iccid = object.optString("iccid");
		info.imei = object.optString("imei");
		info.status = object.optInt("status");
		info.online = object.optInt("online");
		info.flags = object.optInt("flags");
		info.time = object.optLong("time");
		return info;
	}

	@Override
	public String toString() {
		return "DeviceInfo[sn=" + sn + ",name=" + name + ",status=" + status + ",online=" + online + ",flags=" + flags + "]";
	}
}
