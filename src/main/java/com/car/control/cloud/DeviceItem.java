package com.car.control.cloud;

/**
 * A bonded device as the device lists show it.
 */
public class DeviceItem {
	private String name;
	private final String serialNumber;
	private int onlineStatus;

	public DeviceItem(String name, String serialNumber) {
		this.name = name;
		this.serialNumber = serialNumber;
	}

	/** The user-given name, else the serial number. */
	public String getName() {
		return name != null && !name.isEmpty() ? name : serialNumber;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public int getOnlineStatus() {
		return onlineStatus;
	}

	public void setOnlineStatus(int onlineStatus) {
		this.onlineStatus = onlineStatus;
	}
}
