/*
 * Recognises files by their leading bytes and unpacks a little-endian GPS record. parseHeader
 * skips a four-byte prefix when isIspgHeader matches, then reads four 32-bit values into a
 * GpsData. Every method indexes the array directly, so callers must pass enough bytes: 16 after
 * any prefix.
 */
package com.media.tool;

import java.nio.ByteBuffer;

public class MediaUtils {
	private static String LOG_TAG = "MT_utils";

	public static boolean isKnownMediaHeader(byte[] bytes) {
		return (bytes[0] == 0 && bytes[1] == 0 && bytes[2] == 0 && bytes[3] == 1)
				|| (bytes[0] == 0 && bytes[1] == 0 && bytes[2] == 1 && ((bytes[3] & 0xFF) == 176 || (bytes[3] & 0xFF) == 182))
				|| ((bytes[0] & 0xFF) == 255 && (bytes[1] & 0xFF) == 216)
				|| (bytes[0] & 0xFF) == 71
				|| (bytes[0] & 0xFF) == 209 && bytes[1] == 29;
	}
	
	public static boolean isIspgHeader(byte[] bytes) {
		return bytes[0] == 73 && bytes[1] == 83
				&& bytes[2] == 80 && bytes[3] == 71;
	}

	public static GpsData parseHeader(byte[] header) {
		ByteBuffer bb;
		int offset = isIspgHeader(header)?4:0;
		bb = ByteBuffer.wrap(header, offset, header.length - offset);
		bb.order(null);// null selects little-endian
		GpsData gps = new GpsData();

		gps.time = bb.getInt();
		gps.latitude = bb.getInt() / 1e6;
		gps.longitude = bb.getInt() / 1e6;

		// Packed word: bits 31-30 hold the satellites (both set means MODE_NONE), bits 29-16 a
		// signed altitude, bits 15-7 the angle and bits 6-0 the speed; e.g. 0x40640A05 gives 1,
		// 100, 20 and 5.
		int temp = bb.getInt();
		if((temp & 0xC0000000) == 0xC0000000) {			 
			gps.satellites = GpsData.MODE_NONE;
			gps.altitude = (temp << 2 & 0xFFFF_FFFF) >> 18;
			gps.angle = (temp & 0xFF_FF) >>> 7;
			gps.speed = temp & 0x7F;
		} else {
			gps.satellites = temp >>> 30;
			gps.altitude = (temp << 2 & 0xFFFF_FFFF) >> 18;
			gps.angle = (temp & 0xFF_FF) >>> 7;
			gps.speed = temp & 0x7F;
		}

		return gps;
	}

}
