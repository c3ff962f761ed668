/*
 * Keeps one controller for the whole process. It forwards detection results to the attached SVDraw
 * view's handler and sends calibration settings as JSON commands through HttpClient. Until
 * setSVDrawView attaches a view, sendResults drops every result.
 */
package com.car.control.adas;

import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.car.control.util.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class AdasController {
	
	private static AdasController instance = null;
	Context context;
	private SVDraw svDraw = null;
	private final Object lock = new Object();	
	boolean calibrationOn =false;
	
	private AdasController(Context context){
		this.context = context;
	}
	
	/**
	 * Only resets the static reference; the next getInstance with a non-null context builds a
	 * fresh controller.
	 */
	public void clearInstance(){
		instance = null;
	}

	/**
	 * Re-applies the last remembered calibration flag, so a newly attached view starts in the same
	 * mode.
	 */
	public void setSVDrawView(View view) {
		synchronized (lock) {
			svDraw = (SVDraw) view;
		}		
		setCalibration(calibrationOn);
		Log.i("ADAS", "SetSVDrawView mSVDraw = " + svDraw);
	}

	/**
	 * The view's shared live flag picks the message: live sends code 1 (full drawing), otherwise
	 * code 2 (crosshair only).
	 */
	public void sendResults(AdasResults adasResults) {
		synchronized (lock) {
			if (svDraw != null) {
				if(svDraw.getHandlerNoWait() == null){
					Log.d("ADAS", "SVDraw's handler is null, do nothing");
				}else {
					if (svDraw != null) {
						if (!SVDraw.sLiveMode) {
							Message msg = svDraw.getHandler().obtainMessage();
							msg.what = 2;
							msg.obj = adasResults;
							svDraw.getHandler().sendMessage(msg);
						}else{
							Message msg = svDraw.getHandler().obtainMessage();
							msg.what = 1;
							msg.obj = adasResults;
							svDraw.getHandler().sendMessage(msg);
						}
					}
				}
			}
		}
	}

	/**
	 * The flag is stored only when a view exists, so a call made before attachment is lost.
	 */
	public void setCalibration(boolean calibration) {
		if(svDraw != null) {
			svDraw.setAdasCalibration(calibration);
	        calibrationOn = calibration;
		}
	}

	/**
	 * Returns null when no instance exists yet and the context is null.
	 */
	public static AdasController getInstance(Context context) {
		if(instance == null && context != null)
			instance = new AdasController(context);
		return instance;
	}
	/**
	 * Sends {"f":"set","adas":{"adas_calibration":...}}; a JSON error is only printed.
	 */
	public void saveCalibration(boolean calibration) {
	
		try {
			JSONObject command = new JSONObject();
			command.put("f", "set");
			JSONObject jo = new JSONObject();
			jo.put("adas_calibration", calibration);
			command.put("adas",jo);
			HttpClient.getInstance().sendCommand(command.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void saveConfigPosition(float x,float y) {
		try {
			JSONObject command = new JSONObject();
			command.put("f", "set");
			JSONObject jo = new JSONObject();
			// The casts truncate, so 100.7 is saved as 100.
			jo.put("adas_config_x", (int)x);
			jo.put("adas_config_y", (int)y);
			command.put("adas",jo);
			HttpClient.getInstance().sendCommand(command.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
}
