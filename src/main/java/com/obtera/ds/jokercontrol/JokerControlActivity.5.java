package com.obtera.ds.jokercontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obtera.ds.ble.BlePeripheral;
import com.obtera.ds.tytanbt.Common;
import com.obtera.ds.tytanbt.MainActivity;
import com.obtera.ds.tytanbt.R;

import java.util.ArrayList;
import java.util.Vector;

import app.screens.DebugLog;

public class JokerControlActivity extends Activity {
    public static JokerControlActivity instance = null;
    /**
     * 1 while the main layout is shown, 2 while the debug layout is shown. It is static, so it is
     * shared across instances.
     */
    static int currentLayoutState = 1;

    public static boolean connected;
    public static boolean compatibilityLess139 = false;

    public static String logTag = "TytanBT-BTC";

    private BluetoothAdapter bluetoothAdapter;

    ImageView dataIndicator;
    Button infoButton2;
    LinearLayout dfuLayout;
    LinearLayout jokerBTLayout;
    TextView connectedJokerInfoText;
    Button bleDfuButton;
    ImageView hornIcon;
    LinearLayout layoutG0;
    Button buttonG1;
    LinearLayout layoutL0;
    TextView moduleBTPowerVoltageValue;
    Button buttonM0;
    Button buttonH1;
    Button buttonF1;
    Button bleJokerOffButton;
    Button blePairButton;
    Button dfuButton;
    TextView moduleBTTriggerVoltageValue;

    EditText debugNInput;
    TextView debugNValue;
    TextView consoleText;
    ScrollView consoleScroll;
    EditText debugT1Input;
    FrameLayout contentFrame;
    CheckBox checkBox1, autoConnectCheck, checkBox3, alwaysShowCheck;
    FrameLayout pleaseWaitLayout;
    Button clearAllCountersButton;
    Button clearBondSuccessButton;
    Button clearAccelerometerButton;
    TextView label4;
    TextView beepNameText;
    Button confirmButton;
    static long lastCommandTime = 0L;
    TextView label3;
    RadioButton firstRadioButton;
    RadioButton secondRadioButton;
    RadioButton thirdRadioButton;
    TextView debugInfoText;
    String lastAddress;

    VisibleDevicesAdapter adapter;
    PairedDevicesAdapter pairedAdapter;
    ArrayList<PairedDevice> pairedDevices = new ArrayList<>();

    class DeviceEntry {
        String address;
        int flags;
        String name;
        int rssi;
        long timestamp;

        public DeviceEntry(String name, long timestamp, String address, int rssi, int flags) {
            this.timestamp = timestamp;
            this.name = name;
            this.address = address;
            this.rssi = rssi;
            this.flags = flags;
        }
    }

    class PairedDevice {
        String address;
    }

    Vector<DeviceEntry> deviceList = new Vector<>();
    ArrayList<DeviceEntry> deviceListCopy = new ArrayList<>();

    int centralKindIndex = 0;
    int fieldJ = 0;
    int fieldK = 0;
    int fieldL = 0;
    int fieldM = 0;
    /**
     * Holds the 3-bit beep value from the settings header, range 0..7.
     */
    int beepIndex = 7;
    int fieldO = 0;
    int fieldP = 0;
    int activeCommandId = 0;

    String infoText = null;
    boolean flagT = false;
    boolean flagU = false;
    boolean flagX2 = false;
    int counterY = 0;
    boolean flagZ = false;
    int counterA = 0;
    boolean bleDfuVisible = false;
    boolean debugMode = false;


    /**
     * Bonded device names, cleared by each settings header and then filled one packet at a time.
     */
    Vector<String> deviceNames = new Vector<>();

    String pendingDfuName = null;
    boolean connecting = false;
    String consoleLog = "";

    long gattTimeW1;
    int gattIndex;

    Button debugButtonG0;
    Button label4Button;

