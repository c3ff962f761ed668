/*
 * Keeps day tracks as one file per key in the app's cache folder. It tracks each file's size in an
 * access-ordered map whose first entry is evicted first. init must run before getInstance returns
 * a cache, and each init rebuilds the sizes from the folder.
 */
package com.car.cloud;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import android.content.Context;
import android.util.Log;

/**
 * Downloaded day tracks on disk, keyed by sn and day; the least recently used go first once the
 * total passes the byte limit.
 */
public class GpsDataCache {
	private static GpsDataCache instance;
	private final File dir;
	private final long limitBytes;
	private long totalBytes;
	/**
	 * Access order: get and put move a key to the end, so iteration starts at the least recently
	 * used entry.
	 */
	private final LinkedHashMap<String, Long> sizes = new LinkedHashMap<String, Long>(16, 0.75f, true);

	private GpsDataCache(File dir, long limitBytes) {
		this.dir = dir;
		this.limitBytes = limitBytes;
		dir.mkdirs();
		File[] files = dir.listFiles();
		if (files != null) {
			// Sorting by modification time restores the use order after a restart, because get
			// also touches the file's time.
			Arrays.sort(files, Comparator.comparingLong(File::lastModified));
			for (File f : files) {
				sizes.put(f.getName(), f.length());
				totalBytes += f.length();
			}
		}
	}

	public static synchronized void init(Context context, int limitBytes) {
		instance = new GpsDataCache(new File(context.getCacheDir(), "gpsdata"), limitBytes);
	}

	public static synchronized GpsDataCache getInstance() {
		return instance;
	}

	public synchronized byte[] get(String key) {
		if (sizes.get(key) == null) return null;
		File f = new File(dir, key);
		try {
			byte[] data = Files.readAllBytes(f.toPath());
			f.setLastModified(System.currentTimeMillis());
			return data;
		} catch (IOException e) {
			totalBytes -= sizes.remove(key);
			return null;
		}
	}

	public synchronized void put(String key, byte[] data) {
		// Data larger than the whole limit is not stored. Because the new entry is last and fits
		// the limit, eviction stops before reaching it.
		if (data.length > limitBytes) return;
		Long old = sizes.remove(key);
		if (old != null) totalBytes -= old;
		try (FileOutputStream out = new FileOutputStream(new File(dir, key))) {
			out.write(data);
		} catch (IOException e) {
			Log.w("Car_GpsDataCache", "put " + key, e);
			return;
		}
		sizes.put(key, (long) data.length);
		totalBytes += data.length;
		Iterator<Map.Entry<String, Long>> it = sizes.entrySet().iterator();
		while (totalBytes > limitBytes && it.hasNext()) {
			Map.Entry<String, Long> eldest = it.next();
			new File(dir, eldest.getKey()).delete();
			totalBytes -= eldest.getValue();
			it.remove();
		}
	}
}
