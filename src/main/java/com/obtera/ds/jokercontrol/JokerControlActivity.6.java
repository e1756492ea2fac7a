package com.obtera.ds.jokercontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obtera.ds.ble.BlePeripheral;
import com.obtera.ds.tytanbt.Common;
import com.obtera.ds.tytanbt.MainActivity;
import com.obtera.ds.tytanbt.R;
import java.util.Timer;
import java.util.Vector;

import app.screens.DebugLog;

import barcode.BarcodeErrors;

public class JokerControlActivity extends Activity {
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Layout state 1 is the main layout and 2 is the one that back returns from. The field is
     * static, so it is shared by every instance.
     */
    static int currentLayoutState = 1;

    static long lastCommandTime = 0;
    static Vibrator vibrator = null;

    boolean viewGattServices = false;
    boolean debugChannelConnected = false;
    public static boolean connected;

    public static String logTag="TytanBT-BTC";

    int centralKindIndex=0;
    int statusValue=0x00;
    int modeValue = 0x00;
    int beepIndex = 7;

    // Не показывать попап о бонде
    boolean suppressBondPopup = false;
    int activeCommandId = 0;

    private BluetoothLeService bluetoothLeService = null;
    VisibleDevicesAdapter adapter;
    long connectStartMs = 0;

    // Коллекция найденных устройств
    Vector<DeviceEntry> deviceList = new Vector<>();


    public static JokerControlActivity instance = null;

    static boolean backDisabled = false;

    TextView hintText;
    ListView deviceList2;
    Button clearButton;
    Button deleteButton;
    // Auto connect check box
    CheckBox autoConnectCheck2;
    CheckBox alwaysShowCheck;
    TextView visibleJokersTitle;
    FrameLayout pleaseWaitLayout;
    Button commandButton;

    boolean connecting = false;

    LinearLayout bondPanel;

    Button debugT1SetButton;

    TextView vibrocommandInfo;

    CheckBox checkBox1;

    TextView sirenPowerVoltageValue;

    TextView sirenNtcTemperValue;

    RadioButton hornNoPlusRadio;
    RadioButton hornNoMinusRadio;
    RadioButton modeSmartRadio;

    String scannedDeviceId = null;

    static boolean commandPending;
    static boolean commandInFlight;

    byte[] pendingData = null;

    Button clearAccelerometerButton;

    final byte[] ackSeq = new byte[]{0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x08};

    int confirmState = 0;
    boolean awaitingConfirm = false;

    Timer pollTimer = null;

    int backPressCount = 0;

