/*
 * Builds the settings screen and keeps the user's choices in the default SharedPreferences. A
 * camera dialog lists four options and stores the chosen one as a camid bit value, which initViews
 * decodes back into a label the next time the view is built. A map dialog switches the default map
 * through MapTrackView, although its entry row is hidden. Other rows re-enable the guide flags,
 * start an upgrade check, open the FAQ, feedback and about screens, and save the sync-capture
 * switch. All wiring happens once in initViews, which every constructor calls.
 */
package com.car.control.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.car.control.CarControlActivity;
import com.car.control.R;
import com.car.control.util.UpgradeChecker;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class SettingView extends BaseCloudView {
	@SuppressWarnings("unused")
	private String shortTag = "S";

	/**
	 * Holds a row's label and checkbox in the row's tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	@SuppressWarnings("unused")
	private class ViewHolder {
		CheckBox checkBox;
		TextView label;
	}

	/**
	 * Single-choice list adapter. A row's checkbox is checked when its label equals selectedValue,
	 * so the selection is tracked by text rather than position. Two identical labels would both
	 * show as checked.
	 */
	@SuppressWarnings("rawtypes")
	class OptionAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		private List<String> items;
		private String selectedValue;

		@SuppressWarnings({ "unchecked" })
		OptionAdapter(List items, Context context, String selected) {
			super();
			this.items = items;
			this.context = context;
			selectedValue = selected;
			inflater = LayoutInflater.from(context);

		}

		public void setSelectedValue(String s) {
			selectedValue = s;
			// notifyDataSetChanged redraws the visible rows so the checkmark moves to the new
			// value.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id; nothing here reorders items.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String item = items.get(position);
			// Reuses the recycled row when one is given; otherwise it inflates a new row with no
			// parent.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.setting_item, null);
			// A row without a tag gets a fresh ViewHolder, so newly inflated and recycled rows are
			// handled the same way.
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			if (viewHolder == null) {
				viewHolder = new ViewHolder();
				viewHolder.label = (TextView) convertView.findViewById(R.id.setting_name);
				viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.setting_checkbox);
				convertView.setTag(viewHolder);
			}
			viewHolder.label.setText(item);
			viewHolder.checkBox.setChecked(item.equals(selectedValue));
			return convertView;
		}
	}

	/**
	 * 抓拍相关
	 */
	private Dialog cameraDialog;
	private OptionAdapter cameraAdapter;
	private TextView cameraValue;
	/**
	 * 地图相关
	 */
	private TextView mapValue, mapTip;
	private OptionAdapter mapAdapter;
	private Dialog mapDialog;

	// 返回上一界面控制使用
	private Handler handler = new Handler();
	private Runnable backRunnable = new Runnable() {
		@Override
		public void run() {
			((CarControlActivity) getContext()).onBackPressed();
		}
	};

	/**
	 * Every constructor runs initViews, so each inflation path gets the same wiring.
	 */
	public SettingView(Context context) {
		super(context);
		initViews();
	}

	public SettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public SettingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	@Override
	public boolean onBackPressed() {
		// Returns false, so this view never consumes the back press itself.
		return false;
	}

	/**
	 * 设置菜单
	 */
	@Override
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.setting_menu, menu);
		return true;
	}

	/**
	 * 菜单点击事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// No menu item is handled here; returning false leaves every item to other handlers.
		return false;
	}

	// 初始化界面视图上控件和listener
	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.setting_fragment, this);

		// Read once to set the starting camera label and the sync switch. The listeners fetch the
		// preferences again when they write.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		/**
		 * 照相选项
		 */
		cameraValue = (TextView) findViewById(R.id.capture_cam_value);
		ListView listView = new ListView(getContext());
		// The order of these options must match the position-to-camid mapping in the click
		// listener below: 0 all, 1 front, 2 back, 3 inside.
		ArrayList<String> cameraOptions = new ArrayList<String>();
		cameraOptions.add(getResources().getString(R.string.capture_cam_all));
		cameraOptions.add(getResources().getString(R.string.capture_cam_front));
		cameraOptions.add(getResources().getString(R.string.capture_cam_back));
		cameraOptions.add(getResources().getString(R.string.capture_cam_inside));
		// 文案
		int camId = sp.getInt("camid", 0);
		int camidStringId = R.string.capture_cam_all;
		// Bits are tested lowest first, so a camid with several bits shows the first match. For
		// example, 4 gives inside, 3 gives front, and 0 keeps the all label.
		if ((camId & 0x01) != 0) {
			camidStringId = R.string.capture_cam_front;
		} else if ((camId & 0x02) != 0) {
			camidStringId = R.string.capture_cam_back;
		} else if ((camId & 0x04) != 0) {
			camidStringId = R.string.capture_cam_inside;
		}
		cameraValue.setText(camidStringId);
		// The adapter's selection is the label string, so the checked row is found by matching
		// this text.
		cameraAdapter = new OptionAdapter(cameraOptions, getContext(), getResources().getString(camidStringId));
		listView.setAdapter(cameraAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				String selectCamera = (String) cameraAdapter.getItem(position);
				cameraValue.setText(selectCamera);
				cameraAdapter.setSelectedValue(selectCamera);
				/**
				 * 根据选择的位置换算出对应的camid值
				 */
				int camidValue = 0;
				// Positions map to the bit values 0, 1, 2 and 4. For example, choosing inside
				// (position 3) stores 4, which the decoding above reads back as inside through the
				// 0x04 bit.
				if (position == 0) {
					camidValue = 0;
				} else if (position == 1) {
					camidValue = 1;
				} else if (position == 2) {
					camidValue = 2;
				} else if (position == 3) {
					camidValue = 4;
				}
				/**
				 * 将值写入SP中。
				 */
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("camid", camidValue);
				// commit writes synchronously, so the new camid is stored before the dialog
				// closes.
				editor.commit();
				cameraDialog.dismiss();
			}
		});
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.capture_cam);
		builder.setView(listView);
		// The dialog is built once and shown again on every tap of capture_cam.
		cameraDialog = builder.create();
		findViewById(R.id.capture_cam).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cameraDialog.show();
			}
		});
		/**
		 * 地图选择
		 */
		mapValue = (TextView) findViewById(R.id.map_select_value);
		mapTip = (TextView) findViewById(R.id.map_select_tip);
		ListView listMapView = new ListView(getContext());
		ArrayList<String> mapOptions = new ArrayList<String>();
		mapOptions.add(getResources().getString(R.string.map_baidu));
		mapOptions.add(getResources().getString(R.string.map_google));
		String mapName = null;
		if (MapTrackView.isGoogleMap(context)) {
			mapName = context.getString(R.string.map_google);
		} else {
			mapName = context.getString(R.string.map_baidu);
		}
		// The starting label follows MapTrackView.isGoogleMap, and the adapter marks the matching
		// option by its text, just as the camera list does.
		mapValue.setText(mapName);
		mapAdapter = new OptionAdapter(mapOptions, getContext(), mapName);
		listMapView.setAdapter(mapAdapter);
		listMapView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				String selectMap = (String) mapAdapter.getItem(position);
				mapValue.setText(selectMap);
				mapAdapter.setSelectedValue(selectMap);
				// The position follows the order of mapOptions. The first option passes 1 to
				// setDefaultMap and any other passes 2, each with true as the last argument.
				if (position == 0) {
					/**
					 * 用户选择了百度
					 */
					MapTrackView.setDefaultMap(context, 1, true);
				} else {
					/**
					 * 用户选择了谷歌。
					 */
					MapTrackView.setDefaultMap(context, 2, true);
				}
				mapDialog.dismiss();
			}
		});
		AlertDialog.Builder mapDialogBuilder = new AlertDialog.Builder(getContext());
		mapDialogBuilder.setTitle(R.string.map_select);
		mapDialogBuilder.setView(listMapView);
		mapDialog = mapDialogBuilder.create();
		findViewById(R.id.map_select).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mapDialog.show();
			}
		});
		boolean googlePlayExist = false;
		int result = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context.getApplicationContext());
		if (result == ConnectionResult.SUCCESS) {
			googlePlayExist = true;
		}
		if (googlePlayExist) {
		}
		/**
		 * 隐藏地图选择
		 */
		findViewById(R.id.map_select).setVisibility(View.GONE);

		/**
		 * 重新显示云控制引导界面
		 */
		findViewById(R.id.tip_again).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
				SharedPreferences.Editor editor = sp.edit();
				// All four cling flags are set to true in a single commit before navigating, so
				// the guide screens that read them show again.
				editor.putBoolean("key_preview_cling", true);
				editor.putBoolean("key_car_cling", true);
				editor.putBoolean("key_phone_cling", true);
				editor.putBoolean("key_cloud_cling", true);
				editor.commit();
				// 返回上一界面，并显示云视图中云控引导界面
				((CarControlActivity) getContext()).onBackPressed();
				((CarControlActivity) getContext()).showGuide(R.id.cloud_cling, null, false, 0);
			}
		});

		/**
		 * 升级地址为空时隐藏软件升级入口
		 */
		if ("http://dl.vendor.example/upgrade/AppOnline.txt".isEmpty()) {
			findViewById(R.id.check_upgrade).setVisibility(View.GONE);
			findViewById(R.id.check_upgrade_top).setVisibility(View.GONE);
		}
		findViewById(R.id.check_upgrade).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The waiting toast appears before the check starts; UpgradeChecker is called with
				// both arguments true.
				Toast.makeText(getContext(), R.string.wait_for_check_version, Toast.LENGTH_SHORT).show();
				UpgradeChecker.getInstance().checkUpgrade(true, true);
			}
		});

		// 添加FAQs
		findViewById(R.id.faqs).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// FAQ and about open without any login check, unlike the feedback entry below.
				Intent intent = new Intent(getContext(), FAQsActivity.class);
				getContext().startActivity(intent);
			}
		});

		// 添加应用反馈
		findViewById(R.id.setting_camera_suggest).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 登录后才能提交反馈
				CloudManager.UserInfo userInfo = CloudManager.getUserInfo();
				// Only a logged-in user reaches SuggestActivity. Anyone else gets the
				// setting_suggest_need_login toast and stays on this screen.
				if (userInfo.isLoggedIn()) {
					Intent intent = new Intent(getContext(), SuggestActivity.class);
					getContext().startActivity(intent);
				} else {
					Toast.makeText(getContext(), getContext().getString(R.string.setting_suggest_need_login), Toast.LENGTH_SHORT).show();
				}

			}
		});

		// 同步选择
		Switch switchButton = (Switch) findViewById(R.id.switch_sync_capture);
		// The switch starts from key_sync_capture, which is false when unset. Setting it before
		// the listener is attached keeps this setup step from writing the preference back.
		switchButton.setChecked(sp.getBoolean("key_sync_capture", false));
		switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
				SharedPreferences.Editor editor = sp.edit();
				// Each toggle is saved at once with commit.
				editor.putBoolean("key_sync_capture", isChecked);
				editor.commit();
			}

		});

		findViewById(R.id.setting_about).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), AboutActivity.class);
				getContext().startActivity(intent);
			}
		});
	}

	@Override
	public void setVisibility(int visibility) {
		// Calls super only when the visibility actually changes, so setting the current value
		// again does nothing.
		if (getVisibility() != visibility) {
			super.setVisibility(visibility);
		}
	}
}
