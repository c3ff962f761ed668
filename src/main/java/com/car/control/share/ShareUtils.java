package com.car.control.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.car.common.util.FileTypes;
import com.car.control.R;
import com.car.control.wxapi.WXManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Sends files from the phone on: to a car life post, to WeChat, or to another app.
 */
public class ShareUtils {
	private static final String TAG = "CarSvc_ShareUtils";
	private static final String FILE_AUTHORITY = "com.car.control.fileprovider";
	private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";
	
	/** Opens a photo post with the photos among files; a post takes photos only. */
	public static void shareViaCarlife(Context context, ArrayList<File> files, String type) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (File file : files) {
			if (FileTypes.getFileType(file.getName()) == FileTypes.FILE_TYPE_IMAGE) {
				uris.add(Uri.fromFile(file));
			}
		}
		if (uris.isEmpty()) {
			Toast.makeText(context, R.string.msg_input_photo_limit, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(context, SendPhotoActivity.class);
		putStreams(intent, uris);
		intent.setType(FileTypes.getType(FileTypes.FILE_TYPE_IMAGE));
		context.startActivity(intent);
	}
	
	/** Sends each file to a WeChat chat: photos as photos, anything else as a file. */
	public static void shareToFriend(Context context, ArrayList<File> files, String type) {
		for (File file : files) {
			if (FileTypes.getFileType(file.getName()) == FileTypes.FILE_TYPE_IMAGE) {
				WXManager.getInstance().shareImage(false, file.getPath());
			} else {
				WXManager.getInstance().shareFile(file.getPath(), file.getName());
			}
		}
	}
	
	/** Posts the photos among files to WeChat moments. */
	public static void shareToFriends(Context context, ArrayList<File> files, String type) {
		for (File file : files) {
			if (FileTypes.getFileType(file.getName()) == FileTypes.FILE_TYPE_IMAGE) {
				WXManager.getInstance().shareImage(true, file.getPath());
			}
		}
	}
	
	/**
	 * Sends files to the app packageName, or through the system chooser when it is null or not
	 * installed.
	 */
	public static void shareToApp(Context context, String packageName, ArrayList<File> files, String type) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (File file : files) {
			uris.add(FileProvider.getUriForFile(context, FILE_AUTHORITY, file));
		}
		Intent intent = new Intent();
		putStreams(intent, uris);
		intent.setType(type);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (packageName != null) {
			intent.setPackage(packageName);
			try {
				context.startActivity(intent);
				return;
			} catch (ActivityNotFoundException e) {
				Log.w(TAG, packageName + " is not installed");
				intent.setPackage(null);
			}
		}
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.post_image_video_share)));
	}
	
	/** One stream goes with ACTION_SEND, more with ACTION_SEND_MULTIPLE. */
	private static void putStreams(Intent intent, ArrayList<Uri> uris) {
		if (uris.size() == 1) {
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		} else {
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
	}

	public static void shareToYoutube(Context context, ArrayList<File> files, String type) {
		shareToApp(context, YOUTUBE_PACKAGE, files, type);
	}
}
