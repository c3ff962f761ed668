/*
 * Checks MediaUtils' header recognisers and its GPS record parser on hand-built records, with and
 * without the 4-byte ISPG tag, and pins the bit layout of the packed last word.
 */
package com.media.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class MediaUtilsTest {

    /**
     * Builds a record: an optional ISPG tag, then little-endian ints for time, latitude and
     * longitude in millionths of a degree, then the packed word; 20 bytes when tagged, 16 without.
     */
    private static byte[] record(boolean ispg, int word) {
        ByteBuffer bb = ByteBuffer.allocate(ispg ? 20 : 16).order(ByteOrder.LITTLE_ENDIAN);
        if (ispg) {
            bb.put(new byte[] {'I', 'S', 'P', 'G'});
        }
        return bb.putInt(1700000000).putInt(22541234).putInt(-114051000).putInt(word).array();
    }

    @Test
    public void recognisesMediaHeaders() {
        // A start code before an H.264 IDR slice, an MPEG-4 VOP start code, a JPEG SOI marker and
        // a transport-stream sync byte must pass; a start code ending 0xB3 must not.
        assertTrue(MediaUtils.isKnownMediaHeader(new byte[] {0, 0, 0, 1, 0x65}));
        assertTrue(MediaUtils.isKnownMediaHeader(new byte[] {0, 0, 1, (byte) 0xB6}));
        assertTrue(MediaUtils.isKnownMediaHeader(new byte[] {(byte) 0xFF, (byte) 0xD8, 0, 0}));
        assertTrue(MediaUtils.isKnownMediaHeader(new byte[] {0x47, 0, 0, 0}));
        assertFalse(MediaUtils.isKnownMediaHeader(new byte[] {'I', 'S', 'P', 'G'}));
        assertFalse(MediaUtils.isKnownMediaHeader(new byte[] {0, 0, 1, (byte) 0xB3}));
        assertTrue(MediaUtils.isIspgHeader(record(true, 0)));
        assertFalse(MediaUtils.isIspgHeader(record(false, 0)));
    }

    @Test
    public void parsesAGpsRecordInBothLayouts() {
        // Converted coordinates: mode in the top two bits, then a signed 14-bit altitude.
        GpsData gps = MediaUtils.parseHeader(record(true, GpsData.MODE_2D << 30 | (-12 & 0x3FFF) << 16 | 270 << 7 | 55));
        assertEquals(1700000000, gps.time);
        assertEquals(22.541234, gps.latitude, 1e-9);
        assertEquals(-114.051, gps.longitude, 1e-9);
        assertEquals(GpsData.MODE_2D, gps.satellites);
        // -12 is packed as 0x3FF4, so the parser must sign-extend bit 13 to get -12 back.
        assertEquals(-12, gps.altitude);
        assertEquals(270, gps.angle);
        assertEquals(55, gps.speed);

        // Raw GPS: both top bits set; no 4-byte tag before the record.
        gps = MediaUtils.parseHeader(record(false, 0xC0000000 | 100 << 16 | 359 << 7 | 127));
        assertEquals(22.541234, gps.latitude, 1e-9);
        assertEquals(GpsData.MODE_NONE, gps.satellites);
        assertEquals(100, gps.altitude);
        assertEquals(359, gps.angle);
        // Speed is the low 7 bits, so 127 fills the field.
        assertEquals(127, gps.speed);
    }
}
