/*
 * Shows the user's bonded devices in a list, lets them type or scan a serial number and request a
 * bond through WebSocketUtil, and marks which cloud device is current. The list and its adapter
 * are supplied from outside through setDeviceItemList, which must run before refresh,
 * notifyDataChanged or a switch to visible, because refreshList reads deviceAdapter. Becoming
 * visible reads the DVR server's serial from DvrManager and pre-fills the input when that serial
 * is not yet bonded. Tapping a row selects the matching device in the CloudClient and highlights
 * it. Bond replies arrive on a callback that reports the outcome by toast or dialog.
 */
package com.car.control.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.car.cloud.CloudClient;
import com.car.cloud.CloudMessage;
import com.car.cloud.WebSocketUtil;
import com.car.control.R;
import com.car.control.dvr.DvrManager;
import com.car.control.util.NetworkListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class DeviceView extends BaseCloudView{

    private ImageView qrcodeSampleToggle;
    private EditText serialInput;
    private ListView deviceList;
    private DeviceAdapter deviceAdapter;
    /**
     * Starts empty but is replaced wholesale by setDeviceItemList; isBonded and setVisibility scan
     * whichever list is current at the time.
     */
    private List<DeviceItem> deviceItems = new ArrayList<DeviceItem>();
    private View addDeviceButton;
    private View noBondTip;
    private View scanButton;
    /**
     * DVR server reported by DvrManager the last time the view became visible; null when none was
     * detected.
     */
    private NetworkListener.ServerConfig currentServer;
    
    public DeviceView(Context context) {
        super(context);
        initViews();
    }

    public DeviceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DeviceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }
    
    /**
     * Replaces both the list and the adapter, then refreshes the empty tip and the current-device
     * marker; this is the only place deviceAdapter is created.
     */
    public void setDeviceItemList(List<DeviceItem> lst) {
        deviceItems = lst;
        deviceAdapter = new DeviceAdapter(getContext(), deviceItems);
        deviceList.setAdapter(deviceAdapter);
        refreshList();
    }
    
    public void refresh() {
        refreshList();
    }
    
    /**
     * Relies on deviceAdapter already existing, so it is only usable after setDeviceItemList.
     */
    public void notifyDataChanged() {
        deviceAdapter.notifyDataSetChanged();
    }
    
    /**
     * A scanned serial goes through the same checks as a typed one.
     */
    public void setScanResult(String result) {
        bondDevice(result);
    }
    
    /**
     * Checks run in order: empty serial, then login state, then an exact, case-sensitive match
     * against the bonded items. The request is sent only when all three pass, and a toast
     * announces it before the reply arrives asynchronously.
     */
    void bondDevice(String serial) {
        if (serial.equals("")) {
            Toast.makeText(getContext(), getContext().getString(R.string.setting_bond_device_noserial), Toast.LENGTH_SHORT).show();
        } else if (!CloudManager.getUserInfo().isLoggedIn()) {
            Toast.makeText(getContext(), getContext().getString(R.string.msg_operation_need_login), Toast.LENGTH_SHORT).show();
        } else if (isBonded(serial)){
            Toast.makeText(getContext(), getContext().getString(R.string.already_bond), Toast.LENGTH_SHORT).show();
        } else {
             Toast.makeText(getContext(), getContext().getString(R.string.setting_bond_device_request), Toast.LENGTH_SHORT).show();
             WebSocketUtil.getInstance().requestBond(serial, "", new WebSocketUtil.ReplyCallback() {
                 @Override
                 public void onReply(int responseCode,JSONObject json, byte[] rawData) {
                     // Only a responseCode of 100 is acted on; any other code ends with no message
                     // to the user.
                     if (responseCode == 100) {
                         // ret defaults to -1 when the JSON is null or has no integer "ret", so
                         // both cases reach the network-error toast below.
                         int retval = -1;
                         if(json != null)
                             retval = json.optInt("ret", -1);
                         if(retval == 0){
                             Toast.makeText(getContext(), getContext().getString(R.string.setting_bond_device_sended), Toast.LENGTH_SHORT).show();
                             // The input is cleared only on success, which leaves a rejected
                             // serial in place for the user to correct.
                             serialInput.setText("");
                         } else {
                             // Each remaining code gets its own response: 5 the no-device toast, 7
                             // an offline dialog, 8 the already-bonded toast. Any other value, say
                             // 3, shows the generic error text with 3 appended.
                             if (retval == 5) {
                                 Toast.makeText(getContext(), getContext().getString(R.string.setting_bond_device_nodevice), Toast.LENGTH_SHORT).show();
                             } else if (retval == 7) {
                                 AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                 builder.setTitle(R.string.device_offline_title)
                                        .setMessage(R.string.device_offline)
                                        .setPositiveButton(R.string.ok, null);
                                 builder.create().show();
                             } else if (retval == -1) {
                                 Toast.makeText(getContext(),
                                         getContext().getString(R.string.setting_bond_device_neterror),
                                         Toast.LENGTH_SHORT).show();
                             } else if (retval == 8) {
                                 Toast.makeText(getContext(),
                                         getContext().getString(R.string.already_bond),
                                         Toast.LENGTH_SHORT).show();
                             } else {
                                 Toast.makeText(
                                         getContext(),
                                         getContext().getString(R.string.setting_bond_device_errcode)
                                                 + retval, Toast.LENGTH_SHORT).show();
                             }
                         }
                     }
                 }
             });
        }
    }
    
    @Override
    public void setVisibility(int visibility) {
        // Repeated calls with the same visibility do nothing, so the server lookup and list
        // refresh happen only on an actual change to VISIBLE.
        if (getVisibility() != visibility) {
            super.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                currentServer = DvrManager.getCurrentServer();
                if (currentServer != null) {
                    Log.d("DeviceView", "Current server serialNo:"
                            + currentServer.serialNo);
                    boolean bond = false;
                    // Example: server serial "AB12" with bonded items holding only "CD34" leaves
                    // bond false, so "AB12" is written into the input.
                    for (int idx = 0; idx < deviceItems.size(); idx++) {
                        if (currentServer.serialNo.equals(
                                        deviceItems.get(idx).getSerialNumber())) {
                            bond = true;
                        }
                    }
                    if (!bond) {
                        serialInput.setText(currentServer.serialNo);
                    }
                } else {
                    Log.d("DeviceView", "no current server detected,return");
                }
                // Runs even when no server was found, so the marker and the empty tip still
                // update.
                refreshList();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu){
        inflater.inflate(R.menu.device_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // No item is handled here; it always reports false.
        return false;
    }
    
    /**
     * The current serial falls back to an empty string when there is no CloudClient or no current
     * device, and that value is passed to the adapter.
     */
    private void refreshList() {
        String currentSerial = "";
        CloudClient client = CloudManager.getCloudClient();
        if (client != null) {
            CloudMessage.DeviceInfo current = client.getCurrentDevice();
            if (current != null) {
                currentSerial = current.sn;
            }
        }
        // The tip is visible exactly when the adapter has no rows.
        if (deviceAdapter.getCount() == 0) {
            noBondTip.setVisibility(View.VISIBLE);
        } else {
            noBondTip.setVisibility(View.GONE);
        }
        deviceAdapter.setCurrentSerial(currentSerial);
        deviceAdapter.notifyDataSetChanged();
    }

    private boolean isBonded(String serial) {
        for (DeviceItem item : deviceItems) {
            if (item.getSerialNumber().equals(serial)) {
                return true;
            }
        }
        return false;
    }
    
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.device_fragment, this);

        deviceList = (ListView) findViewById(R.id.device_list);
        
        deviceList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // Selection happens only if a CloudClient exists and one of its devices
                        // has the same serial; the first match wins.
                        DeviceItem item = (DeviceItem) deviceAdapter.getItem(position);
                        CloudClient client = CloudManager.getCloudClient();
                        if (client != null) {
                            List<? extends CloudMessage.DeviceInfo> devices = client.getDeviceInfoList();
                            for (CloudMessage.DeviceInfo device : devices) {
                                if (device.sn.equals(item.getSerialNumber())) {
                                    client.selectDevice(device);
                                    break;
                                }
                            }
                        }

                        // The highlight moves to the tapped row even when no client or matching
                        // device was found.
                        deviceAdapter.setCurrentSerial(item.getSerialNumber());
                        deviceAdapter.notifyDataSetChanged();
                    }
                });

        serialInput = (EditText) findViewById(R.id.device_adit);
        serialInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Empty text restores the hint; otherwise the hint is cleared and the text is
                // upper-cased.
                if("".equals(s.toString())){
                    serialInput.setHint(R.string.hint_serial);
                }else{
                    // Upper-case the input without re-entering this watcher
                    serialInput.setHint("");
                    serialInput.removeTextChangedListener(this);
                    // setText resets the cursor, so its position is saved first and restored
                    // after. For example, typing "ab" with the cursor at 2 gives "AB" with the
                    // cursor still at 2.
                    int cursor = serialInput.getSelectionStart();
                    // Locale.US keeps the case mapping fixed whatever the device language is.
                    serialInput.setText(s.toString().toUpperCase(Locale.US));
                    serialInput.setSelection(cursor); 
                    serialInput.addTextChangedListener(this);
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
        addDeviceButton = findViewById(R.id.add_device);
        addDeviceButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The flag is set on DvrManager before any checks, so it is set even when
                // bondDevice rejects the serial.
                DvrManager.getInstance().setAddDeviceEnabled(true);                
                bondDevice(serialInput.getText().toString());
            }
        });
        
        scanButton = findViewById(R.id.scan);
        scanButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the view to live in an Activity. Request code 1 identifies the
                // scan result when it returns to that Activity.
                Intent intent = new Intent(getContext(), MipcaActivityCapture.class);
                Activity activity = (Activity) getContext();
                activity.startActivityForResult(intent, 1);
            }
        });
        qrcodeSampleToggle = (ImageView) findViewById(R.id.more_show_qrcode_sample);
        qrcodeSampleToggle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles the sample image and swaps the arrow icon to match its new state.
                if(findViewById(R.id.qrcode_sample).getVisibility() == View.GONE){
                    qrcodeSampleToggle.setImageResource(R.drawable.calendar_month_top);
                    findViewById(R.id.qrcode_sample).setVisibility(View.VISIBLE);
                }else{
                    qrcodeSampleToggle.setImageResource(R.drawable.calendar_month_bottom);
                    findViewById(R.id.qrcode_sample).setVisibility(View.GONE);
                }
            }
        });
        
        noBondTip = findViewById(R.id.no_bond_device_tip);
        noBondTip.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // Tapping the empty-list tip opens the FAQ screen.
                Intent intent = new Intent(getContext(), FAQsActivity.class);
                getContext().startActivity(intent);                
            }
        });
    }

}
