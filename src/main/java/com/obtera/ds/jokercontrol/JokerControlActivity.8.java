package com.obtera.ds.jokercontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtera.ds.ble.BlePeripheral;
import com.obtera.ds.tytanbt.Common;
import com.obtera.ds.tytanbt.R;

import app.screens.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Screen for one central-side link (mBluetoothLeService) and the local peripheral role
 * (BlePeripheral). PollTimerTask drives it: polling, overlay timeouts and status text are all
 * paced from that one timer.
 */
public class JokerControlActivity extends Activity
{
    private BluetoothLeService mBluetoothLeService;

    public static boolean connected = false;

    public static JokerControlActivity instance = null;

    static int currentLayoutState = 1;

    public static boolean compatibilityLess139 = false;

    // LOG TAG - prefix for DebugLog calls of this class
    public static String logTag = "TytanBT-BTC";

    static String peerDescription;

    static boolean cachedConnected;

    static int currentScanWaits;

    static int pairingTriesCount;

    // Last UI heartbeat
    long lastUiRefreshTime;

    long lastInfoTextTime;

    // Time the please-wait overlay was shown
    long pleaseWaitShownTime;

    long lastSirenPollTime;
    long lastSensorE7PollTime;
    long lastSensorS4PollTime;

    int commandRetryCount;

    int commandTimeoutTicks;

    boolean sirenDataPolled;

    /**
     * Sends ackSequence to the connected peer, then stops the peripheral role if it is up. For
     * peer kind 4 the link stays open and the send goes through the in-flight flag. For any other
     * kind the link is dropped right after the send. Exceptions are only printed, so the
     * peripheral step is skipped if the central step throws.
     */
    void sendPendingCommand()
    {
        try {
            if (mBluetoothLeService!=null && mBluetoothLeService.isConnectedWithName()) {
                mBluetoothLeService.scanRestartRequested = true;
                if (BluetoothLeService.connectedPeerKind == 4) {
                    showPleaseWait2();
                    // Only one command may be in flight for kind 4. A second request parks the
                    // bytes in pendingData instead of sending them, replacing anything already
                    // parked.
                    if (commandInFlight) {
                        pendingData = ackSequence;
                    } else {
                        commandInFlight = true;
                        mBluetoothLeService.sendCommandToPeripheral2(ackSequence);
                    }
                }
                else {
                    mBluetoothLeService.sendCommandToPeripheral2(ackSequence);
                    if (mBluetoothLeService.isConnectedWithName()) {
                        mBluetoothLeService.disconnectAllDevices2();
                    }
                }
            }
            // Runs whether or not a central link existed, so this also tears down a
            // peripheral-only session.
            if (BlePeripheral.isReady()) {
                BlePeripheral.sendPersistConnStop(this);
                BlePeripheral.disconnectFromCentral2();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    static long lastCommandTime = 0;

    // Set while a command sent to the peripheral is still being processed
    static boolean commandInFlight;
    // Command queued while another one is in flight
    byte[] pendingData = null;
    String pendingText = null;

    /**
     * Polls peer kind 5 at most once per second. All work runs inside that throttle, so each
     * countdown step and each retry step is about one second apart.
     */
    void pollSensorE7Data() {
        try {
            if (mBluetoothLeService.isConnectedWithName() && BluetoothLeService.connectedPeerKind == 5) {
                long now = System.currentTimeMillis();
                if (now - lastSensorE7PollTime > 1000) {
                    lastSensorE7PollTime = now;
                    // While an unpair is running, the countdown ticks down and polling is skipped.
                    // A count of N resumes polling after about N seconds. A count that is already
                    // 0 leaves the flag set with nothing to clear it here.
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
                        // commandRetryCount is shared with the siren and S4 pollers. On the second
                        // skipped tick the in-flight flag is dropped, so a lost reply stalls
                        // polling for about two seconds at most.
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

    static byte[] lastDebugData;
    boolean debugMode = false;

    class DeviceEntry {
        String name;
        String address;
        long timestamp;
        int rssi;
        int flags;

        public DeviceEntry(String nm, long t, String addr, int r, int f) {
            timestamp = t;
            name = nm;
            address = addr;
            rssi = r;
            flags = f;
        }
    }

    TextView statusText;
    TextView connectedJokerInfoText;
    TextView vibrocommandInfo;

    LinearLayout sensorE7Layout;
    LinearLayout extraLayout;
    LinearLayout jokerBTLayout;
    LinearLayout sirenBTLayout;
    LinearLayout sensorS4Layout;
    LinearLayout moduleBTLayout;

    TextView debugCompatibilityInfo;
    TextView beepNameText;

    Button bleJokerOffButton;
    Button bleDfuButton;
    Button sirenDebugButton;
    Button jokerDebugButton;
    Button sensorE7DebugButton;
    Button sensorS4DebugButton;
    Button peerActionButton;
    Button clearAccelerometerButton;
    Button confirmButton;
    Button disconnectButton;
    Button blePairButton;
    Button clearAllCountersButton ;

    LinearLayout disconnectLayout;

    LinearLayout  controlLayout;
    LinearLayout bottomLayout;

    RelativeLayout ocOutputTestLayout;

    TextView  levelText;

    CheckBox alwaysShowCheck;
    CheckBox autoConnectCheck;
    CheckBox debugCommunicationCheck;

    EditText addressEdit;
    ImageView statusIcon;

    static int level = 1;

    RelativeLayout connectedInfoLayout;

    ListView pairedDeviceList;
    FrameLayout pleaseWaitLayout;

    long connectStartMs = 0;

    Vector<String> deviceNames = new Vector<>();
    ArrayList<PairedDevice> pairedDevices = new ArrayList<>();

    /**
     * Rebuilds pairedDevices from deviceNames. Each name goes into the address field, which the
     * list row shows as its label. The adapter is notified on the UI thread. If it does not exist
     * yet, nothing is redrawn.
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
                    setListHeightToContent(pairedDeviceList);
                }
            }
        });
    }

    boolean commandPending = false;

    // Siren BT unpair in progress - polling is paused until the countdown ends
    boolean awaitingConfirm = false;
    int sirenBTUnpairTimeoutCnt = 0;

    boolean sensorE7UnpairInProgress = false;
    int sensorE7UnpairTimeoutCnt = 0;

    boolean sensorS4UnpairInProgress = false;
    int sensorS4UnpairTimeoutCnt = 0;

    boolean pleaseWaitActive = false;

    boolean extraLayoutVisible = false;

    int pairingStep = 0;

    /**
     * Every command here is a 10-byte array sent as is. They share the first eight bytes and
     * differ only in the last two.
     */
    static final byte[] debugCommand = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 0, 0 };

    /**
     * Refuses with a toast when no named peer is connected. The please-wait overlay shown here has
     * no reply-driven hide in this method; PollTimerTask hides it after 7 s or 12 s.
     */
    void sendDebugCommand() {
        DebugLog.logDebug(logTag, "JokerControlActivity onClick_command_Debug()");
        if (!mBluetoothLeService.isConnectedWithName()) {
            Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
            return;
        }
        showPleaseWait2();
        mBluetoothLeService.sendCommandToPeripheral2(debugCommand);
    }

    //----------------------------
    final byte[] bondCommand = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 2 };
    final byte[] bondResetCommand = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 3 };

    final byte[] ackSequence = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 8 };

    final byte[] auxCommand = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 0, 2 };

    final byte[] bondCounterResetCommand = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 0, 3 };

    final byte[] configCommand = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 0, 4 };
    //----------------------------

