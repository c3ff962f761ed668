/*
 * Follows the phone's GNSS status and keeps a snapshot of the GPS and BeiDou satellites in view,
 * each with its signal strength and a bar colour, plus the set of ids the fix uses. start
 * registers the callback on the main looper. Each update then replaces both snapshots and calls
 * the listener on the main thread; stop unregisters it. Satellites of other constellations are
 * dropped. BeiDou ids are offset so they share one numbering with GPS ids.
 */
package com.car.control.remotetest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.car.control.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The phone's GNSS status: the GPS and BeiDou satellites in view and which of them the fix uses.
 */
public class SatelliteInfoManager {
    private static final String TAG = "Car_SatelliteInfo";
    /**
     * Added to each BeiDou svid, so BeiDou 5 becomes 205 and cannot collide with a GPS id.
     */
    private static final int BEIDOU_SVID_BASE = 200;

    public interface Listener {
        void onSatellitesChanged();
    }

    private final Context context;
    private final Listener listener;
    private List<SatelliteEntry> satellites = new ArrayList<SatelliteEntry>();
    private Set<Integer> usedInFix = new HashSet<Integer>();

    private final GnssStatus.Callback callback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            // Fresh collections are built and then swapped in, so a caller holding the previous
            // list never sees it change.
            List<SatelliteEntry> entries = new ArrayList<SatelliteEntry>();
            Set<Integer> used = new HashSet<Integer>();
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                int svid = status.getSvid(i);
                int color;
                if (status.getConstellationType(i) == GnssStatus.CONSTELLATION_GPS) {
                    color = context.getResources().getColor(R.color.bar_green);
                } else if (status.getConstellationType(i) == GnssStatus.CONSTELLATION_BEIDOU) {
                    svid += BEIDOU_SVID_BASE;
                    color = context.getResources().getColor(R.color.bar_red);
                } else {
                    // Other constellations are skipped: neither listed nor counted as used in the
                    // fix.
                    continue;
                }
                entries.add(new SatelliteEntry(svid, status.getCn0DbHz(i), color));
                if (status.usedInFix(i)) {
                    // Stores the offset svid, matching the ids in entries and the ids isUsedInFix
                    // is asked about.
                    used.add(svid);
                }
            }
            satellites = entries;
            usedInFix = used;
            listener.onSatellitesChanged();
        }
    };

    public SatelliteInfoManager(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    @SuppressLint("MissingPermission")
    public void start() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // A handler on the main looper makes the callback, and so the listener, run on the
            // main thread.
            lm.registerGnssStatusCallback(callback, new Handler(Looper.getMainLooper()));
        } catch (SecurityException e) {
            // Without location permission no updates arrive and both snapshots stay empty.
            Log.w(TAG, "no location permission", e);
        }
    }

    public void stop() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        lm.unregisterGnssStatusCallback(callback);
    }

    public List<SatelliteEntry> getSatellites() {
        return satellites;
    }

    /** Whether the fix uses satellite svid; -1 asks whether there is a fix at all. */
    public boolean isUsedInFix(int svid) {
        // The set is empty when the fix uses no satellite, so -1 tells whether any fix exists.
        return svid == -1 ? !usedInFix.isEmpty() : usedInFix.contains(svid);
    }
}
