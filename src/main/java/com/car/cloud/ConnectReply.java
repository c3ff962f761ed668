/*
 * Holds the server's answer to a login request, parsed from JSON.
 */
package com.car.cloud;

import org.json.JSONObject;

public class ConnectReply {
	public int result;
	public long heartbeatInterval;  // ms; Integer.MAX_VALUE for a suspend reply
	public long bondListTime;

	public static ConnectReply parse(JSONObject object) {
		ConnectReply reply = new ConnectReply();
		reply.result = object.optInt("ret", -1);
		// A non-zero suspend gives Integer.MAX_VALUE. Otherwise the result is hb seconds times
		// 1000, so a missing hb gives 60000 ms.
		reply.heartbeatInterval = object.optInt("suspend") != 0 ? Integer.MAX_VALUE : object.optLong("hb", 60) * 1000;
		reply.bondListTime = object.optLong("bondtm");
		return reply;
	}

	@Override
	public String toString() {
		return "ConnectReply[result=" + result + ",heartbeat=" + heartbeatInterval + ",bondListTime=" + bondListTime + "]";
	}
}
