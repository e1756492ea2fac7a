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

public class JokerControlActivity extends Activity {
	public static JokerControlActivity instance = null;

    public static boolean compatibilityLess139 = false;

	public static String logTag = "TytanBT-BTC";
	private BluetoothAdapter bluetoothAdapter;
	int centralKindIndex = 0;

	TextView titleText;
	TextView consoleText;
    ScrollView consoleScroll;
	LinearLayout disconnectLayout;
	FrameLayout contentFrame;
	TextView debugCompatibilityInfo;
	TextView vibrocommandInfo;

    int switchIndex = 0;

	boolean outputOn = false;

	static final byte[] infoRequest = {1,2,3,4,5,6,7,8,9,9};

	LinearLayout bottomLayout;
	FrameLayout pleaseWaitLayout;
	RelativeLayout connectedInfoLayout;
	Button connectButton;

	/**
	 * Every command is ten bytes. Only the first byte and the last two bytes differ between
	 * commands. The arrays are final but their contents are mutable, so changing a byte changes
	 * that command for every sender.
	 */
	static final byte[] command0910 = {1,2,3,4,5,6,7,8,9,10};
	static final byte[] debugCommand = {1,2,3,4,5,6,7,8,0,0};
	static final byte[] command0001 = {1,2,3,4,5,6,7,8,0,1};
	static final byte[] command0009 = {1,2,3,4,5,6,7,8,0,9};
	static final byte[] outputTestCommand = {112,2,3,4,5,6,7,8,0,9};
	static final byte[] polarizeCommand = {113,2,3,4,5,6,7,8,0,9};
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
	TextView debugT1Value;
	TextView debugT2Value;
	TextView debugNValue;
	ImageView dataIndicator;
	TextView hintText;
	TextView ocOutputOnText;
	TextView ocOutputOffLabel;
	LinearLayout dfuLayout;
	ListView visibleDevicesList;
	ListView pairedDevicesList;
	LinearLayout bondPanel;
	RadioButton hornNoMinusRadio;
	RadioButton hornNoPlusRadio;
	RadioButton modeThoughtlessRadio;
	RadioButton modeSmartRadio;
	TextView beepNameText;
	Button deleteButton;
	Button beepIndexButton;
	TextView firmwareText;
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
	Button infoButton;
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
	TextView sensorS4StatusText;
	LinearLayout commandLayout;
	LinearLayout sensorLayout;
	LinearLayout sensorE7Layout;
	ImageView hornIcon;
	TextView moduleBTPowerVoltageValue;
	TextView moduleBTTriggerVoltageValue;

	RelativeLayout ocOutputTestLayout;
	long lastCommandTime;
	long lastReadTime;

	// Layout for SirenBT
	static boolean antiJammingEnabled = false;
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
	/**
	 * These use the same ten-byte layout but are per-instance rather than static.
	 */
	final byte[] bondCommand = {1,2,3,4,5,6,7,8,9,2};
	final byte[] bondResetCommand = {1,2,3,4,5,6,7,8,9,3};
	final byte[] pairCommand = {1,2,3,4,5,6,7,8,9,4};
	final byte[] dfuCommand = {81,2,3,4,5,6,7,8,9,8};
	final byte[] infoCommand = {82,2,3,4,5,6,7,8,9,8};
	final byte[] sirenCommand = {84,2,3,4,5,6,7,8,9,8};
	final byte[] savePeerCommand = {96,2,3,4,5,6,7,8,9,8};
	final byte[] ackSequence = {1,2,3,4,5,6,7,8,9,8};

	final byte[] command0002 = {1,2,3,4,5,6,7,8,0,2};
	final byte[] bondCounterResetCommand = {1,2,3,4,5,6,7,8,0,3};
	final byte[] configPacket = {1,2,3,4,5,6,7,8,0,4};

	public static boolean connected = false;

	static boolean sessionFlag;
	static boolean stateFlag;
	static boolean commandPending;
	static byte[] lastReceivedData;

	static int sensorE7BondedCount;
	static String sensorE7DeviceId;
	static int sensorS4BondedCount;
	static String sensorS4DeviceId;

	static int level = 1;

	static Vibrator vibrator = null;

    static long connectStartMs = 0;

    long lastBackPressTime = 0;

    Vector<String> deviceNames = new Vector<>();

    class PairedDevice
    {
        String address;
    }

    ArrayList<PairedDevice> pairedDevices = new ArrayList<>();
    PairedDevicesAdapter pairedDevicesAdapter;

    class DeviceEntry
    {
        long timestamp;
        String name;
        String address;
        int rssi;
        int flags;
        public DeviceEntry(String name, long timestamp, String address, int rssi, int flags) { this.timestamp = timestamp; this.name = name; this.address = address; this.rssi = rssi; this.flags = flags; }
    }

