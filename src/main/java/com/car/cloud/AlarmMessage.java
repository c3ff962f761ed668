/*
 * Builds a message from one cloud JSON entry. Absent keys become empty strings or zero, while an
 * absent persist becomes null.
 */
package com.car.cloud;

import org.json.JSONObject;

public class AlarmMessage extends CloudMessage.AlarmMessage {

	/**
	 * Fills a message from a msglist entry; sn becomes the party that is not selfId.
	 */
	public static AlarmMessage parse(JSONObject object, String selfId) {
		AlarmMessage msg = new AlarmMessage();
		msg.index = object.optLong("idx");
		msg.type = object.optString("msgtp");
		msg.content = object.optString("cont");
		msg.from = object.optString("from");
		msg.to = object.optString("to");
		msg.persist = object.opt("persist");
		msg.time = object.optLong("tm");
		// For selfId "u1", a message from "u1" to "d9" gives sn "d9", and one from "d9" to "u1"
		// gives the same sn.
		msg.sn = msg.from.equals(selfId) ? msg.to : msg.from;
		return msg;
	}

	@Override
	public String toString() {
		return "AlarmMessage[id=" + id + ",index=" + index + ",type=" + type + ",sn=" + sn + ",from=" + from
				+ ",to=" + to + ",state=" + state + ",time=" + time + ",content=" + content + "]";
	}
}
