package com.obtera.ds.jokercontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obtera.ds.tytanbt.AppConfig;
import com.obtera.ds.tytanbt.MainActivity;
import com.obtera.ds.tytanbt.R;

import java.util.ArrayList;

import app.screens.DebugLog;

public class JokerControlActivity extends Activity {

    static int limitSwitchInputType;

    TextView visibleJokersTitle;

    TextView vibrocommandInfo;

    Button infoButton2;

    static int jokerCommand;

    /**
     * When true, showModuleDetailsLayout shows the compatibility debug text. When false, that text
     * is removed from the layout.
     */
    static public boolean compatibilityLess139 = false;

    public static JokerControlActivity instance = null;

    TextView auxText;
    TextView label4;
    TextView titleText;
    RadioGroup radioGroup;
    FrameLayout pleaseWaitLayout;
    FrameLayout contentFrame;
    LinearLayout moduleBTLayout;
    private BluetoothLeService bluetoothService;
    LinearLayout moduleBTLayout2;
    ImageView moduleBTButton5;
    RelativeLayout moduleBTLayout3;
    TextView debugCompatibilityInfo;
    ImageView moduleBTButton6;
    RelativeLayout connectedInfoLayout;
    TextView moduleBTButton6t1;
    ImageView connectedInfoButton;
    TextView moduleBTButton6t2;
    Button connectButton;
    LinearLayout disconnectLayout;
    Button bleJokerOffButton;
    VisibleDevicesAdapter adapter;
    Button auxButton;
    Button auxButton2;
    ImageView moduleBTButton8;
    TextView moduleBTTextView1;

    boolean flagT = false;
    int currentStep = 0;
    boolean actionPending = false;



    boolean bleDfuVisible=false;
    boolean debugMode=false;

    /**
     * final fixes only the array reference; the bytes can still be changed in place.
     */
    final byte [] commandE = {1,2,3,4,5,6,7,8,9,1};
    final byte [] pairCommand = {1,2,3,4,5,6,7,8,9,4};
    final byte [] dfuCommand = {(byte)0x51,2,3,4,5,6,7,8,9,8};
    final byte [] ackSequence = {1,2,3,4,5,6,7,8,9,8};
    final byte [] commandN = {1,2,3,4,5,6,7,8,0,2};
    final byte [] bondCounterResetCommand = {1,2,3,4,5,6,7,8,0,3};
    final byte [] configPacketC = {1,2,3,4,5,6,7,8,0,4};
    byte [] pendingData = null;

    static int pairingStep;
    ArrayList<PairedDevice> pairedDevices = new ArrayList<>();
    PairedDevicesAdapter pairedAdapter;



    /**
     * This value is shared by all instances and survives activity recreation. It starts at 1, and
     * increaseLevel and decreaseLevel keep it between 1 and 3.
     */
    static int level=1;

    TextView moduleBTPowerVoltageValue;
    TextView moduleBTTriggerVoltageValue;

    TextView connectedJokerInfoText;

    String pendingMessage = null;

    long lastBondPopupTime;


    public static String logTag = "TytanBT-BTC";



    static long lastCommandTime=0;



    void reloadModuleState() {
        sendCommandSirenBeep2();
    }



