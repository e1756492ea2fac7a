/*
 * Runs a Bluetooth LE control screen. It binds BluetoothLeService to reach one named peripheral,
 * and kinds 2, 4, 5 and 6 each get their own panel. It uses BlePeripheral for a second link, sends
 * ten-byte command arrays, and turns replies and advertising packets into views, dialogs and a
 * debug console. Service broadcasts arrive through gattReceiver, which is registered in onResume
 * and removed in onPause, and are routed by currentLayoutState: 1 for the main or module-details
 * layout, 2 for the debug menu. PollTimerTask fires every 200 ms on a Timer thread and posts its
 * work to the UI thread; there it polls the peer's configuration about once a second, runs
 * BlePeripheral.backgroundTask and times out the please-wait overlay. Service commands share
 * commandInFlight and a one-slot pendingData queue, and each configuration parser ends by calling
 * sendQueuedCommand. Much state is static, so it keeps its value across activity instances in the
 * same process.
 */
package com.obtera.ds.jokercontrol;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtera.ds.ble.BlePeripheral;
import com.obtera.ds.tytanbt.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.Vector;

import app.screens.DebugLog;
import android.os.Build;
import android.util.Log;
import com.obtera.ds.tytanbt.MainActivity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.obtera.ds.tytanbt.Common;
import android.location.LocationManager;
import android.bluetooth.BluetoothManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import java.util.List;
import java.util.TimerTask;

public class JokerControlActivity extends Activity {
	/**
	 * Set in onCreate and cleared in onDestroy. UI-thread dialogs, the settings save and
	 * PollTimerTask's BlePeripheral.backgroundTask call reach the activity through this field, so
	 * they assume an activity is alive while they run.
	 */
	public static JokerControlActivity instance = null;

    /**
     * Changed only by the debug-menu checkbox. Both main layouts and updateUiForPeerKind show
     * debugCompatibilityInfo exactly when it is true.
     */
    public static boolean compatibilityLess139 = false;

	public static String logTag = "TytanBT-BTC";
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Taken from byte 3 of a 114 header reply in parseCentralData. updateUIModuleBT shows the
	 * limit-switch-on image for any value above zero.
	 */
	int centralKindIndex = 0;

	TextView titleText;
	TextView consoleText;
    ScrollView consoleScroll;
	LinearLayout disconnectLayout;
	FrameLayout contentFrame;
	TextView debugCompatibilityInfo;
	TextView vibrocommandInfo;

    int switchIndex = 0;

	/**
	 * Flipped by onClickOutputTest before the command goes out, so the switch image shows what was
	 * requested, not a state reported back. sendCommandOutputTest writes it into byte 1 as 1 or 0.
	 */
	boolean outputOn = false;

	/**
	 * Sent as-is by sendCommandModuleInfo over BlePeripheral and by sendCommandInfo over the
	 * service, where it may also wait in pendingData.
	 */
	static final byte[] infoRequest = {1,2,3,4,5,6,7,8,9,9};

	LinearLayout bottomLayout;
	FrameLayout pleaseWaitLayout;
	RelativeLayout connectedInfoLayout;
	Button connectButton;

	static final byte[] command0910 = {1,2,3,4,5,6,7,8,9,10};
	static final byte[] debugCommand = {1,2,3,4,5,6,7,8,0,0};
	static final byte[] command0001 = {1,2,3,4,5,6,7,8,0,1};
	static final byte[] command0009 = {1,2,3,4,5,6,7,8,0,9};
	/**
	 * This array and polarizeCommand, operationModeCommand, debugSetCommand, unpairCommand and
	 * beepIndexCommand have byte 1 overwritten just before each send; debugSetCommand also has
	 * bytes 2 and 3 overwritten. The final modifier fixes only the reference, so a written byte
	 * stays in the array and is part of every later send until the next write.
	 */
	static final byte[] outputTestCommand = {112,2,3,4,5,6,7,8,0,9};
	static final byte[] polarizeCommand = {113,2,3,4,5,6,7,8,0,9};
	/**
	 * Sent by sendCommandTriggerStart, which readSirenDataTask calls at most about once a second
	 * while BlePeripheral is ready.
	 */
	public static final byte[] triggerStartCommand = {114,2,3,4,5,6,7,8,0,9};
	static final byte[] sirenStopCommand = {117,2,3,4,5,6,7,8,0,9};
	public static final byte[] command118 = {118,2,3,4,5,6,7,8,0,9};
	public static final byte[] operationModeCommand = {119,2,3,4,5,6,7,8,0,9};
	public static final byte[] debugSetCommand = {120,2,3,4,5,6,7,8,0,9};
	public static final byte[] unpairCommand = {121,2,3,4,5,6,7,8,0,9};
	public static final byte[] beepIndexCommand = {122,2,3,4,5,6,7,8,0,9};
	LinearLayout jokerBTLayout;
	ImageView ocOutputButton;
	Button clearButton;
	Button refreshButton;
	Button confirmButton;
	LinearLayout debugLayout;
	TextView debugT2Value;
	TextView debugNValue;
	ImageView dataIndicator;
	TextView hintText;
	TextView ocOutputOnText;
	TextView ocOutputOffLabel;
	LinearLayout dfuLayout;
	ListView visibleDevicesList;
	ListView pairedDevicesList;
	RadioButton hornNoMinusRadio;
	RadioButton hornNoPlusRadio;
	RadioButton modeThoughtlessRadio;
	RadioButton modeSmartRadio;
	TextView beepNameText;
	Button deleteButton;
	Button beepIndexButton;
	TextView batteryText;
	Button clearAllCountersButton;
	CheckBox autoConnectCheck;
	CheckBox autoConnectCheck2;
	CheckBox vibrationCheck;
	CheckBox notificationCheck;
	CheckBox debugModeCheck;
	Button clearBondSuccessButton;
	Button clearAccelerometerButton;
	Button counterResetButton;
	Button counterClearButton;
	Button debugT1SetButton;
	Button debugT2SetButton;
	Button debugNSetButton;
	Button sensorE7Button;
	Button sensorS4Button;
	Button clearSensorsButton;
	Button moduleInfoButton;
	Button moduleDfuButton;
	Button sirenDfuButton;
	Button scanButton;
	Button disconnectButton;
	Button triggerStartButton;
	EditText debugT1Input;
	EditText debugT2Input;
	EditText debugNInput;
	ImageView connectedInfoButton;
	TextView connectedJokerInfoText;
	TextView modulebtInfoText;
	TextView counterText;
	LinearLayout commandLayout;
	LinearLayout sensorLayout;
	LinearLayout sensorE7Layout;
	ImageView hornIcon;
	TextView moduleBTPowerVoltageValue;
	TextView moduleBTTriggerVoltageValue;

	RelativeLayout ocOutputTestLayout;
	/**
	 * Time of the last logged type 0x01 advertising packet. parseAdvertisingData drops unchanged
	 * packets for 15 s after it.
	 */
	long lastCommandTime;
	/**
	 * Holds the time of the last trigger-start request plus 500 ms; readSirenDataTask shows why
	 * the offset cancels out.
	 */
	long lastReadTime;

	// Layout for SirenBT
	static boolean antiJammingEnabled = false;
	/**
	 * Siren panel, shown by updateUiForPeerKind only while the service's named peer has kind 4.
	 */
	LinearLayout sirenBTLayout;
	LinearLayout sirenVoltageLayout;
	LinearLayout sirenTemperatureLayout;
	ImageView sirenIcon;
	TextView sirenPairStatus;
	ImageView sirenLimitSwitchStateValue;
	RadioGroup modeGroup;
	RadioButton limitSwitchNcPlusRadio;
	RadioButton limitSwitchNoPlusRadio;
	RadioButton limitSwitchNoMinusRadio;
	RadioButton defaultRadio;
	TextView sirenPowerVoltageValue;
	TextView sirenChipTemperValue;
	TextView sirenNtcTemperValue;
	/**
	 * Shows antiJammingEnabled. onClickAntijamming copies the box back into the flag only while
	 * the service is connected, and parseSirenConfig may overwrite the flag from the device
	 * between clicks.
	 */
	CheckBox antijammingCheck;
	Button pairButton;
	Button unpairButton;
	Button sirenInfoButton;
	Button sirenTestButton;
	Button sirenStopButton;
	Button outputTestButton;
    Button dfuButton;

	// END: Layout for SirenBT

	// BULK COMMANDS.
	final byte[] command0901 = {1,2,3,4,5,6,7,8,9,1};
	final byte[] bondCommand = {1,2,3,4,5,6,7,8,9,2};
	final byte[] bondResetCommand = {1,2,3,4,5,6,7,8,9,3};
	final byte[] pairCommand = {1,2,3,4,5,6,7,8,9,4};
	final byte[] dfuCommand = {81,2,3,4,5,6,7,8,9,8};
	final byte[] infoCommand = {82,2,3,4,5,6,7,8,9,8};
	final byte[] sirenCommand = {84,2,3,4,5,6,7,8,9,8};
	/**
	 * sendCommandSavePeerConfig rewrites bytes 1 and 2 of savePeerCommand on each call, and
	 * sendCommandSirenBeep sets byte 1 of sirenCommand to 5.
	 */
	final byte[] savePeerCommand = {96,2,3,4,5,6,7,8,9,8};
	final byte[] ackSequence = {1,2,3,4,5,6,7,8,9,8};

	final byte[] command0002 = {1,2,3,4,5,6,7,8,0,2};
	final byte[] bondCounterResetCommand = {1,2,3,4,5,6,7,8,0,3};
	final byte[] configPacket = {1,2,3,4,5,6,7,8,0,4};

	/**
	 * Switched only by the debug checkbox and saved through Common.saveSettings. When true,
	 * showMainLayout builds the module-details layout, onCreate neither starts nor binds the
	 * service, the per-peer polls stop, and the overlay timeout becomes 12 s instead of 7 s.
	 */
	public static boolean connected = false;

	static boolean sessionFlag;
	static boolean stateFlag;
	/**
	 * Set before the info request that follows an S4 unbond confirmation, so that
	 * parsePeripheralStatusData skips its dialog. It is cleared by that parser, by
	 * onCommandInfoClick, or by pollSirenBtData after more than 10 poll ticks.
	 */
	static boolean commandPending;
	static byte[] lastReceivedData;

	/**
	 * Bonded-peer count (the low nibble of config byte 2) and a four-hex-digit ID or an empty
	 * string. Both are filled by parseSensorE7Config and shown by updateUISensorE72.
	 */
	static int sensorE7BondedCount;
	static String sensorE7DeviceId;
	static int sensorS4BondedCount;
	static String sensorS4DeviceId;

	/**
	 * increaseLevel and decreaseLevel keep it between 1 and 3. parseSirenConfig copies the low
	 * nibble of config byte 2, so a device report can set any value from 0 to 15.
	 * sendCommandSavePeerConfig sends its low nibble.
	 */
	static int level = 1;

	/**
	 * stopVibration and onDestroy cancel it when it is not null.
	 */
	static Vibrator vibrator = null;

    /**
     * Set by onClickConnect. While cachedConnected is true, PollTimerTask resets it to 0 and shows
     * the timeout dialog once 10 s have passed. Zero means no timeout is pending.
     */
    static long connectStartMs = 0;

    long lastBackPressTime = 0;

    /**
     * Names of bonded devices collected from 114 replies, in the order received; a header packet
     * empties the list. Positions in this list are the indices sent by sendCommandUnpairAt and
     * sendCommandSetBeepIndex, and refreshDeviceList mirrors it into pairedDevices for the list
     * view.
     */
    Vector<String> deviceNames = new Vector<>();

    /**
     * One row of the paired-devices list. Its address field holds a name string from deviceNames.
     */
    class PairedDevice
    {
        String address;
    }

    ArrayList<PairedDevice> pairedDevices = new ArrayList<>();
    PairedAdapter pairedDevicesAdapter;

    /**
     * One sighted advertiser. name holds the time of the last sighting from Common.getCurrentTime,
     * and rssi and flags go to getJokerName as connection number and kind. parseAdvertisingData
     * fills them with 2 and 255 for type 0x02 packets and with 3 and 6 for type 0x05 packets.
     */
    class DeviceEntry
    {
        long timestamp;
        String name;
        String address;
        int rssi;
        int flags;
        public DeviceEntry(String name, long timestamp, String address, int rssi, int flags) { this.timestamp = timestamp; this.name = name; this.address = address; this.rssi = rssi; this.flags = flags; }
    }

    /**
     * Master list of recently seen advertisers. updateVisibleJokers rebuilds it in order, and
     * updateVisibleBLEDevicesUI prunes it to entries seen within 8 s. The main layout's adapter is
     * backed by this list directly.
     */
    Vector<DeviceEntry> deviceList = new Vector<>();
    /**
     * Copy of deviceList made of new DeviceEntry objects, built by updateVisibleBLEDevicesList.
     * The module-details layout's adapter is backed by it.
     */
    ArrayList<DeviceEntry> deviceListCopy = new ArrayList<>();
    DeviceAdapter visibleDevicesAdapter;

	/**
	 * Power and trigger voltages from a 114 header, in tenths of a volt: 124 is shown as 12.4V.
	 */
	int powerVoltage = 0;

	int triggerVoltage = 0;

	int hornState = 0;

    int modeState = 0;
    /**
     * Index into deviceNames of the device chosen to beep; 7 means none. It comes from bits 2 to 4
     * of header byte 15 and is toggled by onSirenBeepToggled.
     */
    int beepIndex = 7;

    int debugT1Ms = 0;
	int debugT2Ms = 0;
	int debugNCount = 0;

	/**
	 * Firmware version text in the form "a.b.c" from a 118 reply, shown by updateUIModuleBT.
	 */
	String infoText = null;
	String lastAddress;
	boolean scanning = false;
	boolean paused = false;
	boolean bound = false;

	int backPressCount = 0;

	boolean waitingResponse = false;
	int commandCount = 0;
	boolean autoConnect = false;
	int scanCount = 0;
	boolean pairing = false;
	boolean bleDfuVisible = false;
	boolean debugMode = false;

	/**
	 * Copy of the last type 0x01 payload, compared by isDebugDataChanged.
	 */
	byte[] lastDebugData = null;

	static boolean debugModeEnabled = false;
    static boolean debugDataPending = false;

	/**
	 * 1 while the main or module-details layout is shown, 2 for the debug menu. It routes
	 * broadcasts, console output, the RSSI line and the back button.
	 */
	static int currentLayoutState = 1;

	// Logging is disabled.
	private void logMessage(String message) {
    }

