/*
 * Lets the user pick a point on a map and hands it back to the activity that started this one.
 * When the map view reports a point, the coordinates and name go back as a RESULT_OK result and
 * the activity finishes. A point at exactly 0,0 is treated as "no location": a toast is shown and
 * the activity stays open. The activity passes its resume, pause and destroy calls on to the map
 * view, and the back press reaches the map view first.
 */
package com.car.control.dvr;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import com.car.control.BaseActivity;
import com.car.control.R;
import com.car.control.cloud.AppointmentView;

public class MapSelectActivity extends BaseActivity {
	private AppointmentView mapSelectView;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_map_select);
        
        mapSelectView = (AppointmentView) findViewById(R.id.map_select_view);
        mapSelectView.setPointSelectListener(new AppointmentView.PointSelectListener() {
			
			@Override
			public void onPointSelected(String name, double latitude, double longitude) {
				// Both values must be exactly zero for this branch, so a point with only one zero
				// coordinate is still returned.
				if (latitude == 0 && longitude == 0) {
					Toast.makeText(MapSelectActivity.this, R.string.no_location_tip, Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					// The three extras are the whole result; RESULT_OK marks that a point was
					// chosen, unlike a plain back press.
					intent.putExtra("key_latitude", latitude);
					intent.putExtra("key_longitude", longitude);
					intent.putExtra("key_name", name);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
        
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
			BaseActivity.setActionBarMidtitleAndUpIndicator(this,
	                getString(R.string.title_select_point));
		}
    }
	
	
    @Override
    public void onBackPressed() {
    	// The map view consumes the back press when it has something to close first
    	if (!mapSelectView.handleBackPressed()) {
			super.onBackPressed();
		}
    	
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	mapSelectView.onResume();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	mapSelectView.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// The listener is cleared before the view is destroyed, so no selection can call back into
    	// a finished activity.
    	mapSelectView.setPointSelectListener(null);
    	mapSelectView.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	// Up/home goes through onBackPressed so the map view can consume it first; every item is
    	// reported handled because true is always returned.
    	if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
    	return true;
    }
}