    /**
     * Shows the chosen "on" image, then resets it to the "off" image after about 150 ms from a
     * background thread. The reset happens even if the sleep is interrupted.
     */
    void flashDataIndicator(boolean on) {
        runOnUiThread(() -> {
            dataIndicator.setImageResource(on ? R.drawable.read_data_on : R.drawable.read_data_on_2);
        });
        new Thread(() -> {
            try {
                Thread.sleep(150);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            instance.runOnUiThread(() -> {
                dataIndicator.setImageResource(R.drawable.read_data_off);
            });
        }).start();
    }

    void onDebugClickF0() {
        sendCommandAlarmOn();
    }

    void showLayout_Menu_DebugLayout() {
        DebugLog.logDebug(logTag, "JokerControlActivity showLayout_MenuDebug()");
        try {
            // Set before the new content is inflated so that broadcasts are already routed to the
            // debug handling.
            currentLayoutState = 2;
            // setContentView replaces the whole view tree, so every view reference used below has
            // to be looked up again.
            setContentView(R.layout.joker_control_debug);

            connectedJokerInfoText = findViewById(R.id.textView_debug_connected_joker_info);
            contentFrame = findViewById(R.id.frameLayout_top_notch_fix);
            contentFrame.setVisibility(Common.notchFix ? View.VISIBLE : View.GONE);

            consoleText =  findViewById(R.id.textView_console);
            consoleText.setText(consoleLog);
            consoleScroll = findViewById(R.id.scrollView_console);


            confirmButton = findViewById(R.id.button_vibrate_debug);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sendDebugCommand();
                }
            });

