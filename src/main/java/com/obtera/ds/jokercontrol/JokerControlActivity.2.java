package com.obtera.ds.jokercontrol;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import config.AppSettings;

import com.obtera.ds.ble.BlePeripheral;
import com.obtera.ds.tytanbt.MainActivity;
import com.obtera.ds.tytanbt.R;

import java.util.ArrayList;
import java.util.Vector;

import app.screens.DebugLog;

public class JokerControlActivity extends Activity {

    public static String logTag = "TytanBT-BTC";

    LinearLayout debugLayout = null;
    TextView sirenPairStatus;
    TextView sirenChipTemperValue;

    boolean outputOn;
    /**
     * Static, so these settings are shared by all instances of the activity and outlive any one of
     * them.
     */
    static boolean antiJammingEnabled;
    static boolean cachedConnected;
    // set while a command to the peripheral is awaiting its answer
    static boolean commandInFlight;
    static int level = 1;
    static int limitSwitchInputType;
    /**
     * These command templates are static and shared by every instance. Senders overwrite bytes 1
     * to 3 in place before sending, so a byte that the current call does not set keeps whatever
     * the previous call left there.
     */
    static final byte[] infoRequest = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x09 };
    static final byte[] peerConfigRequest = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09 };
    static final byte[] outputTestCommand = { 0x70, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09 };
    static final byte[] polarizeCommand = { 0x71, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09 };
    public static final byte[] triggerStartCommand = { 0x72, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09 };
    static final byte[] sirenStopCommand = { 0x75, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09 };
    public static final byte[] operationModeCommand = { 0x77, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09 };
    public static final byte[] debugSetCommand = { 0x78, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09 };
    public static final byte[] unpairCommand = { 0x79, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09 };
    public static final byte[] beepIndexCommand = { 0x7a, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09 };

    TextView connectedJokerInfoText;
    Button refreshButton;
    RelativeLayout connectedInfoLayout;
    ListView bleDeviceList;
    FrameLayout contentFrame;
    TextView statusText;
    TextView counterText;
    TextView beepNameText;
    RadioGroup modeGroup;
    RadioButton defaultRadio;
    RadioButton limitSwitchNcPlusRadio;
    RadioButton limitSwitchNoPlusRadio;
    RadioButton limitSwitchNoMinusRadio;
    CheckBox autoConnectCheck;
    CheckBox autoConnectCheck2;
    CheckBox antijammingCheck;
    CheckBox optionCheck;
    TextView debugCompatibilityInfo;
    Button infoButton;
    Button beepIndexButton;
    TextView visibleJokersTitle;
    Button pairButton;
    EditText debugT1Input;
    EditText debugT2Input;
    EditText debugNInput;
    Button debugNSetButton;
    Button debugT1SetButton;
    Button debugT2SetButton;
    Button unpairButton;
    Button connectButton;
    Button settingsButton;
    Button dfuButton;
    ImageView bleIcon;
    ImageView statusIcon;
    ImageView connectionIcon;
    LinearLayout dfuPanel;
    LinearLayout bondPanel;
    TextView hintText;
    ListView deviceList2;
    TextView debugT2Value;

    public static boolean compatibilityLess139 = false;

    static long lastCommandTime = 0;

    static Vibrator vibrator = null;
    static boolean vibrating = false;

    long connectStartMs = 0;

    long commandStartTime;

    Vector<DeviceEntry> deviceList = new Vector<>();
    ArrayList<DeviceEntry> deviceListCopy = new ArrayList<>();
    int beepIndex = 7;
    private BluetoothLeService bluetoothService;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristics = new ArrayList<>();
/**
 * One scanned device. timestamp is the time of its last sighting and drives the 8-second expiry;
 * name holds the time text of that sighting.
 */
