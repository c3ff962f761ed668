package com.car.ad;

import android.net.Uri;
import android.util.Log;

import com.car.control.Storage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * One ad: `url` is where its file comes from, `filePath` where it is kept on the phone, `link`
 * where a tap leads. `prop` holds the ad's display properties as JSON; prepare() reads them.
 */
public class AdItem {
    public long adId;
    public String url;
    public String link;
    public String position;
    public long expiredTime;
    public String filePath;
    public String prop;
    public int singlePlayCount;
    public int skippable;

    static AdItem fromJson(JSONObject json, DeviceInfo deviceInfo) throws JSONException {
        AdItem item = new AdItem();
        item.adId = json.getLong("adid");
        item.url = json.getString("url");
        item.link = json.optString("link", "");
        item.position = json.optString("position", "");
        item.expiredTime = json.getLong("expiredtime");
        item.prop = json.optString("prop", "");
        item.singlePlayCount = json.optInt("singleplaycount", 0);

        // The file is kept per client, as the ads are fetched per client.
        String name = Uri.parse(item.url).getLastPathSegment();
        item.filePath = Storage.rootPath + File.separator + "ad" + File.separator
                + deviceInfo.clientId() + "_" + item.adId + "_" + (name == null ? "ad" : name);
        item.prepare();
        return item;
    }

    void prepare() {
        skippable = 0;
        if (prop == null || prop.isEmpty()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(prop);
            skippable = json.optInt("skippable", 0);
        } catch (JSONException e) {
            Log.w("CarAD_AdItem", "bad prop " + prop);
        }
    }

    @Override
    public String toString() {
        return "AdItem{adId=" + adId + ", url=" + url + ", link=" + link + ", position=" + position
                + ", expiredTime=" + expiredTime + ", filePath=" + filePath + ", prop=" + prop
                + ", singlePlayCount=" + singlePlayCount + "}";
    }
}
