/*
 * Parses one bond entry from cloud JSON; a missing uid becomes an empty string and missing numbers
 * become zero.
 */
package com.car.cloud;

import org.json.JSONObject;

public class BondRecord {
	public String uid = "";
	public int status;   // 0 bonded, 1 newly accepted
	public long time;

	public static BondRecord parse(JSONObject object) {
		BondRecord record = new BondRecord();
		record.uid = object.optString("uid");
		record.status = object.optInt("status");
		record.time = object.optLong("time");
		return record;
	}
}
