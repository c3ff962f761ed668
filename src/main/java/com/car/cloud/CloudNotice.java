/*
 * Pairs a notification category with the message that raised it, copying that message's peer sn
 * and time into the notice.
 */
package com.car.cloud;

public class CloudNotice extends CloudMessage.CloudNotice {
	public final AlarmMessage message;

	public CloudNotice(int category, AlarmMessage message) {
		this.category = category;
		this.message = message;
		this.sn = message.sn;
		this.time = message.time;
	}

	@Override
	public String toString() {
		return "CloudNotice[category=" + category + ",sn=" + sn + ",index=" + message.index + "]";
	}
}
