// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.geocode.GeoCoder (the SDK is not served here). A reverse geocode
// is answered on the main thread from the point itself: an address, its city as one word, and one POI, named after the
// point's place on a 0.1-degree grid.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.Locale;

public class GeoCoder {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final ReverseGeoCodeResult result = answer(option.location);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetReverseGeoCodeResult(result);
                }
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    private static ReverseGeoCodeResult answer(LatLng p) {
        ReverseGeoCodeResult result = new ReverseGeoCodeResult();
        if (p == null || Math.abs(p.latitude) > 90 || Math.abs(p.longitude) > 180) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
            return result;
        }
        String ns = p.latitude < 0 ? "S" : "N", ew = p.longitude < 0 ? "W" : "E";
        result.addressDetail = new ReverseGeoCodeResult.AddressComponent();
        result.addressDetail.province = String.format(Locale.US, "Region %d%s %d%s",
                (int) Math.abs(p.latitude), ns, (int) Math.abs(p.longitude), ew);
        // One word, as the SDK's own city names are (e.g. 杭州市).
        result.addressDetail.city = String.format(Locale.US, "City%.1f%s%.1f%s",
                Math.abs(p.latitude), ns, Math.abs(p.longitude), ew);
        result.address = String.format(Locale.US, "%s, %s, %.5f%s %.5f%s", result.addressDetail.city,
                result.addressDetail.province, Math.abs(p.latitude), ns, Math.abs(p.longitude), ew);
        PoiInfo poi = new PoiInfo();
        poi.name = String.format(Locale.US, "Place %.4f%s %.4f%s", Math.abs(p.latitude), ns, Math.abs(p.longitude), ew);
        poi.address = result.address;
        result.poiList = new ArrayList<PoiInfo>();
        result.poiList.add(poi);
        return result;
    }
}