            clearAllCountersButton = findViewById(R.id.button_vibrate_debug_clear_all_counters);
            clearAllCountersButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sendCommandN();
                }
            });


            clearBondSuccessButton = findViewById(R.id.button_vibrate_clear_bond_success_counter);
            clearBondSuccessButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    confirmResetBondCounter();
                }
            });

            clearAccelerometerButton = findViewById(R.id.button_vibrate_clear_accelerometer_sequence);
            clearAccelerometerButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sendCommandP();
                }
            });


            label3 = findViewById(R.id.textView_logs_path);
            label3.setText("plik logów z konsoli: " + LogFiles.getPath());

            checkBox1 = findViewById(R.id.checkBox_debug_switch_dfu);
            checkBox1.setChecked(bleDfuVisible);
            checkBox1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    DebugLog.logDebug(logTag, "JokerControl onClick() cbShowDFU.isChecked(): " + checkBox1.isChecked());
                    bleDfuVisible = checkBox1.isChecked();
                    // Turning the DFU option off also drops any pending DFU target and the
                    // connecting state.
                    if (!bleDfuVisible) {
                        pendingDfuName = null;
                        connecting = false;
                    }
                }
            });

            alwaysShowCheck = findViewById(R.id.checkBox_debug_show_debug);
            alwaysShowCheck.setChecked(debugMode);
            alwaysShowCheck.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    DebugLog.logDebug(logTag, "JokerControl onClick() cbShowDebug.isChecked(): " + alwaysShowCheck.isChecked());
                    debugMode = alwaysShowCheck.isChecked();
                }
            });

            autoConnectCheck = findViewById(R.id.checkBox_debug_panel_mod1);
            autoConnectCheck.setChecked(connected);
            autoConnectCheck.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    DebugLog.logDebug(logTag, "JokerControl onClick() cbShowNewPanelMOD1.isChecked(): " + autoConnectCheck.isChecked());
                    // This writes the static flag shared by all instances and saves it at once,
                    // unlike the other checkboxes here, which keep their value only in memory.
                    connected = autoConnectCheck.isChecked();
                    Common.saveSettings2(instance);
                }
            });

            checkBox3 = findViewById(R.id.checkBox_debug_siren_module_compatibility_less_139);
            checkBox3.setChecked(compatibilityLess139);
            checkBox3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    DebugLog.logDebug(logTag, "JokerControl onClick() cbModulCompatibilityVLess139.isChecked(): " + checkBox3.isChecked());
                    compatibilityLess139 = checkBox3.isChecked();
                }
            });


            pleaseWaitLayout = findViewById(R.id.framelayout_please_wait);
            // 4 is View.INVISIBLE, so the overlay keeps its space in the layout.
            pleaseWaitLayout.setVisibility(4);
            updateConnectedDeviceInfo2();
            onIdle();
            hideRssiIndicator();
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logDebug(logTag, "JokerControlActivity showMenuDebugLayout() Exception:" + ex.toString());
        }
    }

    void onBroadcastReceived(Context context, Intent intent) {
        String action = intent.getAction();
        // Routing depends on which layout is showing. State 1 takes a byte array extra, state 2
        // takes a string extra. Broadcasts arriving in any other state are ignored.
        if (currentLayoutState == 1) {
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                parseAdvertisingData(data);
            }
        } else if (currentLayoutState == 2) {
            if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                String data2 = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                // A string starting with "menu_" switches layout instead of going to the console.
                if (data2.startsWith("menu_")) {
                    switchDebugMenu(data2);
                } else {
                    logMessage(data2);
                    logToConsole2(data2);
                }
            }
            // Runs after every broadcast while the debug layout is up, whatever its action.
            onIdle();
        }
    }

    void onDebugClickG0() {
        sendCommandAlarmOff();
    }

    void showDfuAlert() {
        DebugLog.logDebug(logTag, "JokerControlActivity showModuleBTEnterDFUAlert()");
        // Posted to the UI thread because it can be called from the packet parser. The dialog is
        // built on the static instance.
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(JokerControlActivity.instance);
                builder.setTitle("");
                builder.setMessage(JokerControlActivity.this.getResources().getString(R.string.STR_MODULEBT_DFU_ENABLED));
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Acknowledging the DFU notice sends a status command.
                        JokerControlActivity.this.sendCommandStatus();
                    }
                });
                builder.show().setCanceledOnTouchOutside(false);
            }
        });
    }

    void checkBtAdapterEnabled() {
        DebugLog.logDebug(logTag, "JokerControlActivity checkBTAdapterEnabled()");
        // With no adapter nothing is requested. With an enabled adapter nothing is requested
        // either.
        BluetoothAdapter bluetoothAdapter = this.bluetoothAdapter;
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            // The user's answer comes back through onActivityResult with request code 8745.
            startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 8745);

        }
    }

    void onSirenPairClick() {
        DebugLog.logInfo(logTag, "JokerControlActivity onClick_sirenBT_pair()");
        showSirenPairAlert2();
    }

    void showPairAlert() {
        DebugLog.logDebug(logTag, "JokerControlActivity showModuleBTPairAlert()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(getResources().getString(R.string.STR_MODULEBT_BOND_CONFIRM));
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Confirming the pairing question sends a status command. Declining only closes
                // the dialog.
                JokerControlActivity.this.sendCommandStatus();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show().setCanceledOnTouchOutside(false);
    }

    void checkLocalisationEnabled2() {
        DebugLog.logDebug(logTag, "JokerControlActivity checkLocalisationEnabled()");
        LocationManager locationManager = (LocationManager) getSystemService("location");
        boolean isEnabled = false;
        try {
            // A failure here leaves isEnabled false, so the popup is shown as if location were
            // off.
            isEnabled = locationManager.isProviderEnabled("gps");
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logDebug(logTag, "JokerControlActivity checkLocalisationEnabled() Exception: " + ex.toString());
        }
        if (!isEnabled) {
            try {
                DebugLog.logInfo(logTag, "JokerControlActivity checkLocalisationEnabled() show popup");
                // Set before the dialog is built, so it stays set even if showing the dialog
                // fails.
                MainActivity.localizationPopupShown = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String message = getResources().getString(R.string.STR_LOCALIZATIONS_NOT_ENABLED_INFO);
                builder.setTitle("");
                builder.setMessage(message);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming closes this screen, and the dialog cannot be dismissed by
                        // touching outside it.
                        JokerControlActivity.this.finish();
                    }
                });
                builder.show().setCanceledOnTouchOutside(false);
            } catch (Exception ex2) {
                ex2.printStackTrace();
                DebugLog.logInfo(logTag, "JokerControlActivity showPopupJokerBond() Exception: " + ex2.toString());
            }
        }
    }

    void onSirenUnpairClick() {
        DebugLog.logInfo(logTag, "JokerControlActivity onClick_sirenBT_unpair()");
        showSirenUnpairAlert2();
    }

    void showPairFullListAlert(final int maxBondedNumber) {
        DebugLog.logDebug(logTag, "JokerControlActivity showModuleBTPairFullListAlert()");
        runOnUiThread(new Runnable() {
            public void run() {
                // maxBondedNumber is the list limit sent by the module and replaces the
                // #maxBondedNumber# placeholder.
                AlertDialog.Builder builder = new AlertDialog.Builder(JokerControlActivity.instance);
                String strTemp = JokerControlActivity.this.getResources().getString(R.string.STR_MODULEBT_BOND_LIST_FULL).replace("#maxBondedNumber#", "" + maxBondedNumber);
                builder.setTitle("");
                builder.setMessage(strTemp);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show().setCanceledOnTouchOutside(false);
            }
        });
    }

    public void requestFineLocation() {
        // The permission check runs on a new thread, not the UI thread. Its request code is 1209.
        new Thread(new Runnable() {
            public void run() {
                JokerControlActivity.this.checkPermissions2("android.permission.ACCESS_FINE_LOCATION", 1209, false, "");
            }
        }).start();
    }

    void onTitleClick2() {
        // Clicks closer than 800 ms apart add to the counter, and a longer gap restarts it at 1.
        // For example, clicks at 0 ms and 500 ms leave 2, and a third click at 1500 ms leaves 1.
        long now = System.currentTimeMillis();
        long difference = now - this.gattTimeW1;
        if (difference < 800) {
            int i = this.gattIndex + 1;
            this.gattIndex = i;
        } else {
            this.gattIndex = 1;
        }

        this.gattTimeW1 = now;
        DebugLog.logInfo(logTag, "JokerControlActivity onTitleClick() titleClickCounter: " + gattIndex);
    }

    void showPairStartAlert() {
        DebugLog.logDebug(logTag, "JokerControlActivity showModuleBTPairStartAlert()");
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(JokerControlActivity.instance);
                // String concatenation turns a null lastAddress into the text "null".
                String strTemp = JokerControlActivity.this.getResources().getString(R.string.STR_MODULEBT_BOND_START).replace("#moduleBtName#", "" + JokerControlActivity.this.lastAddress);
                builder.setTitle("");
                builder.setMessage(strTemp);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show().setCanceledOnTouchOutside(false);
            }
        });
    }

    public void requestStoragePermission() {
        // Same pattern as requestFineLocation, with request code 1210.
        new Thread(new Runnable() {
            public void run() {
                JokerControlActivity.this.checkPermissions2("android.permission.WRITE_EXTERNAL_STORAGE", 1210, false, "");
            }
        }).start();
    }

    // two quick title clicks followed by a long click open the debug menu
    void onTitleLongClick2() {
        DebugLog.logInfo(logTag, "JokerControlActivity onTitleLongClick() titleClickCounter: " + this.gattIndex);
        // Only exactly two counted clicks open the debug layout. Three or more do not.
        if (this.gattIndex == 2) {

            showLayout_Menu_DebugLayout();
        }
        // Every long click clears the counter, whether or not the menu opened.
        this.gattIndex = 0;
    }

    void showUnpairAlert() {
        DebugLog.logDebug(logTag, "JokerControlActivity showModuleBTUnpairAlert()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getResources().getString(R.string.STR_MODULEBT_UNBOND_CONFIRM);
        builder.setTitle("");
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Confirming sends the unpair command. Declining only closes the dialog.
                JokerControlActivity.this.sendCommandH();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show().setCanceledOnTouchOutside(false);
    }

    void switchDebugMenu(String strCommand) {
        DebugLog.logDebug(logTag, "JokerControlActivity debug_switchMenu() try switch to menu:" + strCommand);
        try {
            // "menu_1" opens the main layout and "menu_2" the debug layout. Other numbers do
            // nothing, and a non-numeric suffix is caught and only printed.
            int command = Integer.parseInt(strCommand.replace("menu_", "").trim());
            if (command == 1) {
                showMainLayout2();
            } else if (command == 2) {
                showLayout_Menu_DebugLayout();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles one reply packet from the module, keyed by its first byte. An empty or null packet
     * is only logged. A packet too short for the bytes its branch reads throws, is caught below
     * and only logged, so nothing is applied from it.
     */
    public void parseCentralData2(byte[] data) {
        byte[] shortenBuffer;
        try {
            if (data == null || data.length <= 0) {
                DebugLog.logDebug(logTag, "JokerControlActivity parseCentralData() data empty...");
                return;
            }
            byte dataId = data[0];
            // data[0] is a signed byte, so these ids compare as is only because all of them lie
            // below 128.
            if (dataId != 112) {
                if (dataId != 119) {
                    if (dataId != 121) {
                        if (dataId != 85) {
                            switch (dataId) {
                                case 113:
                                    DebugLog.logDebug(logTag, "JokerControlActivity parseCentralData()  COMMAND_PHONE_PANEL_CONFIRM_SETTRIGGERPOLARIZATION");
                                    break;
                                case 114:
                                    // data[1] == 0: settings header; otherwise a bonded device name, -1 marks the last one
                                    if (data[1] != 0) {
                                        if (data[2] != 0) {
                                            // The name is everything from byte 2 onward, trimmed.
                                            // A packet whose byte 2 is 0 adds no entry but can
                                            // still carry the end marker.
                                            shortenBuffer = new byte[(data.length - 2)];
                                            for (int i = 0; i < shortenBuffer.length; i++) {
                                                shortenBuffer[i] = data[i + 2];
                                            }
                                            String str = new String(shortenBuffer).trim();
                                            deviceNames.add(str);
                                        }
                                        // -1 is 0xFF as a signed byte. It marks the last name, so
                                        // the lists are redrawn and no further request is sent.
                                        if (data[1] == -1) {
                                            flashReadIndicator(false);
                                            System.currentTimeMillis();
                                            updateUIModuleBT();
                                            updateUiForPeerKind();
                                            return;
                                        }
                                    } else {
                                        // Header layout: bytes 2, 3, 8, 9 and 14 are single
                                        // unsigned bytes. Pairs 4-5, 6-7, 10-11 and 12-13 are
                                        // little-endian 16-bit values, e.g. data[4] = 0x10 and
                                        // data[5] = 0x02 give 0x0210 = 528. The packet needs at
                                        // least 16 bytes.
                                        BlePeripheral.connectionCount = data[2] & 255;
                                        centralKindIndex = data[3] & 255;
                                        fieldJ = (data[4] & 255) + ((data[5] & 255) << 8);
                                        fieldK = (data[6] & 255) + ((data[7] & 255) << 8);
                                        fieldL = data[8] & 255;
                                        fieldM = data[9] & 255;
                                        fieldO = (data[10] & 255) + ((data[11] & 255) << 8);
                                        fieldP = (data[12] & 255) + ((data[13] & 255) << 8);
                                        activeCommandId = data[14] & 255;
                                        // Only bits 2 to 4 of data[15] are used, so beepIndex
                                        // stays within 0..7, e.g. 0x1C gives 7 and 0x03 gives 0.
                                        beepIndex = ((data[15] & 255) >> 2) & 7;
                                        // The header starts a new listing, so names from an
                                        // earlier listing are dropped before the name packets
                                        // arrive.
                                        deviceNames.clear();
                                    }
                                    // Runs after the header and after every name except the last
                                    // one, so the listing continues one packet at a time until the
                                    // 0xFF marker.
                                    sendCommandSirenStop();
                                    return;
                                case 115:
                                    DebugLog.logDebug(logTag, "JokerControlActivity parseCentralData()  COMMAND_PHONE_PANEL_CONFIRM_BOND");
                                    // data[1] is read signed, so only 1..127 reports a full bond
                                    // list with that limit. 0, and any byte above 127, shows the
                                    // pairing-start alert.
                                    if (data[1] > 0) {
                                        showPairFullListAlert(data[1]);
                                        return;
                                    }
                                    showPairStartAlert();
                                    return;
                                case 116:
                                    DebugLog.logDebug(logTag, "JokerControlActivity parseCentralData()  COMMAND_PHONE_PANEL_CONFIRM_UNBOND");
                                    return;
                                default:
                                    switch (dataId) {
                                        case 118:
                                            DebugLog.logDebug(logTag, "JokerControlActivity parseCentralData() COMMAND_PHONE_PANEL_CONFIRM_GET_CENTRAL_KIND");
                                            BlePeripheral.connectionCount = data[1] & 255;
                                            BlePeripheral.kindTimeoutCount = 0;
                                            BlePeripheral.readCentralKindLater();
                                            // Firmware version as three unsigned bytes, e.g. 1, 3
                                            // and 9 give "1.3.9".
                                            infoText = (data[2] & 255) + "." + (data[3] & 255) + "." + (data[4] & 255);
                                            DebugLog.logDebug(logTag, "JokerControlActivity parseCentralData()  centralKind: " + BlePeripheral.connectionCount);
                                            DebugLog.logDebug(logTag, "JokerControlActivity parseCentralData() strModuleBTFwVersion: " + infoText);
                                            return;
                                        case 120:
                                            DebugLog.logDebug(logTag, "JokerControlActivity parseCentralData()  COMMAND_PHONE_PANEL_CONFIRM_DEBUG_SET_VALUES");
                                            break;
                                        case 122:
                                            DebugLog.logDebug(logTag, "JokerControlActivity parseCentralData()  COMMAND_PHONE_PANEL_CONFIRM_UNBOND_AT_INDEX");
                                            break;
                                        case 123:
                                            DebugLog.logDebug(logTag, "JokerControlActivity parseCentralData() COMMAND_PHONE_PANEL_CONFIRM_SET_BEEP_INDEX");
                                            break;
                                        // Ids not listed here return without hiding the loading
                                        // overlay. The confirms above break out of the switch and
                                        // reach the hideLoadingOverlay call below.
                                        default:
                                            return;
                                    }
                            }
                        } else {
                            DebugLog.logDebug(logTag, "JokerControlActivity parseCentralData()  COMMAND_PHONE_PANEL_CONFIRM_INFO");
                            parseInfoResponse(data);
                        }
                        // Reached by the 85 info reply and by the ids that break out of the
                        // switch.
                        hideLoadingOverlay();
                        return;
                    }
                    DebugLog.logInfo(logTag, "JokerControlActivity COMMAND_PHONE_PANEL_CONFIRM_DFU");
                    hideLoadingOverlay();
                    showDfuAlert();
                    return;
                }
                DebugLog.logDebug(logTag, "JokerControlActivity parseCentralData() COMMAND_PHONE_PANEL_CONFIRM_SET_OPERATIONMODE");
                hideLoadingOverlay();
                return;
            }
            DebugLog.logDebug(logTag, "JokerControlActivity parseCentralData()  COMMAND_PHONE_PANEL_CONFIRM_OCTEST");
            hideLoadingOverlay();
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logDebug(logTag, "JokerControlActivity parseCentralData()  Exception:" + ex.toString());
        }
    }

    void showUnpairDeviceAlert(final int index) {
        DebugLog.logDebug(logTag, "JokerControlActivity showModuleBTUnpairDeviceAlert()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String strTemp = getResources().getString(R.string.STR_MODULEBT_UNBOND_DEVICE_CONFIRM);
        // An index past the end of deviceNames shows an empty name, but confirming still sends the
        // unpair command with that index.
        String replaced = strTemp.replace("#deviceName#", (deviceNames.size() <= 0 || index >= deviceNames.size()) ? "" : (String) deviceNames.get(index));
        builder.setTitle("");
        builder.setMessage(replaced);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                JokerControlActivity.this.sendCommandUnpairAt(index);
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show().setCanceledOnTouchOutside(false);
    }
}
