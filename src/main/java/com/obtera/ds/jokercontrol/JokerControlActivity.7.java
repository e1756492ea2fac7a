package com.obtera.ds.jokercontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import app.screens.DebugLog;

import com.obtera.ds.ble.BlePeripheral;
import com.obtera.ds.tytanbt.Common;
import com.obtera.ds.tytanbt.R;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Many fields are static, so values such as the parsed siren and sensor state, lastCommandTime and
 * lastDebugData are shared by every instance and survive activity recreation.
 */
public class JokerControlActivity extends Activity {
    public static boolean connected;
    public static String logTag = "TytanBT-BTC";

    public static JokerControlActivity instance = null;

    Vector<DeviceEntry> deviceList = new Vector<>();
    ArrayList<PairedDevice> pairedDevices = new ArrayList<>();

    private BluetoothLeService bluetoothService;

    int activeCommandId = 0;

    String gattText = "";
    static int currentLayoutState = 1;
    static byte[] lastDebugData;

    RadioButton hornNoPlusRadio;
    boolean configPending = false;
    boolean sensorUnpairPending = false;
    static boolean antiJammingEnabled;
    static int sirenChipTemperature;

    String peerAddress = null;
    static String sirenDeviceId = "";
    static String sensorE7DeviceId;
    static String sensorS4DeviceId;

    String deviceIdText;
    String firmwareVersion;

    String centralId;
    TextView titleText;
    Button clearAccelerometerButton;
    Button refreshButton;
    Button bleConnectButton;
    Button sensorE7Button;
    Button sensorS4Button;
    TextView consoleText;
    CheckBox debugOptionCheck;
    static boolean commandPending;
    long gattTextTime = 0;
    TextView moduleBTTriggerVoltageValue;
    EditText debugT2Input;
    int sensorUnpairStep = 0;
    String lastAddress;
    String pendingAddress = null;
    boolean debugMode = false;
    boolean awaitingConfirm = false;
    int sirenUnpairStep = 0;
    TextView batteryText;
    ImageView bleIcon;
    TextView counterText;
    ListView deviceListView;
    ScrollView consoleScroll;
    String batteryVoltage;
    TextView firmwareText;
    FrameLayout pleaseWaitLayout;
    static int limitSwitchInputType;
    static int sirenLimitState;
    CheckBox settingsCheck;
    TextView debugT2Value;
    static int jokerCommand;
    long commandStartTime;
    Button clearAllCountersButton;
    RadioButton limitSwitchNcPlusRadio;
    static int level = 1;
    long lastSirenPollTime;
    static int sirenCommandCount;
    Button debugNSetButton;
    String consoleLog = "";
    LinearLayout sirenBTLayout;
    long lastReadTime;
    LinearLayout sensorS4Layout;
    TextView debugNValue;
    EditText debugT1Input;
    static int sensorE7BondedCount;
    static int sensorS4BondedCount;
    static boolean cachedConnected;
    String batteryLevel;
    int readBusyTicks;
    static int sirenVoltage;
    CheckBox antijammingCheck;
    long lastCommandTime2;
    boolean readBusy = false;
    CheckBox alwaysShowCheck;
    static long lastCommandTime = 0;

    class PairedDevice {
        String name;
    }


