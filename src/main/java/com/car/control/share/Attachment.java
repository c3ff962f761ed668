/*
 * Holds one attachment's size, dimensions, type, duration and URL, filled by fromJson from a
 * JSONObject; absent keys become 0 or an empty string, and any exception, such as a null object,
 * is logged and yields null.
 */
package com.car.control.share;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

// 附件对象
public final class Attachment implements Serializable {
	public int size;
	public int width;
	public int height;
	public int type;
	public int duration;
	public String url;
	
	public static Attachment fromJson(JSONObject object) {
		Attachment attach = null;
		try {
			attach = new Attachment();
			attach.size = object.optInt("size");
			attach.type = object.optInt("type");
			attach.width = object.optInt("width");
			attach.height = object.optInt("height");
			attach.duration = object.optInt("duration");
			attach.url = object.optString("url");
		} catch (Exception e) {
			Log.e("Attachment", "fromJson exception:", e);
			return null;
		}
		return attach;
	}
}