    Vector<DeviceEntry> deviceList = new Vector<>();
    ArrayList<DeviceEntry> deviceListCopy = new ArrayList<>();
    VisibleDevicesAdapter visibleDevicesAdapter;

	int powerVoltage = 0;

	int triggerVoltage = 0;

	int hornState = 0;

    int modeState = 0;
    int beepIndex = 7;

    int debugT1Ms = 0;
	int debugT2Ms = 0;
	int debugNCount = 0;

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

	byte[] lastDebugData = null;

	static boolean debugModeEnabled = false;
    static boolean debugDataPending = false;

	static int currentLayoutState = 1;

	// Logging is disabled.
	private void logMessage(String message) {
    }

    /**
     * Broadcasts whose action is not in this list never reach gattReceiver, so the strings must
     * match exactly what the service sends.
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
    Timer pollTimer = null;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onBindingDied(ComponentName name) {
            DebugLog.logDebug(logTag, " - - - JokerControlActivity ServiceConnection onBindingDied()");
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            DebugLog.logDebug(logTag, " - - - JokerControlActivity ServiceConnection onServiceConnected()");
            // The cast only works when the service is bound in the same process and returns
            // BluetoothLeService.LocalBinder.
            bluetoothService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!bluetoothService.initialize2()) {
                DebugLog.logDebug(logTag, "Unable to initialize BluetoothLeService");
                finish();
            }
            bluetoothService.scanLeDevice2(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            DebugLog.logDebug(logTag, " - - - JokerControlActivity ServiceConnection onServiceDisconnected()");
            // From here until the next onServiceConnected, bluetoothService is null.
            bluetoothService = null;
        }
    };

	int gattIndex = 0;

    long gattEventTime = 0;

    String gattText = "";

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
	 * The wait panel is shown only when a send is actually attempted; otherwise the user gets a
	 * toast and nothing is sent.
	 */
	void sendCommand0002() {
		if (bluetoothService.isConnectedWithName()) {
			showPleaseWait2();
			bluetoothService.sendCommandToPeripheral2(command0002);
		} else
		{
			Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows the filtering title, and while connecting it also appends characters 8 to 15 of
	 * filteringString as four two-character groups. For example, "0011223344556677" gives "... XX
	 * XX XX XX 44 55 66 77". Strings shorter than 16 characters, or null, show the bare title. Any
	 * exception is swallowed, so calling this before the views are bound does nothing visible.
	 */
	void refreshFilteringInfo2()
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
	 * Posts to the UI thread, so it may be called from any thread. Each call re-reads the current
	 * field values.
	 */
	void updateUIModuleBT() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// powerVoltage and triggerVoltage are in tenths of a volt, so 123 shows as
					// "12.3V".
					float flPowerVoltage = powerVoltage / 10.0f;
					String strPowerVoltage = String.format("%.1fV", flPowerVoltage);
					moduleBTPowerVoltageValue.setText(strPowerVoltage);
					hornIcon.setImageResource(centralKindIndex > 0 ? R.drawable.modulebt_limit_switch_on : R.drawable.modulebt_limit_switch_off);

					float flTriggerVoltage = triggerVoltage / 10.0f;
					String strTriggerVoltage = String.format("%.1fV", flTriggerVoltage);
					moduleBTTriggerVoltageValue.setText(strTriggerVoltage);

					// The paired-device hint is shown only when deviceNames is empty.
					if (deviceNames.size() > 0)
					{
						String str = "";
						for (int i = 0; i < deviceNames.size(); i++)
						{
							str += deviceNames.get(i) + "\n";
						}
					}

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

					// hornState 0 selects the NO- radio and any other value selects NO+. modeState
					// works the same way for the Thoughtless and Smart radios.
					hornNoMinusRadio.setChecked(!(hornState != 0));
					hornNoPlusRadio.setChecked(hornState != 0);
					modeThoughtlessRadio.setChecked(modeState == 0);
					modeSmartRadio.setChecked(modeState != 0);

                    // The T1, T2 and N texts are refreshed only in debug mode; otherwise they keep
                    // their last values.
                    if (debugMode) {
                        String strT1 = "T1: " + debugT1Ms + "ms";
                        String strT2 = "T2: " + debugT2Ms + "ms";
                        String strN = "N: " + debugNCount;
                        debugT1Value.setText(strT1);
                        debugT2Value.setText(strT2);
                        debugNValue.setText(strN);
                    }

					// Debug:
					bondPanel.setVisibility(debugMode ? View.VISIBLE : View.GONE);
                    // A null infoText clears the beep name instead of leaving the old text.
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
			showPleaseWait2();
			bluetoothService.sendCommandToPeripheral2(command0901);
		} else
		{
			Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
		}
	}

