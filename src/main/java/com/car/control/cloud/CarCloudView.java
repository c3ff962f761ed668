/*
 * Runs the cloud tab: a home page of entries that open sub-pages built on first use, plus a header
 * showing login state, the count of online devices and notice red dots. Events come from the bound
 * CarCloudService through cloudEventHandler, from CloudEventHub through cloudHubListener, and from
 * WeChat login callbacks, and most UI changes are moved onto the handler. The bonded device list
 * is stored in bondedDeviceInfos, turned into deviceItems by the handler and merged with the
 * per-serial states in onlineStatusMap. onViewCreated starts and binds the service and adds the
 * hub listener, and onDeactivate undoes both, so the two must run as a pair.
 */
package com.car.control.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.car.cloud.CloudClient;
import com.car.cloud.CloudEventListener;
import com.car.cloud.WebSocketUtil;
import com.car.cloud.AlarmMessage;
import com.car.cloud.CloudNotice;
import com.car.cloud.DeviceInfo;
import com.car.control.BaseActivity;
import com.car.control.CarControlActivity;
import com.car.control.DisplayUtil;
import com.car.control.IPagerView;
import com.car.control.IPagerViewParent;
import com.car.control.LoginActivity;
import com.car.control.R;
import com.car.control.dvr.CameraPreviewView;
import com.car.control.dvr.DvrManager;
import com.car.control.monitor.MonitorView;
import com.car.control.util.HttpClient;
import com.car.control.util.WifiAdmin;
import com.car.control.wxapi.WXLoginHepler;
import com.media.tool.GpsData;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class CarCloudView extends IPagerViewParent implements WXLoginHepler.WXLoginListener {
	
	/**
	 * Each sub-page stays null until its home entry is first tapped, is then built once through
	 * addSubView, and is reused on later taps.
	 */
	private DeviceView deviceView = null;
	private MonitorView monitorView = null;
	private SettingView settingView = null;
	private PickUpView pickUpView = null;
	private GoodsWebView goodsWebView = null;
	private DriverScoreView driverScoreView = null;
	private TrackView trackView = null;	
	private MessageView messageView = null;
	private AppointmentView appointmentView = null;
	private WifiAdmin wifiAdmin;
	private View rootView;
	private WXLoginHepler wxLoginHelper;
	private View noLoginView;
	private View weixinLoginButton;
	private View loggedInView;
	private ImageView headImageView;
	private TextView userNameView;
	private TextView loginStatusView;
	private View logoutButton;
	private ImageView monitorRedDot;
	private ImageView chatRedDot;
	private TextView deviceCountView;
	/**
	 * Handed to DeviceView through setDeviceItemList and rebuilt in place (clear, then add) rather
	 * than replaced; DeviceView is told to refresh or notifyDataChanged after each change.
	 */
	private List<DeviceItem> deviceItems = new ArrayList<DeviceItem>();
	/**
	 * Last reported online state per serial number, filled by onDeviceOnline. It is kept apart
	 * from deviceItems so a list rebuild can restore each device's state, with a missing serial
	 * counting as 0. It is cleared whenever the connection state is not 2.
	 */
	private HashMap<String,Integer> onlineStatusMap = new HashMap<String,Integer>();
	/**
	 * The latest bonded list. updateOnlineStatus sends it through the handler again to rebuild the
	 * items after the online map is cleared.
	 */
	private ArrayList<DeviceInfo> bondedDeviceInfos = new ArrayList<DeviceInfo>();
	
	/**
	 * A single instance, so the object registered in onServiceConnected is the same one
	 * unregistered in onDeactivate.
	 */
	private final CloudEventHandler cloudEventHandler = new CloudEventHandler();

	private final class CloudEventHandler extends CloudEventListener {

		@Override
		public void onConnStateChanged(int status) {
			Log.i("CarSvc_CarCloudView", "onWebSocketStatus:status = " + status);
			updateOnlineStatus();
		}
		
		@Override
		public void onDeviceListChanged(ArrayList<DeviceInfo> list) {
			Log.i("CarSvc_CarCloudView", "onDeviceBondlist,list = " + list);
			// Removing any update still queued before sending this one means that when several
			// lists arrive quickly, only the newest is applied.
			handler.removeMessages(MSG_UPDATE_BONDED_DEVICE_LIST);
			Message msg = handler.obtainMessage(MSG_UPDATE_BONDED_DEVICE_LIST, list);
			handler.sendMessage(msg);
		}

		@Override
		public void onNewMessage(AlarmMessage mi) {
			Log.i("CarSvc_CarCloudView", "onReceiveMsg: mi = " + mi);
			// Only messages of type "text" are passed on, and only once the message page exists;
			// any other message is logged and dropped.
			if (mi.type.equals("text")) {
				if (messageView != null) {
					messageView.addMessage(mi);
				}
			}
		}

		@Override
		public void onDeviceOnline(final String serialNum, final int onLine) {
			Log.i("CarSvc_CarCloudView", "serialNum = " + serialNum 
					+ ", onLine = " + onLine);
			// Posted so that the map, the item list and the views are changed on the handler's
			// thread, the same thread that rebuilds the list in handleMessage.
			handler.post(new Runnable() {
				public void run() {
					onlineStatusMap.put(serialNum, onLine);
					int onLineCount = 0;
					// The count is recomputed over all items on each event and counts only status
					// exactly 1. Example: items A=1, B=0, C=0, and an event sets C to 1, so the
					// count becomes 2.
					for (DeviceItem item : deviceItems) {
						if (item.getSerialNumber().equals(serialNum)) {
							item.setOnlineStatus(onLine);
						}
						if (item.getOnlineStatus() == 1) {
							onLineCount++;
						}
					}
					if (deviceView != null) {
						deviceView.notifyDataChanged();
					}
					// Relies on deviceCountView, which onViewCreated looks up.
					deviceCountView.setText(String.format(getContext().getString(
							R.string.setting_cloud_number_online), onLineCount));
				}
			});
		}

		@Override
		public void onGpsData(String sn, GpsData data) {
			if (trackView != null) {
				trackView.setCurrentGPSPos(sn, data);
			}
		}

		@Override
		public void onLogout() {
			Log.i("CarSvc_CarCloudView", "onLogout for duplicated Login");
			// Both buttons clear the cached nickname and head image URL, log the user out and
			// refresh the header before opening LoginActivity. Only the relogin button adds
			// auto_login=true to the intent.
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.quit_title);
			builder.setMessage(R.string.msg_cloud_duplicate_login);
			builder.setPositiveButton(R.string.relogin, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					CloudClient client = CloudManager.getCloudClient();
					if (client != null) {
						client.putValue("login_nickname", "");
						client.putValue("login_headimgurl", "");
					}
					CloudManager.getUserInfo().logout();
					updateLoginState();
					Intent loginIntent = new Intent(getContext(), LoginActivity.class);
					loginIntent.putExtra("auto_login", true);
					getContext().startActivity(loginIntent);
				}
			});
			builder.setNeutralButton(R.string.logout, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					CloudClient client = CloudManager.getCloudClient();
					if (client != null) {
						client.putValue("login_nickname", "");
						client.putValue("login_headimgurl", "");
					}
					CloudManager.getUserInfo().logout();
					updateLoginState();
					Intent loginIntent = new Intent(getContext(), LoginActivity.class);
					getContext().startActivity(loginIntent);
				}
			});
			builder.create().show();
		}
	}

    private final static int MSG_REFRESH_LOGIN_STATUS = 1;
    private final static int MSG_REFRESH_DEVICE_LIST = 4;
    private final static int MSG_UPDATE_BONDED_DEVICE_LIST = 5;
	private ProgressDialog loginProgressDialog;
	private CarCloudService cloudService;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_LOGIN_STATUS:
				Log.i("CarSvc_CarCloudView", "MSG_REFRESH_LOGIN_STATUS");
				updateLoginState();
				break;
			case MSG_UPDATE_BONDED_DEVICE_LIST:
				// The message's list replaces the stored one. If it is null, the items stay empty
				// and both the views and the count text are left as they were.
				bondedDeviceInfos = (ArrayList<DeviceInfo>) msg.obj;
				deviceItems.clear();
				if (bondedDeviceInfos != null) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
					int onLineCount = 0;
					for (DeviceInfo info: bondedDeviceInfos) {
						DeviceItem item = new DeviceItem(null,
								info.sn);
						// A name the user chose is stored in the default preferences, keyed by
						// serial number. An empty value keeps the DeviceItem's own name.
						String name = prefs.getString(info.sn, "");
						if (!name.equals("")) {
							item.setName(name);
						}
						// Example: list A, B, C with map {A=1, B=0}. C has no entry and defaults
						// to 0, so only A counts and the text is formatted with 1.
						Integer onLine = onlineStatusMap.get(info.sn);
						if (onLine == null) {
							onLine = 0;
						}
						if (onLine == 1) {
							onLineCount++;
						}
						item.setOnlineStatus(onLine.intValue());
						deviceItems.add(item);
					}
					if (deviceView != null) {
						deviceView.refresh();
					}
					deviceCountView.setText(String.format(getContext().getString(
							R.string.setting_cloud_number_online), onLineCount));
				}
				break;
			case MSG_REFRESH_DEVICE_LIST:
				// Appends one device without a rebuild. The new item gets no online status from
				// the map here, and the count text is not updated.
				DeviceInfo info = (DeviceInfo) msg.obj;
				bondedDeviceInfos.add(info);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
				DeviceItem item = new DeviceItem(null,
						info.sn);
				String name = prefs.getString(info.sn, "");
				if (!name.equals("")) {
					item.setName(name);
				}
				deviceItems.add(item);
				if (deviceView != null) {
					deviceView.refresh();
				}
				break;
			}
		}
	};

	public CarCloudView(Context context) {
		super(context);
		initView();
	}

	public CarCloudView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public CarCloudView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	/**
	 * Inflates the layout into this view (passed as the parent) and keeps the two red-dot images.
	 * The other views are looked up later, in onViewCreated.
	 */
	private void initView() {
	    final LayoutInflater factory = (LayoutInflater) getContext().getSystemService(
	            Context.LAYOUT_INFLATER_SERVICE);
		rootView = factory.inflate(R.layout.car_cloud_view, this);
		monitorRedDot = (ImageView) rootView.findViewById(R.id.monitor_notify_red);
		chatRedDot = (ImageView) rootView.findViewById(R.id.chat_notify_red);
	}

	@Override
	public void onViewCreated(View view) {

		// Passing this as the listener makes a successful WeChat login call back into
		// onWXLoginSuccess.
		wxLoginHelper = new WXLoginHepler(getContext(), this);

		noLoginView = findViewById(R.id.no_login);
		weixinLoginButton = findViewById(R.id.login_weixi);
		weixinLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the login entry runs the logout button's handler: it clears the cached
				// profile, logs out, opens LoginActivity and sends the finish broadcast.
				logoutButton.performClick();
			}
		});
		
		loggedInView = findViewById(R.id.logined);
		headImageView = (ImageView) findViewById(R.id.head_img);
		userNameView = (TextView) findViewById(R.id.user_name);
		loginStatusView = (TextView) findViewById(R.id.login_status);
		// On tablets the monitor entry is hidden.
		if (DisplayUtil.isTablet()) {
			findViewById(R.id.monitor).setVisibility(View.GONE);
		}
		
		deviceCountView = (TextView) findViewById(R.id.device_count);

		findViewById(R.id.device).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BaseActivity.setActionBarMidtitleAndUpIndicator(v,R.string.device_fragment);
				if (deviceView == null) {
					deviceView = new DeviceView(getContext());
					addSubView(deviceView);
					// The shared item list is attached only when the page is first created; later
					// changes reach it through refresh calls.
					deviceView.setDeviceItemList(deviceItems);
				}
				showPagerView(deviceView);
			}
		});
		findViewById(R.id.monitor).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BaseActivity.setActionBarMidtitleAndUpIndicator(v,R.string.monitor_fragment);
				if (monitorView == null) {
					monitorView = new MonitorView(getContext());
					addSubView(monitorView);
				}
				showPagerView(monitorView);
			}
		});
		findViewById(R.id.track).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseActivity.setActionBarMidtitleAndUpIndicator(v,R.string.track_fragment);
				if (trackView == null) {
					trackView = new TrackView(getContext());
					addSubView(trackView);
					// Replaces the clickable flag that addSubView set to true.
					trackView.setClickable(false);
				}
				showPagerView(trackView);
			}
		});
		findViewById(R.id.pickup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no cloud client the tap does nothing. With no current device, or with flag
				// bit 2 set, only a "not supported" toast is shown.
				CloudClient cloudClient = CloudManager.getCloudClient();
				if (cloudClient != null) {
					DeviceInfo deviceInfo = cloudClient.getCurrentDevice();
					// flag bit 2 marks a headless device
					if (deviceInfo == null 
							|| (deviceInfo.flags & 2) != 0) {
						Toast.makeText(getContext(), R.string.notsupported, Toast.LENGTH_SHORT).show();
						return;
					}
					BaseActivity.setActionBarMidtitleAndUpIndicator(v,R.string.pickup_fragment);
					if (pickUpView == null) {
						pickUpView = new PickUpView(getContext());
						addSubView(pickUpView);
						pickUpView.setCarCloudView(CarCloudView.this);
					}
					showPagerView(pickUpView);
				}
			}
		});
		findViewById(R.id.drive_score).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BaseActivity.setActionBarMidtitleAndUpIndicator(v,R.string.driver_score_fragment);
				if (driverScoreView == null) {
					driverScoreView = new DriverScoreView(getContext());
					addSubView(driverScoreView);
				}
				showPagerView(driverScoreView);
			}
		});
		findViewById(R.id.datacard_manager).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BaseActivity.setActionBarMidtitleAndUpIndicator(v,R.string.datacard_fragment);
				if (goodsWebView == null) {
					goodsWebView = new GoodsWebView(getContext());
					addSubView(goodsWebView);
				}
				showPagerView(goodsWebView);
			}
		});
		findViewById(R.id.navi).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BaseActivity.setActionBarMidtitleAndUpIndicator(v,R.string.setting_fragment);
				if (settingView == null) {
					settingView = new SettingView(getContext());
					addSubView(settingView);
				}
				showPagerView(settingView);
			}
		});
		findViewById(R.id.message).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BaseActivity.setActionBarMidtitleAndUpIndicator(v,R.string.message_fragment);
				if (messageView == null) {
					messageView = new MessageView(getContext());
					addSubView(messageView);
				}
				showPagerView(messageView);
			}
		});
		findViewById(R.id.navi_appointment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same client, current-device and flag checks as the pickup entry.
				CloudClient cloudClient = CloudManager.getCloudClient();
				if (cloudClient != null) {
					DeviceInfo deviceInfo = cloudClient.getCurrentDevice();
					if (deviceInfo == null 
							|| (deviceInfo.flags & 2) != 0) {
						Toast.makeText(getContext(), R.string.notsupported, Toast.LENGTH_SHORT).show();
						return;
					}
					BaseActivity.setActionBarMidtitleAndUpIndicator(v,R.string.appointment_fragment);
					if(appointmentView == null) {
						appointmentView = new AppointmentView(getContext());
						addSubView(appointmentView);
						appointmentView.setClickable(false);
					}
					showPagerView(appointmentView);
				}
			}
		});
		
		logoutButton = findViewById(R.id.logout_button);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same logout sequence as the duplicate-login dialog, plus a broadcast of
				// "action_finish_carcontrol" after LoginActivity is started.
				CloudClient client = CloudManager.getCloudClient();
				if (client != null) {
					client.putValue("login_nickname", "");
					client.putValue("login_headimgurl", "");
				}
				CloudManager.getUserInfo().logout();
				updateLoginState();
				Intent loginIntent = new Intent(getContext(), LoginActivity.class);
				getContext().startActivity(loginIntent);
                getContext().sendBroadcast(new Intent("action_finish_carcontrol"));
			}
		});

		// Must come after every header view above has been looked up, because updateLoginState
		// changes their visibility and text.
		updateLoginState();
		
		loginProgressDialog = new ProgressDialog(getContext());
		loginProgressDialog.setMessage(getContext().getString(R.string.msg_cloud_open_wechat));
		
		// Started as well as bound, so by normal Android rules the service keeps running after
		// onDeactivate unbinds it. The binding hands the service to serviceConnection, which
		// registers cloudEventHandler.
		Intent serviceIntent = new Intent(getContext(), CarCloudService.class);
		getContext().startService(serviceIntent);
		getContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		CloudEventHub.getInstance().addListener(cloudHubListener);
		
		// Loads the client's current device list through the same handler message that live list
		// changes use.
		CloudClient cloudClient = CloudManager.getCloudClient();
		if (cloudClient != null) {
			ArrayList<DeviceInfo> list = cloudClient.getDeviceInfoList();
			handler.removeMessages(MSG_UPDATE_BONDED_DEVICE_LIST);
			Message msg = handler.obtainMessage(MSG_UPDATE_BONDED_DEVICE_LIST, list);
			handler.sendMessage(msg);
			
			String deviceSerialNumber = "";
			if (!deviceSerialNumber.isEmpty()) {
				DeviceInfo device = cloudClient.getCurrentDevice();
				if (device != null && device.bondList.isEmpty()) {
					CloudClient.fetchDeviceBond(device.sn);
				}
			}
		}
	}
	
	/**
	 * Makes the page current, shows it, and asks the activity to rebuild its options menu so the
	 * page can supply its own items.
	 */
	private void showPagerView(IPagerView pagerView) {
		super.setCurPagerView(pagerView);
		pagerView.setVisibility(View.VISIBLE);
		BaseActivity.invalidateOptionsMenu(this);
	}
	
	/**
	 * A new page starts GONE with a white background and is added full size to content_page, found
	 * from the window's root view. It is then registered with the parent and given onCreate(null).
	 * It must be registered before showPagerView makes it current.
	 */
	private void addSubView(BaseCloudView pagerView) {
		pagerView.setBackgroundResource(R.color.white);
		pagerView.setClickable(true);
		pagerView.setVisibility(View.GONE);
		FrameLayout contentView = (FrameLayout)getRootView().findViewById(R.id.content_page);
		contentView.addView(pagerView, 
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		super.addSubView(pagerView);
		pagerView.onCreate(null);
	}

	@Override
	public String getTitle() {
		return getContext().getString(R.string.tab_cloud);
	}
	
	@Override
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
		// The current page gets the first chance. Only when it does not handle the menu is the
		// tab's car_cloud menu inflated. True is returned either way.
		boolean handled =  super.onCreateOptionsMenu(inflater, menu);
		if (!handled) {
			inflater.inflate(R.menu.car_cloud, menu);
			// System notices drive the notification menu item. The call is posted so it runs
			// after the menu has been inflated.
			List<CloudNotice> noticeList = CloudEventHub.getInstance().getNoticeMap().get(CloudEventHub.NOTICE_SYSTEM);
			if (noticeList != null && noticeList.size() > 0) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						DevicePicker.showHint(getContext(), R.id.car_cloud_notification);
					}
				});
			}
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow goes to onBackPressed, and the notification item opens
		// SystemMessageActivity. Anything else returns the parent's result.
		boolean handled =  super.onOptionsItemSelected(item);
		if (!handled) {
			if (item.getItemId() == android.R.id.home) {
				onBackPressed();
				return true;
			} else if (item.getItemId() == R.id.car_cloud_notification) {
				Intent intent = new Intent(getContext(), SystemMessageActivity.class);
				getContext().startActivity(intent);
				return true;
			}
		}
		return handled;
	}

	@Override
	public void onResume() {
		Log.i("CarSvc_CarCloudView", "onResume()");
		super.onResume();
		updateLoginState();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		// The guide is shown while "key_cloud_cling" is true or missing. Nothing in this class
		// sets that key.
		boolean first = prefs.getBoolean("key_cloud_cling", true);
		if (first) {
			((CarControlActivity) getContext()).showGuide(R.id.cloud_cling,
					null, false, 0);
		}
		// Closes the WeChat progress dialog when the tab comes back to the front.
		loginProgressDialog.dismiss();
		if (goodsWebView != null) {
			goodsWebView.onResume();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.i("CarSvc_CarCloudView", "onPause()");
		if (goodsWebView != null) {
			goodsWebView.onPause();
		}
	}
	
	@Override
	public void onDeactivate() {
		// cloudService is null if the service never connected. In that case only the unbind and
		// the hub listener removal run.
		if (cloudService != null) {
			cloudService.unregisterListener(cloudEventHandler);
		}
		getContext().unbindService(serviceConnection);
		CloudEventHub.getInstance().removeListener(cloudHubListener);
		super.onDeactivate();
	}

	@Override
	public boolean onBackPressed() {
		Log.i("CarSvc_CarCloudView", "onBackPressed");
		updateLoginState();
		if (wifiAdmin != null) {
			wifiAdmin.reset();
		}
		// The open page handles back first. If it declines, the page is hidden and the tab title
		// is restored. True is returned whenever a page was open, and false on the home level so
		// the caller can handle the key.
		IPagerView pagerView = super.getCurPagerView();
		if (pagerView != null) {
			if (!pagerView.onBackPressed()) {
				pagerView.setVisibility(View.INVISIBLE);
				super.setCurPagerView(null);
				super.setTitle(R.string.tab_cloud);
			}
			return true;
		}
		return false;
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request code 1 returns a scan result in the "result" extra. Other codes, and results
		// other than OK, are ignored.
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				Log.i("CarSvc_CarCloudView", bundle.getString("result"));
				String scanResult = bundle.getString("result");
				if (scanResult.startsWith("http")) {
					// Offline only when the text after "online=" is exactly "0". For example, a
					// result ending in "&online=0" shows the offline dialog, while "&online=1"
					// goes on to extract the serial.
					if (scanResult.indexOf("online=") != -1 && scanResult.substring(scanResult.indexOf("online=")+"online=".length()).equals("0")) {
						Log.w("CarSvc_CarCloudView", "please check your device network !!!");
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
						alertDialog.setTitle(R.string.device_offline_title);
						alertDialog.setMessage(R.string.device_offline);
						alertDialog.setPositiveButton(R.string.ok, null);
						alertDialog.create().show();
					} else {
						// The serial runs from after "?sn=" to the first '&'. For example,
						// "?sn=AB12&online=1" gives "AB12".
						if (scanResult.indexOf("?sn=") != -1 && scanResult.indexOf("&online") != -1) {
							if (deviceView != null) {
								deviceView.setScanResult(scanResult.substring(
										scanResult.indexOf("?sn=") + "?sn=".length(), 
										scanResult.indexOf("&")));
							}
						} else if (scanResult.indexOf("?sn=") != -1 && scanResult.indexOf("&online") == -1) {
							if (deviceView != null) {
								deviceView.setScanResult(scanResult.substring(
										scanResult.indexOf("?sn=") + "?sn=".length()));
							}
						} else {
							Toast.makeText(getContext(), getContext().getString(R.string.setting_bond_device_nodevice), Toast.LENGTH_SHORT).show();
						}
					}
				} else if (deviceView != null) {
					deviceView.setScanResult(scanResult);
				}
				
			}
			break;
		}
	}
	
	/**
	 * Syncs the header and entry rows with the login state, tells the service whether a user is
	 * logged in, and decides which entries fit the account and device type.
	 */
	private void updateLoginState() {
		CloudManager.UserInfo userinfo = CloudManager.getUserInfo();
		if (userinfo.isLoggedIn()) {
			if (cloudService != null) {
				cloudService.setLoggedIn(true);
			}
			noLoginView.setVisibility(View.GONE);
			loggedInView.setVisibility(View.VISIBLE);
			logoutButton.setVisibility(View.VISIBLE);
			// Connection state 2 is shown as online, and any other state as offline.
			if (WebSocketUtil.getConnState() == 2) {
				userNameView.setText(userinfo.nickname);
				loginStatusView.setText(getContext().getString(R.string.login_online));
			} else {
				userNameView.setText(userinfo.nickname);
				loginStatusView.setText(getContext().getString(R.string.login_offline));
			}
			headImageView.setImageResource(R.drawable.head_img);

			if (messageView != null) {
				messageView.setUnionid(userinfo.unionid);
			}
			// Head image URLs starting with "https:" are loaded with Picasso and all others with
			// Glide. Both resize to 200x200 and fall back to head_img.
			if (userinfo.headImageUrl.startsWith("https:")) {
				Picasso.with(getContext())
						.load(userinfo.headImageUrl)
						.resize(200, 200)
						.error(R.drawable.head_img)
						.placeholder(R.drawable.head_img)
						.into(headImageView);
			} else {
				Glide.with(getContext()).load(userinfo.headImageUrl

				).placeholder(R.drawable.head_img).error(R.drawable.head_img)
						.override(200, 200).into(headImageView);
			}

		} else {
			if (cloudService != null) {
				cloudService.setLoggedIn(false);
			}
			if (messageView != null) {
				messageView.setUnionid("");
			}
			noLoginView.setVisibility(View.VISIBLE);
			loggedInView.setVisibility(View.GONE);
			logoutButton.setVisibility(View.GONE);
		}
		
		// An account counts as bonded when it has either a primary or a secondary account.
		boolean bondCloudAccount = CloudManager.getUserInfo().hasPrimaryAccount() || CloudManager.getUserInfo().hasSecondaryAccount();
		boolean isHeadless = false;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		CloudClient cloudClient = CloudManager.getCloudClient();
		DeviceInfo deviceInfo = null;
		if (cloudClient != null) {
			deviceInfo = cloudClient.getCurrentDevice();
		}
		// Flag bit 2 of the current device marks it headless. The result is cached in
		// "last_is_headless" so the last known value is used when there is no current device.
		if (deviceInfo != null) {
			isHeadless = ((deviceInfo.flags & 2) > 0);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putBoolean("last_is_headless", isHeadless);
			prefsEditor.commit();
		} else {
			isHeadless = prefs.getBoolean("last_is_headless", false);
		}
		if (isHeadless) {
			// Runs once: the first time a headless device is seen, "newtab" is written to the
			// "newsetting" preferences and the camera preview is made visible. Later calls find
			// the key and skip this.
			SharedPreferences mPref = getContext().getSharedPreferences("newsetting", Context.MODE_PRIVATE);
			String str = "newtab";
	        if (!mPref.contains(str)) {
	            mPref.edit().putBoolean(str, true).commit();
				CameraPreviewView cameraPreviewView = DvrManager.getCameraPreview();
	            if (cameraPreviewView != null) {
	                cameraPreviewView.setPreviewVisible(true);
	            }
	        }
		}
		// Pickup and appointment are hidden for bonded accounts and for headless devices, matching
		// the checks in their click handlers.
		findViewById(R.id.pickup).setVisibility(bondCloudAccount || isHeadless ? View.GONE : View.VISIBLE);
		findViewById(R.id.navi_appointment).setVisibility(bondCloudAccount || isHeadless ? View.GONE : View.VISIBLE);
		boolean isOurSimCard = prefs.getBoolean("last_is_our_sim_card", !"".isEmpty());
		// The datacard entry shows only when the cached SIM flag is true and the account is not
		// bonded.
		findViewById(R.id.datacard_manager).setVisibility(isOurSimCard && !bondCloudAccount ? View.VISIBLE : View.GONE);
		
		if (!bondCloudAccount && cloudClient != null) {
			String ICCID = "";
			if (!ICCID.isEmpty()) {
				ArrayList<DeviceInfo> deviceInfos = cloudClient.getDeviceInfoList();
				if (deviceInfos != null && deviceInfos.size() != 0) {
					String url = "";
					for (DeviceInfo info : deviceInfos) {
						url += info.sn + ",";
					}
					url = url.substring(0, url.length() - 1);
					Log.i("CarSvc_CarCloudView", "url = " + url);
					HttpClient.getInstance().get(url, new HttpClient.HttpCallback() {
						
						@Override
						public void onHttpResponse(final String result) {
							Log.i("CarSvc_CarCloudView", "result = " + result);
							// The response is handled on the handler. ret 0 shows the datacard
							// entry and any other value hides it, with a missing ret read as -1.
							// The outcome is cached for the next call. A parse failure is only
							// printed, leaving the visibility unchanged.
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									try {
										JSONObject json = new JSONObject(result);
										int ret = json.optInt("ret", -1);
										if (ret == 0) {
											findViewById(R.id.datacard_manager).setVisibility(View.VISIBLE);
										} else {
											findViewById(R.id.datacard_manager).setVisibility(View.GONE);
										}
										SharedPreferences.Editor prefsEditor = prefs.edit();
										prefsEditor.putBoolean("last_is_our_sim_card", ret == 0);
										prefsEditor.commit();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					});
				}
			}
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to the service's own binder class to reach the CarCloudService
			// object directly.
			cloudService = ((CarCloudService.CloudServiceBinder) service).getService();
			if (cloudService != null) {
				cloudService.registerListener(cloudEventHandler);
			}
			boolean isLoggedIn = CloudManager.getUserInfo().isLoggedIn();
			cloudService.setLoggedIn(isLoggedIn);

			// Refreshes the header, and the device states if the connection is down, now that the
			// service is attached.
			updateOnlineStatus();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so that later login updates and onDeactivate skip the service.
			cloudService = null;
		}
	};
	
	/**
	 * Hub callbacks can arrive on any thread, so each posts its work to the handler. The red dots
	 * are recomputed from the notice map, not toggled.
	 */
	private CloudEventHub.CloudHubListener cloudHubListener = new CloudEventHub.CloudHubListener() {

		@Override
		public void onMonitorChanged() {
			super.onMonitorChanged();
			handler.post(new Runnable() {
				@Override
				public void run() {
					refreshMonitorRedDot();
				}
			});
		}

		@Override
		public void onChatChanged() {
			super.onChatChanged();
			handler.post(new Runnable() {
				@Override
				public void run() {
					refreshChatRedDot();
				}
			});
		}

		@Override
		public void onMenuChanged() {
			super.onMenuChanged();
			// Rebuilding the menu runs onCreateOptionsMenu again, which checks again whether
			// system notices need the notification hint.
			handler.post(new Runnable() {
				@Override
				public void run() {
					((Activity) getContext()).invalidateOptionsMenu();
				}
			});
		}
	};
	
	
	/**
	 * Posted to the handler. When the connection state is not 2, the online map is cleared and the
	 * stored list is sent again, so every item is rebuilt as offline and the count shows 0, unless
	 * that list is null.
	 */
	private void updateOnlineStatus() {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				CloudManager.UserInfo userinfo = CloudManager.getUserInfo();
				String name = userinfo.nickname;
				if (WebSocketUtil.getConnState() == 2) {
					userNameView.setText(name);
					loginStatusView.setText(getContext().getString(R.string.login_online));
				} else {
					userNameView.setText(name);
					loginStatusView.setText(getContext().getString(R.string.login_offline));
					onlineStatusMap.clear();
					handler.removeMessages(MSG_UPDATE_BONDED_DEVICE_LIST);
					Message msg = handler.obtainMessage(MSG_UPDATE_BONDED_DEVICE_LIST, bondedDeviceInfos);
					handler.sendMessage(msg);
				}
			}
		});
	}
	
	private void refreshMonitorRedDot() {
		// Monitor notices drive the monitor red dot.
		List<CloudNotice> noticeList = CloudEventHub.getInstance().getNoticeMap().get(CloudEventHub.NOTICE_MONITOR);
		if (noticeList != null && noticeList.size() > 0) {
			monitorRedDot.setVisibility(View.VISIBLE);
		} else {
			monitorRedDot.setVisibility(View.GONE);
		}
	}

	private void refreshChatRedDot() {
		// Chat notices drive the chat red dot.
		List<CloudNotice> noticeList = CloudEventHub.getInstance().getNoticeMap().get(CloudEventHub.NOTICE_CHAT);
		if (noticeList != null && noticeList.size() > 0) {
			chatRedDot.setVisibility(View.VISIBLE);
		} else {
			chatRedDot.setVisibility(View.GONE);
		}
	}

	@Override
	public void onWXLoginSuccess() {
		// Drops any refresh already queued so that bursts of callbacks cause one header update on
		// the handler's thread.
		handler.removeMessages(MSG_REFRESH_LOGIN_STATUS);
		handler.sendEmptyMessage(MSG_REFRESH_LOGIN_STATUS);
	}
	
	/**
	 * Gives the open page its back handling but ignores the result, hides the page and clears the
	 * current page. It then clicks the datacard entry, whose listener opens the goods web page,
	 * even when that entry is hidden.
	 */
	public void returnToHome() {
		IPagerView pagerView = super.getCurPagerView();
		if (pagerView != null) {
			pagerView.onBackPressed();
			pagerView.setVisibility(View.INVISIBLE);
			super.setCurPagerView(null);
		}
		findViewById(R.id.datacard_manager).performClick();
	}

}
