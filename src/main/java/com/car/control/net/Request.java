/*
 * Reads one message: a block of "key:value" lines, each ended by LF and the block ended by an
 * empty line. parse collects lines from readLine into a HashMap; readLine fills the caller's byte
 * buffer, so one buffer is reused for every message.
 */
package com.car.control.net;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class Request {
    int headerCount = 0;
    Map<String, String> headers = new HashMap<String, String>();
    
    public String getHeader(String key, String defaultValue) {
        final String value = headers.get(key);
        // A missing key gives the default; NetClient passes an empty string and tests length to
        // detect absent headers.
        return value == null ? defaultValue : value;
    }
    
    /**
     * Follows HashMap order, so lines come out in no fixed order.
     */
    public String toString() {
        final StringBuffer sb = new StringBuffer(256);
        Iterator<Map.Entry<String, String>> iter = headers.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            sb.append(entry.getKey()).append(":").append(entry.getValue());
            sb.append("\n");
        }
        return sb.toString();
    }
    
    static Request parse(InputStream input, byte[] buffer) throws IOException {
        Request inst = new Request();
        Map<String, String> headers = inst.headers;
        for (;;) {
            final String line = readLine(input, buffer);
            if (line.equals("")) break;
            // Splits on the first colon only: "TIPS:a:b" gives key TIPS and value "a:b"; a line
            // with no colon throws, and a repeated key keeps its last value.
            final String[] splits = line.split(":", 2);
            if (splits.length != 2) {
                throw new RuntimeException("Bad header line:" + line);
            }
            Log.d("NetRequest", splits[0] + "=" + splits[1]);
            headers.put(splits[0], splits[1]);
        }
        return inst;
    }
    
    final static String readLine(InputStream input, byte[] buffer) throws IOException {
        try {
            int pos = 0;
            for (;;) {
                int b = input.read();
                // Only LF ends a line, so a CR before it stays in the text; end of stream throws
                // even mid-line.
                if (b == -1 || b == 10) {
                    if (b == -1) {
                    	Log.d("NetRequest", "throw exception");
                    	throw new IOException("socket error");
                    }
                    break;
                }
                buffer[pos++] = (byte) b;
            }
            return new String(buffer, 0, pos, "UTF-8");
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.w("NetRequest", "Header length is too large:" + e + "\r\n" + new String(buffer, 0, buffer.length, "UTF-8"));
            throw e;
        }
    }
}