    /**
     * Lists the four action strings that onBroadcastReceived compares against. onResume registers
     * gattReceiver with this filter.
     */
    private static IntentFilter createGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    private BluetoothLeService bluetoothService;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristics = new ArrayList<>();
    /**
     * Created by startPolling from onResume and cancelled in onPause, so polling runs only while
     * the activity is in the foreground.
     */
    Timer pollTimer = null;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onBindingDied(ComponentName name) {
            DebugLog.logDebug(logTag, " - - - JokerControlActivity ServiceConnection onBindingDied()");
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            DebugLog.logDebug(logTag, " - - - JokerControlActivity ServiceConnection onServiceConnected()");
            // The cast assumes the bound service returns its LocalBinder. Until this runs, and
            // again after onServiceDisconnected, bluetoothService is null. Methods that call it
            // without a null check depend on the binding being in place.
            bluetoothService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!bluetoothService.initialize()) {
                DebugLog.logDebug(logTag, "Unable to initialize BluetoothLeService");
                finish();
            }
            // Scanning starts right after initialize, as soon as the binding is made.
            bluetoothService.scanLeDevice(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            DebugLog.logDebug(logTag, " - - - JokerControlActivity ServiceConnection onServiceDisconnected()");
            bluetoothService = null;
        }
    };

	int titleClickCounter = 0;

    long gattEventTime = 0;

    String gattText = "";

    /**
     * Forwards every matching broadcast to onBroadcastReceived. A receiver registered without a
     * handler runs on the main thread.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastReceived(context, intent);
        }
    };

	long gattConnectTime = 0;
	long gattDisconnectTime = 0;
	int gattEventCount = 0;
	long gattDiscoverTime = 0;
	long gattDataTime = 0;
	long gattWriteTime = 0;

	/** Below API 26 only: connect only to devices close enough (RSSI filter). */
	static boolean nearDevicesOnly = false;

	/**
	 * errorNames points to this array, and parseJokerE8BLEDebugData looks up the error code minus
	 * one. Code 1 gives the first name; a code of 0 or above 11 throws, is caught, and leaves the
	 * name "?".
	 */
	final String[] lis3dhRegisterNames = { "LIS3DH_REG_WHOAMI", "LIS3DH_REG_CTRL0", "LIS3DH_REG_TEMPCFG"
			, "LIS3DH_REG_CTRL1", "LIS3DH_REG_CTRL2", "LIS3DH_REG_CTRL4"
			, "LIS3DH_REG_CTRL6"
			, "LIS3DH_REG_CLICKCFG"
			, "LIS3DH_REG_CLICKTHS"
			, "LIS3DH_REG_TIMELIMIT"
			, "LIS3DH_REG_TIMELATENCY"
	};

	String deviceName;
	String deviceAddress;
	String firmwareVersion;
	String hardwareVersion;
	String moduleVersion;

	int registerIndex = 0;
	int registerValue = 0;
	boolean switchPending = false;
	long lastSwitchTime = 0;
	long lastPollTime = 0;
	long scanStartTime;
	long scanStopTime;

	String consoleLog = "";

    String filteringString = null;

    boolean connecting = false;

	public JokerControlActivity() {
		// The listener is built but never registered.
		new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
				if (gattCharacteristics != null) {
					BluetoothGattCharacteristic characteristic = gattCharacteristics.get(groupPosition).get(childPosition);
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * Sends command0002 straight to the service without touching commandInFlight or pendingData.
	 * Hiding the overlay is left to a reply handler or the poll timeout.
	 */
	void sendCommand0002() {
		if (bluetoothService.isConnectedWithName()) {
			showPleaseWait();
			bluetoothService.sendCommandToPeripheral(command0002);
		} else
		{
			Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The shown text depends on connecting and filteringString. With at least 16 characters,
	 * characters 8 to 15 become four space-separated pairs: "0011223344556677" adds " XX XX XX XX
	 * 44 55 66 77" to the title. autoConnectCheck2 is bound only by showMainLayout; a null view
	 * throws, and the catch leaves the text unchanged.
	 */
	void refreshFilteringInfo()
	{
		try {
			if (connecting)
			{
				String strFilteringInfo = getString(R.string.STR_FILTERING_TITLE);
				if ((filteringString != null) && (filteringString.length() >= 16))
				{
					String result = "";
					for (int i = 0; i < 4; i++) {
						result += filteringString.substring(8 + 2 * i, 8 + 2 * i + 2) + " ";
					}
					strFilteringInfo += " XX XX XX XX " + result.trim();
				}
				DebugLog.logDebug(logTag, "JokerControlActivity refreshFilteringInfo() strFilteringInfo:" + strFilteringInfo);
				autoConnectCheck2.setText(strFilteringInfo);
			} else
			{
				autoConnectCheck2.setText(getString(R.string.STR_FILTERING_TITLE));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the fields set by a 114 header into the module views. The work is posted to the UI
	 * thread, so the method can be called from any thread.
	 */
	void updateUIModuleBT() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Tenths of a volt become text: 124 becomes "12.4V". String.format uses the
					// default locale, so the decimal separator may be a comma.
					float flPowerVoltage = powerVoltage / 10.0f;
					String strPowerVoltage = String.format("%.1fV", flPowerVoltage);
					moduleBTPowerVoltageValue.setText(strPowerVoltage);
					hornIcon.setImageResource(centralKindIndex > 0 ? R.drawable.modulebt_limit_switch_on : R.drawable.modulebt_limit_switch_off);

					float flTriggerVoltage = triggerVoltage / 10.0f;
					String strTriggerVoltage = String.format("%.1fV", flTriggerVoltage);
					moduleBTTriggerVoltageValue.setText(strTriggerVoltage);

					if (deviceNames.size() > 0)
					{
						String str = "";
						for (int i = 0; i < deviceNames.size(); i++)
						{
							str += deviceNames.get(i) + "\n";
						}
					}

					// The hint line appears only when no bonded names are known.
					if (deviceNames.size() > 0)
					{
						hintText.setMaxLines(1);
						hintText.setLines(1);
						hintText.setVisibility(View.GONE); // Show only if no paired devices.
					} else
					{
						hintText.setVisibility(View.VISIBLE);
						hintText.setMaxLines(1);
						hintText.setLines(1);
						String str = getString(R.string.STR_MODULEBT_EMPTY_PAIRED_DEVICES);
						hintText.setText(str);
					}

					// hornState and modeState each pick one radio button of a pair. Zero checks
					// NO- and thoughtless; any other value checks NO+ and smart.
					hornNoMinusRadio.setChecked(!(hornState != 0));
					hornNoPlusRadio.setChecked(hornState != 0);
					modeThoughtlessRadio.setChecked(modeState == 0);
					modeSmartRadio.setChecked(modeState != 0);

                    if (debugMode) {
                        String strT1 = "T1: " + debugT1Ms + "ms";
                        String strT2 = "T2: " + debugT2Ms + "ms";
                        String strN = "N: " + debugNCount;
                        counterText.setText(strT1);
                        debugT2Value.setText(strT2);
                        debugNValue.setText(strN);
                    }

					// Debug:
					moduleBTDebugLayout.setVisibility(debugMode ? View.VISIBLE : View.GONE);
                    if (infoText != null)
                        beepNameText.setText(infoText);
                    else
                        beepNameText.setText("");

                    dfuLayout.setVisibility(bleDfuVisible ? View.VISIBLE : View.GONE);
				} catch (Exception e)	{
					e.printStackTrace();
				}
			}
		});
	}

	void sendCommand0901() {
		if (bluetoothService.isConnectedWithName()) {
			showPleaseWait();
			bluetoothService.sendCommandToPeripheral(command0901);
		} else
		{
			Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Mirrors outputOn on the switch image and shows exactly one of the on and off labels. It is
	 * called after each toggle and whenever a layout is built.
	 */
	void updateUISwitchState() {
		try {
			ocOutputButton.setImageResource(outputOn ? R.drawable.switch_on : R.drawable.switch_off);
			ocOutputOnText.setVisibility(outputOn ? View.VISIBLE : View.INVISIBLE);
			ocOutputOffLabel.setVisibility(outputOn ? View.INVISIBLE : View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the paired text with a masked ID suffix when sensorE7BondedCount is above zero, and
	 * the not-paired text otherwise. For example, ID "1234" adds ": ....1234" after the paired
	 * text.
	 */
	void updateUISensorE72() {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				try {
					sensorE7PairStatus.setVisibility(View.VISIBLE);
					String str = "";
					if (sensorE7BondedCount > 0) {
						str = getString(R.string.STR_SENSOR_E7_PAIRED);
						if ((sensorE7DeviceId != null) && (sensorE7DeviceId.length() > 0)) {
							str += ": ...." + sensorE7DeviceId;
						}
					} else {
						str = getString(R.string.STR_SENSOR_E7_NOT_PAIRED);
					}
					sensorE7PairStatus.setText(str);
				} catch (Exception e) {
					e.printStackTrace();
					DebugLog.logDebug(logTag, "updateUISensorE72() Exception: " + e);
				}
			}
		});
	}

	/**
	 * Sends bondResetCommand through sendCommandDfu, which chooses between the queued and the
	 * direct path.
	 */
	void refreshSirenUI() {
		sendCommandDfu();
	}

	/**
	 * Any running timer is cancelled first, so repeated onResume calls never leave two timers. The
	 * task first runs after 100 ms and then every 200 ms on the Timer's own thread.
	 */
	void startPolling() {
		try {
			if (pollTimer != null) {
				pollTimer.cancel();
				pollTimer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		pollTimer = new Timer();
		PollTimerTask pollTask = new PollTimerTask();
		pollTimer.schedule(pollTask, 100, 200);
	}

	/**
	 * Same pattern as updateUISensorE72, for sensor S4. The status text goes into the view held in
	 * batteryText.
	 */
	void updateUISensorS4() {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				try {
					batteryText.setVisibility(View.VISIBLE);
					String str = "";
					if (sensorS4BondedCount > 0) {
						str = getString(R.string.STR_SENSOR_S4_PAIRED);
						if ((sensorS4DeviceId != null) && (sensorS4DeviceId.length() > 0)) {
							str += ": ...." + sensorS4DeviceId;
						}
					} else {
						str = getString(R.string.STR_SENSOR_S4_NOT_PAIRED);
					}
					batteryText.setText(str);
				} catch (Exception e) {
					e.printStackTrace();
					DebugLog.logDebug(logTag, "updateUISensorE72() Exception: " + e);
				}
			}
		});
	}

	/**
	 * With the connected flag set, only the BlePeripheral info request is tried. Otherwise the
	 * service link is tried first, with commandPending cleared so the S4 status dialog will show,
	 * then BlePeripheral; a toast appears when neither is ready.
	 */
	void onCommandInfoClick() {
		DebugLog.logDebug(logTag, "JokerControlActivity onClick_common_command_Info()");
		if (connected) {
			if (BlePeripheral.isReady()) {
				sendCommandModuleInfo();
			} else {
				Toast.makeText(this, R.string.STR_DISCONNECTED, Toast.LENGTH_SHORT).show();
			}
		} else {
			commandPending = false;
			if (bluetoothService.isConnectedWithName()) {
				sendCommandInfo();
			} else if (BlePeripheral.isReady()) {
				sendCommandModuleInfo();
			} else {
				Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Sends bondResetCommand over BlePeripheral, not over the service. Only BlePeripheral.isReady
	 * decides whether it goes out.
	 */
	void sendModuleBondResetCommand() {
		if (BlePeripheral.isReady()) {
			showPleaseWait();
			BlePeripheral.sendBleCommand(this, bondResetCommand);
		} else {
			Toast.makeText(this, R.string.STR_MODULEBT_NOT_CONNECTED, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Siren state filled by parseSirenConfig. sirenCommandCount is config byte 13, and a value
	 * above zero means paired. sirenDeviceId is four hex digits or empty, limitSwitchInputType is
	 * byte 3, sirenLimitState is byte 4, and sirenVoltage is in millivolts.
	 */
	static int sirenCommandCount = 0;
	static String sirenDeviceId = "";
	static int limitSwitchInputType = 0;
	static int sirenLimitState = 0;
	static int sirenVoltage = 0;
	static int pairingStep = 0;
	/**
	 * Bytes 11 and 12 of the siren config, shown divided by 16 as the debug temperature.
	 */
	static int jokerCommand = 0;

	void updateUISirenBT() {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				try {
					sirenPairStatus.setVisibility(View.VISIBLE);
					String str = "";
					if (sirenCommandCount > 0) {
						str = getString(R.string.STR_SIREN_PAIR_STATUS_PAIRED);
						if ((sirenDeviceId != null) && (sirenDeviceId.length() > 0)) {
							str += ": ...." + sirenDeviceId;
						}
					} else {
						str = getString(R.string.STR_SIREN_PAIR_STATUS_NOT_PAIRED);
					}
					sirenPairStatus.setText(str);

					// Works because showMainLayout sets the four limit-switch radio IDs to 0, 1, 2
					// and 3, so the type doubles as the ID of the view to check.
					modeGroup.check(limitSwitchInputType);
					// UI: Limit state.
					sirenLimitSwitchStateValue.setImageResource(sirenLimitState > 0 ? R.drawable.sirenbt_limit_switch_on : R.drawable.sirenbt_limit_switch_off);

					// Millivolts become volts with one decimal: 12600 gives "12.6V".
					String strSirenPowerVoltage = String.format("%.1f", sirenVoltage / 1000.0f) + "V";
					sirenPowerVoltageValue.setText(strSirenPowerVoltage);

					// Chip temperature is in sixteenths of a degree: 400 gives "25.0°C".
					String str2 = String.format("%.1f", sirenChipTemperature / 16.0f) + "°C";
					sirenChipTemperValue.setText(str2);
					if (debugMode) {
						debugLayout.setVisibility(View.VISIBLE);
						String strTemp = String.format("%.1f", jokerCommand / 16.0f) + "°C (debug)";
						sirenNtcTemperValue.setText(strTemp);
					} else {
						debugLayout.setVisibility(View.GONE);
					}
					antijammingCheck.setChecked(antiJammingEnabled);
				} catch (Exception e) {
					e.printStackTrace();
					DebugLog.logDebug(logTag, "JokerControlActivity updateUISirenBT() Exception: " + e);
				}
			}
		});
	}

	void openConnectedJokerInfo() {
		showConnectedJokerInfo();
	}

	// Sizes the list view so that all its items are shown without scrolling.
	public static void setListHeightToContent(ListView listView) {
		// Only a PairedAdapter is accepted; any other adapter type throws ClassCastException.
		PairedAdapter adapter = (PairedAdapter) listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Total height is the sum of the item heights, plus the dividers between items, plus 15
		// px. Three 40 px items with 2 px dividers give 120 + 4 + 15 = 139. measure(0, 0) passes
		// UNSPECIFIED specs, so each item reports its natural height.
		params.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1) + 15;
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

    /**
     * Only onClickConnect sets it, and only to true. While it is set, PollTimerTask runs the 10 s
     * connect timeout and, with the connected flag on, BlePeripheral.backgroundTask.
     * isBleConnected returns it when connected is true.
     */
    static boolean cachedConnected;
    // set while a command to the peripheral is awaiting its answer
    static boolean commandInFlight;
    /**
     * Sent by sendCommandGetPeerConfig, which the per-peer polls call once a second.
     */
    static final byte[] peerConfigRequest = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09 };
    ListView bleDeviceList;
    TextView statusText;
    CheckBox optionCheck;
    TextView visibleJokersTitle;
    Button settingsButton;
    ImageView bleIcon;
    ImageView statusIcon;
    ImageView connectionIcon;
    LinearLayout dfuPanel;
    ListView modulePairedDevicesList;
    static boolean vibrating = false;

    long commandStartTime;
    PairedAdapter pairedAdapter;
    DeviceAdapter adapter;


    final byte[] peerBondCommand = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x02 };
    final byte[] peerPairCommand = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x04 };

    // command waiting until the one in flight has been answered
    byte[] pendingData = null;
    String peerCode = null;
    String currentPeerName = "";

    /**
     * Parses all three inputs even though only one value is sent, so any field that is not an
     * integer makes parseInt throw and nothing is sent. parameterID goes into byte 1. For T1 and
     * T2 the value goes little-endian into bytes 2 and 3; for N only the low byte is sent.
     */
    void sendDebugSetValues(int parameterID) {
        try {
            int t1,t2,n;
            t1 = Integer.parseInt(debugT1Input.getText().toString().trim());
            t2 = Integer.parseInt(debugT2Input.getText().toString().trim());
            n = Integer.parseInt(debugNInput.getText().toString().trim());
            if ( BlePeripheral.isReady() ) {
                showPleaseWait();
                debugSetCommand[1] = (byte)parameterID;
                switch (parameterID) {
                    case 1:
                        // t1 = 300 gives byte 2 = 44 and byte 3 = 1, since 300 = 1 × 256 + 44.
                        // Values above 65535 lose their upper bits.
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
                    // For ID 4 and any other ID, bytes 2 and 3 keep whatever the previous call
                    // wrote.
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
     * Records one sighting. The address is cut to its last 12 characters after trimming; the
     * matching entry gets the current time and the new rssi, and an unknown address is appended.
     * The list is then rebuilt in order and both list views are refreshed. Any exception is
     * logged, and the refresh still runs.
     */
    void updateVisibleJokers(String address, int rssi, int flags) {
        DeviceEntry device;
        long now;
        try {
            now = System.currentTimeMillis();
            // "00 00 00 00 00 00 12 34 " trims to 23 characters and keeps " 00 00 12 34", which
            // trims to "00 00 12 34". A trimmed address shorter than 12 characters makes substring
            // throw; an empty one becomes "xxxx".
            if ( address.length() > 0 )
                address = address.trim().substring(address.trim().length() - 12).trim();
            else
                address = "xxxx";
            // With no entries yet the address is added directly. Otherwise every entry is copied
            // through visibleList, so updated and new entries keep their positions.
            if ( deviceList.size() > 0 ) {
                int i;
                boolean found = false;
                device = null;
                Vector<DeviceEntry> visibleList = new Vector<>();
                String name = Common.getCurrentTime();
                for ( i = 0; i < deviceList.size(); i++ ) {
                    device = deviceList.get(i);
                    // The comparison ignores case, and every entry with this address is updated,
                    // not just the first.
                    if ( address.equalsIgnoreCase(device.address) ) {
                        device.timestamp = now;
                        device.name = name;
                        // A bond popup appears only when an entry's rssi changes to 4 or a new
                        // entry arrives with 4. Repeated 4s do not reopen it.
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
                    String name = Common.getCurrentTime();
                    DeviceEntry entry = new DeviceEntry(name, now, address, rssi, flags);
                    deviceList.add(entry);
                    if ( entry.rssi == 4 ) showBondPopup(entry.address);
                }
            }
        } catch (Exception e) {
            DebugLog.logDebug(logTag, "JokerControlActivity updateVisibleJokersList() Exception: " + e);
        }
        // These refreshes run after the try block, so the views update even when the address could
        // not be parsed.
        updateVisibleBLEDevicesList();
        updateVisibleBLEDevicesUI();
    }

    /**
     * A tap shows only a hint toast. Removal starts from the long press in PairedAdapter, which
     * calls deletePairedDevice.
     */
    void onClickDeletePairedDevice(int position) {
        DebugLog.logInfo(logTag, "JokerControlActivity onClick_BLEDeletePairedDevice() position:" + position);
        try {
            Toast.makeText(MainActivity.instance, R.string.STR_MODULEBT_PAIRED_BLE_DEVICES_DELETE_HINT, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Does nothing when BlePeripheral is not ready; otherwise it sends and blinks the read
     * indicator.
     */
    void sendCommandTriggerStart() {
        if ( BlePeripheral.isReady() ) {
            BlePeripheral.sendBleCommand(this, triggerStartCommand);
            flashReadIndicator(true);
        }
    }
    /**
     * Snapshots deviceList into deviceListCopy as new entries, notifies the adapter, then sizes
     * the list to show every row as (row height + divider) × rows + 15. For example, 50 px rows, a
     * 1 px divider and 3 rows give 51 × 3 + 15 = 168 px.
     */
    void updateVisibleBLEDevicesList() {
        try {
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
            // Row height is measured from the first row only, so all rows are assumed to be the
            // same height.
            if ( deviceListCopy.size() > 0 ) {
                    View item = adapter.getView(0, null, bleDeviceList);
                    item.measure(0, 0);
                    int height = item.getMeasuredHeight();
                    ViewGroup.LayoutParams layoutParams = bleDeviceList.getLayoutParams();
                    int newHeight = height;
                    int dividerHeight = bleDeviceList.getDividerHeight();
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
     * Tapping the selected device clears the choice (index 7); tapping another device selects it.
     * The toast names the device through #sirenName#. For example, with beepIndex 2, tapping row 2
     * gives 7 and the disabled text, and tapping row 4 gives 4 and the enabled text. The list is
     * redrawn before the command is sent, so the icons reflect the request at once.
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
    /**
     * Stamps the title with the current time, drops entries not seen for 8 s or more, then
     * refreshes the copy and the list size. PollTimerTask calls it about once a second, so stale
     * devices vanish within roughly 9 s.
     */
    void updateVisibleBLEDevicesUI() {
        try {
            String title = getString(R.string.STR_VISIBLE_JOKERS);
            visibleJokersTitle.setText(Common.getCurrentTime() + "  " + title);
            String peerAddress = "";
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
                    // An entry last seen at 10,000 ms is kept at 17,999 ms and removed at 18,000
                    // ms.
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
                updateVisibleBLEDevicesList();
            }
        } catch (Exception ex) {
            DebugLog.logDebug(logTag, "JokerControlActivity updateVisibleBLEDevicesUI() Exception: " + ex);
        }
    }

    /**
     * cachedConnected is set and the start time recorded as soon as the user asks to connect.
     */
    void onClickConnect() {
        DebugLog.logInfo(logTag, "JokerControlActivity onClick_moduleBT_Connect()");
        try {
            cachedConnected = true;
            connectStartMs = System.currentTimeMillis();
            showPleaseWait();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Shows the overlay and sends infoRequest over BlePeripheral, or shows a toast when
     * BlePeripheral is not ready.
     */
    void sendCommandModuleInfo() {
        DebugLog.logDebug(logTag, "JokerControlActivity sendCommandModuleBT_Info()");
        if ( BlePeripheral.isReady() ) {
            showPleaseWait();
            BlePeripheral.sendBleCommand(this, infoRequest);
        }
        else {
            Toast.makeText(this, R.string.STR_MODULEBT_NOT_CONNECTED, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancels any vibration and hides the RSSI line. onBackPressed calls it instead of navigating
     * while backDisabled is set.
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
        sendModuleBondResetCommand();
    }
    /**
     * Byte 1 carries the requested state: 1 for on, 0 for off.
     */
    void sendCommandOutputTest(boolean on) {
            if ( BlePeripheral.isReady() ) {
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
    /**
     * Saves BlePeripheral.remoteName in lastAddress before sending bondCommand; showPairStartAlert
     * later puts that name into its message.
     */
    void sendCommandStatus() {
        if (BlePeripheral.isReady()) {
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
    /**
     * The index goes into byte 1 through a byte cast; 7 means no device.
     */
    void sendCommandSetBeepIndex(int idxBonded) {
        DebugLog.logDebug(logTag, "JokerControlActivity sendCommandModuleBT_SetBeepIndex() idxBonded:" + idxBonded );
        if ( BlePeripheral.isReady() ) {
            showPleaseWait();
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
    void onClickOutputTest() {
        DebugLog.logDebug(logTag, "JokerControlActivity onClick_moduleBT_OCOutputTest()");
        outputOn = !outputOn;
        updateUISwitchState();
        showPleaseWait();
        sendCommandOutputTest(outputOn);
    }
    /**
     * Byte 1 is the position in deviceNames that was confirmed in showUnpairDeviceAlert.
     */
    void sendCommandUnpairAt(int idxBonded) {
        DebugLog.logDebug(logTag, "JokerControlActivity sendCommandModuleBT_UnpairDeviceAtIndex() idxBonded:" + idxBonded );
        if ( BlePeripheral.isReady() ) {
            showPleaseWait();
            unpairCommand[1] = (byte)idxBonded;
            BlePeripheral.sendBleCommand(this, unpairCommand);
        }
        else {
            Toast.makeText(this, R.string.STR_MODULEBT_NOT_CONNECTED, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Byte 1 selects the mode: 1 here, 0 in onClickOperationModeThoughtless.
     */
    void onClickOperationModeSmart() {
        DebugLog.logDebug(logTag, "JokerControlActivity onClick_moduleBT_OperationModeSmart()");
        if ( BlePeripheral.isReady() ) {
            showPleaseWait();
            operationModeCommand[1] = 1;
            BlePeripheral.sendBleCommand(this, operationModeCommand);
        }
        else {
            Toast.makeText(this, R.string.STR_MODULEBT_NOT_CONNECTED, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Sends only when nothing is in flight, and marks the request in flight. While another command
     * is in flight the call does nothing, and the polls' retry counters decide when to give up.
     * commandStartTime feeds the execution-time log in parseSirenConfig.
     */
    void sendCommandGetPeerConfig() {
        DebugLog.logDebug(logTag, "sendCommandPeripheral_GetPeerConfig()");
        if ( bluetoothService.isConnectedWithName() ) {
            if (!commandInFlight) {
                commandInFlight = true;
                bluetoothService.sendCommandToPeripheral(peerConfigRequest);
                commandStartTime = System.currentTimeMillis();
                // The data indicator blinked here belongs to the siren panel, so it blinks only
                // for kind 4.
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
            showPleaseWait();
            operationModeCommand[1] = 0;
            BlePeripheral.sendBleCommand(this, operationModeCommand);
        }
        else {
            Toast.makeText(this, R.string.STR_MODULEBT_NOT_CONNECTED, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Byte 1 is set to 5 before the command is sent or queued. A direct send here leaves
     * commandInFlight unchanged, unlike sendCommandSavePeerConfig. On API levels below 18 nothing
     * is sent.
     */
    void sendCommandSirenBeep() {
        DebugLog.logDebug(logTag, "sendCommandSirenBeep()");
        if ( bluetoothService.isConnectedWithName() ) {
            if ( Build.VERSION.SDK_INT >= 18 ) {
                sirenCommand[1] = 5;
                if ( commandInFlight ) {
                    pendingData = sirenCommand;
                }
                else {
                    bluetoothService.sendCommandToPeripheral(sirenCommand);
                }
            }
        } else {
            Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Sends infoCommand, or parks it in pendingData when a command is in flight.
     */
    public void sendCommandAlarmOn() {
        if ( bluetoothService.isConnectedWithName() ) {
            if ( Build.VERSION.SDK_INT >= 18 ) {
                if ( commandInFlight ) {
                    pendingData = infoCommand;
                }
                else {
                    bluetoothService.sendCommandToPeripheral(infoCommand);
                }
            }
        } else {
            Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
        }
    }
    void onClickPolarizationNoMinus() {
        DebugLog.logDebug(logTag, "JokerControlActivity onClick_moduleBT_TriggerPolarizationNOMinus()");
        if ( BlePeripheral.isReady() ) {
            showPleaseWait();
            polarizeCommand[1] = 0;
            BlePeripheral.sendBleCommand(this, polarizeCommand);
        }
        else {
            Toast.makeText(this, R.string.STR_MODULEBT_NOT_CONNECTED, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Sends dfuCommand under the same queueing rule as sendCommandAlarmOn.
     */
    public void sendCommandAlarmOff() {
        if ( bluetoothService.isConnectedWithName() ) {
            if ( Build.VERSION.SDK_INT >= 18 ) {
                if ( commandInFlight ) {
                    pendingData = dfuCommand;
                }
                else {
                    bluetoothService.sendCommandToPeripheral(dfuCommand);
                }
            }
        } else {
            Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
        }
    }
    void onClickPolarizationNoPlus() {
        DebugLog.logDebug(logTag, "JokerControlActivity onClick_moduleBT_TriggerPolarizationNOPlus()");
        if ( BlePeripheral.isReady() ) {
            showPleaseWait();
            polarizeCommand[1] = 1;
            BlePeripheral.sendBleCommand(this, polarizeCommand);
        }
        else {
            Toast.makeText(this, R.string.STR_MODULEBT_NOT_CONNECTED, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Builds byte 1 from limitSwitchInputType. Byte 2 is the low nibble of level, with bit 0x10
     * set when antiJammingEnabled is true. For example, type 3, level 2 and anti-jamming on give
     * bytes 03 and 12. The command is queued when another is in flight; otherwise it is sent and
     * marked in flight.
     */
    public void sendCommandSavePeerConfig() {
        if ( bluetoothService.isConnectedWithName() ) {
            int temp;
            String strLog = "";
            showPleaseWait();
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
            if ( commandInFlight ) {
                pendingData = savePeerCommand;
            } else {
                commandInFlight = true;
                bluetoothService.sendCommandToPeripheral(savePeerCommand);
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
    /**
     * Sends pairCommand over the service, queued when a command is in flight. The sensor and siren
     * unpair alerts call it.
     */
    void sendCommandUnbond() {
        DebugLog.logDebug(logTag, "sendCommandUnbond()");
        if ( bluetoothService.isConnectedWithName() ) {
            if ( Build.VERSION.SDK_INT >= 18 ) {
                if ( commandInFlight ) {
                    pendingData = pairCommand;
                }
                else {
                    bluetoothService.sendCommandToPeripheral(pairCommand);
                }
            }
        } else {
            Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Sends bondCommand over the service. The sensor and siren pair alerts and blePairButton call
     * it.
     */
    void sendCommandBond() {
        DebugLog.logDebug(logTag, "JokerControlActivity sendCommand_Bond()");
        if ( bluetoothService.isConnectedWithName() ) {
            if ( Build.VERSION.SDK_INT >= 18 ) {
                if ( commandInFlight ) {
                    pendingData = bondCommand;
                }
                else {
                    bluetoothService.sendCommandToPeripheral(bondCommand);
                }
            }
        } else {
            Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
        }
    }
    void onClickBleAction() {
        showSensorE7PairAlert();
    }

    /**
     * Sends bondResetCommand over the service, queued in pendingData when a command is in flight.
     */
    void sendCommandDfu() {
        DebugLog.logDebug(logTag, "JokerControlActivity sendCommand_DFU()");
        if (bluetoothService.isConnectedWithName()) {
            if (commandInFlight) {
                pendingData = bondResetCommand;
            } else {
                bluetoothService.sendCommandToPeripheral(bondResetCommand);
            }
        } else {
            Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
        }
    }
    void onClickScan() {
        showSensorE7UnpairAlert();
    }
    /**
     * Queues infoRequest if a command is in flight; otherwise it sends it and marks it in flight.
     * When the service is disconnected it only logs, with no toast.
     */
    void sendCommandInfo() {
        DebugLog.logDebug(logTag, "JokerControlActivity sendCommand_Info()");
        if (bluetoothService.isConnectedWithName()) {
            showPleaseWait();
            if (commandInFlight) {
                pendingData = infoRequest;
                DebugLog.logDebug(logTag, "JokerControlActivity sendCommand_Info(), commandQueueBytes = BLE_COMMAND_STATUS");
            } else {
                Log.i(logTag, "JokerControlActivity sendCommand_Info() bytes: " + BluetoothLeService.byteArrayToHex(infoRequest));
                commandInFlight = true;
                bluetoothService.sendCommandToPeripheral(infoRequest);
                DebugLog.logDebug(logTag, "JokerControlActivity sendCommand_Info(), bluetoothService.sendCommandToPeripheral()");
            }
        } else {
            DebugLog.logDebug(logTag, "JokerControlActivity sendCommand_Info(), not connected...");
        }
    }
    void onClickDfuRetry() {
        sendCommandDfu();
    }
    /**
     * Sends the waiting command, if any, and marks it in flight; the configuration parsers call
     * this at the end of each reply. A copy of the array goes to the service. The slot is cleared
     * only after the send returns, so a send that throws leaves the command queued.
     */
    void sendQueuedCommand() {
        String strLog = "";
        int i;
        try {
            if ( pendingData != null ) {
                for ( i = 0; i < pendingData.length ; i++ ) strLog += String.format("%02X ", pendingData[i]);
                DebugLog.logDebug(logTag, "JokerControlActivity sendQueuedCommand() bytes: " + strLog);
                commandInFlight = true;
                byte[] data = pendingData.clone();
                bluetoothService.sendCommandToPeripheral(data);
                pendingData = null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logDebug(logTag, "JokerControlActivity sendQueuedCommand() Exception: " + ex);
        }
    }

    void onClickReset() {
        showSensorS4PairAlert();
    }
    void onClickStop() {
        showSensorS4UnpairAlert();
    }
    void onBleIdle() {
    }
    /**
     * configPending is set even when disconnected. The checkbox is read only while connected;
     * otherwise the save shows the disconnected toast instead of sending.
     */
    void onClickAntijamming() {
        DebugLog.logDebug(logTag, "JokerControlActivity onClick_sirenBT_antijamming()");
        configPending = true;
        if ( bluetoothService.isConnectedWithName() )
            antiJammingEnabled = antijammingCheck.isChecked();
        sendCommandSavePeerConfig();
    }


    Button infoButton;

    TextView auxText;
    TextView beepVolumeText;
    RadioGroup radioGroup;
    LinearLayout moduleBTLayout;
    LinearLayout moduleBTLayout2;
    RelativeLayout moduleBTOutputTestLayout;
    Button bleJokerOffButton;
    Button auxButton;
    Button auxButton2;

    int currentStep = 0;
    boolean actionPending = false;

    final byte [] commandE = {1,2,3,4,5,6,7,8,9,1};
    final byte [] commandN = {1,2,3,4,5,6,7,8,0,2};
    final byte [] configPacketC = {1,2,3,4,5,6,7,8,0,4};

    String pendingMessage = null;

    long lastBondPopupTime;



    /**
     * Bound to the siren beep button; it sends sirenCommand.
     */
    void reloadModuleState() {
        sendCommandSirenBeep();
    }



    /**
     * Shows a dialog only for action code 3. The 5 s limit is checked, and the time stamped,
     * before the code is looked at, so any call blocks the next 5 s whether it shows anything or
     * not. For example, code 2 at 0 s followed by code 3 at 3 s shows nothing.
     */
    void showJokerBondPopup(String receivedMessage, int jokerBondActionCode) {
        try {
            // show at most one popup every 5 seconds
            long t=System.currentTimeMillis();
            if(t-lastBondPopupTime<5000) return;
            lastBondPopupTime=t;
            String msg = null;

            if(jokerBondActionCode==3)
            {
                msg = getResources().getString(R.string.STR_JOKER_COMMAND_CONFIRM_JOKER_OFF) + "\nXX XX XX XX " + receivedMessage;
            }

            if(msg!=null) {
                AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
                myAlertDialog.setTitle("");
                myAlertDialog.setMessage(msg);
                myAlertDialog.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });

                AlertDialog alertDialog = myAlertDialog.show();
                alertDialog.setCanceledOnTouchOutside(false);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logInfo(logTag, "JokerControlActivity showPopupJokerBond() Exception: " + ex);
        }
    }



    /**
     * Shown by PollTimerTask once 10 s have passed since onClickConnect. The message is a fixed
     * string, not a resource.
     */
    void showCentralTimeoutDialog() {
        try {
            DebugLog.logInfo(logTag, "JokerControlActivity showConnectToCentralTimeout()");
            AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
            myAlertDialog.setTitle("");
            myAlertDialog.setMessage("Nie znaleziono w pobliżu modułuBT.");
            myAlertDialog.setIcon(android.R.drawable.ic_dialog_info);
            myAlertDialog.setPositiveButton(android.R.string.ok, null);

            AlertDialog alertDialog = myAlertDialog.show();
            alertDialog.setCanceledOnTouchOutside(false);
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logInfo(logTag, "JokerControlActivity showConnectToCentralTimeout() Exception: " + ex);
        }
    }



    void decreaseLevel() {
        configPending=true;
        // Level is kept in the range 1 to 3 and changes only while the service reports a named
        // connection. configPending is set and the save command is sent even when the level is at its
        // limit or the device is not connected.
        if(level>1) {
            if(bluetoothService.isConnectedWithName()) {
                level--;
                String s = "" + level;
                beepVolumeText.setText(s);
            }
        }
        sendCommandSavePeerConfig();
    }

    /**
     * Info dialog, shown by onCreate on every creation and by the info icon in both main layouts.
     */
    void showConnectedJokerInfo() {
        try {
            DebugLog.logInfo(logTag, "JokerControlActivity showConnectToJokerInfo()");
            AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
            myAlertDialog.setTitle("");
            myAlertDialog.setMessage(R.string.STR_JOKER_CONNECTED_INFO);
            myAlertDialog.setIcon(android.R.drawable.ic_dialog_info);
            myAlertDialog.setPositiveButton(android.R.string.ok, null);

            AlertDialog alertDialog = myAlertDialog.show();
            alertDialog.setCanceledOnTouchOutside(false);
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logInfo(logTag, "JokerControlActivity showConnectToJokerInfo() Exception: " + ex);
        }
    }


    /**
     * Follows the same rules as decreaseLevel, with an upper limit of 3. At level 3 the save is
     * still sent with the unchanged level.
     */
    void increaseLevel() {
        configPending=true;
        if(level<3) {
            if(bluetoothService.isConnectedWithName()) {
                level++;
                String s = "" + level;
                beepVolumeText.setText(s);
            }
        }
        sendCommandSavePeerConfig();
    }

    /**
     * Trims the text and appends 40 spaces and a newline before showing it. A null message throws
     * NullPointerException to the caller.
     */
    void showMessageDialog(String msg) {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setTitle("");
        msg = msg.trim();
        for(int i=0; i<40; i++) msg += " ";
        myAlertDialog.setMessage(msg + "\n");
        myAlertDialog.setIcon(android.R.drawable.ic_dialog_info);
        myAlertDialog.setPositiveButton(android.R.string.ok, null);

        AlertDialog alertDialog = myAlertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * When the permission is missing and force is false, the system request is made with
     * requestCode. When force is true nothing is requested and only the rationale check runs. msg
     * is not read.
     */
    public void checkPermissions(final String permission, final int requestCode, final boolean force, final String msg) {

        try {
            int p =  ContextCompat.checkSelfPermission(this,
                    permission);

            if(p!=PackageManager.PERMISSION_GRANTED)
            {
                if(!force)
                {
                    ActivityCompat.requestPermissions(this, new String[]{permission},
                            requestCode);
                }
                else
                {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            permission)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logDebug(logTag, "JokerControlActivity checkPermissions() Exception:" + ex.toString());
        }

    }



    void onClickSirenDfu() {
        DebugLog.logInfo(logTag, "JokerControlActivity onClick_sirenBT_dfu()");
        refreshSirenUI();
    }

    /**
     * Builds the module-details layout, used when the connected flag is set. Only the views in
     * this layout are rebound; fields for views that exist only in the main layout are left as
     * they were, and the UI updaters that reach them run inside try/catch. Its device list is
     * backed by deviceListCopy.
     */
    void showModuleDetailsLayout() {
        DebugLog.logDebug(logTag, "JokerControlActivity showLayout_MOD1_ModuleDetails()");
        try {

            // setContentView replaces every view, so all listeners below must be attached again
            // each time this runs.
            setContentView(R.layout.joker_control_mod1);

            contentFrame = (FrameLayout)findViewById(R.id.frameLayout_top_notch_fix);
            contentFrame.setVisibility(Common.notchFix ? View.VISIBLE : View.GONE);

            connectedJokerInfoText = (TextView)findViewById(R.id.textView_connected_joker_info);

            connectedInfoLayout = (RelativeLayout)findViewById(R.id.relativeLayout_connected_info);
            connectedInfoButton = (ImageView)findViewById(R.id.imageView_connected_info);

            connectedInfoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    openConnectedJokerInfo();
                }
            });

            debugCompatibilityInfo = (TextView)findViewById(R.id.textView_debug_compatibility_info);
            try {
                debugCompatibilityInfo.setVisibility(compatibilityLess139 ? View.VISIBLE : View.GONE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            vibrocommandInfo = (TextView)findViewById(R.id.textView_vibrocommand_info);

            titleText = (TextView) findViewById(R.id.textView_title);
            titleText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onTitleClick();
                }
            });

            // Returning false leaves the long press unconsumed. Android can then also deliver the
            // normal click on release, so onTitleClick may run after onTitleLongClick.
            titleText.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    onTitleLongClick();
                    return false;
                }
            });

            connectButton = (Button) findViewById(R.id.button_connect);
            connectButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onClickConnect();
                }
            });

            disconnectLayout = (LinearLayout) findViewById(R.id.linearLayout_disconnect);
            disconnectLayout.setVisibility(View.VISIBLE);

            moduleBTLayout = (LinearLayout) findViewById(R.id.linearLayout_moduleBT);

            moduleBTLayout2 = (LinearLayout) findViewById(R.id.linearLayout_moduleBT_trigger_voltage);

            moduleBTOutputTestLayout = (RelativeLayout)findViewById(R.id.relativeLayout_modulebt_oc_output_test);
            moduleBTOutputTestLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onClickOutputTest();
                }
            });

            ocOutputButton = (ImageView)findViewById(R.id.imageView_modulebt_button_oc_output);
            ocOutputOnText = (TextView)findViewById(R.id.textView_modulebt_button_oc_output_on);
            ocOutputOffLabel = (TextView)findViewById(R.id.textView_modulebt_button_oc_output_off);

            updateUISwitchState();

            bleIcon = (ImageView)findViewById(R.id.imageView_moduleBT_read_data_indicator);
            bleIcon.setImageResource(R.drawable.read_data_off);



            hornNoMinusRadio = (RadioButton)findViewById(R.id.radioButton_moduleBT_horn_trigger_nominus);
            hornNoMinusRadio.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onClickPolarizationNoMinus();
                }
            });

            hornNoPlusRadio = (RadioButton)findViewById(R.id.radioButton_moduleBT_horn_trigger_noplus);
            hornNoPlusRadio.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onClickPolarizationNoPlus();
                }
            });

            modeSmartRadio = (RadioButton)findViewById(R.id.radioButton_moduleBT_operating_mode_smart);
            modeSmartRadio.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onClickOperationModeSmart();
                }
            });

            modeThoughtlessRadio = (RadioButton)findViewById(R.id.radioButton_moduleBT_operating_mode_thoughtless);
            modeThoughtlessRadio.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onClickOperationModeThoughtless();
                }
            });

            pairButton = (Button)findViewById(R.id.button_moduleBT_pair);
            pairButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onClickPair();
                }
            });

            unpairButton = (Button)findViewById(R.id.button_moduleBT_unpair);
            unpairButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onClickUnpair();
                }
            });

            dfuButton = (Button)findViewById(R.id.button_moduleBT_dfu);
            dfuButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onClickDfu();
                }
            });

            dfuLayout = (LinearLayout)findViewById(R.id.linearLayout_moduleBT_dfu);

            moduleBTPowerVoltageValue = (TextView)findViewById(R.id.textView_moduleBT_power_voltage_value);
            hornIcon = (ImageView)findViewById(R.id.imageView_moduleBT_horn_triggert_input_state);
            moduleBTTriggerVoltageValue = (TextView)findViewById(R.id.textView_moduleBT_trigger_voltage_value);

            hintText = (TextView) findViewById(R.id.textView_moduleBT_paired_devices_list);
            modulePairedDevicesList = (ListView) findViewById(R.id.listView_modulebt_paired_devices);
            // The paired-list adapter is created with MainActivity.instance as its context, not
            // this activity.
            pairedAdapter = new PairedAdapter(MainActivity.instance, 0, pairedDevices);
            modulePairedDevicesList.setAdapter(pairedAdapter);

            // In this layout the disconnect button is held in bleJokerOffButton and calls
            // sendPendingCommand.
            bleJokerOffButton = (Button) findViewById(R.id.button_disconnect);
            bleJokerOffButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    sendPendingCommand();
                }
            });

            infoButton = (Button) findViewById(R.id.button_info);
            infoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onCommandInfoClick();
                }
            });

            visibleJokersTitle = (TextView)findViewById(R.id.textView_visible_jokers_title);
            bleDeviceList = (ListView) findViewById(R.id.listView_visible_ble_devices);

            adapter = new DeviceAdapter(this, 0, deviceListCopy);
            bleDeviceList.setAdapter(adapter);

            pleaseWaitLayout = (FrameLayout) findViewById(R.id.framelayout_please_wait);
            pleaseWaitLayout.setVisibility(View.INVISIBLE);

        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logDebug(logTag, "JokerControlActivity showLayout_MOD1_ModuleDetails() Exception: " + ex);
        }
    }

    /**
     * Sets the read indicator to the on image, or its second variant when tickFlag is false, and a
     * short-lived thread returns it to off 100 ms later.
     */
    void flashReadIndicator(final boolean tickFlag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bleIcon.setImageResource(tickFlag ? R.drawable.read_data_on : R.drawable.read_data_on_2);
            }
        });
        Thread trd = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The reset goes through this activity, so it holds after the screen has closed.
                // Overlapping calls each start their own reset, so an earlier call's reset can end
                // a later flash early.
                JokerControlActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bleIcon.setImageResource(R.drawable.read_data_off);
                    }
                });
            }
        });
        trd.start();
    }


    /**
     * configPending keeps parseSirenConfig from overwriting the choice until the next config
     * reply. The type changes only while the service is connected, but the save is sent either
     * way.
     */
    void setLimitSwitchInputType(int type) {
        DebugLog.logDebug(logTag, "JokerControlActivity onClick_sirenBT_limitSwitchInputType() inputType: " + type);
        configPending = true;
        if (bluetoothService.isConnectedWithName()) {

            limitSwitchInputType = type;

        }
        sendCommandSavePeerConfig();
    }

	LinearLayout sensorS4Layout, sirenNtcTemperLayout;

	Button bleConnectButton, bleDfuButton;
	Button moduleBTPairButton, sensorE7PairButton;
	Button moduleBTUnpairButton;
	Button moduleBTDfuButton;

	Button sirenOnButton;
	Button beepVolumeIncButton, beepVolumeDecButton;
	Button sirenPairButton;

	Button sensorS4PairButton, sensorS4DfuButton;

	TextView sensorE7PairStatus;
	LinearLayout moduleBTTriggerVoltageLayout;

	Button button;

	Button sendTestButton;

	Button blePairButton;

	LinearLayout moduleBTDebugLayout;

	int counterW = 0;

	boolean flagB = false;
	String pendingAddress = null;


	/**
	 * Builds the layout for currentLayoutState 1. With the connected flag set it hands over to
	 * showModuleDetailsLayout. Otherwise it saves the debug console text, inflates the main
	 * layout, binds every panel (module, sensors E7 and S4, siren, device list) and ends with the
	 * UI refreshes.
	 */
	void showMainLayout() {
		DebugLog.logDebug(logTag, "JokerControlActivity showLayout_Main()");
		try {
			currentLayoutState = 1;
			if (JokerControlActivity.connected) {
				showModuleDetailsLayout();
			} else {
				// Keeps the console text that the debug menu showed, so logToConsole can append to
				// it and showLayout_Menu_DebugLayout can restore it.
				if (consoleText != null)
					consoleLog = consoleText.getText().toString();
				setContentView(R.layout.joker_control);

				disconnectLayout = (LinearLayout) findViewById(R.id.linearLayout_disconnect);
				disconnectLayout.setVisibility(View.VISIBLE);

				// фикс черной полосы вверху для телефонов с «челкой»
				contentFrame = (FrameLayout) findViewById(R.id.frameLayout_top_notch_fix);
				contentFrame.setVisibility(Common.notchFix ? View.VISIBLE : View.GONE);


				connectedJokerInfoText = (TextView) findViewById(R.id.textView_connected_joker_info);


				connectedInfoLayout = (RelativeLayout) findViewById(R.id.relativeLayout_connected_info);
				connectedInfoButton = (ImageView) findViewById(R.id.imageView_connected_info);
				connectedInfoButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openConnectedJokerInfo();
					}
				});

				debugCompatibilityInfo = (TextView) findViewById(R.id.textView_debug_compatibility_info);
				try {
					debugCompatibilityInfo.setVisibility(compatibilityLess139 ? View.VISIBLE : View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}

				vibrocommandInfo = (TextView) findViewById(R.id.textView_vibrocommand_info);

				titleText = (TextView) findViewById(R.id.textView_title);
				titleText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onTitleClick();
					}
				});

				titleText.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						onTitleLongClick();
						// Returning false leaves the long press unconsumed, so Android still
						// delivers the normal click on release and onTitleClick runs after
						// onTitleLongClick.
						return false;
					}
				});


				jokerBTLayout = (LinearLayout) findViewById(R.id.linearLayout_jokerBT);

				sirenBTLayout = (LinearLayout) findViewById(R.id.linearLayout_sirenBT);
				// debugLayout is the siren settings block; updateUISirenBT shows it only in debug
				// mode.
				debugLayout = (LinearLayout) findViewById(R.id.linearLayout_sirenBT_settings);
				bottomLayout = (LinearLayout) findViewById(R.id.linearLayout_sirenBT_status);
				bottomLayout.setVisibility(View.GONE);
				debugLayout.setVisibility(View.GONE);

				moduleBTLayout = (LinearLayout) findViewById(R.id.linearLayout_moduleBT);
				moduleBTDebugLayout = (LinearLayout) findViewById(R.id.linearLayout_moduleBT_debug);

				sensorE7Layout = (LinearLayout) findViewById(R.id.linearLayout_sensorE7);
				sensorE7PairButton = (Button) findViewById(R.id.button_sensorE7_pair);
				deleteButton = (Button) findViewById(R.id.button_sensorE7_unpair);
				clearButton = (Button) findViewById(R.id.button_sensorE7_dfu);
				sensorE7PairStatus = (TextView) findViewById(R.id.textView_sensorE7_bt_pair_status);
				sensorE7PairStatus.setText("");

				sensorE7PairButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onClickBleAction();
					}
				});

				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onClickScan();
					}
				});

				clearButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onClickSendDfu();
					}
				});

				// Датчик S4
				sensorS4Layout = (LinearLayout) findViewById(R.id.linearLayout_sensorS4);
				sensorS4PairButton = (Button) findViewById(R.id.button_sensorS4_pair);
				sensorS4Button = (Button) findViewById(R.id.button_sensorS4_unpair);
				sensorS4DfuButton = (Button) findViewById(R.id.button_sensorS4_dfu);
				batteryText = (TextView) findViewById(R.id.textView_sensorS4_bt_pair_status);
				batteryText.setText("");

				sensorS4PairButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onClickReset();
					}
				});

				sensorS4Button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onClickStop();
					}
				});

				sensorS4DfuButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onClickDfuRetry();
					}
				});


				moduleBTTriggerVoltageLayout = (LinearLayout) findViewById(R.id.linearLayout_moduleBT_trigger_voltage);
				ocOutputTestLayout = (RelativeLayout) findViewById(R.id.relativeLayout_modulebt_oc_output_test);
				ocOutputTestLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onClickOutputTest();
					}
				});

				ocOutputButton = (ImageView) findViewById(R.id.imageView_modulebt_button_oc_output);
				ocOutputOnText = (TextView) findViewById(R.id.textView_modulebt_button_oc_output_on);
				ocOutputOffLabel = (TextView) findViewById(R.id.textView_modulebt_button_oc_output_off);
				updateUISwitchState();

				bleIcon = (ImageView) findViewById(R.id.imageView_moduleBT_read_data_indicator);
				bleIcon.setImageResource(R.drawable.read_data_off);

				hornNoMinusRadio = (RadioButton) findViewById(R.id.radioButton_moduleBT_horn_trigger_nominus);
				hornNoMinusRadio.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onClickPolarizationNoMinus();
					}
				});

				hornNoPlusRadio = (RadioButton) findViewById(R.id.radioButton_moduleBT_horn_trigger_noplus);
				hornNoPlusRadio.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onClickPolarizationNoPlus();
					}
				});

				modeSmartRadio = (RadioButton) findViewById(R.id.radioButton_moduleBT_operating_mode_smart);
				modeSmartRadio.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onClickOperationModeSmart();
					}
				});

				modeThoughtlessRadio = (RadioButton) findViewById(R.id.radioButton_moduleBT_operating_mode_thoughtless);
				modeThoughtlessRadio.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onClickOperationModeThoughtless();
					}
				});

				moduleBTPairButton = (Button) findViewById(R.id.button_moduleBT_pair);
				moduleBTPairButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onClickPair();
					}
				});
				moduleBTUnpairButton = (Button) findViewById(R.id.button_moduleBT_unpair);
				moduleBTUnpairButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onClickUnpair();
					}
				});

				moduleBTDfuButton = (Button) findViewById(R.id.button_moduleBT_dfu);
				moduleBTDfuButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onClickDfu();
					}
				});

				dfuLayout = (LinearLayout) findViewById(R.id.linearLayout_moduleBT_dfu);

				moduleBTPowerVoltageValue = (TextView) findViewById(R.id.textView_moduleBT_power_voltage_value);
				hornIcon = (ImageView) findViewById(R.id.imageView_moduleBT_horn_triggert_input_state);
				moduleBTTriggerVoltageValue = (TextView) findViewById(R.id.textView_moduleBT_trigger_voltage_value);
				hintText = (TextView) findViewById(R.id.textView_moduleBT_paired_devices_list);
				modulePairedDevicesList = (ListView) findViewById(R.id.listView_modulebt_paired_devices);

				pairedAdapter = new PairedAdapter(MainActivity.instance, 0, pairedDevices);
				modulePairedDevicesList.setAdapter(pairedAdapter);

				counterText = (TextView) findViewById(R.id.textView_moduleBT_debug_t1_value);

				debugT2Value = (TextView) findViewById(R.id.textView_moduleBT_debug_t2_value);
				debugNValue = (TextView) findViewById(R.id.textView_moduleBT_debug_n_value);

				debugT1Input = (EditText) findViewById(R.id.editText_moduleBT_debug_t1_value_set);
				debugT2Input = (EditText) findViewById(R.id.editText_moduleBT_debug_t2_value_set);
				debugNInput = (EditText) findViewById(R.id.editText_moduleBT_debug_n_value_set);

				debugT1SetButton = (Button) findViewById(R.id.button_moduleBT_debug_t1_value_set);
				// In this layout bleConnectButton holds the T2 set button and calls
				// onClickDebugSetT2.
				bleConnectButton = (Button) findViewById(R.id.button_moduleBT_debug_t2_value_set);
				debugNSetButton = (Button) findViewById(R.id.button_moduleBT_debug_n_value_set);
				beepNameText = (TextView) findViewById(R.id.textView_moduleBT_debug_fw_version);

				debugT1SetButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onClickDebugSetT1();
					}
				});

				bleConnectButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onClickDebugSetT2();
					}
				});

				debugNSetButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onClickDebugSetN();
					}
				});

				disconnectButton = (Button) findViewById(R.id.button_disconnect);
				disconnectButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sendPendingCommand();
					}
				});

				infoButton = (Button) findViewById(R.id.button_info);
				infoButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onCommandInfoClick();
					}
				});

				blePairButton = (Button) findViewById(R.id.button_ble_pair);
				blePairButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sendCommandBond();
					}
				});

				// The button with id button_ble_joker_off sends command0901, while
				// button_disconnect above calls sendPendingCommand.
				bleJokerOffButton = (Button) findViewById(R.id.button_ble_joker_off);
				bleJokerOffButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sendCommand0901();
					}
				});


				bleDfuButton = (Button) findViewById(R.id.button_ble_dfu);
				bleDfuButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						refreshSirenUI();
					}
				});
				// This button's visibility follows bleDfuVisible when the layout is built.
				// updateUiForPeerKind later sets it from debugMode for kind 2 and hides it for
				// unknown kinds.
				bleDfuButton.setVisibility(bleDfuVisible ? View.VISIBLE : View.INVISIBLE);


				dataIndicator = (ImageView) findViewById(R.id.imageView_sirenBT_read_data_indicator);
				dataIndicator.setImageResource(R.drawable.read_data_off);

				sirenLimitSwitchStateValue = (ImageView) findViewById(R.id.imageView_sirenBT_limit_switch_state_value);
				sirenPowerVoltageValue = (TextView) findViewById(R.id.textView_sirenBT_power_voltage_value);
				sirenChipTemperValue = (TextView) findViewById(R.id.textView_sirenBT_temper_chip_value);
				sirenNtcTemperValue = (TextView) findViewById(R.id.textView_sirenBT_temper_ntc_value);
				sirenNtcTemperLayout = (LinearLayout) findViewById(R.id.linearLayout_sirenBT_temper_ntc);

				sirenPairStatus = (TextView) findViewById(R.id.textView_siren_bt_pair_status);


				sirenPairButton = (Button) findViewById(R.id.button_sirenBT_pair);
				sirenPairButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onSirenPairClick();
					}
				});

				refreshButton = (Button) findViewById(R.id.button_sirenBT_unpair);
				refreshButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onSirenUnpairClick();
					}
				});

				sirenDfuButton = (Button) findViewById(R.id.button_sirenBT_dfu);
				sirenDfuButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onClickSirenDfu();
					}
				});

				sirenOnButton = (Button) findViewById(R.id.button_sirenBT_on);
				sirenOnButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onClickSirenOn();
					}
				});

				outputTestButton = (Button) findViewById(R.id.button_sirenBT_off);
				outputTestButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onClickSirenOff();
					}
				});

				beepIndexButton = (Button) findViewById(R.id.button_sirenBT_beep);
				beepIndexButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						reloadModuleState();
					}
				});

				beepVolumeIncButton = (Button) findViewById(R.id.button_sirenBT_beep_volume_inc);
				beepVolumeIncButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						increaseLevel();
					}
				});

				beepVolumeDecButton = (Button) findViewById(R.id.button_sirenBT_beep_volume_dec);
				beepVolumeDecButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						decreaseLevel();
					}
				});

				beepVolumeText = (TextView) findViewById(R.id.textView_sirenBT_beep_volume);
				// Shows the stored level; increaseLevel and decreaseLevel update this text
				// afterwards.
				beepVolumeText.setText("" + level);

				limitSwitchNoMinusRadio = (RadioButton) findViewById(R.id.radioButton_limit_switch_no_minus);
				limitSwitchNoPlusRadio = (RadioButton) findViewById(R.id.radioButton_limit_switch_no_plus);
				defaultRadio = (RadioButton) findViewById(R.id.radioButton_limit_switch_nc_minus);
				limitSwitchNcPlusRadio = (RadioButton) findViewById(R.id.radioButton_limit_switch_nc_plus);

				antijammingCheck = (CheckBox) findViewById(R.id.checkBox_sirenBT_antijamming);

				antijammingCheck.setChecked(antiJammingEnabled);
				antijammingCheck.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onClickAntijamming();
					}
				});

				// id радиокнопок служат номером типа входа концевика
				limitSwitchNoMinusRadio.setId(0);
				limitSwitchNoPlusRadio.setId(1);
				defaultRadio.setId(2);
				limitSwitchNcPlusRadio.setId(3);

				// Checking by limitSwitchInputType works only because the IDs above are set first.
				modeGroup = (RadioGroup) findViewById(R.id.radioGroup_limit_switch_input_type);
				modeGroup.check(limitSwitchInputType);

				limitSwitchNoMinusRadio.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						setLimitSwitchInputType(limitSwitchNoMinusRadio.getId());
					}
				});

				limitSwitchNoPlusRadio.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						setLimitSwitchInputType(limitSwitchNoPlusRadio.getId());
					}
				});

				defaultRadio.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						setLimitSwitchInputType(defaultRadio.getId());
					}
				});

				limitSwitchNcPlusRadio.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						setLimitSwitchInputType(limitSwitchNcPlusRadio.getId());
					}
				});

				visibleJokersTitle = (TextView) findViewById(R.id.textView_visible_jokers_title);

				bleDeviceList = (ListView) findViewById(R.id.listView_visible_ble_devices);
				// Unlike the module-details layout, this adapter is backed by deviceList itself.
				adapter = new DeviceAdapter(this, 0, deviceList);
				bleDeviceList.setAdapter(adapter);

				autoConnectCheck2 = (CheckBox) findViewById(R.id.checkBox_filtering);
				autoConnectCheck2.setVisibility(View.INVISIBLE);

				pleaseWaitLayout = (FrameLayout) findViewById(R.id.framelayout_please_wait);
				pleaseWaitLayout.setVisibility(View.INVISIBLE);

				// Once all views are bound, refreshes run in this order: panels for the peer kind,
				// the connection text, the hidden RSSI line, then the title.
				updateUiForPeerKind();
				updateConnectedDeviceInfo();
				hideRssiIndicator();
				showAppTitle();
			}
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logDebug(logTag, "JokerControlActivity showMainLayout() Exception:" + e.toString());
		}
	}

    LinearLayout layoutG0;
    Button buttonG1;
    LinearLayout layoutL0;
    Button buttonM0;
    Button buttonH1;
    Button buttonF1;
    CheckBox dfuVisibleCheck, compatibilityLess139Check, alwaysShowCheck;
    TextView logsPathText;
    RadioButton firstRadioButton;
    RadioButton secondRadioButton;
    RadioButton thirdRadioButton;
    TextView debugInfoText;
    boolean flagU = false;
    boolean flagX2 = false;
    int counterY = 0;
    boolean flagZ = false;
    int counterA = 0;

    String pendingDfuName = null;

    long lastTitleClickTime;

    Button debugButtonG0;
    Button label4Button;

    /**
     * Same as flashReadIndicator, but for the siren data indicator and with a 150 ms hold. Each
     * call starts its own reset thread.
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
            runOnUiThread(() -> {
                dataIndicator.setImageResource(R.drawable.read_data_off);
            });
        }).start();
    }

    void onClickSirenOn() {
        sendCommandAlarmOn();
    }

    /**
     * Builds the debug layout and sets currentLayoutState to 2, so broadcasts go to the console
     * and back returns to the main layout. The console starts with the text saved in consoleLog.
     */
    void showLayout_Menu_DebugLayout() {
        DebugLog.logDebug(logTag, "JokerControlActivity showLayout_MenuDebug()");
        try {
            currentLayoutState = 2;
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
                    sendCommand0002();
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
                    requestCentralConfig();
                }
            });


            logsPathText = findViewById(R.id.textView_logs_path);
            logsPathText.setText("plik logów z konsoli: " + LogFiles.getPath());

            dfuVisibleCheck = findViewById(R.id.checkBox_debug_switch_dfu);
            dfuVisibleCheck.setChecked(bleDfuVisible);
            dfuVisibleCheck.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    DebugLog.logDebug(logTag, "JokerControl onClick() cbShowDFU.isChecked(): " + dfuVisibleCheck.isChecked());
                    // Unchecking also clears pendingDfuName and connecting, so
                    // refreshFilteringInfo then shows the plain title.
                    bleDfuVisible = dfuVisibleCheck.isChecked();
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
                    // Changes the static connected flag and saves it at once. Layouts change on
                    // the next showMainLayout, polling on the next timer tick, and onCreate's
                    // binding choice on the next creation.
                    connected = autoConnectCheck.isChecked();
                    Common.saveSettings(instance);
                }
            });

            compatibilityLess139Check = findViewById(R.id.checkBox_debug_siren_module_compatibility_less_139);
            compatibilityLess139Check.setChecked(compatibilityLess139);
            compatibilityLess139Check.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    DebugLog.logDebug(logTag, "JokerControl onClick() cbModulCompatibilityVLess139.isChecked(): " + compatibilityLess139Check.isChecked());
                    compatibilityLess139 = compatibilityLess139Check.isChecked();
                }
            });


            pleaseWaitLayout = findViewById(R.id.framelayout_please_wait);
            pleaseWaitLayout.setVisibility(View.INVISIBLE);
            updateConnectedDeviceInfo();
            onIdle();
            hideRssiIndicator();
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logDebug(logTag, "JokerControlActivity showMenuDebugLayout() Exception:" + ex.toString());
        }
    }

    /**
     * Routes service broadcasts by layout. In layout 1 only data broadcasts matter, and their byte
     * array goes to parseAdvertisingData. In layout 2 the same extra is read as a string, which
     * either switches menus or is logged. Other states ignore broadcasts.
     */
    void onBroadcastReceived(Context context, Intent intent) {
        String action = intent.getAction();
        if (currentLayoutState == 1) {
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // getByteArrayExtra returns null when the extra is missing or is not a byte array,
                // and parseAdvertisingData returns at once on null.
                byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                parseAdvertisingData(data);
            }
        } else if (currentLayoutState == 2) {
            if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // A string starting with "menu_" is a menu switch; for example, "menu_1" returns
                // to the main layout.
                String data2 = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                if (data2.startsWith("menu_")) {
                    switchDebugMenu(data2);
                } else {
                    logMessage(data2);
                    logToConsole(data2);
                }
            }
            // onIdle is empty; it runs after every broadcast in layout 2.
            onIdle();
        }
    }

    void onClickSirenOff() {
        sendCommandAlarmOff();
    }

    /**
     * Posted to the UI thread and built on instance. Pressing OK sends bondCommand through
     * sendCommandStatus.
     */
    void showDfuAlert() {
        DebugLog.logDebug(logTag, "JokerControlActivity showModuleBTEnterDFUAlert()");
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(JokerControlActivity.instance);
                builder.setTitle("");
                builder.setMessage(JokerControlActivity.this.getResources().getString(R.string.STR_MODULEBT_DFU_ENABLED));
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        JokerControlActivity.this.sendCommandStatus();
                    }
                });
                builder.show().setCanceledOnTouchOutside(false);
            }
        });
    }

    /**
     * Asks the user to turn Bluetooth on with request code 8745. onActivityResult uses that code
     * to restart scanning or to return early.
     */
    void checkBtAdapterEnabled() {
        DebugLog.logDebug(logTag, "JokerControlActivity checkBTAdapterEnabled()");
        BluetoothAdapter bluetoothAdapter = this.bluetoothAdapter;
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 8745);

        }
    }

    void onSirenPairClick() {
        DebugLog.logInfo(logTag, "JokerControlActivity onClick_sirenBT_pair()");
        showSirenPairAlert();
    }

    /**
     * Yes sends bondCommand over BlePeripheral through sendCommandStatus; parseCentralData handles
     * the 115 answer.
     */
    void showPairAlert() {
        DebugLog.logDebug(logTag, "JokerControlActivity showModuleBTPairAlert()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(getResources().getString(R.string.STR_MODULEBT_BOND_CONFIRM));
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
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

    /**
     * Only the "gps" provider is checked. When it is off, or the check throws, a dialog appears
     * whose OK button closes this activity, and MainActivity.localizationPopupShown is set.
     */
    void checkLocalisationEnabled() {
        DebugLog.logDebug(logTag, "JokerControlActivity checkLocalisationEnabled()");
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isEnabled = false;
        try {
            isEnabled = locationManager.isProviderEnabled("gps");
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logDebug(logTag, "JokerControlActivity checkLocalisationEnabled() Exception: " + ex.toString());
        }
        if (!isEnabled) {
            try {
                DebugLog.logInfo(logTag, "JokerControlActivity checkLocalisationEnabled() show popup");
                MainActivity.localizationPopupShown = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String message = getResources().getString(R.string.STR_LOCALIZATIONS_NOT_ENABLED_INFO);
                builder.setTitle("");
                builder.setMessage(message);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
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
        showSirenUnpairAlert();
    }

    /**
     * Posted to the UI thread. The count from a 115 reply replaces #maxBondedNumber#.
     */
    void showPairFullListAlert(final int maxBondedNumber) {
        DebugLog.logDebug(logTag, "JokerControlActivity showModuleBTPairFullListAlert()");
        runOnUiThread(new Runnable() {
            public void run() {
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

    /**
     * Runs the permission check on a new thread with request code 1209; requestStoragePermission
     * does the same with 1210.
     */
    public void requestFineLocation() {
        new Thread(new Runnable() {
            public void run() {
                JokerControlActivity.this.checkPermissions("android.permission.ACCESS_FINE_LOCATION", 1209, false, "");
            }
        }).start();
    }

    /**
     * Counts title clicks that come less than 800 ms apart; a slower click restarts the count at
     * 1. For example, clicks at 0 and 500 ms leave the count at 2, and a long press then opens the
     * debug menu.
     */
    void onTitleClick() {
        long now = System.currentTimeMillis();
        long difference = now - this.lastTitleClickTime;
        if (difference < 800) {
            this.titleClickCounter++;
        } else {
            this.titleClickCounter = 1;
        }

        this.lastTitleClickTime = now;
        DebugLog.logInfo(logTag, "JokerControlActivity onTitleClick() titleClickCounter: " + titleClickCounter);
    }

    void showPairStartAlert() {
        DebugLog.logDebug(logTag, "JokerControlActivity showModuleBTPairStartAlert()");
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(JokerControlActivity.instance);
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
        new Thread(new Runnable() {
            public void run() {
                JokerControlActivity.this.checkPermissions("android.permission.WRITE_EXTERNAL_STORAGE", 1210, false, "");
            }
        }).start();
    }

    // two quick title clicks followed by a long click open the debug menu
    void onTitleLongClick() {
        DebugLog.logInfo(logTag, "JokerControlActivity onTitleLongClick() titleClickCounter: " + this.titleClickCounter);
        // Exactly two quick clicks are needed; one or three do not open the menu. The count resets
        // either way.
        if (this.titleClickCounter == 2) {

            showLayout_Menu_DebugLayout();
        }
        this.titleClickCounter = 0;
    }

    /**
     * Yes sends pairCommand over BlePeripheral through sendCommandPair.
     */
    void showUnpairAlert() {
        DebugLog.logDebug(logTag, "JokerControlActivity showModuleBTUnpairAlert()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getResources().getString(R.string.STR_MODULEBT_UNBOND_CONFIRM);
        builder.setTitle("");
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                JokerControlActivity.this.sendCommandPair();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show().setCanceledOnTouchOutside(false);
    }

    /**
     * Parses the number after "menu_": 1 shows the main layout, 2 the debug layout, and any other
     * number does nothing. A non-number is caught.
     */
    void switchDebugMenu(String strCommand) {
        DebugLog.logDebug(logTag, "JokerControlActivity debug_switchMenu() try switch to menu:" + strCommand);
        try {
            int command = Integer.parseInt(strCommand.replace("menu_", "").trim());
            if (command == 1) {
                showMainLayout();
            } else if (command == 2) {
                showLayout_Menu_DebugLayout();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles replies by byte 0. 114 builds the device-name list, 115 shows a pairing alert, 118
     * stores byte 1 and the firmware text, 85 goes to parseInfoResponse, and 121 also shows the
     * DFU alert. 112, 113, 119, 120, 121, 122, 123 and 85 hide the overlay. 114, 115, 116 and 118
     * return without hiding it, and unknown IDs are ignored.
     */
    public void parseCentralData(byte[] data) {
        byte[] shortenBuffer;
        try {
            // Null or empty data is logged and ignored.
            if (data == null || data.length <= 0) {
                DebugLog.logDebug(logTag, "JokerControlActivity parseCentralData() data empty...");
                return;
            }
            byte dataId = data[0];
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
                                        // In a name packet, byte 2 must be non-zero for a name to
                                        // be present. The name is bytes 2 to the end, decoded with
                                        // the platform charset and trimmed.
                                        if (data[2] != 0) {
                                            shortenBuffer = new byte[(data.length - 2)];
                                            for (int i = 0; i < shortenBuffer.length; i++) {
                                                shortenBuffer[i] = data[i + 2];
                                            }
                                            String str = new String(shortenBuffer).trim();
                                            deviceNames.add(str);
                                        }
                                        // Byte 1 equal to -1 (0xFF) marks the last name; the list
                                        // and panels are refreshed only then.
                                        if (data[1] == -1) {
                                            flashReadIndicator(false);
                                            refreshDeviceList();
                                            updateUIModuleBT();
                                            updateUiForPeerKind();
                                            return;
                                        }
                                    } else {
                                        // Header packet. Voltages and debug times are two-byte
                                        // little-endian: bytes 4 and 5 of 0x7C and 0x00 give 124,
                                        // shown as 12.4V. Clearing deviceNames here starts a fresh
                                        // name list.
                                        BlePeripheral.connectionCount = data[2] & 255;
                                        centralKindIndex = data[3] & 255;
                                        powerVoltage = (data[4] & 255) + ((data[5] & 255) << 8);
                                        triggerVoltage = (data[6] & 255) + ((data[7] & 255) << 8);
                                        hornState = data[8] & 255;
                                        modeState = data[9] & 255;
                                        debugT1Ms = (data[10] & 255) + ((data[11] & 255) << 8);
                                        debugT2Ms = (data[12] & 255) + ((data[13] & 255) << 8);
                                        debugNCount = data[14] & 255;
                                        // Bits 2 to 4 of byte 15: 0x0C gives 3, and 0x1C gives 7,
                                        // meaning no device.
                                        beepIndex = ((data[15] & 255) >> 2) & 7;
                                        deviceNames.clear();
                                    }
                                    // Every 114 packet except the final name packet ends by
                                    // sending sirenStopCommand over BlePeripheral.
                                    sendCommandSirenStop();
                                    return;
                                case 115:
                                    DebugLog.logDebug(logTag, "JokerControlActivity parseCentralData()  COMMAND_PHONE_PANEL_CONFIRM_BOND");
                                    // A positive byte 1 is shown as a full bond list with that
                                    // size; zero starts pairing.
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
                                            // Byte 1 is stored as BlePeripheral.connectionCount.
                                            // The firmware text is bytes 2 to 4 joined by dots, so
                                            // 1, 4, 2 gives "1.4.2".
                                            BlePeripheral.connectionCount = data[1] & 255;
                                            BlePeripheral.kindTimeoutCount = 0;
                                            BlePeripheral.readCentralKindLater();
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
                                        default:
                                            return;
                                    }
                            }
                        } else {
                            DebugLog.logDebug(logTag, "JokerControlActivity parseCentralData()  COMMAND_PHONE_PANEL_CONFIRM_INFO");
                            parseInfoResponse(data);
                        }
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
        // An index outside deviceNames leaves the name blank instead of throwing.
        String replaced = strTemp.replace("#deviceName#", (deviceNames.size() <= 0 || index >= deviceNames.size()) ? "" : deviceNames.get(index));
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


    boolean viewGattServices = false;
    boolean debugChannelConnected = false;
    int statusValue=0x00;
    int modeValue = 0x00;

    // Не показывать попап о бонде
    boolean suppressBondPopup = false;


    static boolean backDisabled = false;
    Button commandButton;

    String scannedDeviceId = null;

    final byte[] ackSeq = new byte[]{0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x08};

    int confirmState = 0;
    boolean awaitingConfirm = false;

    long rssiShownTime;
    long pleaseWaitShownTime;

    final String[] errorNames = lis3dhRegisterNames;

    /**
     * Acts only when byte 1 is 0xFF. Bytes 2 to 4 form the version and bytes 5 to 12 the ID in
     * hex, and the dialog is posted to the UI thread. Other packets show nothing, and short arrays
     * throw and are caught.
     */
    void parseInfoResponse(byte[] values) {
        DebugLog.logDebug(logTag, "JokerControlActivity parseCommandResponse_Info()");
        try {

            if (values[1] == (byte) 0xFF) {
                int fwVersionMajor = (int)((values[2] & 0xFF));
                int fwVersionMinor = (int)((values[3] & 0xFF));
                int fwVersionMicro = (int)((values[4] & 0xFF));
                String fwVersion= fwVersionMajor+"."+ fwVersionMinor+"."+fwVersionMicro;
                // For a Byte argument %02X prints the unsigned value, so -1 appears as FF.
                String strID = String.format("%02X %02X %02X %02X %02X %02X %02X %02X ",
                        values[5], values[6], values[7], values[8], values[9], values[10], values[11], values[12]
                );
                final String message = getString(R.string.STR_JOKER_CONTROL_STATUS_ID)+" " + strID+"\n"+
                        getString(R.string.STR_JOKER_CONTROL_STATUS_FIRMWARE_VERSION)+" " + fwVersion ;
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
            // suppressBondPopup turns the popup off entirely. Only the ID's last four characters
            // are shown.
            if(suppressBondPopup) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            strJOkerDSSerialization4Bytes = maskDeviceId(strJOkerDSSerialization4Bytes);
            String mes=getResources().getString(R.string.STR_JOKER_ADVERTISING_BOND_APPEAR)+"\n"+strJOkerDSSerialization4Bytes;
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

    /**
     * Removes all spaces and keeps the last four characters behind "....": "00 00 12 34" becomes
     * "....1234", and "AB" becomes "....AB". A null input throws, is caught, and yields an empty
     * string.
     */
    String maskDeviceId(String input) {
        String deviceId = "";
        try {
            deviceId = input.trim().replace(" ","");
            if (deviceId.length() > 4)
                deviceId = deviceId.substring(deviceId.length() - 4);
            deviceId = "...." + deviceId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceId;
    }

    /**
     * Reacts to a confirmation ID. 2, 5, 6 and 7 show a message with the ID. 3 clears
     * commandInFlight and closes the activity with RESULT_CANCELED and a pair-started extra, so
     * its message is never shown. 17 to 22 clear the in-flight state and the queue and refresh the
     * panels; 21 also disconnects the service.
     */
    void handleConfirmResponse(int result, String id) {

        DebugLog.logInfo(logTag, "JokerControlActivity parseConfirmResponse() confirmID: "+result);
        try {
            hideLoadingOverlay();
            String msg = null;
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
                    // After confirmation 22 from an S4 sensor, the info request is sent with
                    // commandPending set, so its status dialog is skipped.
                    if (result == 22 && BluetoothLeService.connectedPeerKind == 6) {
                        DebugLog.logDebug(logTag, "parseConfirmResponse() call sendCommand_Info() after PHONE_CONFIRM_UNBOND");
                        commandPending = true;
                        sendCommandInfo();
                    }
                    commandInFlight = false;
                    // Clearing pendingData drops any command that was waiting behind the confirmed
                    // one.
                    pendingData = null;
                    hideLoadingOverlay();
                    updateButtonsEnabled();
                    updateUISirenBT();
                    updateUISensorS4();
                    break;

                case 21:
                {
                    DebugLog.logInfo(logTag, "JokerControlActivity PHONE_CONFIRM_DISCONNECT");
                    if((bluetoothService!=null) && (bluetoothService.isConnectedWithName())) {
                        bluetoothService.disconnectAllDevices();
                    }
                    commandInFlight = false;
                    pendingData = null;
                    hideLoadingOverlay();
                    updateButtonsEnabled();
                    updateUISirenBT();
                    updateUISensorS4();
                }
                break;
            }

            if(result==3){

                Intent intent = new Intent();
                intent.putExtra("com.obtera.ds.jokercontrol.jcdata", "JC_DATA_PAIR_STARTED");
                setResult(RESULT_CANCELED, intent);
                finish();

            }
            else {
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
    void showPleaseWait(){
        // pleaseWaitShownTime lets PollTimerTask hide the overlay after 7 s, or after 12 s with
        // the connected flag set.
        DebugLog.logInfo(logTag, "JokerControlActivity showPleaseWait()");
        try{
            pleaseWaitLayout.setVisibility(View.VISIBLE);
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
        // Maps a connection number and kind to a display name. For kinds 0, 2, 4, 5 and 6,
        // connection 3 gives the plain name and 4 adds the bond suffix. Any other kind gives the
        // DFU name, and only for connection 2. For example, (3, 6) gives the S4 name, (2, 255) the
        // DFU name, and (2, 6) an empty string.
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
        // Logs a debug packet that starts with 0xDE to the console. Byte 1 selects counters
        // (0x01), device information (0x00) or transmit power (0xFF). A packet too short for its
        // type throws and is caught after partial logging.
        DebugLog.logInfo(logTag, "JokerControlActivity parseJokerE8BLEDebugData()");
        if ((values == null) || (values.length <= 0)) return;
        try {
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
                    // Battery voltage is big-endian, with byte 11 high, unlike the two
                    // little-endian error counters that follow: 0x0B, 0xB8 gives 3000 mV.
                    int Vbatt = (int) (((values[11] & 0xFF) << 8) + (values[12] & 0xFF));
                    int counterWakeUpError = (int) (((values[13] & 0xFF)) + ((values[14] & 0xFF) << 8));
                    int counterSystemOffError = (int) (((values[15] & 0xFF)) + ((values[16] & 0xFF) << 8));
                    //
                    int accelCfgErrorCode = (values[17] & 0xFF);
                    int communicationMode = (values[18] & 0xFF);
                    int enableDCDC = (values[19] & 0xFF);
                    //
                    logToConsole("counterWrongFlagJokerOn: " + counterWrongFlagJokerOn);
                    logToConsole("counterCommandJokerOn: " + counterCommandJokerOn);
                    logToConsole("counterCommandJokerOff: " + counterCommandJokerOff);
                    logToConsole("counterCommandDFU: " + counterCommandDFU);
                    logToConsole("counterCommandButton: " + counterCommandButton);
                    logToConsole("counterBondSuccess: " + counterBondSuccess);
                    String stateJokerONOFF = String.format("%02X", values[8]);
                    logToConsole("isJokerOn(ON-0xA5, OFF-0x5A): " + "0x" + stateJokerONOFF);

                    logToConsole("counterCommandBond: " + counterCommandBond);
                    logToConsole("isVibrocommandsEnabled: " + isVibrocommandsEnabled);
                    logToConsole("Vbatt: " + Vbatt + " mV");
                    logToConsole("cntAccelCfgErrorWakeUp: " + counterWakeUpError);
                    logToConsole("cntAccelCfgErrorSystemOff: " + counterSystemOffError);
                    // Код ошибки конфигурации ACCEL и его название
                    String accelCfgError = "?";
                    try {
                        // The error code minus one indexes errorNames; out-of-range codes keep
                        // "?".
                        accelCfgError = errorNames[accelCfgErrorCode - 1];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    logToConsole("accelCfgErrorCode: " + accelCfgErrorCode + "  " + accelCfgError);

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
                    logToConsole(strCommunicationMode);
                    String strEnableDCDC = "enableDCDC: " + (enableDCDC > 0);
                    logToConsole(strEnableDCDC);
                }
                else  // DeviceInformation
                if(values[1] == 0x00) {
                    // The version digits are the two nibbles of byte 2 and the low nibble of byte
                    // 3: 0x14, 0x05 gives "1.4.5".
                    int fwVersionMajor = (int) ((values[2] & 0xFF) >> 4);
                    int fwVersionMiddle = (int) ((values[2] & 0xFF) & 0x0F);
                    int fwVersionMinor = (int) ((values[3] & 0xFF) & 0x0F);
                    String fwVersion = fwVersionMajor + "." + fwVersionMiddle + "." + fwVersionMinor;
                    logToConsole("fw version: " + fwVersion);
                    String strDEVICEID = String.format("%02X %02X %02X %02X %02X %02X %02X %02X ",
                            values[4], values[5], values[6], values[7], values[8], values[9], values[10], values[11]
                    );
                    logToConsole("DEVICEID: " + strDEVICEID);
                    String strCentralID = String.format("%02X %02X %02X %02X %02X %02X %02X %02X ",
                            values[12], values[13], values[14], values[15], values[16], values[17], values[18], values[19]
                    );
                    logToConsole("centralID: " + strCentralID);
                }
                    else if(values[1] == (byte) 0xFF) { // TxPow
                        // Transmit powers are signed bytes, so 0xFC logs as -4.
                        int txPowerAdv = (int) values[2];
                        int txPowerConn = (int) values[3];
                        logToConsole("txPowerAdv: " + txPowerAdv);
                        logToConsole("txPowerConn: " + txPowerConn);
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
        // Only the main layout shows the RSSI line; PollTimerTask hides it 5 s after
        // rssiShownTime.
        try {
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

    /**
     * Handles two request codes: 12347 for a scanned device ID and 8745 for the Bluetooth enable
     * prompt.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebug(logTag, "JokerControlActivity onActivityResult() requestCode:"+requestCode+"   resultCode:"+resultCode);
        try {
            // Результат сканирования QR-кода
            if (requestCode == 12347) {
                // The device ID is read only when resultCode is 0. A missing extra makes trim
                // throw, which skips the rest of this block. When scannedDeviceId ends up null,
                // connecting and the filter box are switched off.
                if (resultCode == 0) {
                    String strDeviceID=null;
                    if (data != null) {
                        strDeviceID = data.getStringExtra("com.obtera.ds.qr.deviceid").trim();
                        DebugLog.logInfo(logTag, "JokerControlActivity onActivityResult() strDeviceID: " + strDeviceID);
                        if (strDeviceID != null) {
                            scannedDeviceId = strDeviceID;
                        }
                    } else {
                        DebugLog.logInfo(logTag, "JokerControlActivity onActivityResult() No barcode captured, intent data is null");
                    }
                }
                 else {
                    DebugLog.logInfo(logTag, "JokerControlActivity onActivityResult(): " + getString(R.string.STR_QRCODE_BARCODE_ERROR)+" "+resultCode);
                    scannedDeviceId = null;
                }
                if(scannedDeviceId == null) {
                    connecting = false;
                    if (autoConnectCheck2 != null) {
                        autoConnectCheck2.setChecked(false);
                    }
                }
                refreshFilteringInfo();
            }
            if (requestCode == 8745) {
                // Keeps onResume, which runs after the prompt returns, from asking for the app
                // code.
                MainActivity.disableTemporaryEnterAppCode = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            DebugLog.logInfo(logTag, "JokerControlActivity onActivityResult() Exception:" + e.toString());
        }



        // A refused Bluetooth prompt returns before super.onActivityResult is reached.
        if((requestCode == 8745) && (resultCode == RESULT_CANCELED)){
            return;
        }
        // Stopping and then starting makes the scan run again on the newly enabled adapter.
        if((requestCode == 8745) && (resultCode == RESULT_OK)){
            // Пробуем заново перезапустить скан, когда разрешили Bluetooth
            try {
                DebugLog.logDebug(logTag, "JokerControlActivity onActivityResult() try stop and start scan");
                bluetoothService.scanLeDevice(false);
                bluetoothService.scanLeDevice(true);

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
        // In layout 1, a visible overlay is hidden instead of leaving the screen. Leaving sets
        // MainActivity.disableTemporaryEnterAppCode, the flag onResume reads to skip the app-code
        // prompt. In layout 2, back returns to the main layout. While backDisabled is set, back
        // only stops vibration.
        switch (currentLayoutState){
            case 1:
                if (backPressCount < 1) {
                    backPressCount++;
                }
                if (!backDisabled) {
                    if (pleaseWaitLayout.getVisibility() == View.VISIBLE) {
                        hideLoadingOverlay();
                    } else {
                        MainActivity.disableTemporaryEnterAppCode = true;
                        super.onBackPressed();
                    }
                } else {
                    stopVibration();
                }
                break;
            case 2:
                if(!backDisabled)   showMainLayout();
                else stopVibration();
                break;
        }
    }

    //***************************//
    /*   Создание экрана   */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: instance and locale are set before the layout is built, and the layout
        // exists before the checks below touch views. A missing adapter returns before the service
        // is started or bound.
        DebugLog.logDebug(logTag, "JokerControlActivity onCreate()");
        super.onCreate(savedInstanceState);
        instance = this;

        DebugLog.logDebug(logTag, "start BLE Vibro");


        Common.setLocale(this,Common.appLocale);

        showMainLayout();

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.STR_BLE_NOT_SUPPORTED, Toast.LENGTH_SHORT).show();
            finish();
        }

        // Initializes Bluetooth adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
            // The adapter comes from BluetoothManager on API 18 and above. Below that it stays
            // null, and the activity finishes.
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

        checkLocalisationEnabled();

        deviceList.clear();
        updateVisibleBLEDevicesUI();

        showConnectedJokerInfo();

        // With the connected flag set, the service is neither started nor bound, so
        // bluetoothService stays null and only the BlePeripheral link is used.
        if (!connected) {
            // bind to the BluetoothService
            if (!BluetoothLeService.serviceStarted) {
                Intent startBluetoothService = new Intent(this, BluetoothLeService.class);
                startService(startBluetoothService);
            }
            Intent bindBluetoothService = new Intent(this, BluetoothLeService.class);
            // BIND_AUTO_CREATE creates the service if needed; BIND_ABOVE_CLIENT ranks the service
            // as more important than this app.
            bindService(bindBluetoothService, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
            // The receiver is registered in onResume, which follows.
        }

    }

    //***************************//
    /*   Уничтожение экрана   */
    @Override
    protected void onDestroy() {
        // Tears down in this order: unbind, stop the service, clear instance, call the service's
        // own onDestroy, stop vibration, then end the BlePeripheral link. unbindService throws
        // when nothing is bound, and the catch absorbs it.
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
        // stopService reports whether a running service was stopped; the result is only logged.
        boolean bRes = stopService(new Intent(this, BluetoothLeService.class));
        DebugLog.logDebug(logTag, "JokerControlActivity onDestroy() stopService():"+bRes);
        instance = null;
        try {
            if (bluetoothService != null)
            bluetoothService.onDestroy();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        bluetoothService = null;
        try {
            if (vibrator != null)
                vibrator.cancel();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The persistent connection is stopped only when the peripheral is ready. destroy runs in
        // every case.
        try {
            if (BlePeripheral.isReady()) { BlePeripheral.sendPersistConnStop(this); }
            BlePeripheral.destroy();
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
        // Stops polling and unregisters gattReceiver. This pairs with onResume, so each resume
        // leaves exactly one registration.
        DebugLog.logDebug(logTag, "JokerControlActivity onPause()");
        super.onPause();
        // Останавливаем таймер
        try {
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        hideRssiIndicator();

        if (gattReceiver != null)
            unregisterReceiver(gattReceiver);



    }

    //***************************//
    /* событие OnResume */
    @Override
    protected void onResume() {
        // Resets the back counter, restarts polling and registers the receiver. With app-code
        // protection, the code screen appears when more than 1000 ms have passed since
        // MainActivity's last back press and the one-shot skip flag is not set. The flag is then
        // cleared, so it skips at most one resume.
        DebugLog.logDebug(logTag, "JokerControlActivity onResume()");
        super.onResume();
        backPressCount = 0;
        startPolling();

        registerReceiver(gattReceiver, createGattIntentFilter());

        if (Common.appCodeProtected) {
            long dt = System.currentTimeMillis() - MainActivity.lastBackPressMillis;
            DebugLog.logInfo(logTag, "JokerControlActivity onResume()  isAppCodeProtected is TRUE,  isDisableTemporaryEnterAppCode=" + MainActivity.disableTemporaryEnterAppCode+"   dt: "+(dt));
            if ((dt > 1000) && !MainActivity.disableTemporaryEnterAppCode) {
                DebugLog.logDebug(logTag, "JokerControlActivity onResume() call showEnterAppCode()");
                MainActivity.instance.showEnterAppCode(this);
            }
        }
        MainActivity.disableTemporaryEnterAppCode = false;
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
            vibrocommandInfo.setVisibility(View.INVISIBLE);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    boolean configPending = false;
    static int sirenChipTemperature;

    String peerAddress = null;

    String deviceIdText;

    String centralId;
    CheckBox debugOptionCheck;
    long gattTextTime = 0;
    ListView deviceListView;
    String batteryVoltage;
    CheckBox settingsCheck;
    long lastSirenPollTime;
    String batteryLevel;
    int readBusyTicks;
    long lastCommandTime2;
    boolean readBusy = false;


    /**
     * Parses an advertising broadcast whose first byte is its type. 0x02 and qualifying 0x05
     * packets are recorded as visible devices, and 0x01 packets are decoded into console lines.
     * Other types are ignored, and any out-of-range index is caught.
     */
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
                // The first eight payload bytes become the address, so a type 0x02 packet needs at
                // least nine bytes.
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
            // A type 0x05 packet counts only when it is longer than 21 bytes, with 0xD5 at byte 3
            // and 0x06 at byte 20. Its address is six zero bytes plus the packet's last two bytes,
            // for example "00 00 00 00 00 00 AB CD".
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

                // isDebugDataChanged runs first and stores the payload, so an unchanged packet is
                // skipped only within 15 s of the last logged one; after that it is logged again.
                lastCommandTime = System.currentTimeMillis();

                if (dataSize > 0) {
                    String tmpStr = "";
                    for (i = 0; i < dataSize; i++) {
                        tmpStr = tmpStr.concat(String.format("%02X ", payload[i]));
                    }
                    DebugLog.logDebug(logTag, "data: " + tmpStr);

                    // Bytes 22 and 23 form a big-endian word whose top four bits select the
                    // layout: 0 for counters, 0x1000 for interrupt times. Anything else is
                    // dropped, after lastCommandTime has already been set.
                    int data13 = payload[22];
                    int data14 = payload[23] & 0xff;
                    data13 = (data13 << 8) + data14;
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

                        logToConsole("fw: " + ((payload[12] & 0xff) >> 4) + "." + (payload[12] & 0xf) + "." + (payload[13] & 0xff));
                        logToConsole("DEVICEID[0][1]: " + String.format("%02X %02X %02X %02X %02X %02X %02X %02X ", payload[14], payload[15], payload[16], payload[17], payload[18], payload[19], payload[20], payload[21]));
                        // With the top four bits zero, this word is at most 4095 mV; 0x0B, 0xB8
                        // gives 3000 mV.
                        int batt = (payload[22] & 0xff);
                        batt = batt << 8;
                        int mV = payload[23] & 0xff;
                        mV = batt + mV;
                        logToConsole("Vbatt: " + mV + " mV");
                    } else if (data13 == 4096) {
                        // Byte 0 is the number of time values that follow.
                        int count = payload[0] & 0xff;
                        String pipe_counters = "";
                        String pipe_times = "";
                        for (int counter = 0; counter < count; counter++) {
                            int pipeTime = payload[counter + 1] & 0xff;
                            pipe_counters += pipeTime;
                            // Each tick is 500000/16384 ≈ 30.5 ms, so 16 ticks log as 488 ms and
                            // 32 as 976 ms after the int cast truncates.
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
        AlertDialog alert = builder.show();
        alert.setCanceledOnTouchOutside(false);
    }


    /**
     * Hides the overlay. A view that is not bound yet throws, and the exception is caught.
     */
    void hideLoadingOverlay() {
        try {
            pleaseWaitLayout.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches a configuration reply by the service's peer kind (4, 5 or 6; others are ignored),
     * then clears configPending even after an exception. A user change therefore keeps at most one
     * reply from overwriting it.
     */
    void parsePeripheralConfig(byte[] sensorData) {
        try {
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
        configPending = false;
    }

    void showSensorE7UnpairAlert() {
        DebugLog.logDebug(logTag, "showSensorE7UnpairAlert()");
        // Setting the flag before the dialog, with the countdown at 0, stops pollSensorE7Data from
        // requesting config while the dialog is open.
        sensorE7UnpairInProgress = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(JokerControlActivity.this);
        String msg = getResources().getString(R.string.STR_SENSOR_E7_UNBOND_CONFIRM);
        builder.setTitle("");
        builder.setMessage(msg);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Yes gives the unbind about 5 s without polling, counted down once a second by
                // pollSensorE7Data.
                sensorE7UnpairTimeoutCnt = 5;
                showPleaseWait();
                sendCommandUnbond();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sensorE7UnpairInProgress = false;
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.show();
        alert.setCanceledOnTouchOutside(false);
    }

    /**
     * With the connected flag set, it returns cachedConnected. Otherwise it returns true only
     * while the service has no named connection and BlePeripheral.connected is false.
     */
    public boolean isBleConnected() {
        boolean isConnected;
        if (connected) {
            isConnected = cachedConnected;
        } else {
            isConnected = !bluetoothService.isConnectedWithName();
            if (BlePeripheral.connected) {
                isConnected = false;
            }
        }
        return isConnected;
    }

    void parseSensorE7Config(byte[] sensorData) {
        // The low nibble of byte 2 is the bond count. The ID is bytes 3 and 4 in hex, and only
        // when both are non-zero: 0x12, 0x34 gives "1234", and 0x00, 0x34 gives "".
        int flags = sensorData[2] & 0x0f;
        sensorE7BondedCount = flags;
        sensorE7DeviceId = (sensorData[3] != 0 && sensorData[4] != 0) ? String.format("%02X%02X", (sensorData[3] & 0xff), (sensorData[4] & 0xff)) : "";
        DebugLog.logDebug(logTag, "parsePeripheralConfig_sensorE7() sensorE7BondedPeersCount: " + sensorE7BondedCount);
        updateUISensorE72();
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
        AlertDialog alert = builder.show();
        alert.setCanceledOnTouchOutside(false);
    }

    /**
     * Returns false only when a previous payload exists with the same length and identical bytes;
     * otherwise it stores a copy and returns true. A null argument throws, is caught, and also
     * returns true.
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
     * Does not read sensorData; the S4 bond state comes from parsePeripheralStatusData. It only
     * refreshes the panel and sends any queued command.
     */
    void parseSensorS4Config(byte[] sensorData) {
        DebugLog.logDebug(logTag, "parsePeripheralConfig_sensorS4() sensorS4BondedPeersCount: " + sensorS4BondedCount);
        updateUISensorS4();
        sendQueuedCommand();
    }

    /**
     * Same flow as the E7 unpair alert, using sensorS4UnpairInProgress and a 5-tick countdown run
     * by pollSensorS4Data.
     */
    void showSensorS4UnpairAlert() {
        DebugLog.logDebug(logTag, "showSensorS4UnpairAlert()");
        sensorS4UnpairInProgress = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(JokerControlActivity.this);
        String msg = getResources().getString(R.string.STR_SENSOR_S4_UNBOND_CONFIRM);
        builder.setTitle("");
        builder.setMessage(msg);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sensorS4UnpairTimeoutCnt = 5;
                showPleaseWait();
                sendCommandUnbond();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sensorS4UnpairInProgress = false;
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.show();
        alert.setCanceledOnTouchOutside(false);
    }

    /**
     * In the debug layout, a timestamped line is appended to the console view and written through
     * ConsoleLog. In other layouts the line is buffered in consoleLog for later display.
     */
    void logToConsole(String log) {
        if (currentLayoutState == 2) {
            try {
                consoleText.append(ConsoleLog.timeStamp() + ": " + log + "\n");
                ConsoleLog.write(log);
                // post defers the scroll until the appended text is laid out, so the last line
                // stays visible.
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

    /**
     * Decodes a siren config reply. Level, anti-jamming and input type are taken only when
     * configPending is false, so a setting just changed is not overwritten by an older reading;
     * the other fields always update. It ends by refreshing the panels and sending any queued
     * command.
     */
    void parseSirenConfig(byte [] sensorData) {
        lastSirenPollTime = System.currentTimeMillis();
        if (!configPending) {
            level = sensorData[2] & 0xf;
            boolean antiJamming = (sensorData[2] & 0x10) > 0;
            antiJammingEnabled = antiJamming;
            limitSwitchInputType = sensorData[3];
        }
        sirenLimitState = sensorData[4];
        int voltage = sensorData[5] & 0xff;
        int voltage2 = sensorData[6] & 0xff;
        // Voltage is in little-endian millivolts: bytes 0x38, 0x31 give 0x3138 = 12600, shown as
        // 12.6V.
        sirenVoltage = ((voltage2 << 8) + voltage);
        // Chip temperature is a 32-bit little-endian value in sixteenths of a degree: 0x90, 0x01,
        // 0, 0 gives 400, shown as 25.0°C.
        sirenChipTemperature = (sensorData[7] & 0xff) + ((sensorData[8] & 0xff) << 8) + ((sensorData[9] & 0xff) << 16) + ((sensorData[10] & 0xff) << 24);
        jokerCommand = (sensorData[11] & 0xff) + ((sensorData[12] & 0xff) << 8);
        sirenCommandCount = sensorData[13] & 0xff;

        // A zero in either ID byte leaves the ID empty.
        sirenDeviceId = (sensorData[14] != 0 && sensorData[15] != 0) ? String.format("%02X%02X", (sensorData[14] & 0xff), (sensorData[15] & 0xff)) : "";

        try {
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
        AlertDialog alert = builder.show();
        alert.setCanceledOnTouchOutside(false);
    }

    /**
     * Handles status packets that start with 0x55. For an S4 sensor one packet carries everything.
     * For other peers, a type 0x00 packet stores version, ID and battery, and a type 0xFF packet
     * adds the central ID and shows the dialog. The 0x00 packet is therefore expected first, and
     * fields never filled print as null.
     */
    void parsePeripheralStatusData(byte[] statusData) {
        DebugLog.logInfo(logTag, "JokerControlActivity parsePeripheralStatusData()");
        if (statusData != null) {
            try {
                if (statusData.length > 0 && statusData[0] == 0x55) {
                    // sensor S4
                    if (BluetoothLeService.connectedPeerKind == 6) {
                        hideLoadingOverlay();
                        String id = "";
                        for (int counter = 0; counter < 8; counter++) {
                            id = id.concat(String.format("%02X ", statusData[counter + 4]));
                        }
                        deviceIdText = id;

                        // The version comes from bytes 2 and 3: high nibble of byte 2, low nibble
                        // of byte 2, then low nibble of byte 3. 0x21, 0x05 gives "2.1.5".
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

                        // A bond counts only when both byte 12 and byte 13 are non-zero.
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
                        // commandPending, set by handleConfirmResponse, suppresses this dialog
                        // once; it is cleared in every case.
                        if (!commandPending) {
                            showMessageDialog(msg);
                        }
                        commandPending = false;
                    } else {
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
                                // Battery is in big-endian millivolts: 0x0B, 0xB8 gives 3000,
                                // shown as "3.00 V", with the locale deciding the separator. Byte
                                // 14 is the percentage.
                                int batt = (statusData[12] & 0xff);
                                batt = batt << 8;
                                int mV = statusData[13] & 0xff;
                                mV = batt + mV;
                                batteryVoltage = mV + "mV";
                                float volts = mV / 1000F;
                                batteryVoltage = String.format("%.2f V", volts);
                                batteryLevel = (statusData[14] & 0xff) + "%";
                                // Returns before configPending is cleared; only the 0xFF packet
                                // and the S4 path clear it.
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
                                    // Sirens and S4 sensors get the shorter message without
                                    // battery lines.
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
        // Same pause-while-open scheme as the sensor alerts, but yes gives only 2 ticks without
        // polling. handleConfirmResponse also clears awaitingConfirm on confirmations 17 to 20 and
        // 22.
        awaitingConfirm = true;
        sirenBTUnpairTimeoutCnt = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(JokerControlActivity.this);
        String msg = getResources().getString(R.string.STR_SIREN_UNBOND_CONFIRM);
        builder.setTitle("");
        builder.setMessage(msg);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sirenBTUnpairTimeoutCnt = 2;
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
        AlertDialog alert = builder.show();
        alert.setCanceledOnTouchOutside(false);
    }

    /**
     * Runs on a long press of a delete icon: it vibrates, then asks before sending the unpair
     * command for this index.
     */
    void deletePairedDevice(int deviceIndex) {
        DebugLog.logInfo(logTag, "JokerControlActivity onClickLong_BLEDeletePairedDevice() position:" + deviceIndex);
        try {
            Common.vibrateCommand(instance);
            showUnpairDeviceAlert(deviceIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on every 200 ms tick. It sends a trigger-start request at most about once a second
     * while BlePeripheral is ready, and clears readBusy after more than 10 busy ticks, about 2 s.
     */
    void readSirenDataTask() {
        try {
            if (BlePeripheral.isReady()) {
                long currentTime = System.currentTimeMillis();
                currentTime = currentTime + 500;
                // at most one read request per second
                if (currentTime - lastReadTime > 1000) {
                    // Both the compared time and the stored time include the extra 500 ms, so the
                    // offset cancels. After a send at 10,000 ms (stored as 10,500), the next send
                    // needs now + 500 − 10,500 > 1000, that is, now > 11,000.
                    lastReadTime = currentTime;
                    lastCommandTime2 = System.currentTimeMillis();
                    sendCommandTriggerStart();
                }
            }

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

    /**
     * Reads the title through instance, so it throws, and the exception is caught, when no
     * activity is registered.
     */
    void showAppTitle() {
        try {
            String appTitle = JokerControlActivity.instance.getResources().getString(R.string.STR_JOKER_CONTROL_APP_NAME);
            titleText.setText(appTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    static String peerDescription;

    static int currentScanWaits;

    static int pairingTriesCount;

    // Last UI heartbeat
    long lastUiRefreshTime;

    long lastSensorE7PollTime;
    long lastSensorS4PollTime;

    int commandRetryCount;

    int commandTimeoutTicks;

    boolean sirenDataPolled;

    /**
     * Bound to the disconnect button. A siren gets ackSequence through the in-flight queue and
     * stays connected. Any other named peer gets it sent directly and is disconnected right after.
     * If BlePeripheral is ready, its link is then stopped and dropped.
     */
    void sendPendingCommand()
    {
        try {
            if (bluetoothService!=null && bluetoothService.isConnectedWithName()) {
                // scanRestartRequested is set on the service before the command, for every named
                // peer.
                bluetoothService.scanRestartRequested = true;
                if (BluetoothLeService.connectedPeerKind == 4) {
                    showPleaseWait();
                    if (commandInFlight) {
                        pendingData = ackSequence;
                    } else {
                        commandInFlight = true;
                        bluetoothService.sendCommandToPeripheral(ackSequence);
                    }
                }
                else {
                    bluetoothService.sendCommandToPeripheral(ackSequence);
                    if (bluetoothService.isConnectedWithName()) {
                        bluetoothService.disconnectAllDevices();
                    }
                }
            }
            if (BlePeripheral.isReady()) {
                BlePeripheral.sendPersistConnStop(this);
                BlePeripheral.disconnectFromCentral();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    String pendingText = null;

    /**
     * Runs once a second while an E7 sensor is the named peer. During an unpair it only counts
     * down. Otherwise it requests the config; if a command is still in flight, it counts the skip
     * and clears commandInFlight on the second one.
     */
    void pollSensorE7Data() {
        try {
            if (bluetoothService.isConnectedWithName() && BluetoothLeService.connectedPeerKind == 5) {
                long now = System.currentTimeMillis();
                if (now - lastSensorE7PollTime > 1000) {
                    lastSensorE7PollTime = now;
                    if (sensorE7UnpairInProgress) {
                        if (sensorE7UnpairTimeoutCnt > 0) {
                            sensorE7UnpairTimeoutCnt--;
                            if (sensorE7UnpairTimeoutCnt == 0) {
                                DebugLog.logDebug(logTag, "JokerControlActivity readSensorE7DataTask() sensorE7UnpairInProgressTimeoutCnt timeout...");
                                sensorE7UnpairInProgress = false;
                            }
                        }
                        return;
                    }
                    if (!commandInFlight) {
                        sendCommandGetPeerConfig();
                        commandRetryCount = 0;
                    } else {
                        DebugLog.logDebug(logTag, "readSirenDataTask() readSensorE7DataTask CANCELED - isSendingCommand is TRUE ... ");
                        // A request goes out at 0 s. It is still in flight at 1 s (count 1) and at
                        // 2 s (count 2, flag cleared), so a new request goes out at 3 s.
                        commandRetryCount++;
                        if (commandRetryCount >= 2) {
                            commandInFlight = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug(logTag, "JokerControlActivity readSensorE7DataTask() Exception: " + e);
        }
    }

    LinearLayout  controlLayout;

    CheckBox debugCommunicationCheck;

    EditText addressEdit;


    /**
     * Rebuilds pairedDevices from deviceNames on the calling thread, then notifies the adapter and
     * resizes the list on the UI thread.
     */
    void refreshDeviceList()
    {
        pairedDevices.clear();
        if (deviceNames.size() > 0) {
            for (String name : deviceNames) {
                PairedDevice pd = new PairedDevice();
                pd.address = name;
                pairedDevices.add(pd);
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pairedAdapter != null) {
                    pairedAdapter.notifyDataSetChanged();
                    setListHeightToContent(modulePairedDevicesList);
                }
            }
        });
    }
    /**
     * Countdowns for the unpair waits, in one-second poll steps; the InProgress flags pause the E7
     * and S4 config polls.
     */
    int sirenBTUnpairTimeoutCnt = 0;

    boolean sensorE7UnpairInProgress = false;
    int sensorE7UnpairTimeoutCnt = 0;

    boolean sensorS4UnpairInProgress = false;
    int sensorS4UnpairTimeoutCnt = 0;

    boolean pleaseWaitActive = false;

    boolean extraLayoutVisible = false;

    /**
     * Sends debugCommand directly, outside the in-flight queue.
     */
    void sendDebugCommand() {
        DebugLog.logDebug(logTag, "JokerControlActivity onClick_command_Debug()");
        if (!bluetoothService.isConnectedWithName()) {
            Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
            return;
        }
        showPleaseWait();
        bluetoothService.sendCommandToPeripheral(debugCommand);
    }

    final byte[] auxCommand = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 0, 2 };

    final byte[] configCommand = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 0, 4 };
    //----------------------------

    void requestCentralConfig(){
        // Sends configCommand directly, outside the in-flight queue; the debug menu's
        // accelerometer-sequence button calls it.
        if (!bluetoothService.isConnectedWithName()) {
            Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
            return;
        }
        showPleaseWait();
        bluetoothService.sendCommandToPeripheral(configCommand);
    }

    /**
     * Siren version of the poll: once a second while a siren is the named peer, with the unpair
     * countdown and the two-skip retry rule. It also times out commandPending after more than 10
     * calls, about 2.2 s, whatever the peer.
     */
    void pollSirenBtData()
    {
        try {
            if (bluetoothService.isConnectedWithName() && BluetoothLeService.connectedPeerKind == 4) {
                long nowTime = System.currentTimeMillis();
                // 1 s
                if (nowTime - lastSirenPollTime > 1000) {
                    lastSirenPollTime = nowTime;
                    if (awaitingConfirm) {
                        if (sirenBTUnpairTimeoutCnt > 0) {
                            sirenBTUnpairTimeoutCnt--;
                            if (sirenBTUnpairTimeoutCnt == 0) {
                                DebugLog.logDebug(logTag, "JokerControlActivity readSirenBTDataTask() sirenBTUnpairInProgressTimeoutCnt timeout...");
                                awaitingConfirm = false;
                            }
                        }
                        return;
                    }
                    if (!commandInFlight) {
                        sendCommandGetPeerConfig();
                        commandRetryCount = 0;
                    } else {
                        DebugLog.logDebug(logTag, "JokerControlActivity readSirenDataTask() sendCommandGetPeerConfig CANCELED - isSendingCommandGetPeerConfig is TRUE ... ");
                        commandRetryCount++;
                        if (commandRetryCount >= 2) {
                            commandInFlight = false;
                        }
                    }
                }
                // Set on every tick while a siren is connected, not only when a request goes out.
                sirenDataPolled = true;
            }
            if (!bluetoothService.isConnectedWithName()) {
                int peerKind = BluetoothLeService.connectedPeerKind;
            }
            if (commandPending) {
                commandTimeoutTicks++;
                if (commandTimeoutTicks > 10) {
                    commandPending = false;
                }
            } else {
                commandTimeoutTicks = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug(logTag, "JokerControlActivity readSirenDataTask() Exception: " + e);
        }
    }

    int requestCounter = 0;

    /**
     * Keeps the S4 unpair countdown and the two-skip rule for commandInFlight, but sends no config
     * request itself.
     */
    void pollSensorS4Data()
    {
        try
        {
            if (bluetoothService.isConnectedWithName() && BluetoothLeService.connectedPeerKind == 6) {
                long nowTime = System.currentTimeMillis();
                if ((nowTime-lastSensorS4PollTime) > 1000) {
                    lastSensorS4PollTime = nowTime;
                    if (sensorS4UnpairInProgress) {
                        if (sensorS4UnpairTimeoutCnt > 0) {
                            sensorS4UnpairTimeoutCnt--;
                            if (sensorS4UnpairTimeoutCnt == 0) {
                                DebugLog.logDebug(logTag, "JokerControlActivity readSensorS4DataTask() sensorS4UnpairInProgressTimeoutCnt timeout...");
                                sensorS4UnpairInProgress = false;
                            }
                        }
                        return;
                    }
                    if (!commandInFlight) {
                        commandRetryCount = 0;
                    } else {
                        DebugLog.logDebug(logTag, "readSirenDataTask() readSensorE7DataTask CANCELED - isSendingCommand is TRUE ... ");
                        commandRetryCount++;
                        if (commandRetryCount >= 2) {
                            commandInFlight = false;
                        }
                    }
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            DebugLog.logDebug(logTag, "JokerControlActivity readSensorS4DataTask() Exception: " + e);
        }
    }

    /**
     * Asks first with a fixed text, then sends bondCounterResetCommand directly. A toast appears
     * instead when the service is not connected.
     */
    void confirmResetBondCounter()
    {
        if (bluetoothService.isConnectedWithName())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("");
            builder.setMessage("Skasowanie licznika bondSuccessCounter spowoduje ustawienie jokera w stan bondowania po każdym włożeniu baterii (jak bezpośrednio po produkcji).\n"+
                    "Po skasowaniu licznika, aby ponownie tą aplikacją sterować jokerem, wymagane będzie jedno poprawne sparowanie jokera.\n"+
                    "\nCzy skasować licznik?");
            builder.setIcon(android.R.drawable.ic_dialog_info);

            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Yes
                    showPleaseWait();
                    bluetoothService.sendCommandToPeripheral(bondCounterResetCommand);

                }

            });

            builder.setNegativeButton(android.R.string.cancel, null);
            AlertDialog dialog = builder.show();
            dialog.setCanceledOnTouchOutside(false);

        }
        else
        {
            Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
        }
    }

    //----------------------------
    void onIdle() {
    }

    /**
     * Enables the disconnect button when either link is up, and the pair and off buttons only for
     * the service link. All three get white text when either link is up and grey otherwise.
     */
    void updateButtonsEnabled() {
        try {
            boolean connectedAny = (bluetoothService != null && bluetoothService.isConnectedWithName()) || BlePeripheral.isReady();
            int color = connectedAny ? Color.WHITE : 0xFF808080;
            if (disconnectButton != null) {
                disconnectButton.setEnabled((bluetoothService != null && bluetoothService.isConnectedWithName()) || BlePeripheral.isReady());
                disconnectButton.setTextColor(color);
            }
            if (blePairButton != null) {
                blePairButton.setEnabled(bluetoothService != null && bluetoothService.isConnectedWithName());
                blePairButton.setTextColor(color);
            }
            if (bleJokerOffButton != null) {
                bleJokerOffButton.setEnabled(bluetoothService != null && bluetoothService.isConnectedWithName());
                bleJokerOffButton.setTextColor(color);
            }
            updateUiForPeerKind();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the Timer's thread every 200 ms and posts all its work to the UI thread, so views
     * are touched only there. In layout 1 each tick hides an RSSI line older than 5 s, updates the
     * buttons, runs the per-peer polls unless the connected flag is set, and checks the 10 s
     * connect timeout. It then runs BlePeripheral.backgroundTask, times out the overlay and, once
     * a second, refreshes the device list and connection text.
     */
    class PollTimerTask extends TimerTask {

        @Override
        public void run() {

            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            long gt = System.currentTimeMillis();
                            if (currentLayoutState == 1) {
                                if ((gt-rssiShownTime) >= 5000) {
                                    vibrocommandInfo.setText("");
                                    vibrocommandInfo.setVisibility(View.INVISIBLE);
                                }
                                updateButtonsEnabled();
                                if (!connected) {
                                    pollSirenBtData();
                                    readSirenDataTask();
                                    pollSensorE7Data();
                                    pollSensorS4Data();
                                }
                                if (cachedConnected) {
                                    if (connectStartMs != 0 && (gt - connectStartMs) > 10000) {
                                        connectStartMs = 0;
                                        DebugLog.logDebug(JokerControlActivity.logTag, "JokerControlActivity call hidePleaseWait() - CONNECT_TO_CENTRAL_TIMEOUT_MS");
                                        hideLoadingOverlay();
                                        showCentralTimeoutDialog();
                                    }
                                }
                            }
                            boolean pollSuccess = Common.accelFlag;
                            // BlePeripheral.backgroundTask runs on every tick, except when the
                            // connected flag is set and no connect has been requested.
                            if (connected) {
                                if (cachedConnected) {
                                    BlePeripheral.backgroundTask(JokerControlActivity.instance);
                                }
                            } else {
                                BlePeripheral.backgroundTask(JokerControlActivity.instance);
                            }
                            // The overlay timeout is 12 s with the connected flag and 7 s
                            // otherwise, measured from showPleaseWait.
                            if (connected) {
                                if (pleaseWaitLayout != null && pleaseWaitLayout.getVisibility() == View.VISIBLE && (gt - pleaseWaitShownTime) > 12000) {
                                    DebugLog.logDebug(logTag, "JokerControlActivity call hidePleaseWait() - timeout 12000");
                                    hideLoadingOverlay();
                                    pleaseWaitActive = false;
                                }
                            } else {
                                if (pleaseWaitLayout != null && pleaseWaitLayout.getVisibility() == View.VISIBLE && (gt - pleaseWaitShownTime) > 7000) {
                                    DebugLog.logDebug(logTag, "JokerControlActivity call hidePleaseWait() - timeout 7000");
                                    hideLoadingOverlay();
                                    pleaseWaitActive = false;
                                }
                            }
                            // UI heartbeat
                            if ((gt-lastUiRefreshTime) > 1000) {
                                // At most once a second; this also paces the 8 s pruning of
                                // visible devices.
                                updateVisibleBLEDevicesUI();
                                lastUiRefreshTime = gt;

                                updateConnectedDeviceInfo();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the green connection text from two parts. The service part is two lines, added only
     * when the connected flag is off and the peer's name is known; the BlePeripheral part is also
     * two lines. For example, a siren plus a module give four lines. With neither, a single red
     * line shows the disconnected text.
     */
    void updateConnectedDeviceInfo() {
        try {
            connectedInfoLayout.setVisibility(View.VISIBLE);
            String info = null;
            int lines = 0;
            boolean connJoker = bluetoothService != null && bluetoothService.isConnectedWithName() && !connected;
            if (connJoker) {
                switch (BluetoothLeService.connectedPeerKind) {
                case 2:
                    if (bluetoothService.deviceName != null) {
                        info = getString(R.string.STR_JOKER_CONNECTED) + "\n '" + bluetoothService.deviceName + "'";
                        lines = 2;
                    } else {
                        connJoker = false;
                    }
                    break;
                case 4:
                    if (bluetoothService.deviceName != null) {
                        info = getString(R.string.STR_SIREN_CONNECTED) + "\n'" + bluetoothService.deviceName + "'";
                        lines = 2;
                    } else {
                        connJoker = false;
                    }
                    break;
                default:
                    if (bluetoothService.deviceName != null) {
                        info = getString(R.string.STR_CONNECTED) + "\n '" + bluetoothService.deviceName + "'";
                        lines = 2;
                    } else {
                        connJoker = false;
                    }
                    break;
                }
            }
            if (BlePeripheral.isReady() && BlePeripheral.remoteName != null) {
                if (info != null) {
                    info = info + "\n";
                }
                if (info == null) {
                    info = "";
                }
                info = info + getString(R.string.STR_MODULEBT_CONNECTED) + "\n'" + BlePeripheral.remoteName + "'";
                lines += 2;
                connJoker = true;
            }
            if (!connJoker || info == null) {
                connectedJokerInfoText.setLines(1);
                connectedJokerInfoText.setTextColor(Color.RED);
                info = getString(R.string.STR_DISCONNECTED);
            } else {
                connectedJokerInfoText.setLines(lines);
                connectedJokerInfoText.setTextColor(Color.GREEN);
            }
            connectedJokerInfoText.setText(info);
            updateUiForPeerKind();
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug(logTag, "JokerControlActivity updateConnectedDeviceInfo() Exception: " + e);
        }
    }

    /**
     * Shows the panel for the service's peer kind: 2 the jokerBT panel, 4 siren, 5 sensor E7, 6
     * sensor S4, each with its DFU button visible only in debug mode. Other kinds hide the panels
     * and the info button. Without a named peer the panels are hidden, unless the connected flag
     * is on, and the info button follows BlePeripheral.
     */
    void updateUiForPeerKind() {
        try {
            if (bluetoothService != null && bluetoothService.isConnectedWithName()) {
                int peerKind = BluetoothLeService.connectedPeerKind;
                if (peerKind == 2) {
                    jokerBTLayout.setVisibility(View.VISIBLE);
                    sirenBTLayout.setVisibility(View.GONE);
                    sensorE7Layout.setVisibility(View.GONE);
                    infoButton.setVisibility(View.VISIBLE);
                    sensorS4Layout.setVisibility(View.GONE);
                    bleDfuButton.setVisibility(debugMode ? View.VISIBLE : View.GONE);
                } else if (peerKind == 4) {
                    jokerBTLayout.setVisibility(View.GONE);
                    sirenBTLayout.setVisibility(View.VISIBLE);
                    sensorE7Layout.setVisibility(View.GONE);
                    infoButton.setVisibility(View.VISIBLE);
                    sensorS4Layout.setVisibility(View.GONE);
                    sirenDfuButton.setVisibility(debugMode ? View.VISIBLE : View.GONE);
                    beepVolumeText.setText("" + level);
                    updateUISirenBT();
                } else if (peerKind == 5) {
                    jokerBTLayout.setVisibility(View.GONE);
                    sirenBTLayout.setVisibility(View.GONE);
                    sensorE7Layout.setVisibility(View.VISIBLE);
                    sensorS4Layout.setVisibility(View.GONE);
                    infoButton.setVisibility(View.VISIBLE);
                    clearButton.setVisibility(debugMode ? View.VISIBLE : View.GONE);
                    updateUISensorE72();
                } else if (peerKind == 6) {
                    jokerBTLayout.setVisibility(View.GONE);
                    sirenBTLayout.setVisibility(View.GONE);
                    sensorE7Layout.setVisibility(View.GONE);
                    sensorS4Layout.setVisibility(View.VISIBLE);
                    infoButton.setVisibility(View.VISIBLE);
                    sensorS4DfuButton.setVisibility(debugMode ? View.VISIBLE : View.GONE);
                    updateUISensorS4();
                } else {
                    jokerBTLayout.setVisibility(View.GONE);
                    sirenBTLayout.setVisibility(View.GONE);
                    sensorE7Layout.setVisibility(View.GONE);
                    infoButton.setVisibility(View.INVISIBLE);
                    bleDfuButton.setVisibility(View.INVISIBLE);
                }
            } else {
                if (!connected) {
                    jokerBTLayout.setVisibility(View.GONE);
                    sirenBTLayout.setVisibility(View.GONE);
                    sensorE7Layout.setVisibility(View.GONE);
                    sensorS4Layout.setVisibility(View.GONE);
                }
                peerDescription = "";
                infoButton.setVisibility(BlePeripheral.isReady() ? View.VISIBLE : View.INVISIBLE);
            }
            if (bluetoothService != null) {
                // Both checks run on purpose (non-short-circuit)
                boolean anyConnected = (bluetoothService != null && bluetoothService.isConnectedWithName()) | BlePeripheral.isReady();
                disconnectLayout.setVisibility(anyConnected ? View.VISIBLE : View.GONE);
            } else {
                disconnectLayout.setVisibility(View.GONE);
            }
            // The module panel depends only on the BlePeripheral link.
            moduleBTLayout.setVisibility(BlePeripheral.isReady() ? View.VISIBLE : View.GONE);
            if (!connected) {
                bottomLayout.setVisibility(extraLayoutVisible ? View.VISIBLE : View.GONE);
            }
            debugCompatibilityInfo.setVisibility(compatibilityLess139 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logError(logTag, "JokerControlActivity updateUIDueToConnectedPeerKind() Exception: " + e);
        }
    }

    /**
     * Adapter for the visible-devices list. It keeps the same list it hands to ArrayAdapter, so
     * changes to that list appear after notifyDataSetChanged.
     */
    class DeviceAdapter extends ArrayAdapter<DeviceEntry> {

        private List<DeviceEntry> items;
        LayoutInflater inflater;

        public DeviceAdapter(Context context, int viewID, List<DeviceEntry> items) {
            super(context, viewID, items);
            inflater = LayoutInflater.from(getContext());
            this.items = items;
        }

        public DeviceEntry getItem(int i) {
            return items.get(i);
        }

        public View getView(int position, View view, ViewGroup viewGroupParent) {
            // Reuses the recycled row when one is given and inflates only when view is null.
            if (view == null) view = inflater.inflate(R.layout.paired_visible_ble_device_list_item, null);
            DeviceEntry i = getItem(position);
            if (i != null) {
                TextView timestamp = (TextView)view.findViewById(R.id.textView_visible_ble_device_time);
                TextView devName = (TextView)view.findViewById(R.id.textView_visible_ble_device_name);
                TextView devAddr = (TextView)view.findViewById(R.id.textView_visible_ble_device_id);

                // Each row shows its 1-based position and sighting time, the name from
                // getJokerName, and the masked ID.
                timestamp.setText(""+(position+1)+". "+i.name);
                devName.setText(getJokerName(i.rssi, i.flags));
                devAddr.setText(maskDeviceId(i.address));
            }
            return view;
        }

    }


    /**
     * Adapter for bonded device names. Each row's icon is fully opaque for the beep device and
     * faded otherwise. Tapping the icon toggles the beep choice, tapping delete shows a hint, and
     * a long press on delete starts removal.
     */
    class PairedAdapter extends ArrayAdapter<PairedDevice> {

        private List<PairedDevice> items;
        LayoutInflater inflater;

        public PairedAdapter(Context context, int viewID, List<PairedDevice> items) {
            super(context, viewID, items);
            inflater = LayoutInflater.from(getContext());
            this.items = items;
        }

        public PairedDevice getItem(int i) {
            return items.get(i);
        }

        public View getView(final int position, View view, ViewGroup viewGroupParent) {
            if (view == null) view = inflater.inflate(R.layout.paired_ble_devices_list_item, null);
            final PairedDevice i = getItem(position);
            if (i != null) {
                TextView devName = (TextView)view.findViewById(R.id.textView_paired_ble_device_name);
                ImageView devDel = (ImageView)view.findViewById(R.id.imageView_paired_ble_device_delete);
                ImageView devBeep = (ImageView)view.findViewById(R.id.imageView_paired_ble_device_icon);
                final String deviceId = i.address;
                // With beepIndex 1, row 1 is opaque and the other rows are at 0.3; with 7, every
                // row is faded.
                devBeep.setAlpha(beepIndex == position ? 1.0f : 0.3f);
                devBeep.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSirenBeepToggled(position, deviceId);
                    }
                });

                devDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickDeletePairedDevice(position);
                    }
                });
                devDel.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        deletePairedDevice(position);
                        // Returning false leaves the long press unconsumed, so the click listener
                        // can also run and show the hint toast after the dialog opens.
                        return false;
                    }
                });
                if (devName != null){
                    devName.setText(i.address);
                }
            }
            return view;
        }

    }
}
