/*
 * Shows a device's recorded GPS tracks on a map, with a calendar for choosing a day, a seek bar
 * and timed playback, sharing of a map snapshot, and deletion of recorded days. Showing the view
 * or picking a device through the menu stops playback, clears the map and calendar, subscribes to
 * live GPS for the cloud client's current device and loads that device's recorded days into the
 * calendar. Picking a date requests that day's binary track, parses it and hands it to the map
 * view; the parsed points come back through onTrackPoints, which sets up the seek bar. Playback is
 * a self-reposting handler message that advances the seek bar, and the seek bar listener moves the
 * car marker. The per-device day cache, selectedSn and selectedDay are shared by these paths and
 * by the delete reply, which edits the cache and reloads it.
 */
package com.car.control.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.car.cloud.CloudClient;
import com.car.cloud.WebSocketUtil;
import com.car.cloud.DeviceInfo;
import com.car.cloud.GpsTrackInfo;
import com.car.control.AppConfig;
import com.car.control.R;
import com.car.control.util.TrackParser;
import com.media.tool.GpsData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackView extends BaseCloudView implements MapTrackView.TrackListener{
	private MapTrackView mapView;
	private ImageView playPauseButton;
	private SeekBar trackSeekBar;
	/**
	 * Cache of recorded days per device serial, filled by loadAvailableDays and edited by
	 * deleteGpsData; a device with no entry is treated as having no recorded days when a date is
	 * picked.
	 */
	private Map<String, ArrayList<String>> availableDaysBySn = new HashMap<String, ArrayList<String>>();
	
	private CalendarView calendarView;
	private View calendarLayout;
	private ProgressDialog  loadingDialog;
	private ProgressDialog  shareDialog;
	private ProgressDialog  deleteDialog;
	/**
	 * Upper bound on playback ticks per pass: tracks longer than this advance several points per
	 * tick so a pass takes about this many ticks.
	 */
	private int maxSeekSteps = 400;
	private int playIntervalMs = 200;
	/**
	 * Points of the track now shown; null when no track is loaded, which disables playback and
	 * seek-bar marker moves.
	 */
	private List<GpsData> gpsPoints;
	private boolean playing = false;
	/**
	 * Message 1 is one playback tick; it reposts itself every playIntervalMs until something calls
	 * removeMessages(1). The step is max/maxSeekSteps by integer division once max reaches
	 * maxSeekSteps, else 1: with 1200 points the step is 3, with 150 points it is 1. The modulo
	 * wraps to 0 at max, so progress stays within 0..max-1 and playback loops.
	 */
	private Handler playHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1){
				int progress = trackSeekBar.getProgress();
				if(trackSeekBar.getMax()>=maxSeekSteps){
					progress += trackSeekBar.getMax()/maxSeekSteps;
				}else{
					progress += 1;
				}
				progress = progress%trackSeekBar.getMax();
				trackSeekBar.setProgress(progress);
				playHandler.sendEmptyMessageDelayed(1, playIntervalMs);
			}
		}
	};
	
	public TrackView(Context context) {
		super(context);
		initViews();
	}

	public TrackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public TrackView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mapView.onCreate(savedInstanceState);
	}
	/**
	 * Stops playback whenever the host pauses; location display is turned off only if this view is
	 * the one showing.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
		playPauseButton.setImageResource(R.drawable.btn_play);
		playing = false;
		playHandler.removeMessages(1);
		
		if(getVisibility()==VISIBLE)
			mapView.setLocationEnabled(false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		if(getVisibility()==VISIBLE)
			mapView.setLocationEnabled(true);
	}
	
	@Override
	public void onDestroy() {
		mapView.onDestroy();
	}
	
	@Override
	public void onLoadStart(){
		
	}
	/**
	 * Fewer than two points counts as a failed load: the map and stored points are cleared.
	 * Otherwise the seek bar max equals the point count, so each progress value indexes one point,
	 * and the marker jumps to the first point.
	 */
	@Override
	public void onTrackPoints(List<GpsData> points) {
		if(points==null || points.size()<2){
			loadingDialog.dismiss();
			gpsPoints = null;
			Toast.makeText(getContext(), R.string.process_track_error, Toast.LENGTH_SHORT).show();
			mapView.clearTrack();
			return;
		}
		gpsPoints = points;
		loadingDialog.dismiss();
		trackSeekBar.setMax(gpsPoints.size());
		trackSeekBar.setProgress(0);
		mapView.showCarPointWithFocus(gpsPoints.get(0),playing);
	}
	
	/**
	 * Failure path for a day's load; the loading dialog is dismissed through playHandler, so the
	 * dismiss runs on the thread that created the view rather than on the caller's thread. On
	 * success the dialog stays up until onTrackPoints.
	 */
	private void showTrackData (GpsTrackInfo info,List<GpsData> points){
		if(info==null || points==null){
			Toast.makeText(getContext(), R.string.process_track_error, Toast.LENGTH_SHORT).show();
			mapView.clearTrack();
			playHandler.post(new Runnable() {
				@Override
				public void run() {
					loadingDialog.dismiss();
				}
			});
			return;
		}
		mapView.showTrackPoints(points);
	}
	
	private SimpleDateFormat dateFormat;
	private TextView titleText;

	private ImageButton previousButton;
	private ImageButton nextButton;
	
	/**
	 * Live positions move the marker only when the view is showing, no day or today's day is
	 * selected, the serial matches the current device and playback is stopped, so a replay of a
	 * past day is not overwritten.
	 */
	public void setCurrentGPSPos(String sn, GpsData data){
		if(getVisibility()==VISIBLE ){
			String currentDate = new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new Date());
			String myDevSn = "";
			
			CloudClient client = CloudManager.getCloudClient();
			if(client!=null){
				DeviceInfo info = client.getCurrentDevice();
				if(info!=null)
					myDevSn = info.sn;
			}
			
			if((currentDate.equals(selectedDay)||selectedDay.equals(""))&&
			   myDevSn.equals(sn) && !playing){
				mapView.showCarPointWithFocus(data,playing);
			}
		}
	} 
	
	/**
	 * Acts only on an actual change. Hiding stops playback and sends subscribeGps with 0 for the
	 * selected serial; showing resets the calendar, playback and map, then subscribes and loads
	 * days for the current device if there is one.
	 */
	@Override
	public void setVisibility(int visibility) {
		if(getVisibility()!=visibility){
			super.setVisibility(visibility);
			if(calendarLayout.getVisibility()==VISIBLE)
				calendarLayout.setVisibility(GONE);
			if(visibility==VISIBLE){
				mapView.setLocationEnabled(true);
				String myDevSn = "";
				CloudClient client = CloudManager.getCloudClient();
				if(client!=null){
					DeviceInfo info = client.getCurrentDevice();
					if(info!=null)
						myDevSn = info.sn;
				}
				// before reset sub sn, reset sub state
				if(!selectedSn.equals("")){
					// Sent before selectedSn is replaced, so the call goes to the previously
					// selected serial.
					WebSocketUtil.getInstance().subscribeGps(selectedSn,0);
				}
				
				calendarView.resetCalendar();
				calendarView.clearAvailableDays();
				selectedDay = "";
				playPauseButton.setImageResource(R.drawable.btn_play);
				playing = false;
				playHandler.removeMessages(1);
				
				mapView.clearTrack();
				gpsPoints = null;
				trackSeekBar.setProgress(0);
				
				// With no current device, selectedSn keeps the old serial and no days are loaded.
				if(!myDevSn.equals("")){
					WebSocketUtil.getInstance().subscribeGps(myDevSn,1);
					selectedSn = myDevSn;
					loadAvailableDays(myDevSn);
				}
			}else{
				playPauseButton.setImageResource(R.drawable.btn_play);
				playing = false;
				playHandler.removeMessages(1);
				if(!selectedSn.equals("")){
					WebSocketUtil.getInstance().subscribeGps(selectedSn, 0);
				}
				mapView.setLocationEnabled(false);
			}
		}
	};
	
	
	@Override
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.track_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		int item_id = item.getItemId();
		if (item_id == R.id.track_device) {
			if(calendarLayout.getVisibility()==VISIBLE){
				calendarLayout.setVisibility(GONE);
			}
			// The listener ignores the picked item and reads the cloud client's current device,
			// then runs the same reset-and-subscribe sequence as setVisibility.
			DevicePicker.showDevicePicker(getContext(), 0, new DevicePicker.DeviceSelectListener() {
				@Override
				public void onDeviceSelected(DeviceItem device_item) {
					String myDevSn = "";
					CloudClient client = CloudManager.getCloudClient();
					if(client!=null){
						DeviceInfo info = client.getCurrentDevice();
						if(info!=null)
							myDevSn = info.sn;
					}
					// before reset sub sn, reset sub state
					if(!selectedSn.equals("")){
						WebSocketUtil.getInstance().subscribeGps(selectedSn,0);
					}
					
					calendarView.resetCalendar();
					calendarView.clearAvailableDays();
					selectedDay = "";
					playPauseButton.setImageResource(R.drawable.btn_play);
					playing = false;
					playHandler.removeMessages(1);
					
					mapView.clearTrack();
					gpsPoints = null;
					trackSeekBar.setProgress(0);
					
					if(!myDevSn.equals("")){
						WebSocketUtil.getInstance().subscribeGps(myDevSn,1);
						selectedSn = myDevSn;
						loadAvailableDays(myDevSn);
					}
				}
			});
			ret = true;
		} 
		return ret;
	}
	
	private String selectedDay = "";
	private String selectedSn = "";
	/**
	 * Cached days are applied at once; otherwise the calendar is cleared and a request with an
	 * empty day asks for the list of days. Only a reply with code 100 and "ret" 0 fills the cache
	 * from the "list" array; any other reply or a parse error leaves no entry, so the next call
	 * asks again.
	 */
	private void loadAvailableDays(final String sn) {
		
		
		if(availableDaysBySn.containsKey(sn)){
			ArrayList<String> days = availableDaysBySn.get(sn);
			calendarView.setAvailableDay(days);
			
			Log.i("Car_TrackView", "sn = "+sn);
			for(String one:days){
				Log.d("Car_TrackView", "day : "+one);
			}
		}else {

			calendarView.clearAvailableDays();
			WebSocketUtil.getInstance().getGpsData(sn,"", new WebSocketUtil.ReplyCallback() {
				@Override
				public void onReply(int code, JSONObject response, byte[] data) {
					Log.i("Car_TrackView", "");
					if (code == 100) {
						if (response != null && response.optInt("ret", -1) == 0) {
							ArrayList<String> _dayList = new ArrayList<String>();
							try {
								JSONArray array = response.getJSONArray("list");
								for(int i=0;i<array.length();++i){
									_dayList.add(array.getString(i));
								}
								availableDaysBySn.put(sn,_dayList);

								Log.i("Car_TrackView","sn = "+sn);
								for(String one:_dayList){
									Log.d("Car_TrackView", "day : "+one);
								}
								calendarView.setAvailableDay(_dayList);
							} catch (Exception ex) {
								Log.w("Car_TrackView", "get gps days error", ex);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Builds the UI and wires every listener; called from each constructor, so all view fields are
	 * set before any lifecycle call.
	 */
	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.track_fragment, this);
		
		mapView = MapTrackView.create(getContext());
		mapView.setMapListener(this);
		((RelativeLayout) findViewById(R.id.tarck_map_view_parent)).addView(mapView);

		playPauseButton = (ImageView) findViewById(R.id.play_pause);
		playPauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Needs more than two points, so a two-point track is shown but cannot be played.
				if(gpsPoints==null || gpsPoints.size()<=2)
					return;
				if(playing){
					playPauseButton.setImageResource(R.drawable.btn_play);
					playing = false;
					playHandler.removeMessages(1);
				}else{
					playPauseButton.setImageResource(R.drawable.btn_pause);
					playing = true;
					playHandler.sendEmptyMessageDelayed(1, playIntervalMs);
				}
			}
		});
		
		findViewById(R.id.track_calendar).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(calendarLayout.getVisibility()==View.GONE){
					calendarLayout.setVisibility(View.VISIBLE);
				}else{
					calendarLayout.setVisibility(View.GONE);
				}
			}
		});
		
		loadingDialog = new ProgressDialog(getContext());
		loadingDialog.setMessage(getContext().getString(R.string.process_track_tip));
		shareDialog = new ProgressDialog(getContext());
		shareDialog.setMessage(getContext().getString(R.string.process_share_tip));
		deleteDialog = new ProgressDialog(getContext());
		deleteDialog.setMessage(getContext().getString(R.string.process_delete_tip));
		
		trackSeekBar = (SeekBar) findViewById(R.id.track_seekbar);
		trackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Guards against progress equal to max or a track cleared while the seek bar still
				// moves.
				if(gpsPoints!=null && gpsPoints.size()>progress)
					mapView.showCarPointWithFocus(gpsPoints.get(progress),playing);
			}
		});
		
		calendarLayout = findViewById(R.id.layout_calendar);
		
		dateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
		calendarView = (CalendarView)findViewById(R.id.calendar);
		calendarView.setSelectMore(false); //单选
		previousButton = (ImageButton)findViewById(R.id.calendarLeft);
		titleText = (TextView)findViewById(R.id.calendarCenter);
		nextButton = (ImageButton)findViewById(R.id.calendarRight);

		// The calendar starts at this fixed date; a parse failure leaves the calendar at whatever
		// it holds by default.
		try {
			Date date = dateFormat.parse("2015-01-01");
			calendarView.setCalendarData(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// getYearAndMonth is split on "-" and the month zero-padded, so "2015-1" would be titled
		// "2015/01".
		String[] ym = calendarView.getYearAndMonth().split("-");
		titleText.setText(ym[0]+"/"+String.format("%02d", Integer.valueOf(ym[1])));

		previousButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String yearMonth = calendarView.previousMonth();
				String [] s = yearMonth.split("-");
				titleText.setText(s[0]+"/"+String.format("%02d", Integer.valueOf(s[1])));
			}
		});
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String yearMonth = calendarView.nextMonth();
				String [] s = yearMonth.split("-");
				titleText.setText(s[0]+"/"+String.format("%02d", Integer.valueOf(s[1])));
			}
		});
		findViewById(R.id.baidumap_tarck_share).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] items = getContext().getResources().getStringArray(R.array.share_track);
				String title = getContext().getString(R.string.share_track_title);
				DevicePicker.showListDialog(getContext(), title, items, shareItemListener);
			}
		});
		// Picking a date hides the calendar, stops playback, unsubscribes live GPS and clears
		// selectedSn, so the next setCurrentGPSPos call finds no match and live positions no
		// longer move the marker.
		calendarView.setDateSelectListener(new CalendarView.DateSelectListener() {
			@Override
			public void onDateSelected(Date previousDate, Date currentDate,
					Date nextDate) {
				calendarLayout.setVisibility(View.GONE);
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
				// The day string is taken from the third argument, nextDate.
				String date=df.format(nextDate);
				selectedDay = date;
				String today=df.format(new Date());
				Log.i("Car_TrackView","date = "+date);
				if(!selectedSn.equals("")){
					WebSocketUtil.getInstance().subscribeGps(selectedSn, 0);
				}
				selectedSn = "";
				gpsPoints = null;
				
				playPauseButton.setImageResource(R.drawable.btn_play);
				playing = false;
				playHandler.removeMessages(1);
				
				// SimpleDateFormat.format never returns null, so the loading dialog is always
				// shown here.
				if(date!=null)
					loadingDialog.show();
				
				CloudClient client = CloudManager.getCloudClient();
				String sn = "";
				if(client!=null){
					DeviceInfo info = client.getCurrentDevice();
					if(info!=null)
						sn = info.sn;
				}
				if(sn.equals("")){
					loadingDialog.dismiss();
					return;
				}
				// A day missing from the current device's cached list goes straight to the failure
				// path without a request.
				if(date!=null && (availableDaysBySn.get(sn)==null||!availableDaysBySn.get(sn).contains(date))){
					showTrackData(null, null);
				} else {
					WebSocketUtil.getInstance().getGpsData(sn,date,
							new WebSocketUtil.ReplyCallback() {
								@Override
								public void onReply(int code,JSONObject response, byte[] data) {
									// Replies with any code other than 100 are ignored, leaving
									// the loading dialog showing.
									if (code == 100) {
										if (data != null && response != null) {
											// The binary payload holds the points and the JSON
											// reply holds the track info; both must be present or
											// the load fails.
											List<GpsData> final_points = TrackParser.parse(data, true ,false,true);
											GpsTrackInfo info = GpsTrackInfo.fromJson(response);
											showTrackData(info, final_points);
										}else{
											showTrackData(null, null);
										}
									}
								}
							});
				}
			}
			@Override
			public void onNextMonth() {
				nextButton.performClick();
			}
			@Override
			public void onPreviousMonth() {
				previousButton.performClick();
			}
		});
	}

	/**
	 * Position 0 shares a map snapshot, position 1 deletes the day chosen in the calendar,
	 * position 2 deletes every recorded day by passing an empty day; each delete asks for
	 * confirmation first.
	 */
	private AdapterView.OnItemClickListener shareItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			if (position == 0) {
				captureMapAndShare();
			}else if(position == 1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(R.string.delete_gps_title);
				builder.setMessage(R.string.delete_gps_message);
				builder.setNegativeButton(R.string.cancel, null);
				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
								Date date = calendarView.getDownDate();
								String sdate = new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(date);
								deleteGpsData(sdate);
							}
						}
				);
				builder.create().show();
			}else if(position == 2){
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(R.string.delete_gps_title);
				builder.setMessage(R.string.delete_gps_message);
				builder.setNegativeButton(R.string.cancel, null);
				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {

								deleteGpsData("");

							}
						}
				);
				builder.create().show();
			}
		}
	};

	/**
	 * Runs on a worker thread started by captureMapAndShare. Writes the snapshot as MAP followed
	 * by a yyyyMMddHHmmss timestamp and ".jpg" under AppConfig.IMAGE_PATH, creating the folder if
	 * needed and replacing a file of the same name.
	 */
	private void saveMapImage(Bitmap bitmap) {
		
		String timestamp = "";
		timestamp = DateFormat.format("yyyyMMddHHmmss", new Date()).toString();
		String filename = AppConfig.IMAGE_PATH;
		filename += "/MAP" + timestamp + ".jpg";

		File file = new File(filename);
		String dir_path = file.getParentFile().getAbsolutePath();
		File dir = new File(dir_path);
		if (dir.exists() == false) {
			dir.mkdirs();
		}

		if (file.exists()) {
			file.delete();
		}

		try {
			file.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(file);
			if (fileOutputStream != null) {
				// JPEG at quality 80; the bitmap is recycled right after and must not be used
				// again.
				boolean ret = bitmap.compress(Bitmap.CompressFormat.JPEG, 80,
						fileOutputStream);
				bitmap.recycle();
				// Posted through playHandler because this method runs off the thread that created
				// the dialog.
				playHandler.post(new Runnable() {
					@Override
					public void run() {
						shareDialog.dismiss();
					}
				});
				// The share screen opens only if compression succeeded; the file URI goes in
				// EXTRA_STREAM.
				if(ret){
					Uri imageUri = Uri.fromFile(new File(filename));
					Intent intent = new Intent(getContext(),TrackShareActivity.class);
					intent.putExtra(Intent.EXTRA_STREAM, imageUri);
					getContext().startActivity(intent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The dialog is shown before the snapshot is requested; the file write then runs on a new
	 * thread so the snapshot callback does not block on disk I/O.
	 */
	private void captureMapAndShare() {
		shareDialog.show();
		mapView.takeSnapshot(new MapTrackView.SnapshotCallback() {
			@Override
			public void onSnapshot(final Bitmap bitmap) {
				new Thread(){
					@Override
					public void run(){
						saveMapImage(bitmap);
					}
				}.start();
			}
		});
	}


	/**
	 * Deletes for the cloud client's current device; with no device nothing is sent and no dialog
	 * appears. An empty day deletes all days for that device.
	 */
	private void deleteGpsData(final String day){
		String sn = "";
		CloudClient client = CloudManager.getCloudClient();
		if(client!=null){
			DeviceInfo info = client.getCurrentDevice();
			if(info!=null)
				sn = info.sn;
		}

		if(!sn.equals("")){
			deleteDialog.show();
			// Captured so the reply updates the cache of the device the request was sent for.
			final String deviceSn = sn;
			WebSocketUtil.getInstance().deleteGpsData(sn,day,
					new WebSocketUtil.ReplyCallback() {
						@Override
						public void onReply(int code,JSONObject response, byte[] data) {
							if (code == 100) {
								deleteDialog.dismiss();
								if(response != null && response.optInt("ret",-1) == 0){
									Toast.makeText(getContext(), R.string.delete_gps_success, Toast.LENGTH_SHORT).show();
									// Clearing all days drops the cache entry so loadAvailableDays
									// asks the server again; a single day is removed locally and
									// the cached list reapplied. A device with no cache entry gets
									// no reload.
									if(availableDaysBySn.containsKey(deviceSn)) {
										if(day.isEmpty()){
											availableDaysBySn.remove(deviceSn);
										}else{
											availableDaysBySn.get(deviceSn).remove(day);
										}
										loadAvailableDays(deviceSn);
									}
									mapView.clearTrack();
								}else{
									Toast.makeText(getContext(), R.string.delete_gps_fail, Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
		}
	}
}