    long rssiShownTime;
    long pleaseWaitShownTime;

    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastReceived(context, intent);
        }
    };

    class PairedDevice {
        String name;
    }

    final String[] errorNames;

    void parseInfoResponse(byte[] values) {
        DebugLog.logDebug(logTag, "JokerControlActivity parseCommandResponse_Info()");
        try {

            // Only a reply with 0xFF in byte 1 is shown. Bytes 2 to 4 are major, minor and micro,
            // so 1, 2, 3 gives "1.2.3". Bytes 5 to 12 are the ID, so a reply shorter than 13 bytes
            // throws and is only logged.
            if (values[1] == (byte) 0xFF) {
                int fwVersionMajor = (int)((values[2] & 0xFF));
                int fwVersionMinor = (int)((values[3] & 0xFF));
                int fwVersionMicro = (int)((values[4] & 0xFF));
                String fwVersion= fwVersionMajor+"."+ fwVersionMinor+"."+fwVersionMicro;
                String strID = String.format("%02X %02X %02X %02X %02X %02X %02X %02X ",
                        values[5], values[6], values[7], values[8], values[9], values[10], values[11], values[12]
                );
                final String message = getString(R.string.STR_JOKER_CONTROL_STATUS_ID)+" " + strID+"\n"+
                        getString(R.string.STR_JOKER_CONTROL_STATUS_FIRMWARE_VERSION)+" " + fwVersion ;
                // Building and showing a dialog must happen on the UI thread, so the message is
                // posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessageDialog(message);
                    }
                });

            }
        }
        catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug(logTag, "JokerControlActivity parseCommandResponse_Info() Exception: "+e);
        }

    }

    //***************************//
    /*   Функция отображает попап о бонде   */
    void showBondPopup(String strJOkerDSSerialization4Bytes){
        DebugLog.logInfo(logTag, "JokerControlActivity showPopupJokerBond() strJOkerDSSerialization4Bytes: "+
                strJOkerDSSerialization4Bytes);
        try {
            // When set, no bond dialog is shown at all.
            if(suppressBondPopup) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            strJOkerDSSerialization4Bytes = maskDeviceId(strJOkerDSSerialization4Bytes);
            String mes=getResources().getString(R.string.STR_JOKER_ADVERTISING_BOND_APPEAR)+"\n"+strJOkerDSSerialization4Bytes;
            // The message gets 56 trailing spaces and then a newline before it is shown.
            for(int i=0;i<56;i++) mes +=  " ";
            mes+="\n";
            builder.setTitle("");
            builder.setMessage(mes);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setPositiveButton(android.R.string.ok, null);
            AlertDialog alertDialog = builder.show();
            alertDialog.setCanceledOnTouchOutside(false);
        }
        catch (Exception e) {
            e.printStackTrace();
            DebugLog.logInfo(logTag, "JokerControlActivity showPopupJokerBond() Exception: "+e);
        }
    }

    String maskDeviceId(String input) {
        String deviceId = "";
        try {
            // Spaces are removed and only the last four characters are kept: "12 34 56 78" becomes
            // "....5678" and "AB" becomes "....AB". A null input throws inside the try, so "" is
            // returned.
            deviceId = input.trim().replace(" ","");
            if (deviceId.length() > 4)
                deviceId = deviceId.substring(deviceId.length() - 4);
            deviceId = "...." + deviceId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceId;
    }

    void handleConfirmResponse(int result, String id) {

        DebugLog.logInfo(logTag, "JokerControlActivity parseConfirmResponse() confirmID: "+result);
        try {
            hideLoadingOverlay();
            String msg = null;
            // Each case builds its own message or does its own cleanup. Unknown results only hide
            // the overlay and show nothing.
            switch (result) {
                case 2: // пришел id
                    msg = getResources().getString(R.string.STR_JOKER_COMMAND_CONFIRM_JOKER_OFF).replace("#jokerName#", "\nXX XX XX XX " + id);
                    break;
                case 3:
                    msg = getResources().getString(R.string.STR_JOKER_ADVERTISING_BOND_APPEAR) + "\nXX XX XX XX " + id;
                    commandInFlight = false;
                    break;

                case 5:
                    msg = getResources().getString(R.string.STR_JOKER_CONFIRM_DEBUG_CLEAR_ALL_COUNTERS)+"\nXX XX XX XX " + id;
                    break;
                case 6:
                    msg = getResources().getString(R.string.STR_JOKER_CONFIRM_DEBUG_CLEAR_BOND_SUCCESS_COUNTER)+"\nXX XX XX XX " + id;
                    break;
                case 7:
                    msg = getResources().getString(R.string.STR_JOKER_CONFIRM_DEBUG_CLEAR_ACCEL_SEQUEN_COUNTER)+"\nXX XX XX XX " + id;
                    break;

                case 17:
                case 18:
                case 19:
                case 20:
                case 22:
                    DebugLog.logInfo(logTag, "JokerControlActivity parseConfirmResponse()");
                    awaitingConfirm = false;
                    confirmState = 2;
                    // For result 22 on device kind 6, an info request is sent, and only after that
                    // are the in-flight flag and pending data cleared.
                    if (result == 22 && BluetoothLeService.deviceKind == 6) {
                        DebugLog.logDebug(logTag, "parseConfirmResponse() call sendCommand_Info() after PHONE_CONFIRM_UNBOND");
                        commandPending = true;
                        sendCommandInfo();
                    }
                    commandInFlight = false;
                    pendingData = null;
                    hideLoadingOverlay();
                    updateUIConnection();
                    updateUISirenBT2();
                    updateUISensorS4();
                    break;

                case 21:
                {
                    DebugLog.logInfo(logTag, "JokerControlActivity PHONE_CONFIRM_DISCONNECT");
                    // The disconnect is only requested when the service exists and reports a named
                    // connection. The state flags are cleared either way.
                    if((bluetoothLeService!=null) && (bluetoothLeService.isConnectedWithName())) {
                        bluetoothLeService.disconnectAllDevices2();
                    }
                    commandInFlight = false;
                    pendingData = null;
                    hideLoadingOverlay();
                    updateUIConnection();
                    updateUISirenBT2();
                    updateUISensorS4();
                }
                break;
            }

            // Result 3 shows no dialog. It closes this screen with RESULT_CANCELED and the
            // "JC_DATA_PAIR_STARTED" extra for the caller to read.
            if(result==3){

                Intent intent = new Intent();
                intent.putExtra("com.obtera.ds.jokercontrol.jcdata", "JC_DATA_PAIR_STARTED");
                setResult(RESULT_CANCELED, intent);
                finish();

            }
            else {
                // Results 17 to 22 leave msg null, so they only reset state and refresh the UI.
                if(msg!=null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("");
                    builder.setMessage(msg);
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setPositiveButton(android.R.string.ok, null);
                    AlertDialog alertDialog = builder.show();
                    alertDialog.setCanceledOnTouchOutside(false);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            DebugLog.logInfo(logTag, "JokerControlActivity showPopupJokerBond() Exception: "+e);

        }

    }


    //***************************//
    /*   Функция отображает заглушку "Пожалуйста, подождите..."   */
    void showPleaseWait2(){
        DebugLog.logInfo(logTag, "JokerControlActivity showPleaseWait()");
        try{
            pleaseWaitLayout.setVisibility(View.VISIBLE);
            // The show time is recorded for code that checks how long the overlay has been
            // visible.
            pleaseWaitShownTime = System.currentTimeMillis();
        }
        catch (Exception e) {
            e.printStackTrace();
            DebugLog.logInfo(logTag, "JokerControlActivity showPleaseWait() Exception:"+e);

        }
    }

    //***************************//
    /*   Функция возвращает имя устройства по типу   */
    String getJokerName(int connectionNumber, int jokerType){
        // Returns "" unless connectionNumber is 3 (plain name) or 4 (name plus the bond suffix)
        // for a known type. Unknown types only get the DFU name when connectionNumber is 2.
        String jokerName="";
        switch (jokerType){
            case 0:
                if(connectionNumber==3)   jokerName=getString(R.string.STR_JOKER_NAME_JOKER_OLD);
                else if(connectionNumber==4) jokerName=getString(R.string.STR_JOKER_NAME_JOKER_OLD)+" "+getString(R.string.STR_JOKER_NAME_BOND);
                break;

            case 2:
                if(connectionNumber==3)   jokerName=getString(R.string.STR_JOKER_NAME_JOKER);
                else if(connectionNumber==4) jokerName=getString(R.string.STR_JOKER_NAME_JOKER)+" "+getString(R.string.STR_JOKER_NAME_BOND);
                break;

            case 6:
                if(connectionNumber==3)   jokerName=getString(R.string.STR_VISIBLE_BLE_DEVICES_LIST_NAME_SENSOR_S4);
                else if(connectionNumber==4) jokerName=getString(R.string.STR_VISIBLE_BLE_DEVICES_LIST_NAME_SENSOR_S4)+" "+getString(R.string.STR_JOKER_NAME_BOND);
                break;

            case 5:
                if(connectionNumber==3)   jokerName=getString(R.string.STR_VISIBLE_BLE_DEVICES_LIST_NAME_SENSOR_E7);
                else if(connectionNumber==4) jokerName=getString(R.string.STR_VISIBLE_BLE_DEVICES_LIST_NAME_SENSOR_E7)+" "+getString(R.string.STR_JOKER_NAME_BOND);
                break;

            case 4:
                if(connectionNumber==3)   jokerName=getString(R.string.STR_VISIBLE_BLE_DEVICES_LIST_NAME_HORN);
                else if(connectionNumber==4) jokerName=getString(R.string.STR_VISIBLE_BLE_DEVICES_LIST_NAME_HORN)+" "+getString(R.string.STR_JOKER_NAME_BOND);
                break;

            default:
                if(connectionNumber==2)      jokerName=getString(R.string.STR_JOKER_NAME_DFU);
                break;

        }

        return jokerName;
    }

    //***************************//
    /*   Разбор отладочных данных устройства   */
    void parseJokerE8BLEDebugData(byte[] values) {
        DebugLog.logInfo(logTag, "JokerControlActivity parseJokerE8BLEDebugData()");
        // Only null or empty input is rejected here. The counter and device-information layouts
        // read up to index 19, so a shorter packet throws and is caught below with only a stack
        // trace.
        if ((values == null) || (values.length <= 0)) return;
        try {
            // 0xDE marks a debug packet and values[1] picks its layout: 0x01 counters, 0x00 device
            // information, 0xFF transmit power. Any other subtype is ignored.
            if (values[0] == (byte) 0xDE) {

                // Логи
                if (values[1] == 0x01) { // Counters
                    int counterWrongFlagJokerOn = (values[2] & 0xFF);
                    int counterCommandJokerOn = (values[3] & 0xFF);
                    int counterCommandJokerOff = (values[4] & 0xFF);
                    int counterCommandDFU = (values[5] & 0xFF);
                    int counterCommandButton = (values[6] & 0xFF);
                    int counterBondSuccess = (values[7] & 0xFF);
                    int isJokerOn = (values[8] & 0xFF);
                    int counterCommandBond = (values[9] & 0xFF);
                    int isVibrocommandsEnabled = (values[10] & 0xFF);
                    // Battery voltage is big-endian in bytes 11 and 12, so 0x0C, 0xE4 gives 3300
                    // mV.
                    int Vbatt = (int) (((values[11] & 0xFF) << 8) + (values[12] & 0xFF));
                    // These two 16-bit counters are little-endian, unlike Vbatt: bytes 0x34, 0x12
                    // give 0x1234 = 4660.
                    int counterWakeUpError = (int) (((values[13] & 0xFF)) + ((values[14] & 0xFF) << 8));
                    int counterSystemOffError = (int) (((values[15] & 0xFF)) + ((values[16] & 0xFF) << 8));
                    //
                    int accelCfgErrorCode = (values[17] & 0xFF);
                    int communicationMode = (values[18] & 0xFF);
                    int enableDCDC = (values[19] & 0xFF);
                    //
                    logToConsole2("counterWrongFlagJokerOn: " + counterWrongFlagJokerOn);
                    logToConsole2("counterCommandJokerOn: " + counterCommandJokerOn);
                    logToConsole2("counterCommandJokerOff: " + counterCommandJokerOff);
                    logToConsole2("counterCommandDFU: " + counterCommandDFU);
                    logToConsole2("counterCommandButton: " + counterCommandButton);
                    logToConsole2("counterBondSuccess: " + counterBondSuccess);
                    String stateJokerONOFF = String.format("%02X", values[8]);
                    logToConsole2("isJokerOn(ON-0xA5, OFF-0x5A): " + "0x" + stateJokerONOFF);

                    logToConsole2("counterCommandBond: " + counterCommandBond);
                    logToConsole2("isVibrocommandsEnabled: " + isVibrocommandsEnabled);
                    logToConsole2("Vbatt: " + Vbatt + " mV");
                    logToConsole2("cntAccelCfgErrorWakeUp: " + counterWakeUpError);
                    logToConsole2("cntAccelCfgErrorSystemOff: " + counterSystemOffError);
                    // Код ошибки конфигурации ACCEL и его название
                    String accelCfgError = "?";
                    try {
                        // The code is 1-based. Code 0 gives index -1, and a code past the table
                        // end also throws; both are caught and the name stays "?".
                        accelCfgError = errorNames[accelCfgErrorCode - 1];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    logToConsole2("accelCfgErrorCode: " + accelCfgErrorCode + "  " + accelCfgError);

                    //
                    String strCommunicationMode = "communicationMode: ?";
                    switch (communicationMode) {
                        case 0x01:
                            strCommunicationMode = "communicationMode: conn. persist";
                            break;
                        case 0x02:
                            strCommunicationMode = "communicationMode: conn. short";
                            break;
                        case 0x03:
                            strCommunicationMode = "communicationMode: adv. with ack";
                            break;
                        default:
                            strCommunicationMode += " (0x" + String.format("%02X", values[18] & 0xFF) + ")";
                            break;
                    }
                    logToConsole2(strCommunicationMode);
                    String strEnableDCDC = "enableDCDC: " + (enableDCDC > 0);
                    logToConsole2(strEnableDCDC);
                }
                else  // DeviceInformation
                if(values[1] == 0x00) {
                    // Byte 2 packs two version parts, high nibble major and low nibble middle.
                    // Only the low nibble of byte 3 is used, so 0x21, 0x05 gives "2.1.5".
                    int fwVersionMajor = (int) ((values[2] & 0xFF) >> 4);
                    int fwVersionMiddle = (int) ((values[2] & 0xFF) & 0x0F);
                    int fwVersionMinor = (int) ((values[3] & 0xFF) & 0x0F);
                    String fwVersion = fwVersionMajor + "." + fwVersionMiddle + "." + fwVersionMinor;
                    logToConsole2("fw version: " + fwVersion);
                    String strDEVICEID = String.format("%02X %02X %02X %02X %02X %02X %02X %02X ",
                            values[4], values[5], values[6], values[7], values[8], values[9], values[10], values[11]
                    );
                    logToConsole2("DEVICEID: " + strDEVICEID);
                    String strCentralID = String.format("%02X %02X %02X %02X %02X %02X %02X %02X ",
                            values[12], values[13], values[14], values[15], values[16], values[17], values[18], values[19]
                    );
                    logToConsole2("centralID: " + strCentralID);
                }
                    else if(values[1] == (byte) 0xFF) { // TxPow
                        // The cast keeps the byte's sign, so 0xF8 logs as -8, not 248.
                        int txPowerAdv = (int) values[2];
                        int txPowerConn = (int) values[3];
                        logToConsole2("txPowerAdv: " + txPowerAdv);
                        logToConsole2("txPowerConn: " + txPowerConn);
                        // Only the transmit-power reply hides the loading overlay. The other debug
                        // layouts leave it as it is.
                        hideLoadingOverlay();
                    }

                }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //***************************//
    /*   Показывает значение RSSI при поступлении нового пакета   */
    void showRssi(int rssi){
        try {
            // RSSI is shown only on layout 1. The time is kept for when the indicator was last
            // updated.
            if (currentLayoutState == 1) {
                vibrocommandInfo.setText("RSSI: "+rssi);
                vibrocommandInfo.setVisibility(View.VISIBLE);
                vibrocommandInfo.setTextColor(Color.YELLOW);
                rssiShownTime = System.currentTimeMillis();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            DebugLog.logInfo(logTag, "JokerControlActivity showRSSIIndicator() Exception: " + e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebug(logTag, "JokerControlActivity onActivityResult() requestCode:"+requestCode+"   resultCode:"+resultCode);
        try {
            // Результат сканирования QR-кода
            if (requestCode == 12347) {
                // For the scan request a result code of 0 is the accepted path. Any other code is
                // logged and clears the scanned ID.
                if (resultCode == 0) {
                    String strDeviceID=null;
                    if (data != null) {
                        strDeviceID = data.getStringExtra("com.obtera.ds.qr.deviceid").trim();
                        DebugLog.logInfo(logTag, "JokerControlActivity onActivityResult() strDeviceID: " + strDeviceID);
                        if (strDeviceID != null) {
                            // If data is null, the previous scannedDeviceId is kept and nothing is
                            // cleared.
                            scannedDeviceId = strDeviceID;
                        }
                    } else {
                        DebugLog.logInfo(logTag, "JokerControlActivity onActivityResult() No barcode captured, intent data is null");
                    }
                }
                 else {
                    DebugLog.logInfo(logTag, "JokerControlActivity onActivityResult(): " + getString(R.string.STR_QRCODE_BARCODE_ERROR)+" "+BarcodeErrors.describe(resultCode));
                    scannedDeviceId = null;
                }
                // Without a scanned ID there is nothing to connect to, so connecting stops and
                // auto connect is unchecked.
                if(scannedDeviceId == null) {
                    connecting = false;
                    if (autoConnectCheck2 != null) {
                        autoConnectCheck2.setChecked(false);
                    }
                }
                refreshFilteringInfo2();
            }
            if (requestCode == 8745) {
                // Setting this flag stops the next onResume from asking for the app code after
                // returning from this request.
                MainActivity.isDisableTemporaryEnterAppCode = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            DebugLog.logInfo(logTag, "JokerControlActivity onActivityResult() Exception:" + e.toString());
        }



        // For request 8745, result 0 returns early, so super.onActivityResult is not called for
        // it.
        if((requestCode == 8745) && (resultCode == 0)){
            return;
        }
        // -1 is RESULT_OK. Stopping and then starting makes the scan run again on the newly
        // enabled adapter.
        if((requestCode == 8745) && (resultCode == -1)){
            // Пробуем заново перезапустить скан, когда разрешили Bluetooth
            try {
                DebugLog.logDebug(logTag, "JokerControlActivity onActivityResult() try stop and start scan");
                bluetoothLeService.scanLeDevice2(false);
                bluetoothLeService.scanLeDevice2(true);

            }
            catch (Exception e) {
                e.printStackTrace();
                DebugLog.logDebug(logTag, "JokerControlActivity onActivityResult() Exception:" + e.toString());
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //***************************//
    /*   Кнопка Назад и работа с ней   */
    @Override
    public void onBackPressed() {
        switch (currentLayoutState){
            case 1:
                // The counter stops at 1. onResume sets it back to 0.
                if (backPressCount < 1) {
                    backPressCount++;
                }
                // While back is disabled, pressing it only stops the vibration and never leaves
                // the screen.
                if (!backDisabled) {
                    // A visible wait overlay is closed first, so leaving takes a second press.
                    if (pleaseWaitLayout.getVisibility() == View.VISIBLE) {
                        hideLoadingOverlay();
                    } else {
                        // Set before leaving so the screen that resumes next skips the app code
                        // prompt.
                        MainActivity.isDisableTemporaryEnterAppCode = true;
                        super.onBackPressed();
                    }
                } else {
                    stopVibration();
                }
                break;
            case 2:
                // Layout 2 returns to the main layout instead of leaving the screen.
                if(!backDisabled)   showMainLayout2();
                else stopVibration();
                break;
        }
    }

    //***************************//
    /*   Создание экрана   */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(logTag, "JokerControlActivity onCreate()");
        super.onCreate(savedInstanceState);
        // The static instance is set before anything else in onCreate and cleared in onDestroy.
        instance = this;

        DevLog.debug("start BLE Vibro");


        Common.setLocale2(this,Common.appLocale);

        showMainLayout2();

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.STR_BLE_NOT_SUPPORTED, Toast.LENGTH_SHORT).show();
            finish();
        }

        // Initializes Bluetooth adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.STR_BR_NOT_SUPPORTED, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        checkBtAdapterEnabled();
        requestFineLocation();
        requestStoragePermission();

        checkLocalisationEnabled2();

        deviceList.clear();
        updateVisibleBLEDevicesUI2();

        showConnectedJokerInfo();

        if (!connected) {
            // bind to the BluetoothService
            if (!BluetoothLeService.serviceStarted) {
                Intent startBluetoothService = new Intent(this, BluetoothLeService.class);
                startService(startBluetoothService);
            }
            Intent bindBluetoothService = new Intent(this, BluetoothLeService.class);
            bindService(bindBluetoothService, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
            // Both the bind and this registration happen only when not already connected.
            registerReceiver(gattReceiver, createGattIntentFilter());
        }

    }

    //***************************//
    /*   Уничтожение экрана   */
    @Override
    protected void onDestroy() {
        DebugLog.logDebug(logTag, "JokerControlActivity onDestroy()");
        // Unbind from the BluetoothService
        try {
            if (serviceConnection != null)
                unbindService(serviceConnection);
        }
        catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug(logTag, "JokerControlActivity onDestroy() Exception: "+e);
        }
        // stopService is called after unbinding. The result is only logged.
        boolean bRes = stopService(new Intent(this, BluetoothLeService.class));
        DebugLog.logDebug(logTag, "JokerControlActivity onDestroy() stopService():"+bRes);
        instance = null;
        try {
            if (bluetoothLeService != null)
            bluetoothLeService.onDestroy();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        bluetoothLeService = null;
        try {
            if (vibrator != null)
                vibrator.cancel();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The persistent connection is stopped only when the peripheral is ready. destroy3 runs in
        // every case.
        try {
            if (BlePeripheral.isReady()) { BlePeripheral.sendPersistConnStop(this); }
            BlePeripheral.destroy3();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
         super.onDestroy();
    }

    //***************************//
    /* событие OnPause */
    @Override
    protected void onPause() {
        DebugLog.logDebug(logTag, "JokerControlActivity onPause()");
        super.onPause();
        // Останавливаем таймер
        try {
            if (pollTimer != null) {
                // A cancelled java.util.Timer cannot schedule again, so the field is nulled and
                // onResume gets a new one from startPolling.
                pollTimer.cancel();
                pollTimer = null;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        hideRssiIndicator();

        // This undoes the registration made in onResume, so broadcasts are only handled while the
        // screen is in the foreground.
        if (gattReceiver != null)
            unregisterReceiver(gattReceiver);



    }

    //***************************//
    /* событие OnResume */
    @Override
    protected void onResume() {
        DebugLog.logDebug(logTag, "JokerControlActivity onResume()");
        super.onResume();
        // Each return to the foreground starts the back-press count again from 0.
        backPressCount = 0;
        startPolling();

        registerReceiver(gattReceiver, createGattIntentFilter());

        if (Common.appCodeProtected) {
            long dt = System.currentTimeMillis() - MainActivity.lastAppCodeTime;
            DebugLog.logInfo(logTag, "JokerControlActivity onResume()  isAppCodeProtected is TRUE,  isDisableTemporaryEnterAppCode=" + MainActivity.isDisableTemporaryEnterAppCode+"   dt: "+(dt));
            // The app code is asked for only when protection is on, more than 1000 ms have passed
            // since the last code entry, and no skip flag is set.
            if ((dt > 1000) && !MainActivity.isDisableTemporaryEnterAppCode) {
                DebugLog.logDebug(logTag, "JokerControlActivity onResume() call showEnterAppCode()");
                MainActivity.instance.showEnterAppCode2(this);
            }
        }
        // The skip flag is cleared after the check, so it covers only one resume.
        MainActivity.isDisableTemporaryEnterAppCode = false;
    }

    //***************************//
    /*   Start   */
    @Override
    protected void onStart() {
        DebugLog.logDebug(logTag, "JokerControlActivity onStart()");
        super.onStart();
    }
    //***************************//
    /*   Stop   */
    @Override
    protected void onStop() {
        DebugLog.logDebug(logTag, "JokerControlActivity onStop()");
        super.onStop();
    }

    void hideRssiIndicator() {
        try {
            // INVISIBLE keeps the view's space in the layout, so the screen does not shift. A null
            // view is caught.
            vibrocommandInfo.setVisibility(View.INVISIBLE);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
