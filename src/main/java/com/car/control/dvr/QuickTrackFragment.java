/*
 * Shows a car's position from GPS frames on a track map inside a RelativeLayout that adds a
 * MapTrackView on top of its inflated layout. The map's pause, resume and destroy calls are posted
 * to a handler and run 500 ms later. Location tracking follows visibility: it is turned on when
 * the view becomes visible and off when it is hidden. restoreState passes a saved bundle to the
 * map view's onCreate.
 */
package com.car.control.dvr;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.model.LatLng;
import com.car.control.R;
import com.car.control.cloud.MapTrackView;
import com.media.tool.GpsData;

public class QuickTrackFragment extends RelativeLayout implements 
BaiduMap.OnMapClickListener{
	private MapTrackView mapTrackView;
	/**
	 * Bound to the looper of the thread that builds the view, so all deferred map calls run on
	 * that thread.
	 */
	private Handler handler = new Handler();
	
	public QuickTrackFragment(Context context) {
		super(context);
		initView();
	}
	
	public QuickTrackFragment(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	public QuickTrackFragment(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}
	
	/**
	 * Always returns 0, whatever the frame holds.
	 */
	public int handleFrame(GpsData gpsData) {
		mapTrackView.showCarPoint(gpsData);
		return 0;
	}
	
	public void restoreState(Bundle savedInstanceState) {
		mapTrackView.onCreate(savedInstanceState);
	}
	
	// Map lifecycle calls are deferred by 500 ms
	public void pauseMap() {
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mapTrackView.onPause();
				// Visibility is read when the runnable runs, 500 ms after pauseMap, not when
				// pauseMap was called.
				if (getVisibility() == View.VISIBLE) {
					mapTrackView.setLocationEnabled(false);
				}
				
			}
			
		}, 500);
		
	}
	
	public void resumeMap(final boolean canLocation) {
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mapTrackView.onResume();
				// Location is turned on only if the view is still visible when the runnable runs
				// and the caller allowed it.
				if (getVisibility() == View.VISIBLE && canLocation) {
					mapTrackView.setLocationEnabled(true);
				}
				
			}
			
		}, 500);
	}
	
	public void destroyMap() {
		// With the same 500 ms delay, pause or resume calls posted earlier run before the destroy.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mapTrackView.onDestroy();
				
			}
			
		}, 500);
	}
	
	@Override
	public void setVisibility(int visibility) {
		// Repeating the current visibility does nothing; a real change toggles location without
		// looking at any canLocation flag.
		if (getVisibility() != visibility) {
			super.setVisibility(visibility);
			if (visibility == View.VISIBLE) {
				mapTrackView.setLocationEnabled(true);
			} else {
				mapTrackView.setLocationEnabled(false);
			}
		}
	}

	@Override
	public void onMapClick(LatLng latLng) {
		
	}

	@Override
	public boolean onMapPoiClick(MapPoi poi) {
		return false;
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.quick_track_fragment, this);
		// Added after the inflated layout, so the map is the last child and draws above it.
		mapTrackView = MapTrackView.create(getContext());
		addView(mapTrackView);
	}
	
	public MapTrackView getMapTrackView() {
		return mapTrackView;
	}
}
