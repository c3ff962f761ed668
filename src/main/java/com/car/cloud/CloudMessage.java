package com.car.cloud;

/**
 * The records the cloud exchanges: messages, bonded devices and the notices raised for new
 * messages. AlarmMessage, DeviceInfo and CloudNotice in this package extend them with parsing.
 */
public class CloudMessage {

	public static class AlarmMessage {
		public long id = -1;      // local row id
		public long index;        // server message index
		public String type = "";
		public String sn = "";    // the peer: the party that is not this user
		public String from = "";
		public String to = "";
		public String content = "";
		public Object persist = 0;
		public int state;         // 1 sending, 0 sent or received, -1 failed
		public long cookie;
		public long time;         // seconds
	}

	public static class DeviceInfo {
		public String sn = "";
		public String name = "";
		public String iccid = "";
		public String imei = "";
		public int status;        // bond status, 0 bonded
		public int online;        // 0 offline, 1 online, other values standby
		public int flags;         // 1 live preview, 2 headless
		public long time;
	}

	public static class CloudNotice {
		public int category;      // 1 monitor, 2 chat, 4 system
		public String sn = "";
		public long time;
	}
}
