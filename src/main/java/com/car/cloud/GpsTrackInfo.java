package com.car.cloud;

import org.json.JSONObject;

/**
 * The cloud's description of one day's track: the device, the day and where its data was served.
 */
public class GpsTrackInfo {
	public String sn;
	public String day;
	public String url;

	/** null when the reply names no device or no day. */
	public static GpsTrackInfo fromJson(JSONObject object) {
		if (object == null || object.optString("sn").isEmpty() || object.optString("day").isEmpty()) {
			return null;
		}
		GpsTrackInfo info = new GpsTrackInfo();
		info.sn = object.optString("sn");
		info.day = object.optString("day");
		info.url = object.optString("url");
		return info;
	}

	@Override
	public String toString() {
		return "GpsTrackInfo[sn=" + sn + ",day=" + day + ",url=" + url + "]";
	}
}
