package com.obtera.ds.jokercontrol;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.view.View;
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

import app.screens.DebugLog;
import com.obtera.ds.tytanbt.Common;
import com.obtera.ds.tytanbt.MainActivity;
import com.obtera.ds.tytanbt.R;

import java.util.ArrayList;

/**
 * Screen for the joker and its peers (module, siren, S4 and E7 sensors). When not connected,
 * showMainLayout rebuilds the whole view tree, so every view field below is reassigned on each
 * call.
 */
public class JokerControlActivity extends Activity {

	private BluetoothLeService bluetoothService;

	/**
	 * Static fields below (connected, level, limitSwitchInputType, antijammingEnabled,
	 * currentLayoutState) keep their values across layout rebuilds and new instances of this
	 * activity, and are used to restore the controls after setContentView.
	 */
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristics = new ArrayList<>();

	public static boolean connected;

	/**
	 * Plain holder for one entry of deviceList, which backs the visible device list adapter.
	 */
	class DeviceEntry {
		String name;
		long time;
		String address;
		int rssi;
		int deviceKind;

		public DeviceEntry(String name, long time, String address, int rssi, int deviceKind) {
			this.time = time;
			this.name = name;
			this.address = address;
			this.rssi = rssi;
			this.deviceKind = deviceKind;
		}
	}
	DeviceAdapter adapter;

	ArrayList<DeviceEntry> deviceList = new ArrayList<DeviceEntry>();

	static int currentLayoutState = 1;

	FrameLayout contentFrame;
	LinearLayout bottomLayout, debugLayout, sirenBTLayout, jokerBTLayout,
	sensorS4Layout, sensorE7Layout, sirenNtcTemperLayout;
	// сирены
	TextView sirenPairStatus, visibleJokersTitle, sirenChipTemperValue, sirenNtcTemperValue,
	sirenPowerVoltageValue;
	ListView bleDeviceList;

	CheckBox autoConnectCheck2;

	Button bleConnectButton, bleDfuButton, infoButton;
	Button refreshButton;
	Button moduleBTPairButton, sensorE7PairButton;
	Button moduleBTUnpairButton;
	Button moduleBTDfuButton;

	Button sirenOnButton, outputTestButton, deleteButton, debugT1SetButton, clearButton;
	Button button1, button2, debugNSetButton;
	Button beepIndexButton;
	Button sirenPairButton;

	static int level = 1;

	EditText debugT1Input, debugT2Input, debugNInput;
	TextView debugT2Value, debugNValue, counterText, beepNameText;

	TextView label4;

	RadioGroup modeGroup;

	static int limitSwitchInputType = 0;
	RadioButton limitSwitchNoMinusRadio;
	RadioButton limitSwitchNoPlusRadio;
	RadioButton defaultRadio;
	RadioButton limitSwitchNcPlusRadio;

	CheckBox antijammingCheck;

	static boolean antijammingEnabled = false;
	TextView titleText;
	RelativeLayout ocOutputTestLayout, connectedInfoLayout;
	ImageView ocOutputButton;
	Button sensorS4PairButton, sensorS4Button, sensorS4DfuButton;

	TextView hintText, connectedJokerInfoText, ocOutputOnText, ocOutputOffLabel, sensorE7PairStatus;
	LinearLayout disconnectLayout, dfuLayout, moduleBTLayout, moduleBTTriggerVoltageLayout;

	RadioButton hornNoMinusRadio;
	RadioButton hornNoPlusRadio;
	RadioButton modeSmartRadio, modeThoughtlessRadio;

	static int pairingStep;

	Button button;

	Button sendTestButton;

	static int jokerCommand;

	ImageView bleIcon, hornIcon, sirenLimitSwitchStateValue;

	TextView moduleBTPowerVoltageValue;
	TextView moduleBTTriggerVoltageValue;

	ListView deviceList2;
	PairedAdapter pairedAdapter;
	ArrayList<PairedDevice> pairedDevices = new ArrayList<PairedDevice>();

	Button disconnectButton, infoButton2, blePairButton, bleJokerOffButton;

	TextView batteryText;

	LinearLayout moduleBTDebugLayout;

	class PairedDevice {
		String address;
	}

	int counterW = 0;

	boolean flagB = false;

	FrameLayout pleaseWaitLayout;

	ImageView dataIndicator;

	ImageView connectedInfoButton;

	TextView consoleText;
	String consoleLog = "";

	TextView debugCompatibilityInfo, vibrocommandInfo;