    void parseAdvertisingData(byte[] data) {
        if (data == null) {
            return;
        }
        try {
            if (data.length == 0) {
                return;
            }
            byte type = data[0];
            int dataSize = data.length - 1;
            byte[] payload = new byte[dataSize];
            int i;
            for (i = 0; i < data.length - 1; i++) {
                payload[i] = data[i + 1];
            }
            int rssi;
            if (type == 0x02) {
                rssi = 255;
                String tmpStr = "";
                // Reads payload[0..7], so a type 0x02 frame needs at least 9 bytes. Shorter frames
                // end in the catch below.
                for (i = 0; i < 8; i++) {
                    tmpStr = tmpStr.concat(String.format("%02X ", payload[i]));
                }
                updateVisibleJokers(tmpStr, 2, rssi);
                long currentTime = System.currentTimeMillis();
                long timeDiff = currentTime - gattTextTime;
                // log the same device ID again only after 3 seconds
                if (!tmpStr.equalsIgnoreCase(gattText) || timeDiff > 3000) {
                    String logText = "DFU DEVICEID: " + tmpStr;
                    logToConsole(logText);
                    gattText = tmpStr;
                    gattTextTime = currentTime;
                }
            }
            // These indexes are into the full frame, not payload, so data[3] is payload[2]. The ID
            // is six zero bytes followed by the frame's last two bytes.
            if (type == 0x05 && data.length > 21 && data[3] == (byte) 0xD5 && data[20] == (byte) 0x06) {
                rssi = 0x06;
                String tmpStr = "";
                for (i = 0; i < 6; i++) {
                    tmpStr = tmpStr.concat("00 ");
                }
                tmpStr = tmpStr.concat(String.format("%02X ", data[data.length - 2]));
                tmpStr = tmpStr.concat(String.format("%02X", data[data.length - 1]));
                updateVisibleJokers(tmpStr, 3, rssi);
            }

            if (type == 0x01) {
                // логика логирования
                if (!isDebugDataChanged(payload) && System.currentTimeMillis() - lastCommandTime < 15000) {
                    return;
                }

                lastCommandTime = System.currentTimeMillis();

                if (dataSize > 0) {
                    String tmpStr = "";
                    for (i = 0; i < dataSize; i++) {
                        tmpStr = tmpStr.concat(String.format("%02X ", payload[i]));
                    }
                    DebugLog.logDebug(logTag, "data: " + tmpStr);

                    int data13 = payload[22];
                    int data14 = payload[23] & 0xff;
                    data13 = (data13 << 8) + data14;
                    // Keeps only the top nibble of the 16-bit big-endian word in payload[22..23].
                    // 0x0000 selects the status record and 0x1000 selects the interrupt-time
                    // record. Any other value returns without printing the blank separator line.
                    data13 &= 0xf000;
                    if (data13 == 0) {
                        logToConsole("centralID: " + String.format("xx xx xx xx %02X %02X %02X %02X", payload[5], payload[6], payload[7], payload[8]));

                        logToConsole("isJokerOn(ON-0xA5, OFF-0x5A): " + String.format("%02X", payload[10]));

                        logToConsole("counterWrongFlagJokerOn: " + (payload[0] & 0xff));
                        logToConsole("counterCommandBond: " + (payload[11] & 0xff));
                        logToConsole("counterCommandJokerOn: " + (payload[1] & 0xff));
                        logToConsole("counterCommandJokerOff: " + (payload[2] & 0xff));
                        logToConsole("counterCommandDFU: " + (payload[3] & 0xff));
                        logToConsole("counterCommandButton: " + (payload[4] & 0xff));
                        logToConsole("counterBondSuccess: " + String.format("%d ", (payload[9] & 0xff)));

                        // The high nibble of payload[12] is printed as major and the low nibble as
                        // minor, with payload[13] as the third part. For example, 0x12 0x05 gives
                        // "1.2.5".
                        logToConsole("fw: " + (payload[12] >> 4) + "." + (payload[12] & 0xf) + "." + payload[13]);
                        logToConsole("DEVICEID[0][1]: " + String.format("%02X %02X %02X %02X %02X %02X %02X %02X ", payload[14], payload[15], payload[16], payload[17], payload[18], payload[19], payload[20], payload[21]));
                        // Big-endian millivolts. For example, 0x0C 0xE4 gives 3300 mV. The top
                        // nibble is zero in this record, so the value stays below 4096 mV.
                        int batt = (payload[22] & 0xff);
                        batt = batt << 8;
                        int mV = payload[23] & 0xff;
                        mV = batt + mV;
                        logToConsole("Vbatt: " + mV + " mV");
                    } else if (data13 == 4096) {
                        // The count comes from payload[0] and can be up to 255. Entry n is read
                        // from payload[n], so a count larger than the payload triggers the catch
                        // below.
                        int count = payload[0] & 0xff;
                        String pipe_counters = "";
                        String pipe_times = "";
                        for (int counter = 0; counter < count; counter++) {
                            int pipeTime = payload[counter + 1] & 0xff;
                            pipe_counters += pipeTime;
                            // Converts ticks to ms at 500000/16384 ≈ 30.52 ms per tick. For
                            // example, 10 ticks gives (int)(5000000 / 16384f) = 305.
                            pipe_times += (int) (pipeTime * 500000 / 16384f);
                            if (counter < count - 1) {
                                pipe_counters += ", ";
                                pipe_times += ", ";
                            }
                        }
                        logToConsole("interr. times [30,5ms] after last joker_off:");
                        logToConsole(pipe_counters);
                        logToConsole("interr. times [ms] after last joker_off:");
                        logToConsole(pipe_times);
                    } else {
                        return;
                    }

                    logToConsole("");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug(logTag, "JokerControlActivity parseManufacturerAdvertisingData() Exception:" + e);
        }
    }

    void showSensorE7PairAlert() {
        DebugLog.logDebug(logTag, "JokerControlActivity showSensorE7PairAlert()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String msg = getResources().getString(R.string.STR_SENSOR_E7_BOND_CONFIRM);
        builder.setTitle("");
        builder.setMessage(msg);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sendCommandBond();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert11 = builder.show();
        // Touching outside does not close the dialog, so the user has to choose an answer.
        alert11.setCanceledOnTouchOutside(false);
    }


    void hideLoadingOverlay() {
        try {
            // INVISIBLE keeps the overlay's layout space. A missing overlay view is swallowed by
            // the catch.
            pleaseWaitLayout.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void parsePeripheralConfig(byte[] sensorData) {
        try {
            // Kind 4 is the siren, 5 is sensor E7 and 6 is sensor S4. Any other kind is ignored.
            switch (BluetoothLeService.connectedPeerKind) {
                case 4: // siren
                    parseSirenConfig(sensorData);
                    break;
                case 5: // sensor E7
                    parseSensorE7Config(sensorData);
                    break;
                case 6: // sensor S4
                    parseSensorS4Config(sensorData);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug(logTag, "parsePeripheralConfig() Exception: " + e);
        }
        // Cleared only after dispatch, even when parsing threw, because parseSirenConfig reads
        // configPending to decide whether to keep the user's unsent settings. Clearing it earlier
        // would let a poll overwrite them.
        configPending = false;
    }

    void showSensorE7UnpairAlert() {
        DebugLog.logDebug(logTag, "showSensorE7UnpairAlert()");
        // Set before the dialog appears and reset only by "No". On "Yes" it stays set while the
        // unbond runs.
        sensorUnpairPending = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(JokerControlActivity.this);
        String msg = getResources().getString(R.string.STR_SENSOR_E7_UNBOND_CONFIRM);
        builder.setTitle("");
        builder.setMessage(msg);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Step 5 starts the sensor unbond sequence. The siren dialog uses step 2 instead.
                sensorUnpairStep = 5;
                showPleaseWait();
                sendCommandUnbond();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sensorUnpairPending = false;
                dialog.dismiss();
            }
        });
        AlertDialog alert11 = builder.show();
        alert11.setCanceledOnTouchOutside(false);
    }

    public boolean isBleConnected() {
        boolean isConnected;
        // While the static connected flag is set, the cached value is returned without querying
        // the service.
        if (connected) {
            isConnected = cachedConnected;
        } else {
            isConnected = !bluetoothService.isConnectedWithName();
            if (BlePeripheral.isConnected) {
                isConnected = false;
            }
        }
        return isConnected;
    }

    void parseSensorE7Config(byte[] sensorData) {
        // The low nibble of byte 2 is the bonded count, from 0 to 15. The ID follows the same rule
        // as the siren: empty when either byte is zero.
        int flags = sensorData[2] & 0x0f;
        sensorE7BondedCount = flags;
        sensorE7DeviceId = (sensorData[3] != 0 && sensorData[4] != 0) ? String.format("%02X%02X", (sensorData[3] & 0xff), (sensorData[4] & 0xff)) : "";
        DebugLog.logDebug(logTag, "parsePeripheralConfig_sensorE7() sensorE7BondedPeersCount: " + sensorE7BondedCount);
        updateUISensorE7();
        sendQueuedCommand();
    }

    void showSensorS4PairAlert() {
        DebugLog.logDebug(logTag, "JokerControlActivity showSensorS4PairAlert()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String msg = getResources().getString(R.string.STR_SENSOR_S4_BOND_CONFIRM);
        builder.setTitle("");
        builder.setMessage(msg);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sendCommandBond();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert11 = builder.show();
        alert11.setCanceledOnTouchOutside(false);
    }

    /**
     * Returns false only when a previous payload exists, has the same length and matches byte for
     * byte. The first call, a length change or any differing byte stores a copy and returns true.
     * If an exception is caught, it also returns true, so the data is logged rather than dropped.
     */
    boolean isDebugDataChanged(byte[] debugData) {
        try {
            boolean isDataDiffernt = false;
            if (lastDebugData != null && debugData.length == lastDebugData.length) {
                for (int i = 0; i < debugData.length; i++) {
                    isDataDiffernt = lastDebugData[i] != debugData[i];
                    if (isDataDiffernt) {
                        DebugLog.logDebug(logTag, "JokerControlActivity isDebugDataChanged() isDataDifferent = true");
                        break;
                    }
                }
                if (!isDataDiffernt) {
                    return false;
                }
            }
            lastDebugData = new byte[debugData.length];
            for (int i = 0; i < debugData.length; i++) {
                lastDebugData[i] = debugData[i];
            }
        } catch (Exception e) {
            DebugLog.logDebug(logTag, "JokerControlActivity isDebugDataChanged() Exception: " + e);
        }
        DebugLog.logDebug(logTag, "JokerControlActivity isDebugDataChanged() return true");
        return true;
    }

    /**
     * This frame is not parsed. The S4 bonded count and ID are taken from the status frame in
     * parsePeripheralStatusData.
     */
    void parseSensorS4Config(byte[] sensorData) {
        DebugLog.logDebug(logTag, "parsePeripheralConfig_sensorS4() sensorS4BondedPeersCount: " + sensorS4BondedCount);
        updateUISensorS4();
        sendQueuedCommand();
    }

    void showSensorS4UnpairAlert() {
        DebugLog.logDebug(logTag, "showSensorS4UnpairAlert()");
        sensorUnpairPending = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(JokerControlActivity.this);
        String msg = getResources().getString(R.string.STR_SENSOR_S4_UNBOND_CONFIRM);
        builder.setTitle("");
        builder.setMessage(msg);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sensorUnpairStep = 5;
                showPleaseWait();
                sendCommandUnbond();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sensorUnpairPending = false;
                dialog.dismiss();
            }
        });
        AlertDialog alert11 = builder.show();
        alert11.setCanceledOnTouchOutside(false);
    }

    void logToConsole(String log) {
        // Only layout state 2 shows the console. In other states lines are buffered in consoleLog,
        // or dropped once it is null.
        if (currentLayoutState == 2) {
            try {
                consoleText.append(ConsoleLog.timeStamp() + ": " + log + "\n");
                ConsoleLog.write(log);
                // Posted so the scroll runs after the appended text has been laid out. Scrolling
                // immediately would stop short of the new line.
                consoleScroll.post(new Runnable() {
                    public void run() {
                        consoleScroll.fullScroll(View.FOCUS_DOWN);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.logDebug(logTag, "JokerControlActivity logToConsole() Exception:" + e.toString());
            }
        } else if (consoleLog != null) {
            consoleLog += (ConsoleLog.timeStamp() + ": " + log + "\n");
        }
    }

    void parseSirenConfig(byte [] sensorData) {
        // Stamped before parsing, so the poll time advances even if a short frame makes the parse
        // throw.
        lastSirenPollTime = System.currentTimeMillis();
        // While a config change is pending, level, anti-jamming and limit-switch input type keep
        // their local values and are not overwritten by the peer's report. The remaining fields
        // always update.
        if (!configPending) {
            // The low nibble gives a level from 0 to 15, and bit 4 is the anti-jamming flag. For
            // example, 0x13 gives level 3 with anti-jamming on.
            level = sensorData[2] & 0xf;
            boolean antiJamming = (sensorData[2] & 0x10) > 0;
            antiJammingEnabled = antiJamming;
            limitSwitchInputType = sensorData[3];
        }
        sirenLimitState = sensorData[4];
        int voltage = sensorData[5] & 0xff;
        int voltage2 = sensorData[6] & 0xff;
        // Voltage is little-endian in bytes 5-6. For example, 0xE4 0x0C gives 3300.
        sirenVoltage = ((voltage2 << 8) + voltage);
        // Temperature is a 32-bit little-endian value in bytes 7-10. jokerCommand on the next line
        // is 16-bit little-endian in bytes 11-12.
        sirenChipTemperature = (sensorData[7] & 0xff) + ((sensorData[8] & 0xff) << 8) + ((sensorData[9] & 0xff) << 16) + ((sensorData[10] & 0xff) << 24);
        jokerCommand = (sensorData[11] & 0xff) + ((sensorData[12] & 0xff) << 8);
        sirenCommandCount = sensorData[13] & 0xff;

        // The ID is four hex digits, such as 0x1A 0x2B giving "1A2B". It is empty when either byte
        // is zero, so an ID with one zero byte also reads as empty. The frame needs at least 16
        // bytes, otherwise the caller's catch handles it.
        sirenDeviceId = (sensorData[14] != 0 && sensorData[15] != 0) ? String.format("%02X%02X", (sensorData[14] & 0xff), (sensorData[15] & 0xff)) : "";

        try {
            // The UI update is posted with runOnUiThread, while updateUISirenBT below is called
            // directly on the current thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    updateUiForPeerKind();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        long execCmdTime = System.currentTimeMillis() - commandStartTime;
        DebugLog.logDebug(logTag, "parsePeripheralConfig_sirenBT() execute command time: " + execCmdTime);
        DebugLog.logDebug(logTag, "parsePeripheralConfig_sirenBT() sirenChipTemperature: " + sirenChipTemperature);
        flashDataIndicator(false);
        updateUISirenBT();
        sendQueuedCommand();
    }

    void showSirenPairAlert() {
        DebugLog.logDebug(logTag, "JokerControlActivity showSirenPairAlert()");
        AlertDialog.Builder builder = new AlertDialog.Builder(JokerControlActivity.this);
        String msg = getResources().getString(R.string.STR_SIREN_BOND_CONFIRM);
        builder.setTitle("");
        builder.setMessage(msg);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sendCommandBond();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert11 = builder.show();
        alert11.setCanceledOnTouchOutside(false);
    }

    void parsePeripheralStatusData(byte[] statusData) {
        DebugLog.logInfo(logTag, "JokerControlActivity parsePeripheralStatusData()");
        if (statusData != null) {
            try {
                // Only frames starting with 0x55 are handled. Anything else, including an empty
                // array, is ignored.
                if (statusData.length > 0 && statusData[0] == 0x55) {
                    // sensor S4
                    if (BluetoothLeService.connectedPeerKind == 6) {
                        hideLoadingOverlay();
                        String id = "";
                        for (int counter = 0; counter < 8; counter++) {
                            id = id.concat(String.format("%02X ", statusData[counter + 4]));
                        }
                        deviceIdText = id;

                        // The version is built from the high nibble of byte 2, the low nibble of
                        // byte 2 and the low nibble of byte 3. For example, 0x21 0x03 gives
                        // "2.1.3".
                        int company = statusData[2] & 0xff;
                        company &= 0xf0;
                        company = company >> 4;
                        company &= 0xf;
                        int major_version = statusData[2] & 0xff;
                        major_version &= 0xf;
                        int minor_version = statusData[3] & 0xff;
                        int sub_company = minor_version;
                        sub_company &= 0xf;
                        String hardware_version = company + "." + major_version + "." + sub_company;
                        firmwareVersion = hardware_version;

                        // Byte 12 and byte 13 must both be non-zero to count as a bonded peer.
                        // Otherwise the S4 is treated as having no bonded peer.
                        if (statusData[12] != 0 && statusData[13] != 0) {
                            sensorS4BondedCount = 1;
                            sensorS4DeviceId = String.format("%02X%02X", (statusData[12] & 0xff), (statusData[13] & 0xff));
                        } else {
                            sensorS4DeviceId = "";
                            sensorS4BondedCount = 0;
                        }

                        String msg = getString(R.string.STR_JOKER_CONTROL_STATUS_ID) + " " + deviceIdText + "\n";
                        msg += getString(R.string.STR_JOKER_CONTROL_STATUS_FIRMWARE_VERSION) + " " + firmwareVersion + "\n";
                        if (debugMode) {
                            msg += "\nC_ID: " + centralId + " (debug)\n";
                        }
                        // When the status read was triggered by a command, the dialog is
                        // suppressed and the flag is cleared for the next read.
                        if (!commandPending) {
                            showMessageDialog(msg);
                        }
                        commandPending = false;
                    } else {
                        // Non-S4 status arrives as two frames. Type 0x00 only stores the ID,
                        // version and battery values. Type 0xFF (case -1) adds the central ID and
                        // shows the dialog built from the stored values. If 0xFF arrives first,
                        // the dialog shows whatever was stored before.
                        byte type = statusData[1];
                        String msg;
                        switch (type) {
                            case 0x00:
                                int company = statusData[2] & 0xff;
                                int sub_company = statusData[3] & 0x0f;
                                String hardware_version = ((company >> 4) & 0x0f) + "." + (company & 0x0f) + "." + sub_company;
                                firmwareVersion = hardware_version;
                                String ID = "";
                                for (int counter = 0; counter < 8; counter++) {
                                    ID = ID.concat(String.format("%02X ", statusData[counter + 4]));
                                }
                                deviceIdText = ID;
                                int batt = (statusData[12] & 0xff);
                                batt = batt << 8;
                                int mV = statusData[13] & 0xff;
                                mV = batt + mV;
                                batteryVoltage = mV + "mV";
                                float V = mV / 1000F;
                                // The mV value is shown in volts, for example 3300 as "3.30 V".
                                // String.format uses the default locale, so the decimal separator
                                // can be a comma.
                                batteryVoltage = String.format("%.2f V", V);
                                batteryLevel = (statusData[14] & 0xff) + "%";
                                // Returns without clearing configPending or showing anything, so
                                // only the 0xFF frame completes the status exchange.
                                return;
                            case -1:
                                String _ID = "";
                                for (int counter = 0; counter < 8; counter++)
                                    _ID = _ID.concat(String.format("%02X ", statusData[counter + 2]));
                                centralId = _ID;

                                hideLoadingOverlay();
                                msg = getString(R.string.STR_JOKER_CONTROL_STATUS_ID) + " " + deviceIdText + "\n";
                                msg += getString(R.string.STR_JOKER_CONTROL_STATUS_BATTERY) + " " + batteryLevel + "\n";
                                msg += getString(R.string.STR_JOKER_CONTROL_STATUS_BATTERY_VOLTAGE) + " " + batteryVoltage + "\n";
                                msg += getString(R.string.STR_JOKER_CONTROL_STATUS_FIRMWARE_VERSION) + " " + firmwareVersion + "\n";
                                // siren
                                if (BluetoothLeService.connectedPeerKind == 4) {
                                    msg = getString(R.string.STR_JOKER_CONTROL_STATUS_ID) + " " + deviceIdText + "\n";
                                    msg += getString(R.string.STR_JOKER_CONTROL_STATUS_FIRMWARE_VERSION) + " " + firmwareVersion + "\n";
                                }
                                // sensor S4
                                if (BluetoothLeService.connectedPeerKind == 6) {
                                    msg = getString(R.string.STR_JOKER_CONTROL_STATUS_ID) + " " + deviceIdText + "\n";
                                    msg += getString(R.string.STR_JOKER_CONTROL_STATUS_FIRMWARE_VERSION) + " " + firmwareVersion + "\n";
                                }
                                if (debugMode) {
                                    msg += "\nC_ID: " + centralId + " (debug)\n";
                                }
                                showMessageDialog(msg);
                                break;
                            // Unknown types return before configPending is cleared.
                            default:
                                return;
                        }
                    }
                    configPending = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.logInfo(logTag, "JokerControlActivity parsePeripheralStatusData() Exception: " + e);
            }
        }
    }

    void showSirenUnpairAlert() {
        DebugLog.logDebug(logTag, "JokerControlActivity showSirenUnpairAlert()");
        // Marks the confirm dialog as open, and the step is reset so an earlier unbond sequence
        // cannot carry over.
        awaitingConfirm = true;
        sirenUnpairStep = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(JokerControlActivity.this);
        String msg = getResources().getString(R.string.STR_SIREN_UNBOND_CONFIRM);
        builder.setTitle("");
        builder.setMessage(msg);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sirenUnpairStep = 2;
                showPleaseWait();
                sendCommandUnbond();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                awaitingConfirm = false;
                dialog.dismiss();
            }
        });
        AlertDialog alert11 = builder.show();
        alert11.setCanceledOnTouchOutside(false);
    }

    void deletePairedDevice(int deviceIndex) {
        DebugLog.logInfo(logTag, "JokerControlActivity onClickLong_BLEDeletePairedDevice() position:" + deviceIndex);
        try {
            // Vibrates before asking for confirmation. Any failure is swallowed, and no dialog is
            // shown in that case.
            Common.vibrateCommand2(instance);
            showUnpairDeviceAlert(deviceIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void readSirenDataTask() {
        try {
            if (BlePeripheral.isReady()) {
                long currentTime = System.currentTimeMillis();
                // The +500 offset is added both to the stored time and to the compared time, so it
                // cancels after the first read. Reads therefore stay more than 1000 ms apart, and
                // the first one fires once 500 ms have elapsed since the epoch.
                currentTime = currentTime + 500;
                // at most one read request per second
                if (currentTime - lastReadTime > 1000) {
                    lastReadTime = currentTime;
                    lastCommandTime2 = System.currentTimeMillis();
                    sendCommandTriggerStart();
                }
            }

            // If readBusy stays set, it is force-cleared on the 11th consecutive call. The tick
            // count restarts whenever the flag is found clear.
            if (readBusy) {
                readBusyTicks++;
                if (readBusyTicks > 10) {
                    readBusy = false;
                }
            } else {
                readBusyTicks = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug(logTag, "JokerControlActivity readSirenDataTask() Exception: " + e);
        }
    }

    void showAppTitle() {
        try {
            // Resources are read through the static instance rather than this, so instance must
            // already be set.
            String appTitle = JokerControlActivity.instance.getResources().getString(R.string.STR_JOKER_CONTROL_APP_NAME);
            titleText.setText(appTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
