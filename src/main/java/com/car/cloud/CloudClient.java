/*
 * Stores one user's cloud data in an SQLite file named after the uid. It has four tables:
 * key/values, messages, the bonded device list in server order, and bond records. Every instance
 * method is synchronized on the client, so calls from different threads run one at a time, and
 * nested calls such as getCurrentDevice reuse the same lock. The static helpers act on whichever
 * client CloudManager returns and do nothing when it returns none.
 */
package com.car.cloud;

import java.util.ArrayList;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.car.control.cloud.CloudManager;

/**
 * The signed-in user's cloud store: key/values, messages, bonded devices with the current one,
 * and (device side) bond records. Called from the socket thread and the main thread.
 */
public class CloudClient {
	private final String uid;
	private final DbHelper helper;

	private static final class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context, String name) {
			// Schema version 1; onUpgrade leaves an existing file's tables as they are.
			super(context, name, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE t_kv(f_key TEXT PRIMARY KEY, f_value TEXT)");
			// f_index is the server index, 0 when none was set; f_sn is the peer that queries
			// filter on.
			db.execSQL("CREATE TABLE t_msg(_id INTEGER PRIMARY KEY AUTOINCREMENT, f_index INTEGER, f_type TEXT, f_sn TEXT,"
					+ " f_from TEXT, f_to TEXT, f_content TEXT, f_persist TEXT, f_state INTEGER, f_time INTEGER)");
			// f_pos keeps the position a device had in the list saved last, since the primary key
			// alone gives no order.
			db.execSQL("CREATE TABLE t_device(f_sn TEXT PRIMARY KEY, f_pos INTEGER, f_name TEXT, f_iccid TEXT, f_imei TEXT,"
					+ " f_status INTEGER, f_online INTEGER, f_flags INTEGER, f_time INTEGER)");
			db.execSQL("CREATE TABLE t_bond(f_uid TEXT PRIMARY KEY, f_status INTEGER, f_time INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public CloudClient(Context context, String uid) {
		this.uid = uid;
		// A uid of "abc" opens cloud_abc.db, so each signed-in user has a separate store.
		helper = new DbHelper(context, "cloud_" + uid + ".db");
	}

	public String getSelfId() {
		return uid;
	}

	public synchronized String getValue(String key) {
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT f_value FROM t_kv WHERE f_key=?", new String[] {key});
		try {
			// null when the key was never stored.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public synchronized void putValue(String key, String value) {
		ContentValues cv = new ContentValues();
		cv.put("f_key", key);
		cv.put("f_value", value);
		// Replacing on the f_key primary key makes this an insert-or-update.
		helper.getWritableDatabase().insertWithOnConflict("t_kv", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private static ContentValues toValues(AlarmMessage msg) {
		ContentValues cv = new ContentValues();
		cv.put("f_index", msg.index);
		cv.put("f_type", msg.type);
		cv.put("f_sn", msg.sn);
		cv.put("f_from", msg.from);
		cv.put("f_to", msg.to);
		cv.put("f_content", msg.content);
		// persist is stored as its string form, so an int 0 later reads back as the String "0".
		cv.put("f_persist", String.valueOf(msg.persist));
		cv.put("f_state", msg.state);
		cv.put("f_time", msg.time);
		return cv;
	}

	/** Stores an outgoing message; returns its row id, or -1. */
	public synchronized long saveMessage(AlarmMessage msg) {
		// An outgoing message with no peer set takes its recipient as the peer, and a zero time
		// becomes now, in seconds.
		if (msg.sn.isEmpty()) msg.sn = msg.to;
		if (msg.time == 0) msg.time = System.currentTimeMillis() / 1000;
		// insert gives -1 on failure, which becomes both msg.id and the return value.
		msg.id = helper.getWritableDatabase().insert("t_msg", null, toValues(msg));
		return msg.id;
	}

	public synchronized void updateMessageState(long id, int state) {
		ContentValues cv = new ContentValues();
		cv.put("f_state", state);
		helper.getWritableDatabase().update("t_msg", cv, "_id=?", new String[] {String.valueOf(id)});
	}

	/** Stores received messages once each (by server index) and writes their local ids. */
	public synchronized void saveMessages(ArrayList<AlarmMessage> msgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		for (AlarmMessage msg : msgs) {
			// The f_index>0 test means index 0 never matches, so such messages are always
			// inserted. A stored index, say 42 at row 7, only sets msg.id to 7.
			Cursor c = db.rawQuery("SELECT _id FROM t_msg WHERE f_index=? AND f_index>0", new String[] {String.valueOf(msg.index)});
			try {
				if (c.moveToFirst()) {
					msg.id = c.getLong(0);
					continue;
				}
			} finally {
				c.close();
			}
			if (msg.time == 0) msg.time = System.currentTimeMillis() / 1000;
			msg.id = db.insert("t_msg", null, toValues(msg));
		}
	}

	/**
	 * Messages of one type for one peer, newest first; a cursor of -1 gives the newest page,
	 * otherwise only messages older than the cursor time (seconds).
	 */
	public synchronized ArrayList<CloudMessage.AlarmMessage> queryAlarms(String sn, long cursor, int count, String type) {
		ArrayList<CloudMessage.AlarmMessage> list = new ArrayList<CloudMessage.AlarmMessage>();
		// A cursor of -1 becomes Long.MAX_VALUE so that every time passes. Passing the oldest time
		// of one page returns the page before it, and _id orders messages that share a time.
		Cursor c = helper.getReadableDatabase().rawQuery(SELECT_MESSAGES + " WHERE f_sn=? AND f_type=? AND f_time<?"
				+ " ORDER BY f_time DESC, _id DESC LIMIT ?", new String[] {sn, type,
				String.valueOf(cursor == -1 ? Long.MAX_VALUE : cursor), String.valueOf(count)});
		try {
			while (c.moveToNext()) {
				list.add(readMessage(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * The column order here is the index order readMessage reads, 0 to 9.
	 */
	private static final String SELECT_MESSAGES = "SELECT _id, f_index, f_type, f_sn, f_from, f_to, f_content,"
			+ " f_persist, f_state, f_time FROM t_msg";

	private static AlarmMessage readMessage(Cursor c) {
		AlarmMessage msg = new AlarmMessage();
		msg.id = c.getLong(0);
		msg.index = c.getLong(1);
		msg.type = c.getString(2);
		msg.sn = c.getString(3);
		msg.from = c.getString(4);
		msg.to = c.getString(5);
		msg.content = c.getString(6);
		msg.persist = c.getString(7);
		msg.state = c.getInt(8);
		msg.time = c.getLong(9);
		return msg;
	}

	/** The stored message with this local id, or null. */
	public synchronized AlarmMessage getMessage(long id) {
		Cursor c = helper.getReadableDatabase().rawQuery(SELECT_MESSAGES + " WHERE _id=?",
				new String[] {String.valueOf(id)});
		try {
			return c.moveToFirst() ? readMessage(c) : null;
		} finally {
			c.close();
		}
	}

	public synchronized void deleteMessage(long id) {
		helper.getWritableDatabase().delete("t_msg", "_id=?", new String[] {String.valueOf(id)});
	}

	public synchronized ArrayList<BondRecord> getBondRecords() {
		ArrayList<BondRecord> list = new ArrayList<BondRecord>();
		// There is no ORDER BY, so rows come back in whatever order SQLite returns.
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT f_uid, f_status, f_time FROM t_bond", null);
		try {
			while (c.moveToNext()) {
				BondRecord r = new BondRecord();
				r.uid = c.getString(0);
				r.status = c.getInt(1);
				r.time = c.getLong(2);
				list.add(r);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public synchronized void saveBondRecords(ArrayList<BondRecord> records) {
		SQLiteDatabase db = helper.getWritableDatabase();
		for (BondRecord r : records) {
			ContentValues cv = new ContentValues();
			cv.put("f_uid", r.uid);
			cv.put("f_status", r.status);
			cv.put("f_time", r.time);
			// Replacing on f_uid updates a known record; uids absent from the list keep their
			// rows.
			db.insertWithOnConflict("t_bond", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/** Drops a bond locally: a user's uid on the device side, a device's sn on the user side. */
	public synchronized void removeBond(String id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// The id is tried in both tables, as it is a uid on one side and an sn on the other.
		db.delete("t_bond", "f_uid=?", new String[] {id});
		db.delete("t_device", "f_sn=?", new String[] {id});
	}

	public synchronized ArrayList<DeviceInfo> getDeviceInfoList() {
		ArrayList<DeviceInfo> list = new ArrayList<DeviceInfo>();
		// Ordered by f_pos, so the list comes back in the order saveDevices was given; bondList is
		// left empty.
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT f_sn, f_name, f_iccid, f_imei, f_status, f_online,"
				+ " f_flags, f_time FROM t_device ORDER BY f_pos", null);
		try {
			while (c.moveToNext()) {
				DeviceInfo d = new DeviceInfo();
				d.sn = c.getString(0);
				d.name = c.getString(1);
				d.iccid = c.getString(2);
				d.imei = c.getString(3);
				d.status = c.getInt(4);
				d.online = c.getInt(5);
				d.flags = c.getInt(6);
				d.time = c.getLong(7);
				list.add(d);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** Replaces the bonded device list. */
	public synchronized void saveDevices(ArrayList<DeviceInfo> devices) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// The delete and all inserts commit together. If an insert throws, endTransaction rolls
		// back and the old list stays.
		db.beginTransaction();
		try {
			db.delete("t_device", null, null);
			int pos = 0;
			for (DeviceInfo d : devices) {
				ContentValues cv = new ContentValues();
				cv.put("f_sn", d.sn);
				// pos counts from 0 in list order; a duplicate sn replaces the earlier row and
				// keeps the later position.
				cv.put("f_pos", pos++);
				cv.put("f_name", d.name);
				cv.put("f_iccid", d.iccid);
				cv.put("f_imei", d.imei);
				cv.put("f_status", d.status);
				cv.put("f_online", d.online);
				cv.put("f_flags", d.flags);
				cv.put("f_time", d.time);
				db.insertWithOnConflict("t_device", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public synchronized void setDeviceOnline(String sn, int online) {
		ContentValues cv = new ContentValues();
		cv.put("f_online", online);
		// An unknown sn updates no row.
		helper.getWritableDatabase().update("t_device", cv, "f_sn=?", new String[] {sn});
	}

	public synchronized void selectDevice(CloudMessage.DeviceInfo device) {
		putValue("current_sn", device.sn);
	}

	/** The selected device, else the first bonded one; null when none is bonded. */
	public synchronized DeviceInfo getCurrentDevice() {
		ArrayList<DeviceInfo> devices = getDeviceInfoList();
		// If the stored sn is not in the list, or none is stored, the loop finds nothing and the
		// first device is used.
		String sn = getValue("current_sn");
		for (DeviceInfo d : devices) {
			if (d.sn.equals(sn)) return d;
		}
		return devices.isEmpty() ? null : devices.get(0);
	}

	/** Fills the current device's bond list with the accounts bonded to it that this store knows. */
	public static void fetchDeviceBond(String sn) {
		CloudClient client = CloudManager.getCloudClient();
		if (client == null) return;
		DeviceInfo device = client.getCurrentDevice();
		// Does nothing when there is no current device or its sn differs; the contains test keeps
		// the uid from being added twice.
		if (device != null && device.sn.equals(sn) && !device.bondList.contains(client.uid)) {
			device.bondList.add(client.uid);
		}
	}

	/** Writes the device's sn, iccid and imei to the default preferences, off the calling thread. */
	public static void requestDeviceInfo(final String sn) {
		final CloudClient client = CloudManager.getCloudClient();
		if (client == null) return;
		// The database read runs on a new thread, and apply then writes the preferences in the
		// background. An unknown sn only logs a warning.
		new Thread("requestDeviceInfo") {
			@Override
			public void run() {
				for (DeviceInfo d : client.getDeviceInfoList()) {
					if (d.sn.equals(sn)) {
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CloudManager.getContext());
						sp.edit().putString("currentDeviceSn", d.sn).putString("currentDeviceIccid", d.iccid)
								.putString("currentDeviceImei", d.imei).apply();
						return;
					}
				}
				Log.w("Car_CloudClient", "requestDeviceInfo: no device " + sn);
			}
		}.start();
	}

	/** Deletes the user's store. */
	public synchronized void clear() {
		// Closing first releases the open connection before the file is deleted.
		helper.close();
		CloudManager.getContext().deleteDatabase(helper.getDatabaseName());
	}
}