    void requestCentralConfig(){
        if (!mBluetoothLeService.isConnectedWithName()) {
            Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
            return;
        }
        showPleaseWait2();
        mBluetoothLeService.sendCommandToPeripheral2(configCommand);
    }

    /**
     * Same one-second throttle, unpair pause and retry reset as pollSensorE7Data, for peer kind 4.
     * It also ages commandPending on every call, connected or not.
     */
    void pollSirenBtData()
    {
        try {
            if (mBluetoothLeService.isConnectedWithName() && BluetoothLeService.connectedPeerKind == 4) {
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
                // Set on every call while a kind 4 peer is connected, not only on the calls that
                // pass the throttle.
                sirenDataPolled = true;
            }
            if (!mBluetoothLeService.isConnectedWithName()) {
                int peerKind = BluetoothLeService.connectedPeerKind;
            }
            // Counts timer calls, not seconds. commandPending clears on the 11th consecutive call
            // that finds it set, and any call that finds it clear resets the count.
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
    int beepIndex = 7;

    /**
     * For peer kind 6 only the throttle, the unpair countdown and the in-flight retry handling
     * run. No request is sent from here.
     */
    void pollSensorS4Data()
    {
        try
        {
            if (mBluetoothLeService.isConnectedWithName() && BluetoothLeService.connectedPeerKind == 6) {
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
     * Sends bondCounterResetCommand only after the user confirms. Tapping outside does not dismiss
     * the dialog, so an accidental touch cannot skip the choice.
     */
    void confirmResetBondCounter()
    {
        if (mBluetoothLeService.isConnectedWithName())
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
                    showPleaseWait2();
                    mBluetoothLeService.sendCommandToPeripheral2(bondCounterResetCommand);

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

    PairedAdapter pairedAdapter;

    /**
     * Disconnect is enabled for either link, central or peripheral. Pair and off need the central
     * link. All three get the same text colour, taken from "either link".
     */
    void updateButtonsEnabled() {
        try {
            boolean connectedAny = (mBluetoothLeService != null && mBluetoothLeService.isConnectedWithName()) || BlePeripheral.isReady();
            int color = connectedAny ? Color.WHITE : 0xFF808080;
            if (disconnectButton != null) {
                disconnectButton.setEnabled((mBluetoothLeService != null && mBluetoothLeService.isConnectedWithName()) || BlePeripheral.isReady());
                disconnectButton.setTextColor(color);
            }
            if (blePairButton != null) {
                blePairButton.setEnabled(mBluetoothLeService != null && mBluetoothLeService.isConnectedWithName());
                blePairButton.setTextColor(color);
            }
            if (bleJokerOffButton != null) {
                bleJokerOffButton.setEnabled(mBluetoothLeService != null && mBluetoothLeService.isConnectedWithName());
                bleJokerOffButton.setTextColor(color);
            }
            updateUiForPeerKind();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a timer thread. All work is posted to the UI thread because it touches views.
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
                            // Polling and the connect-timeout check run only in layout state 1,
                            // and polling also requires connected to be false.
                            if (currentLayoutState == 1) {
                                if ((gt-lastInfoTextTime) >= 5000) {
                                    vibrocommandInfo.setText("");
                                    vibrocommandInfo.setVisibility(View.INVISIBLE);
                                }
                                updateButtonsEnabled();
                                if (!connected) {
                                    pollSirenBtData();
                                    pollJokerData();
                                    pollSensorE7Data();
                                    pollSensorS4Data();
                                }
                                if (cachedConnected) {
                                    // connectStartMs is reset to 0 before the dialog is shown, so
                                    // the timeout fires once per connect attempt. For example, a
                                    // start at t=0 trips on the first tick after t=10000.
                                    if (connectStartMs != 0 && (gt - connectStartMs) > 10000) {
                                        connectStartMs = 0;
                                        DebugLog.logDebug(JokerControlActivity.logTag, "JokerControlActivity call hidePleaseWait() - CONNECT_TO_CENTRAL_TIMEOUT_MS");
                                        hideLoadingOverlay();
                                        showCentralTimeoutDialog();
                                    }
                                }
                            }
                            boolean pollSuccess = Common.accelFlag;
                            // The peripheral background task runs on every tick when not
                            // connected. When connected, it runs only if cachedConnected is also
                            // set.
                            if (connected) {
                                if (cachedConnected) {
                                    BlePeripheral.backgroundTask(JokerControlActivity.instance);
                                }
                            } else {
                                BlePeripheral.backgroundTask(JokerControlActivity.instance);
                            }
                            if (connected) {
                                // The please-wait overlay is force-hidden after 12 s when
                                // connected and after 7 s otherwise. This is the fallback for
                                // commands that never get a reply.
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
                                updateVisibleBLEDevicesUI2();
                                lastUiRefreshTime = gt;

                                updateConnectedDeviceInfo2();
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
     * Builds the status text. The central peer adds two lines and the peripheral's remote adds two
     * more, so both together give four lines. A central peer with no deviceName counts as
     * disconnected unless the peripheral part supplies text.
     */
    void updateConnectedDeviceInfo2() {
        try {
            connectedInfoLayout.setVisibility(View.VISIBLE);
            String info = null;
            int lines = 0;
            boolean connJoker = mBluetoothLeService != null && mBluetoothLeService.isConnectedWithName() && !connected;
            if (connJoker) {
                switch (BluetoothLeService.connectedPeerKind) {
                case 2:
                    if (mBluetoothLeService.deviceName != null) {
                        info = getString(R.string.STR_JOKER_CONNECTED) + "\n '" + mBluetoothLeService.deviceName + "'";
                        lines = 2;
                    } else {
                        connJoker = false;
                    }
                    break;
                case 4:
                    if (mBluetoothLeService.deviceName != null) {
                        info = getString(R.string.STR_SIREN_CONNECTED) + "\n'" + mBluetoothLeService.deviceName + "'";
                        lines = 2;
                    } else {
                        connJoker = false;
                    }
                    break;
                default:
                    if (mBluetoothLeService.deviceName != null) {
                        info = getString(R.string.STR_CONNECTED) + "\n '" + mBluetoothLeService.deviceName + "'";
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
            // Red one-line "disconnected" whenever nothing contributed text. Green with the
            // counted number of lines otherwise.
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
     * Shows the panel for the connected peer kind: 2 joker, 4 siren, 5 sensor E7, 6 sensor S4.
     * Each debug button follows debugMode.
     */
    void updateUiForPeerKind() {
        try {
            if (mBluetoothLeService != null && mBluetoothLeService.isConnectedWithName()) {
                int peerKind = BluetoothLeService.connectedPeerKind;
                if (peerKind == 2) {
                    jokerBTLayout.setVisibility(View.VISIBLE);
                    sirenBTLayout.setVisibility(View.GONE);
                    sensorE7Layout.setVisibility(View.GONE);
                    peerActionButton.setVisibility(View.VISIBLE);
                    sensorS4Layout.setVisibility(View.GONE);
                    jokerDebugButton.setVisibility(debugMode ? View.VISIBLE : View.GONE);
                } else if (peerKind == 4) {
                    jokerBTLayout.setVisibility(View.GONE);
                    sirenBTLayout.setVisibility(View.VISIBLE);
                    sensorE7Layout.setVisibility(View.GONE);
                    peerActionButton.setVisibility(View.VISIBLE);
                    sensorS4Layout.setVisibility(View.GONE);
                    sirenDebugButton.setVisibility(debugMode ? View.VISIBLE : View.GONE);
                    levelText.setText("" + level);
                    updateUISirenBT2();
                } else if (peerKind == 5) {
                    jokerBTLayout.setVisibility(View.GONE);
                    sirenBTLayout.setVisibility(View.GONE);
                    sensorE7Layout.setVisibility(View.VISIBLE);
                    sensorS4Layout.setVisibility(View.GONE);
                    peerActionButton.setVisibility(View.VISIBLE);
                    sensorE7DebugButton.setVisibility(debugMode ? View.VISIBLE : View.GONE);
                    updateUISensorE72();
                } else if (peerKind == 6) {
                    jokerBTLayout.setVisibility(View.GONE);
                    sirenBTLayout.setVisibility(View.GONE);
                    sensorE7Layout.setVisibility(View.GONE);
                    sensorS4Layout.setVisibility(View.VISIBLE);
                    peerActionButton.setVisibility(View.VISIBLE);
                    sensorS4DebugButton.setVisibility(debugMode ? View.VISIBLE : View.GONE);
                    updateUISensorS4();
                } else {
                    jokerBTLayout.setVisibility(View.GONE);
                    sirenBTLayout.setVisibility(View.GONE);
                    sensorE7Layout.setVisibility(View.GONE);
                    peerActionButton.setVisibility(View.INVISIBLE);
                    jokerDebugButton.setVisibility(View.INVISIBLE);
                }
            } else {
                // With connected set, the peer panels are left as they are instead of hidden.
                if (!connected) {
                    jokerBTLayout.setVisibility(View.GONE);
                    sirenBTLayout.setVisibility(View.GONE);
                    sensorE7Layout.setVisibility(View.GONE);
                    sensorS4Layout.setVisibility(View.GONE);
                }
                peerDescription = "";
                peerActionButton.setVisibility(BlePeripheral.isReady() ? View.VISIBLE : View.INVISIBLE);
            }
            if (mBluetoothLeService != null) {
                // Both checks run on purpose (non-short-circuit)
                boolean anyConnected = (mBluetoothLeService != null && mBluetoothLeService.isConnectedWithName()) | BlePeripheral.isReady();
                disconnectLayout.setVisibility(anyConnected ? View.VISIBLE : View.GONE);
            } else {
                disconnectLayout.setVisibility(View.GONE);
            }
            moduleBTLayout.setVisibility(BlePeripheral.isReady() ? View.VISIBLE : View.GONE);
            if (!connected) {
                extraLayout.setVisibility(extraLayoutVisible ? View.VISIBLE : View.GONE);
            }
            debugCompatibilityInfo.setVisibility(compatibilityLess139 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logError(logTag, "JokerControlActivity updateUIDueToConnectedPeerKind() Exception: " + e);
        }
    }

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

        /**
         * Recycles the row view when one is passed in. Rows are numbered from 1 in front of the
         * name.
         */
        public View getView(int position, View view, ViewGroup viewGroupParent) {
            if (view == null) view = inflater.inflate(R.layout.paired_visible_ble_device_list_item, null);
            DeviceEntry i = getItem(position);
            if (i != null) {
                TextView timestamp = (TextView)view.findViewById(R.id.textView_visible_ble_device_time);
                TextView devName = (TextView)view.findViewById(R.id.textView_visible_ble_device_name);
                TextView devAddr = (TextView)view.findViewById(R.id.textView_visible_ble_device_id);

                timestamp.setText(""+(position+1)+". "+i.name);
                devName.setText(getJokerName(i.rssi, i.flags));
                devAddr.setText(maskDeviceId(i.address));
            }
            return view;
        }

    }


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
                // Only the row whose position equals beepIndex is drawn fully opaque. The starting
                // value of 7 highlights the eighth row, if there is one.
                devBeep.setAlpha(beepIndex == position ? 1.0f : 0.3f);
                devBeep.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Listeners capture position at bind time. They are reattached on every
                        // getView, so recycled rows always carry their current position.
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
                        // Returning false leaves the long press unconsumed, so the plain click
                        // handler can still run when the finger lifts.
                        deletePairedDevice(position);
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

    class PairedDevice {
        String address;
    }
}
