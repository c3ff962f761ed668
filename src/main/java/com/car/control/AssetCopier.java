/*
 * Copies the bundled "sound" asset files into a sound directory under Storage.rootPath on a
 * background thread, and exposes that directory's path. init builds the single instance. Its
 * constructor starts the copy only when the "key_asset_copy" default preference is false or
 * absent. getSoundPath reads that instance, so init must run first.
 */
package com.car.control;

import android.content.Context;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetCopier {
	private static AssetCopier instance;
	private Context context;
	public static void init(Context context) {
		instance = new AssetCopier(context);
	}

	public static String getSoundPath() {
		return instance.soundDir(instance.context, "sound").getAbsolutePath();
	}

	private AssetCopier(Context context) {
		this.context = context;
		boolean assetsCopied = PreferenceManager.getDefaultSharedPreferences(
				this.context).getBoolean("key_asset_copy", false);
		if (!assetsCopied) {
			copyAssets();
		}
	}

	private void copyAssets() {
		// Runs off the caller's thread, so init returns before copying finishes, and getSoundPath
		// can name a directory that is still being filled.
		new Thread() {
			@Override
			public void run() {
				File soundDir = soundDir(context, "sound");
				if (!soundDir.exists()) {
					soundDir.mkdirs();
				}
				AssetManager assetManager = context.getAssets();
				String[] files = null;
				boolean copySuc = true;
				try {
					files = assetManager.list("sound");
					for (String filename : files) {
						File file = new File(soundDir, filename);
						// Assets already present are skipped, so a rerun only fills in the missing
						// files.
						if (file.exists())
							continue;
						// Copy to a temporary file first, then rename on success
						File tmpFile = new File(soundDir, filename + ".tmp");
						InputStream is = assetManager.open("sound"
								+ File.separator + filename);
						FileOutputStream fos;
						try {
							// Closes the asset stream before rethrowing, because copyStream never
							// receives it to close; the outer catch then ends the whole loop.
							fos = new FileOutputStream(tmpFile);
						} catch (IOException e) {
							is.close();
							throw e;
						}
						boolean success = copyStream(is, fos);
						if (success) {
							tmpFile.renameTo(file);
						} else {
							copySuc = false;
						}
						// A successful rename leaves no temp file; this removes it when the copy
						// or the rename failed, so no partial file remains.
						if (tmpFile.exists()) {
							tmpFile.delete();
						}
					}
				} catch (IOException e) {
					Log.e("CarSvc_AssetCopyer", "IOException" + e);
					copySuc = false;
				}
			}
		}.start();
	}

	private File soundDir(Context context, String type) {
		return new File(Storage.rootPath + File.separator + type);
	}

	/**
	 * Streams in 1024-byte chunks and closes both streams in every case; returns false for a null
	 * argument or any read or write exception.
	 */
	private boolean copyStream(InputStream is, OutputStream os) {
		if (is == null || os == null)
			return false;
		boolean copySuc = true;

		byte[] buff = new byte[1024];
		int len = 0;
		try {
			while ((len = is.read(buff)) != -1) {
				os.write(buff, 0, len);
			}
		} catch (Exception e) {
			copySuc = false;
			Log.i("CarSvc_AssetCopyer", "Exception:" + e);
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return copySuc;
	}
}