	final byte[] commandE = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x01};

	static long lastCommandTime = 0;
	boolean bleDfuVisible = false;
	boolean debugMode = false;
	public static boolean compatibilityLess139 = false;
	public static String logTag = "TytanBT-BTC";

	final byte[] infoCommand = new byte[] {(byte) 0x52, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x08};
	final byte[] dfuCommand = new byte[] {(byte) 0x51, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x08};
	final byte[] sirenCommand = new byte[] {(byte) 0x54, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x08};
	final byte[] savePeerCommand = new byte[] {(byte) 0x60, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x08};
	final byte[] ackSequence = new byte[] {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x08};
	final byte[] commandN = new byte[] {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x02};
	final byte[] bondCounterResetCommand = new byte[] {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x03};

	final byte[] configPacketC = new byte[] {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x04};
	byte[] pendingData = null;
	String pendingAddress = null;
	boolean connecting = false;


	/**
	 * When connected, delegates to showModuleDetailsLayout. Otherwise it inflates joker_control,
	 * binds every view and listener, and restores state from the static fields. Any exception is
	 * caught and logged, which can leave the screen only partly bound.
	 */
	void showMainLayout() {
		DebugLog.logDebug(logTag, "JokerControlActivity showLayout_Main()");
		try {
			// Set before the branch, so the value is 1 on entry to showModuleDetailsLayout as
			// well.
			currentLayoutState = 1;
			if (JokerControlActivity.connected) {
				showModuleDetailsLayout();
			} else {
				// Saves the console text before setContentView discards the old view. On the first
				// call consoleText is still null and consoleLog keeps its current value.
				if (consoleText != null)
					consoleLog = consoleText.getText().toString();
				setContentView(R.layout.joker_control);

				disconnectLayout = (LinearLayout) findViewById(R.id.linearLayout_disconnect);
				disconnectLayout.setVisibility(View.VISIBLE);

				// фикс черной полосы вверху для телефонов с «челкой»
				contentFrame = (FrameLayout) findViewById(R.id.frameLayout_top_notch_fix);
				// Every view looked up below belongs to the layout inflated here. Fields from a
				// previous inflation are overwritten, not reused.
				contentFrame.setVisibility(Common.notchFix ? View.VISIBLE : View.GONE);


				connectedJokerInfoText = (TextView) findViewById(R.id.textView_connected_joker_info);


				connectedInfoLayout = (RelativeLayout) findViewById(R.id.relativeLayout_connected_info);
				connectedInfoButton = (ImageView) findViewById(R.id.imageView_connected_info);
				connectedInfoButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onConnectedInfoClick();
					}
				});

				debugCompatibilityInfo = (TextView) findViewById(R.id.textView_debug_compatibility_info);
				// Only this lookup is guarded on its own. A failure here must not stop binding the
				// rest of the screen.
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
						onTitleClick2();
					}
				});

				titleText.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						onTitleLongClick2();
						// Returning false leaves the long press unconsumed, so Android still
						// delivers the normal click on release and onTitleClick2 runs after
						// onTitleLongClick2.
						return false;
					}
				});


				jokerBTLayout = (LinearLayout) findViewById(R.id.linearLayout_jokerBT);

				sirenBTLayout = (LinearLayout) findViewById(R.id.linearLayout_sirenBT);
				debugLayout = (LinearLayout) findViewById(R.id.linearLayout_sirenBT_settings);
				bottomLayout = (LinearLayout) findViewById(R.id.linearLayout_sirenBT_status);
				// Status and settings panels start hidden on every rebuild, whatever they showed
				// before.
				bottomLayout.setVisibility(View.GONE);
				debugLayout.setVisibility(View.GONE);

				moduleBTLayout = (LinearLayout) findViewById(R.id.linearLayout_moduleBT);
				moduleBTDebugLayout = (LinearLayout) findViewById(R.id.linearLayout_moduleBT_debug);

				sensorE7Layout = (LinearLayout) findViewById(R.id.linearLayout_sensorE7);
				sensorE7PairButton = (Button) findViewById(R.id.button_sensorE7_pair);
				deleteButton = (Button) findViewById(R.id.button_sensorE7_unpair);
				clearButton = (Button) findViewById(R.id.button_sensorE7_dfu);
				sensorE7PairStatus = (TextView) findViewById(R.id.textView_sensorE7_bt_pair_status);
				// The status texts are cleared here and filled in later from device data.
				sensorE7PairStatus.setText("");

				sensorE7PairButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onSensorE7PairClick();
					}
				});

				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onSensorE7UnpairClick();
					}
				});

				clearButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onSensorE7DfuClick();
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
						onSensorS4PairClick();
					}
				});

				sensorS4Button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onSensorS4UnpairClick();
					}
				});

				sensorS4DfuButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onSensorS4DfuClick();
					}
				});


				moduleBTTriggerVoltageLayout = (LinearLayout) findViewById(R.id.linearLayout_moduleBT_trigger_voltage);
				ocOutputTestLayout = (RelativeLayout) findViewById(R.id.relativeLayout_modulebt_oc_output_test);
				ocOutputTestLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onOcOutputTestClick();
					}
				});

				ocOutputButton = (ImageView) findViewById(R.id.imageView_modulebt_button_oc_output);
				ocOutputOnText = (TextView) findViewById(R.id.textView_modulebt_button_oc_output_on);
				ocOutputOffLabel = (TextView) findViewById(R.id.textView_modulebt_button_oc_output_off);
				// Must stay after the three oc-output views above are bound, since it refreshes
				// their state.
				updateUISwitchState();

				bleIcon = (ImageView) findViewById(R.id.imageView_moduleBT_read_data_indicator);
				bleIcon.setImageResource(R.drawable.read_data_off);

				hornNoMinusRadio = (RadioButton) findViewById(R.id.radioButton_moduleBT_horn_trigger_nominus);
				hornNoMinusRadio.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onHornTriggerNoMinusClick();
					}
				});

				hornNoPlusRadio = (RadioButton) findViewById(R.id.radioButton_moduleBT_horn_trigger_noplus);
				hornNoPlusRadio.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onHornTriggerNoPlusClick();
					}
				});

				modeSmartRadio = (RadioButton) findViewById(R.id.radioButton_moduleBT_operating_mode_smart);
				modeSmartRadio.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onOperatingModeSmartClick();
					}
				});

				modeThoughtlessRadio = (RadioButton) findViewById(R.id.radioButton_moduleBT_operating_mode_thoughtless);
				modeThoughtlessRadio.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onOperatingModeThoughtlessClick();
					}
				});

				moduleBTPairButton = (Button) findViewById(R.id.button_moduleBT_pair);
				moduleBTPairButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onModuleBTPairClick();
					}
				});
				moduleBTUnpairButton = (Button) findViewById(R.id.button_moduleBT_unpair);
				moduleBTUnpairButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onModuleBTUnpairClick();
					}
				});

				moduleBTDfuButton = (Button) findViewById(R.id.button_moduleBT_dfu);
				moduleBTDfuButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onModuleBTDfuClick();
					}
				});

				dfuLayout = (LinearLayout) findViewById(R.id.linearLayout_moduleBT_dfu);

				moduleBTPowerVoltageValue = (TextView) findViewById(R.id.textView_moduleBT_power_voltage_value);
				hornIcon = (ImageView) findViewById(R.id.imageView_moduleBT_horn_triggert_input_state);
				moduleBTTriggerVoltageValue = (TextView) findViewById(R.id.textView_moduleBT_trigger_voltage_value);
				hintText = (TextView) findViewById(R.id.textView_moduleBT_paired_devices_list);
				deviceList2 = (ListView) findViewById(R.id.listView_modulebt_paired_devices);

				// The adapter is built with MainActivity.instance as its context rather than this
				// activity, and wraps the same pairedDevices list. Entries survive rebuilds and
				// appear again at once.
				pairedAdapter = new PairedAdapter(MainActivity.instance, 0, pairedDevices);
				deviceList2.setAdapter(pairedAdapter);

				counterText = (TextView) findViewById(R.id.textView_moduleBT_debug_t1_value);

				debugT2Value = (TextView) findViewById(R.id.textView_moduleBT_debug_t2_value);
				debugNValue = (TextView) findViewById(R.id.textView_moduleBT_debug_n_value);

				debugT1Input = (EditText) findViewById(R.id.editText_moduleBT_debug_t1_value_set);
				debugT2Input = (EditText) findViewById(R.id.editText_moduleBT_debug_t2_value_set);
				debugNInput = (EditText) findViewById(R.id.editText_moduleBT_debug_n_value_set);

				debugT1SetButton = (Button) findViewById(R.id.button_moduleBT_debug_t1_value_set);
				bleConnectButton = (Button) findViewById(R.id.button_moduleBT_debug_t2_value_set);
				debugNSetButton = (Button) findViewById(R.id.button_moduleBT_debug_n_value_set);
				beepNameText = (TextView) findViewById(R.id.textView_moduleBT_debug_fw_version);

				debugT1SetButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onDebugT1SetClick();
					}
				});

				bleConnectButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onDebugT2SetClick();
					}
				});

				debugNSetButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onDebugNSetClick();
					}
				});

				disconnectButton = (Button) findViewById(R.id.button_disconnect);
				disconnectButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sendPendingCommand();
					}
				});

				infoButton2 = (Button) findViewById(R.id.button_info);
				infoButton2.setOnClickListener(new View.OnClickListener() {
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

				bleJokerOffButton = (Button) findViewById(R.id.button_ble_joker_off);
				bleJokerOffButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sendCommandE();
					}
				});


				bleDfuButton = (Button) findViewById(R.id.button_ble_dfu);
				bleDfuButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						refreshSirenUI();
					}
				});
				// INVISIBLE rather than GONE keeps the button's space in the layout when hidden.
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

				infoButton = (Button) findViewById(R.id.button_sirenBT_dfu);
				infoButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onClickDfu2();
					}
				});

				sirenOnButton = (Button) findViewById(R.id.button_sirenBT_on);
				sirenOnButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onSirenOnClick();
					}
				});

				outputTestButton = (Button) findViewById(R.id.button_sirenBT_off);
				outputTestButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onSirenOffClick();
					}
				});

				beepIndexButton = (Button) findViewById(R.id.button_sirenBT_beep);
				beepIndexButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						reloadModuleState();
					}
				});

				button1 = (Button) findViewById(R.id.button_sirenBT_beep_volume_inc);
				button1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						increaseLevel();
					}
				});

				button2 = (Button) findViewById(R.id.button_sirenBT_beep_volume_dec);
				button2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						decreaseLevel();
					}
				});

				label4 = (TextView) findViewById(R.id.textView_sirenBT_beep_volume);
				// The empty-string prefix makes this the String overload. A bare int would be read
				// as a string resource id.
				label4.setText("" + level);

				limitSwitchNoMinusRadio = (RadioButton) findViewById(R.id.radioButton_limit_switch_no_minus);
				limitSwitchNoPlusRadio = (RadioButton) findViewById(R.id.radioButton_limit_switch_no_plus);
				defaultRadio = (RadioButton) findViewById(R.id.radioButton_limit_switch_nc_minus);
				limitSwitchNcPlusRadio = (RadioButton) findViewById(R.id.radioButton_limit_switch_nc_plus);

				antijammingCheck = (CheckBox) findViewById(R.id.checkBox_sirenBT_antijamming);

				// Restored from the static flag so the checkbox matches the last choice after a
				// rebuild.
				antijammingCheck.setChecked(antijammingEnabled);
				antijammingCheck.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onClickAntijamming();
					}
				});

				// id радиокнопок служат номером типа входа концевика
				limitSwitchNoMinusRadio.setId(0);
				// The four buttons were already found by their resource ids above. After setId
				// they can no longer be found by those ids, only through these fields.
				limitSwitchNoPlusRadio.setId(1);
				defaultRadio.setId(2);
				limitSwitchNcPlusRadio.setId(3);

				modeGroup = (RadioGroup) findViewById(R.id.radioGroup_limit_switch_input_type);
				// Works only because the ids were set to 0..3 just above. check() matches by view
				// id, so limitSwitchInputType 2 selects defaultRadio. Moving this before the setId
				// calls would select nothing.
				modeGroup.check(limitSwitchInputType);

				limitSwitchNoMinusRadio.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// getId() returns the type number set above (0 for this button), not a
						// resource id.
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
				// The adapter wraps deviceList itself. Changes to that list show up only after the
				// adapter is told they happened.
				adapter = new DeviceAdapter(this, 0, deviceList);
				bleDeviceList.setAdapter(adapter);

				autoConnectCheck2 = (CheckBox) findViewById(R.id.checkBox_filtering);
				// Hidden but still taking space. The checkbox is never shown by this method.
				autoConnectCheck2.setVisibility(View.INVISIBLE);

				pleaseWaitLayout = (FrameLayout) findViewById(R.id.framelayout_please_wait);
				// The wait overlay starts hidden on every rebuild.
				pleaseWaitLayout.setVisibility(View.INVISIBLE);

				// Runs last so that every view these helpers touch has already been bound.
				updateUiForPeerKind();
				updateConnectedDeviceInfo2();
				hideRssiIndicator();
				showAppTitle();
			}
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logDebug(logTag, "JokerControlActivity showMainLayout() Exception:" + e.toString());
		}
	}
}
