/*
 * Builds the pickup sharing panel. Four share buttons each read the current device from the cloud
 * client and ask WebSocketUtil for a pickup token for that device's serial number. On a successful
 * reply, each builds a share link carrying the token and hands it to shareToWeChat, sendByQq,
 * sendBySms or shareByChooser. The four click handlers repeat the same checks and differ only in
 * the sender they call. The cancel button hides the panel and forwards back navigation to the
 * CarCloudView given through setCarCloudView, so that setter must run before cancel is tapped.
 */
package com.car.control.cloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.car.cloud.CloudClient;
import com.car.cloud.WebSocketUtil;
import com.car.cloud.DeviceInfo;
import com.car.control.R;
import com.car.control.wxapi.WXManager;

import org.json.JSONObject;

public class PickUpView extends BaseCloudView {
	/**
	 * 上级view
	 */
	private CarCloudView carCloudView;

	/**
	 * Every constructor ends in initViews, so each inflation path gets the same layout and button
	 * listeners.
	 */
	public PickUpView(Context context) {
		super(context);
		initViews();
	}

	public PickUpView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public PickUpView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}
	
	/**
	 * 设置上级view
	 * @param carCloudView
	 */
	public  void setCarCloudView(CarCloudView carCloudView){
		this.carCloudView = carCloudView;
	}

	@Override
	public void setVisibility(int visibility) {
		// Calls super only when the state actually changes, so setting the current visibility
		// again does nothing.
		if (getVisibility() != visibility) {
			super.setVisibility(visibility);
		}
	}
	
	/**
	 * 设置菜单
	 */
	@Override
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.pickup_menu, menu);
		return true;
	}
	
	/**
	 * 菜单点击事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Only the pickup_device item is handled; any other item returns false so the caller can
		// deal with it.
		if (id == R.id.pickup_device) {
			DevicePicker.showDevicePicker(getContext(), 0, null);
			return true;
		}
		return false;

	}
	
	// 初始化界面视图上控件和listener
	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root attaches the layout's children here, which is what lets
		// the findViewById calls below find the buttons.
		inflater.inflate(R.layout.pickup_fragment, this);

		findViewById(R.id.weixin_send).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CloudClient cloudClient = CloudManager.getCloudClient();
				// The serial stays empty when there is no cloud client or no current device, and
				// that empty value leads to the nodevice toast below.
				String deviceId = "";
				if (cloudClient != null) {
					DeviceInfo deviceInfo = cloudClient.getCurrentDevice();
					if (deviceInfo != null) {
						deviceId = deviceInfo.sn;
					}
					// A device whose flags have the bit of value 2 set is refused before any
					// request is sent. For example, flags 3 (binary 11) is refused, while flags 5
					// (binary 101) passes.
					if (deviceInfo != null && (deviceInfo.flags & 2) != 0) {
						Toast.makeText(getContext(), R.string.notsupported, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				if (deviceId.equals("")) {
					Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found, Toast.LENGTH_SHORT).show();
					return;
				} else {
					// The connecting toast is shown and the token request sent only once a serial
					// was found. The result arrives later through onReply, not from this call.
					Toast.makeText(getContext(), R.string.tip_pickup_connecting, Toast.LENGTH_SHORT).show();
					WebSocketUtil.getInstance().pickup(deviceId, new WebSocketUtil.ReplyCallback() {
						@Override
						public void onReply(int messageType, JSONObject data, byte[] images) {
							if (data != null) {
								// A reply without ret reads as -1 and counts as failure. Only ret
								// 0 leads to sharing; every other value is just logged.
								int ret = data.optInt("ret", -1);
								String token = data.optString("token");
								Log.i("CarSvc_PickUpView", "onPickupToken:ret=" + ret);
								if (0 == ret) {
									// The token becomes the token query parameter of the link
									// handed to the sender.
									String url = "http://share.vendor.example/pickup.html?token=" + token;
									shareToWeChat(url);
								}
							}
						}
					});
				}

			}
		});
		// Same checks and token request as the weixin_send handler, but a successful reply goes to
		// sendByQq.
		findViewById(R.id.qq_friend_send).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CloudClient cloudClient = CloudManager.getCloudClient();
				String deviceId = "";
				if (cloudClient != null) {
					DeviceInfo deviceInfo = cloudClient.getCurrentDevice();
					if (deviceInfo != null) {
						deviceId = deviceInfo.sn;
					}
					if (deviceInfo != null && (deviceInfo.flags & 2) != 0) {
						Toast.makeText(getContext(), R.string.notsupported, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				if (deviceId.equals("")) {
					Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found, Toast.LENGTH_SHORT).show();
					return;
				} else {
					Toast.makeText(getContext(), R.string.tip_pickup_connecting, Toast.LENGTH_SHORT).show();
					WebSocketUtil.getInstance().pickup(deviceId, new WebSocketUtil.ReplyCallback() {

						@Override
						public void onReply(int messageType, JSONObject data, byte[] images) {
							if (data != null) {
								int ret = data.optInt("ret", -1);
								String token = data.optString("token");
								Log.i("CarSvc_PickUpView", "onPickupToken:ret=" + ret);
								if (0 == ret) {
									String url = "http://share.vendor.example/pickup.html?token=" + token;
									sendByQq(url);

								}
							}
						}
					});
				}

			}
		});

		// Same flow as the other share buttons, with the link passed to sendBySms.
		findViewById(R.id.short_msg_send).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CloudClient cloudClient = CloudManager.getCloudClient();
				String deviceId = "";
				if (cloudClient != null) {
					DeviceInfo deviceInfo = cloudClient.getCurrentDevice();
					if (deviceInfo != null) {
						deviceId = deviceInfo.sn;
					}
					if (deviceInfo != null && (deviceInfo.flags & 2) != 0) {
						Toast.makeText(getContext(), R.string.notsupported, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				if (deviceId.equals("")) {
					Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found, Toast.LENGTH_SHORT).show();
					return;
				} else {
					Toast.makeText(getContext(), R.string.tip_pickup_connecting, Toast.LENGTH_SHORT).show();
					WebSocketUtil.getInstance().pickup(deviceId, new WebSocketUtil.ReplyCallback() {

						@Override
						public void onReply(int messageType, JSONObject data, byte[] images) {
							if (data != null) {
								int ret = data.optInt("ret", -1);
								String token = data.optString("token");
								Log.i("CarSvc_PickUpView", "onPickupToken:ret=" + ret);
								if (0 == ret) {
									String url = "http://share.vendor.example/pickup.html?token=" + token;
									sendBySms(url);
								}
							}
						}
					});
				}

			}
		});

		// Same flow again, ending in shareByChooser so the user can pick any app.
		findViewById(R.id.other_send).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CloudClient cloudClient = CloudManager.getCloudClient();
				String deviceId = "";
				if (cloudClient != null) {
					DeviceInfo deviceInfo = cloudClient.getCurrentDevice();
					if (deviceInfo != null) {
						deviceId = deviceInfo.sn;
					}
					if (deviceInfo != null && (deviceInfo.flags & 2) != 0) {
						Toast.makeText(getContext(), R.string.notsupported, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				if (deviceId.equals("")) {
					Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found, Toast.LENGTH_SHORT).show();
					return;
				} else {
					Toast.makeText(getContext(), R.string.tip_pickup_connecting, Toast.LENGTH_SHORT).show();
					WebSocketUtil.getInstance().pickup(deviceId, new WebSocketUtil.ReplyCallback() {

						@Override
						public void onReply(int messageType, JSONObject data, byte[] images) {
							if (data != null) {
								int ret = data.optInt("ret", -1);
								String token = data.optString("token");
								Log.i("CarSvc_PickUpView", "onPickupToken:ret=" + ret);
								if (0 == ret) {
									String url = "http://share.vendor.example/pickup.html?token=" + token;
									shareByChooser(url);

								}
							}
						}
					});
				}

			}
		});
		
		// Hides this panel first, then lets the parent CarCloudView handle back. carCloudView must
		// have been set through setCarCloudView before this runs.
		findViewById(R.id.cancel_send).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setVisibility(GONE);
				carCloudView.onBackPressed();
			}
		});

	}
	
	private void shareToWeChat(String url){
		String tips = getContext().getString(R.string.tip_pickup_title);
		String description = getContext().getString(R.string.tip_pickup_wechat_description);
		// The launcher icon is decoded on each share and passed as the thumbnail. WXManager
		// receives false as its first argument along with the link, title and description.
		Bitmap sharebm = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_launcher);
		WXManager.getInstance().shareWebPage(false, url, tips, description, sharebm);
	}

	private void sendBySms(String url) {
		// The description string is placed directly in front of the link with no separator.
		String smsBody = getContext().getString(R.string.tip_pickup_qq_sms_description) + url;
		// 不指定收件人
		Uri smsToUri = Uri.parse("smsto:");
		Intent intent = new Intent( Intent.ACTION_VIEW, smsToUri );
		// 设置短信内容
		intent.putExtra( "sms_body", smsBody);
		// 设置intent类型为vnd.android-dir/mms-sms
		intent.setType( "vnd.android-dir/mms-sms");
		// 启动
		try {
			// startActivity throws when no activity can take the intent. The exception is caught
			// and only printed, so the user sees no message.
			getContext().startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Targets one fixed package and activity by name, so sending works only when that app is
	 * installed. Otherwise startActivity throws and the exception is just printed.
	 */
	private void sendByQq(String url) {
		String packagename = "com.tencent.mobileqq";
		String activityName = "com.tencent.mobileqq.activity.JumpActivity";
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		// 要发送的文字信息
		intent.putExtra(Intent.EXTRA_TEXT, getContext().getString(R.string.tip_pickup_qq_sms_description) + url);
		intent.setType("text/plain");
		try {
			intent.setClassName(packagename, activityName);
			getContext().startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void shareByChooser(String url) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		String title = getContext().getString(R.string.tip_pickup_title);
		// Only the bare link goes into EXTRA_TEXT, unlike sendByQq and sendBySms, which put a
		// description in front of it.
		intent.putExtra(Intent.EXTRA_TEXT, url);
		if (null != title) {
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
		}
		try {
			// createChooser lists every app that accepts a text/plain send and uses
			// tip_pickup_title as the chooser's heading.
			getContext().startActivity(Intent.createChooser(intent, getContext().getString(R.string.tip_pickup_title)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