    void showJokerBondPopup(String receivedMessage, int jokerBondActionCode) {
        try {
            // show at most one popup every 5 seconds
            long t=System.currentTimeMillis();
            // The window is stamped before the action code is checked, so a call with a code other
            // than 3 shows nothing yet still blocks the next 5000 ms. Example: a call at t=10000
            // blocks calls at 13000, and one at 15000 shows again. The field starts at 0, so the
            // first call is never blocked.
            if(t-lastBondPopupTime<5000) return;
            lastBondPopupTime=t;
            String msg = null;

            // Only action code 3 builds a message. Any other code leaves msg null and no dialog
            // appears.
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
                // Outside touches cannot dismiss this dialog; only OK or Back closes it. The
                // setting is applied after show(), on the dialog that show() returned.
                alertDialog.setCanceledOnTouchOutside(false);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logInfo(logTag, "JokerControlActivity showPopupJokerBond() Exception: " + ex);
        }
    }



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
        flagT=true;
        // Level is kept in the range 1 to 3 and changes only while the service reports a named
        // connection. flagT is set and the save command is sent even when the level is at its
        // limit or the device is not connected.
        if(level>1) {
            if(bluetoothService.isConnectedWithName()) {
                level--;
                String s = "" + level;
                label4.setText(s);
            }
        }
        sendCommandSavePeerConfig2();
    }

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


    void increaseLevel() {
        flagT=true;
        // This is the upper bound of the 1 to 3 range. At level 3 nothing changes, but the save
        // command still goes out.
        if(level<3) {
            if(bluetoothService.isConnectedWithName()) {
                level++;
                String s = "" + level;
                label4.setText(s);
            }
        }
        sendCommandSavePeerConfig2();
    }

    void showMessageDialog(String msg) {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setTitle("");
        // msg must not be null, because trim() runs before anything else. Unlike the other
        // dialogs, this method catches nothing, so any exception reaches the caller.
        msg = msg.trim();
        // After trimming, 40 spaces and a newline are added. A 5-character message therefore
        // becomes 46 characters.
        for(int i=0; i<40; i++) msg += " ";
        myAlertDialog.setMessage(msg + "\n");
        myAlertDialog.setIcon(android.R.drawable.ic_dialog_info);
        myAlertDialog.setPositiveButton(android.R.string.ok, null);

        AlertDialog alertDialog = myAlertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
    }

    public void checkPermissions2(final String permission, final int requestCode, final boolean force, final String msg) {

        try {
            int p =  ContextCompat.checkSelfPermission(this,
                    permission);

            if(p!=PackageManager.PERMISSION_GRANTED)
            {
                // When permission is missing and force is false, the system request dialog is
                // shown. When force is true, no request is made here; only the rationale query
                // runs, and the posted runnable does nothing.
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



    void onClickDfu2() {
        // This only logs and refreshes the UI; no command is sent from here.
        DebugLog.logInfo(logTag, "JokerControlActivity onClick_sirenBT_dfu()");
        refreshSirenUI();
    }



    LinearLayout dfuLayout;
    Button pairButton;
    Button unpairButton;
    Button dfuButton;
    RadioButton hornNoPlusRadio;
    RadioButton hornNoMinusRadio;

    RadioButton defaultRadio;
    RadioButton modeThoughtlessRadio;
    RadioButton modeSmartRadio;

    void showModuleDetailsLayout() {
        DebugLog.logDebug(logTag, "JokerControlActivity showLayout_MOD1_ModuleDetails()");
        try {

            // The layout must be set before any findViewById below, or every lookup returns null.
            // All the wiring shares one try block, so the first failing lookup skips every
            // listener after it.
            setContentView(R.layout.joker_control_mod1);

            contentFrame = (FrameLayout)findViewById(R.id.frameLayout_top_notch_fix);
            contentFrame.setVisibility(AppConfig.notchFixEnabled ? View.VISIBLE : View.GONE);

            connectedJokerInfoText = (TextView)findViewById(R.id.textView_connected_joker_info);

            connectedInfoLayout = (RelativeLayout)findViewById(R.id.relativeLayout_connected_info);
            connectedInfoButton = (ImageView)findViewById(R.id.imageView_connected_info);

            connectedInfoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onClickConnectedInfo();
                }
            });

            debugCompatibilityInfo = (TextView)findViewById(R.id.textView_debug_compatibility_info);
            // This has its own try, so a failure here does not stop the rest of the layout setup.
            try {
                debugCompatibilityInfo.setVisibility(compatibilityLess139 ? View.VISIBLE : View.GONE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            vibrocommandInfo = (TextView)findViewById(R.id.textView_vibrocommand_info);

            titleText = (TextView) findViewById(R.id.textView_title);
            titleText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onTitleClick2();
                }
            });

            // Returning false leaves the long press unconsumed. Android can then also deliver the
            // normal click on release, so onTitleClick2 may run after onTitleLongClick2.
            titleText.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    onTitleLongClick2();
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

            moduleBTLayout3 = (RelativeLayout)findViewById(R.id.relativeLayout_modulebt_oc_output_test);
            moduleBTLayout3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onClickOutputTest();
                }
            });

            moduleBTButton6 = (ImageView)findViewById(R.id.imageView_modulebt_button_oc_output);
            moduleBTButton6t1 = (TextView)findViewById(R.id.textView_modulebt_button_oc_output_on);
            moduleBTButton6t2 = (TextView)findViewById(R.id.textView_modulebt_button_oc_output_off);

            updateUISwitchState();

            moduleBTButton5 = (ImageView)findViewById(R.id.imageView_moduleBT_read_data_indicator);
            moduleBTButton5.setImageResource(R.drawable.read_data_off);



            hornNoMinusRadio = (RadioButton)findViewById(R.id.radioButton_moduleBT_horn_trigger_nominus);
            hornNoMinusRadio.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onClickPolarizationNoMinus();
                }
            });

            hornNoPlusRadio = (RadioButton)findViewById(R.id.radioButton_moduleBT_horn_trigger_noplus);
            hornNoPlusRadio.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onClickHornNoPlus();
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
            moduleBTButton8 = (ImageView)findViewById(R.id.imageView_moduleBT_horn_triggert_input_state);
            moduleBTTriggerVoltageValue = (TextView)findViewById(R.id.textView_moduleBT_trigger_voltage_value);

            moduleBTTextView1 = (TextView) findViewById(R.id.textView_moduleBT_paired_devices_list);
            deviceList2 = (ListView) findViewById(R.id.listView_modulebt_paired_devices);
            // The paired-devices adapter is built with MainActivity.instance as its context, not
            // this activity.
            pairedAdapter = new PairedDevicesAdapter(MainActivity.instance, 0, pairedDevices);
            deviceList2.setAdapter(pairedAdapter);

            bleJokerOffButton = (Button) findViewById(R.id.button_disconnect);
            bleJokerOffButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onClickDisconnect();
                }
            });

            infoButton2 = (Button) findViewById(R.id.button_info);
            infoButton2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onCommandInfoClick();
                }
            });

            visibleJokersTitle = (TextView)findViewById(R.id.textView_visible_jokers_title);
            bleDeviceList = (ListView) findViewById(R.id.listView_visible_ble_devices);

            adapter = new VisibleDevicesAdapter(this, 0, deviceListCopy);
            bleDeviceList.setAdapter(adapter);

            pleaseWaitLayout = (FrameLayout) findViewById(R.id.framelayout_please_wait);
            // INVISIBLE hides the overlay but keeps its space in the layout, unlike GONE.
            pleaseWaitLayout.setVisibility(View.INVISIBLE);

        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logDebug(logTag, "JokerControlActivity showLayout_MOD1_ModuleDetails() Exception: " + ex);
        }
    }

    ArrayList<DeviceEntry> deviceListCopy = new ArrayList<>();

    ListView bleDeviceList;
    ListView deviceList2;



    class DeviceEntry {

        long timestamp;
        String name;
        String address;
        int rssi;
        int flags;

        /**
         * The constructor parameter order (name, timestamp, address, rssi, flags) differs from the
         * field order. Check positions when calling it.
         */
        public DeviceEntry(String name, long timestamp, String address, int rssi, int flags) {
            this.timestamp = timestamp;
            this.name = name;
            this.address = address;
            this.rssi = rssi;
            this.flags = flags;
        }
    }

    void flashReadIndicator(final boolean tickFlag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // tickFlag only picks between the two "on" images. Both are replaced by the "off"
                // image about 100 ms later.
                moduleBTButton5.setImageResource(tickFlag ? R.drawable.read_data_on : R.drawable.read_data_on_2);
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
                // The reset goes through the static instance, not this object, so instance must be
                // non-null when the 100 ms ends. If it is null, the background thread throws.
                // Overlapping calls each start their own reset, so an earlier call's reset can end
                // a later flash early.
                JokerControlActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        moduleBTButton5.setImageResource(R.drawable.read_data_off);
                    }
                });
            }
        });
        trd.start();
    }


    void setLimitSwitchInputType(int type) {
        DebugLog.logDebug(logTag, "JokerControlActivity onClick_sirenBT_limitSwitchInputType() inputType: " + type);
        flagT = true;
        // The type is stored only while connected. Otherwise the save command below runs with the
        // previous static value.
        if (bluetoothService.isConnectedWithName()) {

            limitSwitchInputType = type;

        }
        sendCommandSavePeerConfig2();
    }

}