class DeviceEntry {
    public DeviceEntry(String name, long timestamp, String address, int rssi, int flags) {
        this.name = name;
        this.timestamp = timestamp;
        this.address = address;
        this.rssi = rssi;
        this.flags = flags;
    }
    long timestamp;
    String name;
    String address;
    int rssi;
    int flags;
}
    PairedDevicesAdapter pairedAdapter;
    VisibleDevicesAdapter adapter;

    boolean configChanged = false;
    final byte[] bondCommand = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x02 };
    final byte[] bondResetCommand = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x03 };
    final byte[] pairCommand = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x04 };
    final byte[] dfuCommand = { 0x51, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x08 };
    final byte[] infoCommand = { 0x52, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x08 };
    final byte[] sirenCommand = { 0x54, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x08 };
    final byte[] savePeerCommand = { 0x60, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x08 };
    final byte[] ackSequence = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x08 };

    final byte[] peerBondCommand = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x02 };
    final byte[] bondCounterResetCommand = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x03 };
    final byte[] peerPairCommand = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x04 };

    // command waiting until the one in flight has been answered
    byte[] pendingData = null;

    String lastAddress;
    String peerCode = null;
    boolean connecting = false;
    String currentPeerName = "";

    /**
     * Writes the chosen value into bytes 2 and 3 of debugSetCommand, low byte first. All three
     * fields are parsed whatever parameterID is, so a non-numeric entry in any of them throws, is
     * caught and logged, and nothing is sent.
     */
    void sendDebugSetValues(int parameterID) {
        try {
            int t1,t2,n;
            t1 = Integer.parseInt(debugT1Input.getText().toString().trim());
            t2 = Integer.parseInt(debugT2Input.getText().toString().trim());
            n = Integer.parseInt(debugNInput.getText().toString().trim());
            if ( BlePeripheral.isReady() ) {
                showPleaseWait2();
                debugSetCommand[1] = (byte)parameterID;
                // Only the low 16 bits survive. t1 = 300 gives byte 2 = 0x2C and byte 3 = 0x01;
                // 70000 (0x11170) gives 0x70 and 0x11. For n only the low byte is kept. Parameter
                // 4 and any other value leave bytes 2 and 3 as the last call set them.
                switch (parameterID) {
                    case 1:
                        debugSetCommand[2] = (byte) (t1 & 255);
                        debugSetCommand[3] = (byte) ((t1 >> (8 * 1)) & 255);
                        break;
                    case 2:
                        debugSetCommand[2] = (byte) (t2 & 255);
                        debugSetCommand[3] = (byte) ((t2 >> (8 * 1)) & 255);
                        break;
                    case 3:
                        debugSetCommand[2] = (byte) (n & 255);
                        debugSetCommand[3] = (byte) 0;
                        break;
                    case 4:
                    default:
                        break;
                }
                DebugLog.logDebug(logTag, "JokerControlActivity sendCommandModuleBT_DebugSetValues() parameterID:" + parameterID);
                DebugLog.logDebug(logTag, "JokerControlActivity sendCommandModuleBT_DebugSetValues() command[2]:" + (debugSetCommand[2] & 255));
                DebugLog.logDebug(logTag, "JokerControlActivity sendCommandModuleBT_DebugSetValues() command[3]:" + (debugSetCommand[3] & 255));
                BlePeripheral.sendBleCommand(this, debugSetCommand);
            } else {
                Toast.makeText(this, R.string.STR_MODULEBT_NOT_CONNECTED, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug(logTag, "JokerControlActivity sendCommandModuleBT_DebugSetValues() Exception:" + e);
        }
    }

    /**
     * Records one scan sighting. Entries are keyed by the last 12 characters of the address,
     * compared ignoring case. An address shorter than that throws, which is caught, and the lists
     * are still refreshed at the end. An empty address is stored as "xxxx".
     */
    void updateVisibleJokers(String address, int rssi, int flags) {
        DeviceEntry device;
        long now;
        try {
            now = System.currentTimeMillis();
            if ( address.length() > 0 )
                address = address.trim().substring(address.length() - 12).trim();
            else
                address = "xxxx";
            if ( deviceList.size() > 0 ) {
                int i;
                boolean found = false;
                device = null;
                Vector<DeviceEntry> visibleList = new Vector<>();
                String name = TimeUtil.getTimeText();
                // The list is rebuilt in its old order, with a new address appended at the end.
                // Every matching entry is refreshed, and its name is overwritten with the current
                // time text.
                for ( i = 0; i < deviceList.size(); i++ ) {
                    device = deviceList.get(i);
                    if ( address.equalsIgnoreCase(device.address) ) {
                        device.timestamp = now;
                        device.name = name;
                        // For a known entry the bond popup fires only when its rssi changes to 4,
                        // not on every sighting that reports 4. A new entry that reports 4 fires
                        // it once, below.
                        if ( device.rssi != 4 && rssi == 4 )
                            showBondPopup(device.address);
                        device.rssi = rssi;
                        found = true;
                    }
                    visibleList.add(device);
                }
                if ( !found ) {
                    device = new DeviceEntry(name, now, address, rssi, flags);
                    visibleList.add(device);
                    if ( device.rssi == 4 ) showBondPopup(device.address);
                }
                deviceList.clear();
                for ( i = 0; i < visibleList.size(); i++ ) {
                    deviceList.add(visibleList.get(i));
                }
            } else {
                if ( address != null && address.length() > 0 ) {
                    String name = TimeUtil.getTimeText();
                    DeviceEntry entry = new DeviceEntry(name, now, address, rssi, flags);
                    deviceList.add(entry);
                    if ( entry.rssi == 4 ) showBondPopup(entry.address);
                }
            }
        } catch (Exception e) {
            DebugLog.logDebug(logTag, "JokerControlActivity updateVisibleJokersList() Exception: " + e);
        }
        // Runs even when the update above failed, so expired entries are pruned on every sighting.
        updateVisibleBLEDevicesList2();
        updateVisibleBLEDevicesUI2();
    }

    /**
     * Only shows a hint; position is logged and not otherwise used.
     */
    void onClickDeletePairedDevice(int position) {
        DebugLog.logInfo(logTag, "JokerControlActivity onClick_BLEDeletePairedDevice() position:" + position);
        try {
            Toast.makeText(MainActivity.instance, R.string.STR_MODULEBT_PAIRED_BLE_DEVICES_DELETE_HINT, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    void sendCommandTriggerStart() {
        // When the peripheral is not ready, nothing is sent and no message is shown.
        if ( BlePeripheral.isReady() ) {
            BlePeripheral.sendBleCommand(this, triggerStartCommand);
            flashReadIndicator(true);
        }
    }
    void updateVisibleBLEDevicesList2() {
        try {
            // deviceListCopy is rebuilt from new DeviceEntry objects, so it shares no entries with
            // deviceList.
            deviceListCopy.clear();
            if ( deviceList.size() > 0 ) {
                DeviceEntry tmpEntry;
                for (DeviceEntry entry : deviceList) {
                    tmpEntry = new DeviceEntry(entry.name, entry.timestamp, entry.address, entry.rssi, entry.flags);
                    deviceListCopy.add(tmpEntry);
                }
            }
            if (adapter != null)
                adapter.notifyDataSetChanged();
            // When the list is empty, the height is left as it was.
            if ( deviceListCopy.size() > 0 ) {
                    View item = adapter.getView(0, null, bleDeviceList);
                    item.measure(0, 0);
                    int height = item.getMeasuredHeight();
                    ViewGroup.LayoutParams layoutParams = bleDeviceList.getLayoutParams();
                    int newHeight = height;
                    int dividerHeight = bleDeviceList.getDividerHeight();
                    // Sizes the list so every row fits without the list scrolling itself. With a
                    // 48 px row, a 1 px divider and 3 entries, the height is (48 + 1) * 3 + 15 =
                    // 162 px. The first row is measured unconstrained and its height is taken for
                    // all rows.
                    layoutParams.height = (newHeight + dividerHeight) * deviceListCopy.size() + (10 * 1) + (5 * 1);
                    bleDeviceList.setLayoutParams(layoutParams);
                    bleDeviceList.requestLayout();
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug(logTag, "JokerControlActivity updateVisibleBLEDevicesList() Exception 2: " + e);
        }
    }

    /**
     * Tapping the index that is already selected turns the beep off by setting it back to 7, the
     * value beepIndex starts with. Any other index selects that index. The toast puts name in
     * place of "#sirenName#".
     */
    void onSirenBeepToggled(int  newBeepIndex, String name) {
        String msg = "";
        if (beepIndex == newBeepIndex) {
            beepIndex = 7;
            msg = getString(R.string.STR_BTCONTROL_HORN_BEEP_DISABLED);
        } else {
            beepIndex = newBeepIndex;
            msg = getString(R.string.STR_BTCONTROL_HORN_BEEP_ENABLED);
        }
        Toast.makeText(this, msg.replace("#sirenName#" ,name), Toast.LENGTH_SHORT).show();
        refreshDeviceList();
        sendCommandSetBeepIndex(beepIndex);
    }
    void sendCommandSirenStop() {
        if ( BlePeripheral.isReady() ) {
            BlePeripheral.sendBleCommand(this, sirenStopCommand);
        }
    }
    void updateVisibleBLEDevicesUI2() {
        try {
            String title = getString(R.string.STR_VISIBLE_JOKERS);
            visibleJokersTitle.setText(TimeUtil.getTimeText() + "  " + title);
            String peerAddress = "";
            // peerAddress is built from characters 8 to 15 of peerCode as four space-separated
            // pairs, so "0011223344556677" gives "44 55 66 77". It is built only while connecting
            // with a code of at least 16 characters.
            if (connecting && peerCode != null && peerCode.length() >= 16) {
                for (int i = 0; i < 4; i++) {
                    peerAddress += peerCode.substring(8 + i * 2, 8 + i * 2 + 2) + " ";
                }
                peerAddress = peerAddress.trim();
            }
            DeviceEntry entry;
            if ( deviceList.size() > 0 ) {
                entry = null;
                long now = System.currentTimeMillis();
                long age;
                Vector<DeviceEntry> visibleList = new Vector<>();
                for (int i = 0; i < deviceList.size(); i++) {
                    entry = deviceList.get(i);
                    entry.address.trim().equalsIgnoreCase(peerAddress);
                    age = now - entry.timestamp;
                    // Entries not seen for 8 seconds or more are dropped. updateVisibleJokers
                    // refreshes timestamp on each sighting.
                    if (age < 8000) {
                        visibleList.add(entry);
                    }
                }
                deviceList.clear();
                if ( visibleList.size() > 0 ) {
                    for (int i = 0; i < visibleList.size(); i++) {
                        deviceList.add(visibleList.get(i));
                    }
                }
                updateVisibleBLEDevicesList2();
            }
        } catch (Exception ex) {
            DebugLog.logDebug(logTag, "JokerControlActivity updateVisibleBLEDevicesUI() Exception: " + ex);
        }
    }

    /**
     * cachedConnected is set and the start time recorded as soon as the user asks to connect.
     * AppSettings.setState(-1) runs outside the try.
     */
    void onClickConnect() {
        DebugLog.logInfo(logTag, "JokerControlActivity onClick_moduleBT_Connect()");
        AppSettings.setState(-1);
        try {
            cachedConnected = true;
            connectStartMs = System.currentTimeMillis();
            showPleaseWait2();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    void sendCommandModuleInfo() {
        DebugLog.logDebug(logTag, "JokerControlActivity sendCommandModuleBT_Info()");
        if ( BlePeripheral.isReady() ) {
            showPleaseWait2();
            BlePeripheral.sendBleCommand(this, infoRequest);
        }
        else {
            Toast.makeText(this, R.string.STR_MODULEBT_NOT_CONNECTED, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * vibrating is cleared even when no vibrator was obtained.
     */
    void stopVibration() {
        try {
            if ( vibrator != null ) vibrator.cancel();
            vibrating = false;
            onBleIdle();
            hideRssiIndicator();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    void onClickDfu() {
        DebugLog.logDebug(logTag, "JokerControlActivity onClick_moduleBT_DFU()");
        startModuleDfu();
    }
    void sendCommandOutputTest(boolean on) {
            if ( BlePeripheral.isReady() ) {
                // Byte 1 is 1 to switch the output on and 0 to switch it off.
                outputTestCommand[1] = on ? (byte)1 : (byte)0;
                BlePeripheral.sendBleCommand(this, outputTestCommand);
            }
            else {
                Toast.makeText(this, R.string.STR_MODULEBT_NOT_CONNECTED, Toast.LENGTH_SHORT).show();
            }
    }
    void onClickDebugSetN() {
        DebugLog.logDebug(logTag, "JokerControlActivity onClick_moduleBT_DebugSetN()");
        sendDebugSetValues(3);
    }
    void sendCommandStatus() {
        if (BlePeripheral.isReady()) {
            // lastAddress takes the remote name of the peripheral the status request goes to.
            lastAddress = BlePeripheral.remoteName;
            BlePeripheral.sendBleCommand(this, bondCommand);
        }
        else {
            Toast.makeText(this, R.string.STR_MODULEBT_NOT_CONNECTED, Toast.LENGTH_SHORT).show();
        }
    }
    void onClickDebugSetT1() {
        DebugLog.logDebug(logTag, "JokerControlActivity onClick_moduleBT_DebugSetT1()");
        sendDebugSetValues(1);
    }
    void sendCommandSetBeepIndex(int idxBonded) {
        DebugLog.logDebug(logTag, "JokerControlActivity sendCommandModuleBT_SetBeepIndex() idxBonded:" + idxBonded );
        if ( BlePeripheral.isReady() ) {
            showPleaseWait2();
            // The index is sent in byte 1 as its low 8 bits.
            beepIndexCommand[1] = (byte) idxBonded;
            BlePeripheral.sendBleCommand(this, beepIndexCommand);
        }
        else {
            Toast.makeText(this, R.string.STR_MODULEBT_NOT_CONNECTED, Toast.LENGTH_SHORT).show();
        }
    }
    void onClickDebugSetT2() {
        DebugLog.logDebug(logTag, "JokerControlActivity onClick_moduleBT_DebugSetT2()");
        sendDebugSetValues(2);
    }
    void sendCommandPair() {
        if ( BlePeripheral.isReady() ) {
            BlePeripheral.sendBleCommand(this, pairCommand);
        }
        else {
            Toast.makeText(this, R.string.STR_MODULEBT_NOT_CONNECTED, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * outputOn flips and the switch is redrawn before readiness is checked, so the state changes
     * even when no command is sent.
     */
    void onClickOutputTest() {
        DebugLog.logDebug(logTag, "JokerControlActivity onClick_moduleBT_OCOutputTest()");
        outputOn = !outputOn;
        updateUISwitchState();
        showPleaseWait2();
        sendCommandOutputTest(outputOn);
    }
    void sendCommandUnpairAt(int idxBonded) {
        DebugLog.logDebug(logTag, "JokerControlActivity sendCommandModuleBT_UnpairDeviceAtIndex() idxBonded:" + idxBonded );
        if ( BlePeripheral.isReady() ) {
            showPleaseWait2();
            // The index is sent in byte 1 as its low 8 bits.
            unpairCommand[1] = (byte)idxBonded;
            BlePeripheral.sendBleCommand(this, unpairCommand);
        }
        else {
            Toast.makeText(this, R.string.STR_MODULEBT_NOT_CONNECTED, Toast.LENGTH_SHORT).show();
        }
    }

    void onClickOperationModeSmart() {
        DebugLog.logDebug(logTag, "JokerControlActivity onClick_moduleBT_OperationModeSmart()");
        if ( BlePeripheral.isReady() ) {
            showPleaseWait2();
            // Byte 1 selects the mode: 1 here, 0 in onClickOperationModeThoughtless.
            operationModeCommand[1] = 1;
            BlePeripheral.sendBleCommand(this, operationModeCommand);
        }
        else {
            Toast.makeText(this, R.string.STR_MODULEBT_NOT_CONNECTED, Toast.LENGTH_SHORT).show();
        }
    }
    void sendCommandGetPeerConfig() {
        DebugLog.logDebug(logTag, "sendCommandPeripheral_GetPeerConfig()");
        if ( bluetoothService.isConnectedWithName() ) {
            // Unlike the other peer senders, this request is not queued: while a command is in
            // flight it is dropped. commandStartTime marks when it went out.
            if (!commandInFlight) {
                commandInFlight = true;
                bluetoothService.sendCommandToPeripheral2(peerConfigRequest);
                commandStartTime = System.currentTimeMillis();
                if ( BluetoothLeService.connectedPeerKind == 4 )
                    flashDataIndicator(true);
            }
        } else {
            Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
        }
    }
    void onClickOperationModeThoughtless() {
        DebugLog.logDebug(logTag, "JokerControlActivity onClick_moduleBT_OperationModeThoughtless()");
        if ( BlePeripheral.isReady() ) {
            showPleaseWait2();
            operationModeCommand[1] = 0;
            BlePeripheral.sendBleCommand(this, operationModeCommand);
        }
        else {
            Toast.makeText(this, R.string.STR_MODULEBT_NOT_CONNECTED, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Like the alarm, unbond, bond and DFU senders, this sends directly without setting
     * commandInFlight, so a command issued right after it is also sent directly rather than
     * queued.
     */
    void sendCommandSirenBeep2() {
        DebugLog.logDebug(logTag, "sendCommandSirenBeep()");
        if ( bluetoothService.isConnectedWithName() ) {
            // The BLE GATT APIs exist from API level 18. Below that, nothing is sent and no
            // message is shown.
            if ( Build.VERSION.SDK_INT >= 18 ) {
                sirenCommand[1] = 5;
                if ( commandInFlight ) {
                    pendingData = sirenCommand;
                }
                else {
                    bluetoothService.sendCommandToPeripheral2(sirenCommand);
                }
            }
        } else {
            Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
        }
    }
    public void sendCommandAlarmOn() {
        if ( bluetoothService.isConnectedWithName() ) {
            if ( Build.VERSION.SDK_INT >= 18 ) {
                if ( commandInFlight ) {
                    pendingData = infoCommand;
                }
                else {
                    bluetoothService.sendCommandToPeripheral2(infoCommand);
                }
            }
        } else {
            Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
        }
    }
    void onClickPolarizationNoMinus() {
        DebugLog.logDebug(logTag, "JokerControlActivity onClick_moduleBT_TriggerPolarizationNOMinus()");
        if ( BlePeripheral.isReady() ) {
            showPleaseWait2();
            // Byte 1 selects the polarity: 0 here, 1 in onClickPolarizationNoPlus.
            polarizeCommand[1] = 0;
            BlePeripheral.sendBleCommand(this, polarizeCommand);
        }
        else {
            Toast.makeText(this, R.string.STR_MODULEBT_NOT_CONNECTED, Toast.LENGTH_SHORT).show();
        }
    }
    public void sendCommandAlarmOff() {
        if ( bluetoothService.isConnectedWithName() ) {
            if ( Build.VERSION.SDK_INT >= 18 ) {
                if ( commandInFlight ) {
                    pendingData = dfuCommand;
                }
                else {
                    bluetoothService.sendCommandToPeripheral2(dfuCommand);
                }
            }
        } else {
            Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
        }
    }
    void onClickPolarizationNoPlus() {
        DebugLog.logDebug(logTag, "JokerControlActivity onClick_moduleBT_TriggerPolarizationNOPlus()");
        if ( BlePeripheral.isReady() ) {
            showPleaseWait2();
            polarizeCommand[1] = 1;
            BlePeripheral.sendBleCommand(this, polarizeCommand);
        }
        else {
            Toast.makeText(this, R.string.STR_MODULEBT_NOT_CONNECTED, Toast.LENGTH_SHORT).show();
        }
    }
    public void sendCommandSavePeerConfig2() {
        if ( bluetoothService.isConnectedWithName() ) {
            int temp;
            String strLog = "";
            showPleaseWait2();
            // Byte 1 carries the low 8 bits of limitSwitchInputType. Byte 2 holds level in its low
            // nibble, with bit 4 set for anti-jamming: level 3 with anti-jamming gives 0x13, and
            // level 17 is sent as 1.
            temp = (byte)(limitSwitchInputType & 255);
            savePeerCommand[1] = (byte)temp;
            temp = (byte)(level & 0x0f);
            savePeerCommand[2] = (byte)temp;
            if ( antiJammingEnabled ) {
                savePeerCommand[2] |= (byte)0x10;
            }
            for ( int i = 0; i < savePeerCommand.length ; i++ ) {
                strLog += String.format("%02X ", savePeerCommand[i]);
            }
            DebugLog.logDebug(logTag, "JokerControlActivity sendCommandSavePeerConfig() commands: " + strLog);
            // pendingData holds only one command, so one queued here replaces any command already
            // waiting.
            if ( commandInFlight ) {
                pendingData = savePeerCommand;
            } else {
                commandInFlight = true;
                bluetoothService.sendCommandToPeripheral2(savePeerCommand);
            }
        } else {
            Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
        }
    }
    void onClickPair() {
        DebugLog.logDebug(logTag, "JokerControlActivity onClick_moduleBT_Pair()");
        showPairAlert();
    }
    void onClickUnpair() {
        DebugLog.logDebug(logTag, "JokerControlActivity onClick_moduleBT_Unpair()");
        showUnpairAlert();
    }

    void onClickSendDfu() {
        sendCommandDfu();
    }
    void sendCommandUnbond2() {
        DebugLog.logDebug(logTag, "sendCommandUnbond()");
        if ( bluetoothService.isConnectedWithName() ) {
            if ( Build.VERSION.SDK_INT >= 18 ) {
                if ( commandInFlight ) {
                    pendingData = pairCommand;
                }
                else {
                    bluetoothService.sendCommandToPeripheral2(pairCommand);
                }
            }
        } else {
            Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
        }
    }
    void sendCommandBond() {
        DebugLog.logDebug(logTag, "JokerControlActivity sendCommand_Bond()");
        if ( bluetoothService.isConnectedWithName() ) {
            if ( Build.VERSION.SDK_INT >= 18 ) {
                if ( commandInFlight ) {
                    pendingData = bondCommand;
                }
                else {
                    bluetoothService.sendCommandToPeripheral2(bondCommand);
                }
            }
        } else {
            Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
        }
    }
    void onClickBleAction() {
        onClickPairPanelDummy();
    }

    /**
     * Sends bondResetCommand. onClickSendDfu and onClickDfuRetry both come here.
     */
    void sendCommandDfu() {
        DebugLog.logDebug(logTag, "JokerControlActivity sendCommand_DFU()");
        if (bluetoothService.isConnectedWithName()) {
            if (commandInFlight) {
                pendingData = bondResetCommand;
            } else {
                bluetoothService.sendCommandToPeripheral2(bondResetCommand);
            }
        } else {
            Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
        }
    }
    void onClickScan() {
        showBleProgressPanelDummy();
    }
    /**
     * The please-wait indicator is shown even when the request is only queued. When not connected,
     * only a log line is written, with no toast.
     */
    void sendCommandInfo() {
        DebugLog.logDebug(logTag, "JokerControlActivity sendCommand_Info()");
        if (bluetoothService.isConnectedWithName()) {
            showPleaseWait2();
            if (commandInFlight) {
                pendingData = infoRequest;
                DebugLog.logDebug(logTag, "JokerControlActivity sendCommand_Info(), commandQueueBytes = BLE_COMMAND_STATUS");
            } else {
                Log.i(logTag, "JokerControlActivity sendCommand_Info() bytes: " + BluetoothLeService.bytesToHex(infoRequest));
                commandInFlight = true;
                bluetoothService.sendCommandToPeripheral2(infoRequest);
                DebugLog.logDebug(logTag, "JokerControlActivity sendCommand_Info(), mBluetoothLeService.sendCommandToPeripheral()");
            }
        } else {
            DebugLog.logDebug(logTag, "JokerControlActivity sendCommand_Info(), not connected...");
        }
    }
    void onClickDfuRetry() {
        sendCommandDfu();
    }
    /**
     * Sends the single queued command, if there is one. commandInFlight is set first so that any
     * command issued meanwhile is queued behind it. The bytes are cloned at send time, so later
     * edits to the shared template do not change what went out, while edits made between queuing
     * and sending do. pendingData is cleared only after the send call returns, so if it throws,
     * the command stays queued.
     */
    void sendQueuedCommand3() {
        String strLog = "";
        int i;
        try {
            if ( pendingData != null ) {
                for ( i = 0; i < pendingData.length ; i++ ) strLog += String.format("%02X ", pendingData[i]);
                DebugLog.logDebug(logTag, "JokerControlActivity sendQueuedCommand() bytes: " + strLog);
                commandInFlight = true;
                byte[] data = pendingData.clone();
                bluetoothService.sendCommandToPeripheral2(data);
                pendingData = null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logDebug(logTag, "JokerControlActivity sendQueuedCommand() Exception: " + ex);
        }
    }

    void onClickReset() {
        showSensorS4PairAlert2();
    }
    void onClickStop() {
        showSensorS4UnpairAlert2();
    }
    void onBleIdle() {
    }
    /**
     * configChanged is set even when disconnected. The checkbox is read only while connected;
     * otherwise the save shows the disconnected toast instead of sending.
     */
    void onClickAntijamming() {
        DebugLog.logDebug(logTag, "JokerControlActivity onClick_sirenBT_antijamming()");
        configChanged = true;
        if ( bluetoothService.isConnectedWithName() )
            antiJammingEnabled = antijammingCheck.isChecked();
        sendCommandSavePeerConfig2();
    }
}