	void updateUISwitchState() {
		try {
			// Unlike the other UI updaters, this touches views directly, so it must be called on
			// the UI thread.
			ocOutputButton.setImageResource(outputOn ? R.drawable.switch_on : R.drawable.switch_off);
			ocOutputOnText.setVisibility(outputOn ? View.VISIBLE : View.INVISIBLE);
			ocOutputOffLabel.setVisibility(outputOn ? View.INVISIBLE : View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A bonded count above zero means paired. The device id, when present, is shown after "...."
	 * as a suffix.
	 */
	void updateUISensorE72() {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				try {
					firmwareText.setVisibility(View.VISIBLE);
					String str = "";
					if (sensorE7BondedCount > 0) {
						str = getString(R.string.STR_SENSOR_E7_PAIRED);
						if ((sensorE7DeviceId != null) && (sensorE7DeviceId.length() > 0)) {
							str += ": ...." + sensorE7DeviceId;
						}
					} else {
						str = getString(R.string.STR_SENSOR_E7_NOT_PAIRED);
					}
					firmwareText.setText(str);
				} catch (Exception e) {
					e.printStackTrace();
					DebugLog.logDebug(logTag, "updateUISensorE7() Exception: " + e);
				}
			}
		});
	}

	void refreshSirenUI() {
		sendCommandDfu();
	}

	/**
	 * Cancels any previous timer first so only one poll loop runs at a time. A task already
	 * running is not interrupted by cancel. The new task first runs after 100 ms, then every 200
	 * ms with fixed delay, on the Timer's own thread rather than the UI thread.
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

	void updateUISensorS4() {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				try {
					sensorS4StatusText.setVisibility(View.VISIBLE);
					String str = "";
					if (sensorS4BondedCount > 0) {
						str = getString(R.string.STR_SENSOR_S4_PAIRED);
						if ((sensorS4DeviceId != null) && (sensorS4DeviceId.length() > 0)) {
							str += ": ...." + sensorS4DeviceId;
						}
					} else {
						str = getString(R.string.STR_SENSOR_S4_NOT_PAIRED);
					}
					sensorS4StatusText.setText(str);
				} catch (Exception e) {
					e.printStackTrace();
					DebugLog.logDebug(logTag, "updateUISensorE7() Exception: " + e);
				}
			}
		});
	}

	/**
	 * When the connected flag is set, only the module path is tried. Otherwise the pending command
	 * is cleared and the service's peripheral is preferred, with BlePeripheral as the fallback.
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
	 * This goes through BlePeripheral, not bluetoothService, so it depends on the module link and
	 * not on the Joker connection.
	 */
	void sendModuleBondResetCommand() {
		if (BlePeripheral.isReady()) {
			showPleaseWait2();
			BlePeripheral.sendBleCommand(this, bondResetCommand);
		} else {
			Toast.makeText(this, R.string.STR_MODULEBT_NOT_CONNECTED, Toast.LENGTH_SHORT).show();
		}
	}

	static int sirenCommandCount = 0;
	static String sirenDeviceId = "";
	static int limitSwitchInputType = 0;
	static int sirenLimitState = 0;
	static int sirenVoltage = 0;
	static int pairingStep = 0;
	static int jokerCommand = 0;

	/**
	 * Runs on the UI thread, so it may be called from the poll timer or a broadcast. Any exception
	 * is logged and the rest of the refresh is skipped.
	 */
	void updateUISirenBT2() {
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

					// RadioGroup.check takes a view id, so limitSwitchInputType must hold the id
					// of one of the group's radio buttons, or -1 to clear the selection.
					modeGroup.check(limitSwitchInputType);
					// UI: Limit state.
					sirenLimitSwitchStateValue.setImageResource(sirenLimitState > 0 ? R.drawable.sirenbt_limit_switch_on : R.drawable.sirenbt_limit_switch_off);

					// sirenVoltage is in millivolts, so 12600 shows as "12.6V". String.format uses
					// the default locale, so the decimal separator may be a comma.
					String strSirenPowerVoltage = String.format("%.1f", sirenVoltage / 1000.0f) + "V";
					sirenPowerVoltageValue.setText(strSirenPowerVoltage);

					// The value is in sixteenths of a degree, so 400 shows as "25.0°C".
					String str2 = String.format("%.1f", pairingStep / 16.0f) + "°C";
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
		PairedDevicesAdapter adapter = (PairedDevicesAdapter) listView.getAdapter();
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
		params.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1) + 15;
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
}
