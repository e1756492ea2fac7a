package com.obtera.ds.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ParcelUuid;
import android.widget.Toast;

import com.obtera.ds.jokercontrol.JokerControlActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;
import java.util.Vector;

import app.screens.DebugLog;

/**
 * Every member is static, so one peripheral state exists per process; the fields are read and
 * written from binder callbacks, from the helper threads started here and from the caller of
 * backgroundTask, with boolean flags as the only coordination between them.
 */
public class BlePeripheral {

    /**
     * Local server that hosts gattService; it is set to null by closeGattServer,
     * onGattDisconnected and the central-kind timeout in backgroundTask, and isReady and
     * sendBlePacket treat null as not ready to send.
     */
    private static BluetoothGattServer gattServer;
    /**
     * Built by createGattServerCallback immediately before openGattServer receives it, so each
     * server opened here gets a fresh callback instance.
     */
    private static BluetoothGattServerCallback gattServerCallback;
    /**
     * Client-side callback passed to connectGatt when a central connects; it is created in
     * initBlePeripheralService, so onGattServerConnected depends on that setup having run first.
     */
    private static BluetoothGattCallback gattCallback;

    /**
     * Taken from the adapter in startAdvertising; resetBle stops advertising through it and then
     * drops the reference.
     */
    private static BluetoothLeAdvertiser advertiser;

    /**
     * Rebuilt on each startAdvertising; stopAdvertising has to pass this same instance, because
     * the advertiser identifies the advertisement by its callback.
     */
    private static AdvertiseCallback advertiseCallback;

    /**
     * Set by init, or copied from bgContext by offOnBluetooth; connectGatt, the toasts, the
     * problem notification and unregisterReceiver all use it.
     */
    static Context appContext;
    /**
     * This class only resets it to 0; isReady needs it above 0, onGattServerConnected ignores new
     * centrals while it is above 0, and backgroundTask branches on whether it is 0.
     */
    public static int connectionCount;

    /**
     * Incremented each time backgroundTask logs that a power cycle is still running, so repeated
     * log lines can be told apart.
     */
    static int logCount = 0;

    /**
     * Together with timeoutMillis this limits showBtProblemNotification from the add-service
     * watchdog to at most one call per 60 000 ms.
     */
    static long lastTimeoutMillis = 0;
    static long timeoutMillis = 60_000;

    public static BluetoothManager bluetoothManager;

    /**
     * Client connection from this phone back to the central that connected to the local server,
     * opened in onGattServerConnected; it is used to discover services and read the central's
     * Device Name, and it is closed on client disconnect or when the central-kind countdown
     * expires.
     */
    static BluetoothGatt remoteGatt;

    /**
     * Advertising power preference; startAdvertising maps it in reverse onto the AdvertiseSettings
     * power constant, so 0 gives the highest power and 3 the lowest.
     */
    public static int txPowerLevel;

    public static BluetoothAdapter adapter;
    static BluetoothGattService gattService;
    static AdvertiseData advertiseData;
    static AdvertiseSettings advertiseSettings;

    /**
     * Trimmed Device Name read from the central through remoteGatt; isReady requires it to be
     * non-null, and resets set it back to null.
     */
    public static String remoteName;

    /**
     * Set true when the server accepts a central; backgroundTask combines it with connectionCount
     * to choose between starting a new cycle and dropping a half-open connection.
     */
    public static boolean connected;
    /**
     * The central accepted by onGattServerConnected; both disconnect handlers compare addresses
     * against it so that disconnects of other devices are ignored.
     */
    static BluetoothDevice connectedDevice;
    /**
     * The central's Device Name characteristic (UUID 00002a00-...) found during service discovery;
     * it is cleared before each new client connection and on server disconnect.
     */
    static BluetoothGattCharacteristic nameCharacteristic;

    /**
     * Bytes that the next notification will carry; sendBlePacket does a fullReset instead of
     * sending when it is null, and a successful send does not clear it.
     */
    static byte[] pendingCommand;
    /**
     * Holds at most one command: sendBleCommandQueued refuses to add a second while a cycle is
     * running, and sendQueuedCommand sends element 0 and then clears the whole queue.
     */
    static Vector<Vector<Byte>> commandQueue = new Vector<>();

    /**
     * Set to 10 after the central-kind request is sent; backgroundTask decrements it once per
     * call, before its own throttle, and tears the connection down when it reaches 0, so it counts
     * calls rather than seconds.
     */
    public static int kindTimeoutCount;

    /**
     * Incremented when a central is accepted and reset to 0 by a successful notification and by
     * fullReset.
     */
    static int packetCount;

    /**
     * Becomes true only in the advertising onStartSuccess callback; onGattServerConnected ignores
     * connections while it is false, and stopAdvertising, resetBle and onStartFailure set it
     * false.
     */
    static boolean advertising;

    /**
     * True while the advertising watchdog thread is running; a second startAdvertisingTimeout call
     * then restarts that thread's 2 s count instead of starting another thread.
     */
    public static boolean timeoutThreadRunning = false;

    /**
     * The only characteristic in gattService, readable, writable and notifiable; the value set on
     * it is what sendBlePacket notifies and what read requests return.
     */
    private static BluetoothGattCharacteristic tytanCharacteristic;

    /**
     * Put in the advertisement packet, which differs from the UUID of the hosted service chosen
     * from serviceUuidA and serviceUuidB.
     */
    private static final UUID advertisedServiceUuid = UUID.fromString("caaa3fa1-41dc-12b3-0945-28a614b77eee");
    /**
     * Service UUID used when JokerControlActivity.compatibilityLess139 is true; serviceUuidB is
     * used otherwise.
     */
    private static final UUID serviceUuidA = UUID.fromString("cab33fa1-41dc-12b3-0945-28a614b77eee");
    private static final UUID serviceUuidB = UUID.fromString("cab33fa1-41dc-12b3-0945-28a614b70000");
    /**
     * Used both for tytanCharacteristic and for the descriptor attached to it in
     * initBlePeripheralService.
     */
    private static final UUID characteristicUuid = UUID.fromString("8216ddc9-3bdc-c188-9f4d-23d210215809");

    /**
     * Marks a command cycle in progress from sendBleCommandQueued until a reset, a disconnect, an
     * accepted central or an advertising timeout clears it; while it is set, new commands are
     * queued and backgroundTask counts retries toward a fullReset.
     */
    public static boolean commandStarted = false;
    /**
     * True from just before addService until onServiceAdded or the 1 s watchdog; connections
     * arriving meanwhile are ignored by onGattServerConnected.
     */
    public static boolean waitingForServiceAdded = false;

    /**
     * Number of 100 ms ticks the advertising watchdog has waited; 20 ticks equal its 2 s limit,
     * and resetting it to 0 restarts the wait.
     */
    static int waitCounter = 0;

    /**
     * Limits the too-many-advertisers toast to one per 60 000 ms.
     */
    static long lastAdvertiserToastMillis = 0;

    /**
     * Entry matched case-insensitively against the connecting device's address in
     * onGattServerConnected; a match makes the connection be ignored.
     */
    static class BlacklistEntry {
        String address;
    }

    /**
     * Consulted on each accepted connection and cleared by destroy.
     */
    static Vector<BlacklistEntry> blacklist = new Vector<>();
    /**
     * Time of the last backgroundTask pass that got past its 2499 ms throttle.
     */
    static long lastBgRunMillis = 0;
    /**
     * Counts consecutive backgroundTask passes that found connected true with connectionCount 0;
     * the fourth such pass drops the connection state, and any other outcome resets it to 0.
     */
    static int emptyPollCount = 0;

    /**
     * Set while offOnBluetooth is cycling the adapter; offOnBluetooth returns at once while it is
     * set, and backgroundTask skips its work.
     */
    static boolean offOnInProgress = false;

    /**
     * Start of the current 60 000 ms window in which offOnBluetooth refuses to run again.
     */
    static long lastOffOnMillis = 0;

    /**
     * Counts sendBleCommandQueued calls that found a cycle already running; the third such call
     * forces fullReset, and starting a new cycle sets it back to 0.
     */
    static int commandTimeoutCount = 0;

    /**
     * Counts throttled backgroundTask passes that found commandStarted set; the third forces
     * fullReset and resets the count.
     */
    static int retryCount;

    /**
     * Last context passed to backgroundTask while the activity reports a BLE connection;
     * offOnBluetooth falls back to it.
     */
    static Context bgContext;

    /**
     * Context given with the queued command, handed back to sendBleCommandQueued when
     * sendQueuedCommand sends it, then cleared.
     */
    static Context queueContext;

    /**
     * Looks up the adapter lazily on first use; any exception, such as a missing BluetoothManager,
     * is logged and reported as false, so false means either off or unavailable.
     */
    public static boolean isBluetoothOn(Context context) {
        try {
            if (adapter == null) {
                bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                adapter = bluetoothManager.getAdapter();

            }
            return adapter.isEnabled();

        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "isBTAdapterOn() Exception: " + e.toString());
        }

        return false;
    }

    /**
     * Ready means a central is connected and named, the characteristic exists and the server is
     * open; any one missing field makes it false.
     */
    public static boolean isReady() {
        boolean ret = false;

        if (connectionCount > 0 &&
                remoteName != null &&
                connectedDevice != null &&
                tytanCharacteristic != null &&
                gattServer != null) {
            ret = true;
        }

        return ret;
    }

    /**
     * Only ACL connect and disconnect are registered here, so onBroadcastReceive receives just
     * those two actions through this filter.
     */
    private static IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        return intentFilter;
    }

    /**
     * An ACL disconnect of any device, not only the accepted central, unregisters the receiver,
     * which through unregisterReceiver also closes the GATT server; ACL connect is received but
     * not acted on.
     */
    static void onBroadcastReceive(Context context, Intent intent) {
        DebugLog.logDebug("TytanBT-BTC-Peripheral", "= = = = = BLE broadcast_onReceive() = = = = = ");

        String action = "";

        try {
            action = intent.getAction();

            DebugLog.logDebug("TytanBT-BTC-Peripheral", "broadcast_onReceive() action:" + action);

            if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                // The extra key read here is the value of BluetoothDevice.EXTRA_NAME.
                String strName = intent.getExtras().getString("android.bluetooth.device.extra.NAME");

                DebugLog.logDebug("TytanBT-BTC-Peripheral", "broadcast_onReceive() strName:" + strName);
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                unregisterReceiver();
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logWarning("TytanBT-BTC-Peripheral", "broadcast_onReceive()  Exception: " + e);
        }
    }

    /**
     * Registers at most one receiver: while stateReceiver is set, further calls do nothing. The
     * receiver is registered on the given context but unregisterReceiver later uses appContext, so
     * both need to refer to the same registration owner.
     */
    public static void registerReceiver(Context context) {
        try {
            if (context != null) {
                if (stateReceiver == null) {
                    stateReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            onBroadcastReceive(context, intent);
                        }
                    };

                    context.registerReceiver(stateReceiver, createIntentFilter());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-null exactly while a receiver registered by registerReceiver is active;
     * unregisterReceiver sets it back to null.
     */
    public static BroadcastReceiver stateReceiver = null;

    public static void unregisterReceiver() {
        try {
            // Requires appContext, which init() or offOnBluetooth() sets. It also closes the GATT
            // server.
            if (appContext != null && stateReceiver != null) {
                closeGattServer();
                appContext.unregisterReceiver(stateReceiver);
                // Clearing the reference allows registerReceiver to register a new receiver in the
                // next cycle.
                stateReceiver = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "gattUpdateReceiver_unregister() Exception: " + e);
        }
    }

    /**
     * True for exactly one manufacturer and model pair, compared case-insensitively; callers skip
     * work on that device while the adapter is off and treat multiple advertisement as supported
     * there even when the adapter reports otherwise.
     */
    public static boolean isProblemDevice() {
        boolean ret = false;

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (manufacturer != null &&
                manufacturer.equalsIgnoreCase("HUAWEI") &&
                model != null &&
                model.equalsIgnoreCase("PRA-LX1")) {
            ret = true;
        }

        return ret;
    }

    /**
     * Reads the central's Device Name 200 ms later on a new thread; the value arrives through
     * gattCallback.onCharacteristicRead and gattOnCharacteristicRead stores it in remoteName. It
     * needs nameCharacteristic and an open remoteGatt; the outer try covers only creating and
     * starting the thread.
     */
    public static void readCentralKindLater() {
        DebugLog.logDebug("TytanBT-BTC-Peripheral", "nextStepAfterGetCentralKind()");

        try {
            if (nameCharacteristic != null) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        DebugLog.logDebug("TytanBT-BTC-Peripheral", "nextStepAfterGetCentralKind() readCharacteristic(charactNameUUID) in Thread status:" + remoteGatt.readCharacteristic(nameCharacteristic));
                    }
                });
                thread.start();
                thread.setName("nextStepAfterGetCentralKind " + System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "nextStepAfterGetCentralKind() Exception:" + e);
        }
    }

    /**
     * Called from the add-service watchdog, at most once per timeoutMillis; it writes only a log
     * line.
     */
    static void showBtProblemNotification(Context context) {
        DebugLog.logDebug("TytanBT-BTC-Peripheral", "showNotificationBTProblem");
    }

    /**
     * Power-cycles the adapter and then does fullReset, blocking the calling thread: up to 51
     * polls of 100 ms waiting for off, a 500 ms pause, then up to 101 polls waiting for on, about
     * 15.7 s in the worst case. Callers run it on helper threads or callback threads, not the UI
     * thread.
     */
    public static void offOnBluetooth() {
        DebugLog.logDebug("TytanBT-BTC-Peripheral", "=== offOnBTInThisThread() ===");

        long currentTimeMillis = System.currentTimeMillis();

        // The 60 s window is restarted by every call that passes this check, including calls that
        // then return because a cycle is already in progress or no manager or adapter is found.
        if (currentTimeMillis - lastOffOnMillis < 60_000) {
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "=== offOnBTInThisThread() too often, return");

            return;
        }

        lastOffOnMillis = currentTimeMillis;

        if (offOnInProgress) {
            return;
        }
        // Cleared on every return path below, and fullReset at the end also clears it.
        offOnInProgress = true;

        try {
            // bgContext is filled by backgroundTask(). It is used when init() has not provided a
            // context yet.
            if (appContext == null) {
                appContext = bgContext;
            }

            // An exception here, such as having no context at all yet, is only logged; the second
            // block then runs with whatever adapter was stored earlier.
            bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);

            if (bluetoothManager == null) {
                offOnInProgress = false;
                return;
            }

            adapter = bluetoothManager.getAdapter();

            if (adapter == null) {
                offOnInProgress = false;
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            BluetoothAdapter mBluetoothAdapter = adapter;

            if (mBluetoothAdapter == null) {
                offOnInProgress = false;
                return;
            }

            boolean status = mBluetoothAdapter.disable();
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "offOnBTInThisThread() mBluetoothAdapter. disable() status:" + status);

            int timeoutCounter = 0;

            // With the post-increment, a counter value of 50 breaks on the 51st poll, so the off
            // wait lasts at most about 5.1 s whether or not the adapter turned off.
            while (true) {
                Thread.sleep(100);

                if (!adapter.isEnabled()) {
                    break;
                }

                if (timeoutCounter++ >= 50) {
                    break;
                }
            }

            DebugLog.logDebug("TytanBT-BTC-Peripheral", "offOnBTInThisThread() mBluetoothAdapter is disabled");

            // Pause between the off state and the enable request.
            Thread.sleep(500);

            status = adapter.enable();
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "offOnBTInThisThread() mBluetoothAdapter. enable() status:" + status);

            timeoutCounter = 0;

            // Same pattern with a limit of 100: at most 101 polls, about 10.1 s, before continuing
            // even if the adapter is still off.
            while (true) {
                Thread.sleep(100);

                if (adapter.isEnabled()) {
                    break;
                }

                if (timeoutCounter++ >= 100) {
                    break;
                }
            }

            DebugLog.logDebug("TytanBT-BTC-Peripheral",
                    (adapter.isEnabled() == false) ?
                            "offOnBTInThisThread() mBluetoothAdapter check if enabled TIMEOUT !!!"
                        : "offOnBTInThisThread() mBluetoothAdapter is enabled");

            // The adapter restart leaves server, advertiser and queue state from before; fullReset
            // discards them so the next command cycle builds them again.
            fullReset();

        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "offOnBTInThisThread() EXCEPTION:" + e.toString());
        }

        // Also reached after an exception in the toggle sequence, so a failed cycle does not leave
        // offOnInProgress stuck.
        offOnInProgress = false;
    }

    /**
     * Removes the service, clears all services and closes the server; if any step throws, the
     * reference is still dropped, so no caller keeps a half-closed server.
     */
    static void closeGattServer() {
        try {
            if (gattServer != null) {
                if (gattService != null) {
                    gattServer.removeService(gattService);
                }

                gattServer.clearServices();
                gattServer.close();
                gattServer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            gattServer = null;
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "closeGattLocalServer() Exception: " + e);
        }
    }

    /**
     * Maps a handful of standard 16-bit SIG UUIDs, written in full base-UUID form, to readable
     * names for the discovery log; comparison ignores case, and UUIDs not in the list get no name
     * appended in the log.
     */
    public static String getUuidName(String strUUID) {
        try {
            if (strUUID.equalsIgnoreCase("00002a19-0000-1000-8000-00805f9b34fb")) {
                return "Battery Level";
            } else if (strUUID.equalsIgnoreCase("00002a00-0000-1000-8000-00805f9b34fb")) {
                return "Device Name";
            } else if (strUUID.equalsIgnoreCase("00002a01-0000-1000-8000-00805f9b34fb")) {
                return "Appearance";
            } else if (strUUID.equalsIgnoreCase("00002a04-0000-1000-8000-00805f9b34fb")) {
                return "Peripheral Preferred Connection Parameters";
            } else if (strUUID.equalsIgnoreCase("00002aa6-0000-1000-8000-00805f9b34fb")) {
                return "Central Address Resolution";
            } else if (strUUID.equalsIgnoreCase("0000180f-0000-1000-8000-00805f9b34fb")) {
                return "Battery Service";
            } else if (strUUID.equalsIgnoreCase("00001800-0000-1000-8000-00805f9b34fb")) {
                return "Generic Access";
            } else if (strUUID.equalsIgnoreCase("00001801-0000-1000-8000-00805f9b34fb")) {
                return "Generic Attribute";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Stores the context and looks up manager and adapter; on the problem device with the adapter
     * off it returns right after storing appContext, without touching the adapter further.
     */
    public static void init(Context context) {
        DebugLog.logDebug("TytanBT-BTC-Peripheral", "init()");

        appContext = context;

        try {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = bluetoothManager.getAdapter();

            if (isProblemDevice() && adapter.isEnabled() == false) {
                DebugLog.logDebug("TytanBT-BTC-Peripheral", "init() Huawei_P9Lite, BT adapter is off, return");

                return;
            }

            adapter.isMultipleAdvertisementSupported();

            isProblemDevice();
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logWarning("TytanBT-BTC-Peripheral", "init() Exception: " + e.toString());
        }
    }

    /**
     * Clears connection state, stops and drops the advertiser, and closes the GATT server; it
     * leaves commandStarted, pendingCommand, the queue and the broadcast receiver alone, which
     * fullReset handles. Clearing timeoutThreadRunning lets the next startAdvertisingTimeout start
     * a new watchdog thread even if the previous one has not yet exited.
     */
    public static void resetBle() {
        DebugLog.logDebug("TytanBT-BTC-Peripheral", "resetBLE()");

        timeoutThreadRunning = false;

        connected = false;
        remoteName = null;

        connectedDevice = null;
        tytanCharacteristic = null;
        connectionCount = 0;
        try {
            // Stopping needs both objects because the advertiser identifies the advertisement by
            // the callback it was started with.
            if (advertiser != null && advertiseCallback != null) {
                advertiser.stopAdvertising(advertiseCallback);
            }

            advertiser = null;
            advertiseCallback = null;
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "resetBLE() Exception: " + e);
        }

        advertising = false;

        // Done last so that the advertiser is stopped before the service it points centrals to is
        // removed.
        closeGattServer();
    }

    /**
     * Sets tytanCharacteristic to pendingCommand and notifies the given device without
     * confirmation (the false argument asks for a notification rather than an indication). A
     * missing characteristic, server or command triggers fullReset instead of a send; setValue or
     * notify failures are only logged.
     */
    static void sendBlePacket(BluetoothDevice device) {
        if (device == null) {
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "sendBLEPacket() device == null, return");

            return;
        }

        try {
            boolean statusCharacteristic = false;
            boolean statusNotify = false;

            if (tytanCharacteristic == null || gattServer == null || pendingCommand == null) {
                if (tytanCharacteristic == null) {
                    DebugLog.logDebug("TytanBT-BTC-Peripheral", "sendBLEPacket() not send, mBLETytanCharacteristic == null");
                }

                if (gattServer == null) {
                    DebugLog.logDebug("TytanBT-BTC-Peripheral", "sendBLEPacket() not send, mGattLocalServer == null");
                }

                fullReset();

                return;
            }

            statusCharacteristic = tytanCharacteristic.setValue(pendingCommand);
            statusNotify = gattServer.notifyCharacteristicChanged(device, tytanCharacteristic, false);

            if (statusCharacteristic && statusNotify) {
                // Success is logged only for the central-kind request, recognised by its first
                // byte matching command118.
                if (pendingCommand[0] == JokerControlActivity.command118[0]) {
                    DebugLog.logDebug("TytanBT-BTC-Peripheral", "sendBLEPacket() OK");
                }

                packetCount = 0;
            } else if (statusCharacteristic == false || statusNotify == false) {
                if (statusCharacteristic == false) {
                    DebugLog.logDebug("TytanBT-BTC-Peripheral", "sendBLEPacket() ERROR setValue()");
                }

                if (statusNotify == false) {
                    DebugLog.logDebug("TytanBT-BTC-Peripheral", "sendBLEPacket() ERROR notifyCharacteristicChanged()");
                }

            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
                DebugLog.logDebug("TytanBT-BTC-Peripheral", "sendBLEPacket() Exception1:" + e.toString());

            } catch (Exception e2) {
                e2.printStackTrace();
                DebugLog.logDebug("TytanBT-BTC-Peripheral", "sendBLEPacket() Exception:" + e2.toString());
            }
        }
    }

    /**
     * Accepts a central only while advertising is on, the service has been added, the address is
     * not blacklisted and no connection is counted. Accepted centrals stop advertising on a helper
     * thread, become connectedDevice and get a client GATT link opened back to them; because
     * advertising becomes false once stopped, later centrals are ignored until a new advertising
     * cycle.
     */
    static void onGattServerConnected(BluetoothDevice device, int error, int newstate) {
        DebugLog.logDebug("TytanBT-BTC-Peripheral", "+ + + gattServer_onConnected()");

        // Placeholders stay in place when a lookup below throws, so the log line and the blacklist
        // comparison still have a value.
        String strDeviceName = "?";
        String strDeviceAddress = "?";
        String strAlias = "?";

        try {
            strDeviceName = device.getName();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            strDeviceAddress = device.getAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            strAlias = device.getAlias();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "gattServer_onConnected() deviceName:" + strDeviceName + "   address:" + strDeviceAddress + "   alias:" + strAlias);
        } catch (Exception e) {
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "gattServer_onConnected() Exception:" + e);
            e.printStackTrace();
        }

        if (advertising == false) {
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "gattServer_onConnected() isAdvertisingStarted is " + advertising + " , return");
            return;
        }

        if (waitingForServiceAdded) {
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "gattServer_onConnected() isWaitForOnServiceAdded is " + waitingForServiceAdded + " , return");
            return;
        }

        // A blacklist error is logged and treated as no match, so the connection proceeds.
        boolean matchInVBlacklist = false;

        try {
            prepareBlacklist();

            if (blacklist.size() > 0) {
                for (BlacklistEntry ble : blacklist) {
                    if (ble.address.equalsIgnoreCase(strDeviceAddress)) {
                        matchInVBlacklist = true;

                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "gattServer_onConnected() vblackList Exception:" + e);
        }

        if (matchInVBlacklist) {
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "gattServer_onConnected() device " + strDeviceAddress + " on black list, return");
            return;
        }

        if (connectionCount > 0) {
            return;
        }

        // The 10 ms delay lets this callback return before advertising is stopped; commandStarted
        // is cleared there because the pending cycle has reached a connected central.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10);

                    commandStarted = false;

                    stopAdvertising();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        try {
            connected = true;
            connectedDevice = device;
            packetCount++;

            long startMillis = System.currentTimeMillis();

            // Cleared so that a Device Name characteristic from a previous central cannot be read
            // through the new link.
            nameCharacteristic = null;

            if (device != null) {
                DebugLog.logDebug("TytanBT-BTC-Peripheral", "gattServer_onConnected() call connectGatt() for device address:" + strDeviceAddress);
                // autoConnect false asks for a direct connection attempt, and TRANSPORT_LE forces
                // LE; the link reports back through gattCallback into onGattConnected.
                remoteGatt = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                remoteGatt = null;

                DebugLog.logDebug("TytanBT-BTC-Peripheral", "gattServer_onConnected() device==null");
            }

            long endMillis = System.currentTimeMillis();

        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "gattServer_onConnected() Exception:" + e.toString());
        }
    }

    /**
     * Handles a disconnect reported by the local server. Unless it clearly concerns a different
     * device than connectedDevice, it clears connection state and starts a thread that cancels the
     * link, closes the server, runs resetBle, clears the queue and, after 500 ms, calls
     * sendPersistConnStart, which starts a new command cycle so the peripheral advertises again.
     */
    static void onGattServerDisconnected(BluetoothDevice device, int error, int newstate) {
        String strDeviceAlias = "";
        String strInfo = "";

        if (device != null) {
            strDeviceAlias = getDeviceAlias(device);

            strInfo = "+ + + gattServer_onDisconnected() device: " + device.getAddress() + "   deviceAlias:" + strDeviceAlias;
        } else {
            strInfo = "+ + + gattServer_onDisconnected() ...";
        }

        DebugLog.logDebug("TytanBT-BTC-Peripheral", strInfo);

        // Missing addresses on either side count as a match, so an incomplete disconnect report
        // still tears the connection down; only a definite address mismatch is ignored.
        if (device == null || device.getAddress() == null || connectedDevice == null || connectedDevice.getAddress() == null || device.getAddress().equalsIgnoreCase(connectedDevice.getAddress())) {
            connected = false;
            connectionCount = 0;
        } else {
            return;
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (device != null) {
                        if (gattServer != null) {
                            try {
                                gattServer.cancelConnection(device);

                                closeGattServer();
                            } catch (Exception e) {
                                e.printStackTrace();
                                DebugLog.logDebug("TytanBT-BTC-Peripheral", "gattServer_onDisconnected() mGattLocalServer EXCEPTION: " + e.toString());
                            }
                        }
                    }

                    connectedDevice = null;

                    nameCharacteristic = null;

                    // Short pause after closing the server before resetBle stops advertising and
                    // closes it again.
                    Thread.sleep(50);

                    DebugLog.logDebug("TytanBT-BTC-Peripheral", "gattServer_onDisconnected() Thread  call resetBLE()");

                    resetBle();

                    commandStarted = false;

                    // Queued commands belonged to the lost connection, so they are dropped before
                    // the new cycle starts.
                    commandQueue.clear();

                    // Gives the reset time to settle before sendPersistConnStart opens a new
                    // server.
                    Thread.sleep(500);

                    sendPersistConnStart(appContext);
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugLog.logDebug("TytanBT-BTC-Peripheral", "gattServer_onDisconnected() EXCEPTION: " + e.toString());
                }
            }
        });
        t.start();
        t.setName("BLE-gattServer_onDisconnected-resetBLE" + System.currentTimeMillis());
    }

    /**
     * Runs when the client link back to the central comes up: it asks for balanced connection
     * priority and starts service discovery, whose result arrives in gattOnServicesDiscovered.
     */
    static void onGattConnected(BluetoothGatt gatt, int status, int newState) {
        DebugLog.logDebug("TytanBT-BTC-Peripheral", "--- gatt_onConnected()");

        String strDeviceName = "?";
        String strDeviceAddress = "?";
        String strAlias = "?";

        try {
            strDeviceName = gatt.getDevice().getName();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            strDeviceAddress = gatt.getDevice().getAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            strAlias = gatt.getDevice().getAlias();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "gatt_onConnected() call requestConnectionPriority() deviceName:" + strDeviceName + "   address:" + strDeviceAddress + "   alias:" + strAlias);

            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);

            DebugLog.logDebug("TytanBT-BTC-Peripheral", "gatt_onConnected() call discoverServices()");

            gatt.discoverServices();
        } catch (Exception e) {
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "gatt_onConnected()  Exception:" + e.toString());
        }
    }

    /**
     * Handles loss of the client link; a definite address mismatch with connectedDevice is
     * ignored. Otherwise it clears connection state, disconnects and closes remoteGatt and closes
     * the server directly, without removeService and without stopping advertising.
     */
    static void onGattDisconnected(BluetoothGatt gatt, int status, int newState) {
        DebugLog.logDebug("TytanBT-BTC-Peripheral", "--- gatt_onDisconnected()");

        try {
            if (gatt.getDevice() != null && gatt.getDevice().getAddress() != null && connectedDevice != null && connectedDevice.getAddress() != null && gatt.getDevice().getAddress().equalsIgnoreCase(connectedDevice.getAddress()) == false) {
                DebugLog.logDebug("TytanBT-BTC-Peripheral", "--- gatt_onDisconnected() from other device ...");

                return;
            }

            connected = false;
            connectionCount = 0;

            if (remoteGatt != null) {
                DebugLog.logDebug("TytanBT-BTC-Peripheral", "--- gatt_onDisconnected() call gattRemote.close()");

                remoteGatt.disconnect();
                remoteGatt.close();
            }

            connectedDevice = null;

            if (gattServer != null) {
                DebugLog.logDebug("TytanBT-BTC-Peripheral", "--- gatt_onDisconnected() call mGattLocalServer.close()");

                gattServer.clearServices();
                gattServer.close();
                gattServer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "--- gatt_onDisconnected() Exception: " + e);
        }
    }

    /**
     * Scans every discovered characteristic for the Device Name UUID; the break leaves only the
     * inner loop, so later services are still scanned and a later match replaces an earlier one.
     * With at least one service found, a helper thread sends the central-kind request 200 ms later
     * and starts the 10-call countdown; with none, the link is left as it is.
     */
    static void gattOnServicesDiscovered(BluetoothGatt bluetoothGatt, int error) {
        String address = "?";

        try {
            address = bluetoothGatt.getDevice().getAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }

        DebugLog.logDebug("TytanBT-BTC-Peripheral", "gatt_onServicesDiscovered() on device:" + address);

        if (bluetoothGatt.getServices().size() > 0) {
            for (BluetoothGattService mBluetoothGattService : bluetoothGatt.getServices()) {
                if (mBluetoothGattService.getCharacteristics().size() > 0) {
                    for (BluetoothGattCharacteristic mBluetoothGattCharact : mBluetoothGattService.getCharacteristics()) {
                        DebugLog.logDebug("TytanBT-BTC-Peripheral",
                                "gatt_onServicesDiscovered() charact. UUID:"
                                        + mBluetoothGattCharact.getUuid().toString()
                                        + getUuidName(mBluetoothGattCharact.getUuid().toString()));

                        if (mBluetoothGattCharact.getUuid().toString().equalsIgnoreCase("00002a00-0000-1000-8000-00805f9b34fb")) { // Device Name
                            DebugLog.logDebug("TytanBT-BTC-Peripheral", "gatt_onServicesDiscovered() store charactNameUUID");

                            nameCharacteristic = mBluetoothGattCharact;

                            break;
                        }
                    }
                }
            }

            // The 200 ms delay lets discovery complete before the notification; kindTimeoutCount
            // is set after the send, so backgroundTask starts counting from then.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    sendGetCentralKind(bluetoothGatt.getDevice());
                    kindTimeoutCount = 10;
                }
            }).start();
        } else {
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "gatt_onServicesDiscovered() gatt.getServices().size() = 0 ...");
        }
    }

    /**
     * Prefers the name returned by a reflective getAliasName call and falls back to getName when
     * that method is missing or fails; a null from either is returned as is.
     */
    static String getDeviceAlias(BluetoothDevice device) {
        String ret = device.getName();

        try {
            Method m = device.getClass().getMethod("getAliasName");

            if (m != null) {
                ret = (String) m.invoke(device);
            }
        } catch (NoSuchMethodException nsme) {
            nsme.printStackTrace();
        } catch (InvocationTargetException ite) {
            ite.printStackTrace();
        } catch (IllegalAccessException ie) {
            ie.printStackTrace();
        }

        return ret;
    }

    /**
     * Only a successful read of the Device Name characteristic with a non-empty value updates
     * remoteName, decoded with the platform default charset and trimmed; an empty value returns
     * without logging, and other characteristics or failed reads log the error text.
     */
    static void gattOnCharacteristicRead(BluetoothGatt remoteGatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "BluetoothGattCallback onCharacteristicRead() FAIL status: " + status);
        }

        try {
            String strTmp = "BluetoothGattCallback onCharacteristicRead() ERROR";

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().toString().equalsIgnoreCase("00002a00-0000-1000-8000-00805f9b34fb")) { // Device Name
                    byte[] val = characteristic.getValue();

                    if (val != null && val.length > 0) {
                        remoteName = (new String(val)).trim();

                        strTmp = "BluetoothGattCallback onCharacteristicRead() val:" + remoteName;
                    } else {
                        return;
                    }
                }
            }

            DebugLog.logDebug("TytanBT-BTC-Peripheral", strTmp);

        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "BluetoothGattCallback onCharacteristicRead()  Exception:" + e.toString());
        }
    }

    /**
     * Acknowledges the write before processing when a response is requested, so a slow or failing
     * parser does not delay the central; the value is parsed as received, without consulting
     * offset or prepWrite, and then any queued command is sent.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static void gattServerOnCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean prepWrite, boolean needResp, int offset, byte[] value) {
        if (needResp) {
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
        }

        try {
            if (JokerControlActivity.instance != null) {
                JokerControlActivity.instance.parseCentralData(value);
            }

            sendQueuedCommand();
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "gattServer_onCharacteristicWriteRequest() Exception:" + e.toString());
        }
    }

    /**
     * Converts the first queued Vector of Byte into a byte array, logs it in hex and hands it to
     * sendBleCommandQueued with the context stored alongside it; queue and queueContext are
     * cleared after that call returns.
     */
    static void sendQueuedCommand() {
        try {
            if (queueContext != null && commandQueue != null && commandQueue.size() > 0) {
                Vector<Byte> vcomm = commandQueue.get(0);
                byte[] commandBytes = new byte[vcomm.size()];

                String logStr = "";

                for (int j = 0; j < vcomm.size(); j++) {
                    commandBytes[j] = vcomm.get(j).byteValue();

                    // %02X on a Byte prints its unsigned two-digit value, for example -1 becomes
                    // "FF ".
                    logStr += String.format("%02X ", commandBytes[j]);
                }

                DebugLog.logDebug("TytanBT-BTC-Peripheral", "sendQueuedCommand()  commandBytes:'" + logStr);

                sendBleCommandQueued(queueContext, commandBytes);

                commandQueue.clear();

                queueContext = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Responds to the descriptor write and, when the value is exactly {1, 0}, the standard
     * ENABLE_NOTIFICATION_VALUE, sends pendingCommand to that device. Other values, such as the
     * disable value {0, 0}, are acknowledged without a send, and which descriptor was written is
     * not checked.
     */
    static void gattServerOnDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean prepWrite, boolean needResp, int offset, byte[] value) {
        DebugLog.logDebug("TytanBT-BTC-Peripheral", "gattServer_onDescriptorWriteRequest(): " + descriptor.getUuid() + " " + Arrays.toString(value));

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (needResp) {
                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
                }

                if (value.length == 2 && value[0] == 1 && value[1] == 0) {
                    sendBlePacket(device);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "gattServer_onDescriptorWriteRequest() Exception: " + e.toString());
        }
    }

    /**
     * Clears the wait flag first so the 1 s watchdog does not power-cycle after a late but
     * successful add. Success starts advertising; failure calls offOnBluetooth directly, which
     * blocks this callback thread for the whole adapter cycle.
     */
    static void gattServerOnServiceAdded(int status, BluetoothGattService service) {
        DebugLog.logDebug("TytanBT-BTC-Peripheral", "gattServer_onServiceAdded() status:" + status);

        waitingForServiceAdded = false;

        if (status == BluetoothGatt.GATT_SUCCESS) {
            startAdvertising();
        } else {
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "gattServer_onServiceAdded() error...");

            offOnBluetooth();
        }
    }

    /**
     * Advertises only when multiple advertisement is supported or the problem device is detected.
     * The advertisement is connectable, low latency, without a time limit, and carries only
     * advertisedServiceUuid. The 2 s connect watchdog is started after the start call even when
     * that call threw.
     */
    static void startAdvertising() {
        DebugLog.logDebug("TytanBT-BTC-Peripheral", "startAdvertising()");

        try {
            boolean mTytanSupportLETime = adapter.isMultipleAdvertisementSupported();

            boolean isHuawei = isProblemDevice();
            if (isHuawei) {
                mTytanSupportLETime = true;
            }

            if (mTytanSupportLETime) {
                // Reverse mapping onto AdvertiseSettings power constants (ULTRA_LOW 0 to HIGH 3):
                // txPowerLevel 0 gives 3 (high), 1 gives 2 (medium), 2 gives 1, 3 gives 0; any
                // other value keeps 3.
                int ival = 3;

                if (txPowerLevel == 0) {
                    ival = 3;
                } else if (txPowerLevel == 1) {
                    ival = 2;
                } else if (txPowerLevel == 2) {
                    ival = 1;
                } else if (txPowerLevel == 3) {
                    ival = 0;
                }

                AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();

                builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
                builder.setTxPowerLevel(ival);
                builder.setConnectable(true);
                // A timeout of 0 means the advertisement runs until stopped; the watchdog started
                // below and onGattServerConnected are what stop it.
                builder.setTimeout(0);

                advertiseSettings = builder.build();

                ParcelUuid puuid = ParcelUuid.fromString(advertisedServiceUuid.toString());

                AdvertiseData.Builder adbuild = new AdvertiseData.Builder();

                adbuild.addServiceUuid(puuid);

                advertiseData = adbuild.build();

                new AdvertiseData.Builder().setIncludeDeviceName(true).build();

                try {
                    // A new callback is built before starting, so stopAdvertising and resetBle
                    // later stop this advertisement through the same instance.
                    createAdvertiseCallback();

                    advertiser = adapter.getBluetoothLeAdvertiser();

                    advertiser.startAdvertising(advertiseSettings, advertiseData, advertiseCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugLog.logDebug("TytanBT-BTC-Peripheral", "startAdvertising() Exception:" + e.toString());
                }

                startAdvertisingTimeout();
            } else {
                DebugLog.logDebug("TytanBT-BTC-Peripheral", "advertising is not available ...");
            }

        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "startAdvertising() Exception: " + e.toString());
        }
    }

    /**
     * Watchdog for addService: after 1 s, if onServiceAdded has not cleared
     * waitingForServiceAdded, it clears the flag itself, power-cycles the adapter on this thread
     * and may show the problem notification. Nothing is started when the adapter is null.
     */
    static void startAddServiceTimeout() {
        if (adapter != null) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1_000);

                        if (waitingForServiceAdded) {
                            DebugLog.logDebug("TytanBT-BTC-Peripheral", "startTimeoutOffOnBTWhenWaitForAddService()");

                            waitingForServiceAdded = false;

                            offOnBluetooth();

                            long currentTimeMillis = System.currentTimeMillis();

                            // Example: with timeoutMillis 60 000, a watchdog firing 30 s after the
                            // previous notification skips it; one 61 s later shows it and restarts
                            // the window.
                            if (currentTimeMillis - lastTimeoutMillis >= timeoutMillis) {
                                lastTimeoutMillis = currentTimeMillis;

                                showBtProblemNotification(appContext);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            t.start();
            t.setName("BLE-startTimeoutOffOnBTWhenWaitForAddService" + System.currentTimeMillis());
        }
    }

    /**
     * Waits up to 2 s, in 100 ms ticks, for a central to be accepted. If none appears, it resets
     * BLE and abandons the pending command, ending the command cycle so backgroundTask or the next
     * sendBleCommandQueued can start a new one.
     */
    public static void startAdvertisingTimeout() {
        if (timeoutThreadRunning) {
            waitCounter = 0;

            return;
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                timeoutThreadRunning = true;

                try {
                    int conn = connected ? 1 : 0;

                    waitCounter = 0;

                    // waitCounter may be reset by another call while waiting, which extends the timeout
                    while (true) {
                        try {
                            Thread.sleep(100);

                            waitCounter++;

                            if (connectedDevice != null) {
                                // An accepted central ends the watchdog without touching the
                                // connection.
                                conn = 1;

                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Example: after 20 ticks 20 * 100 = 2000, so the wait ends about 2 s
                        // after the last reset of waitCounter.
                        if (waitCounter * 100 >= 2_000) {
                            conn = 0;

                            break;
                        }
                    }

                    if (conn == 0) {
                        DebugLog.logDebug("TytanBT-BTC-Peripheral", "startTimeoutTimerBLEAdvertising() call resetBLE()");

                        resetBle();

                        DebugLog.logDebug("TytanBT-BTC-Peripheral", "- - - - - command advertising timeout");

                        commandStarted = false;

                        // Dropping the command means a central connecting later receives no stale
                        // bytes from this cycle.
                        pendingCommand = null;

                        if (connectedDevice != null && gattServer != null) {
                            DebugLog.logDebug("TytanBT-BTC-Peripheral", "startTimeoutTimerBLEAdvertising() - mGattLocalServer.cancelConnection");

                            if (gattServer != null && connectedDevice != null) {
                                gattServer.cancelConnection(connectedDevice);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugLog.logDebug("TytanBT-BTC-Peripheral", "startTimeoutTimerBLEAdvertising() Exception: " + e);
                }

                timeoutThreadRunning = false;
            }
        });
        t.start();
        t.setName("BLE-advertising-timeout-" + System.currentTimeMillis());
    }

    /**
     * Calls the advertiser only while the adapter is on, but sets advertising false in every case
     * so onGattServerConnected stops accepting centrals; the advertiser reference is kept until
     * resetBle.
     */
    public static void stopAdvertising() {
        DebugLog.logDebug("TytanBT-BTC-Peripheral", "stopAdvertising()");

        try {
            if (adapter != null && adapter.isEnabled()) {
                if (advertiser != null) {
                    advertiser.stopAdvertising(advertiseCallback);
                }
            }

            advertising = false;
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "stopAdvertising() Exception:" + e.toString());
        }
    }

    static void prepareBlacklist() {
    }

    /**
     * Unregisters the receiver, which also closes the server, cancels any central connection and
     * clears the blacklist and identity of the central, leaving the class ready for a fresh cycle.
     */
    public static void destroy() {
        DebugLog.logDebug("TytanBT-BTC-Peripheral", "destroy()");

        unregisterReceiver();

        disconnectFromCentral();

        blacklist.clear();

        commandStarted = false;

        remoteName = null;
        connectedDevice = null;
    }

    /**
     * Builds the callback for the next advertisement. Success sets advertising, which lets
     * onGattServerConnected accept a central; failure clears it, may show a toast and then
     * power-cycles and resets on a new thread.
     */
    static void createAdvertiseCallback() {
        advertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                super.onStartFailure(errorCode);

                String strErrorCode = "";

                advertising = false;

                // Each failure code is mapped only to a label for the log; only the
                // too-many-advertisers case has a user-facing effect.
                switch (errorCode) {
                    case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                        if (appContext != null) {
                            try {
                                long currentTimeMillis = System.currentTimeMillis();

                                // show the toast at most once a minute
                                if (currentTimeMillis - lastAdvertiserToastMillis > 60_000) {
                                    lastAdvertiserToastMillis = currentTimeMillis;

                                    // The message resource contains the placeholder #appName#,
                                    // replaced here with the app_name resource.
                                    String strMessage = appContext.getString(com.obtera.ds.tytanbt.R.string.STR_BLE_TO_MANY_ADVERTISERS)
                                            .replace("#appName#", appContext.getString(com.obtera.ds.tytanbt.R.string.app_name));

                                    Toast.makeText(appContext, strMessage, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        strErrorCode = "STR_NOT_ADVERTISING_TOO_MANY_ADVERTISERS";
                        break;

                    case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                        strErrorCode = "STR_NOT_ADVERTISING_ALREADY_STARTED";
                        break;

                    case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                        strErrorCode = "STR_NOT_ADVERTISING_DATA_TOO_LARGE";
                        break;

                    case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                        strErrorCode = "STR_ADVERTISING_UNSUPPORTED";
                        break;

                    case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                        strErrorCode = "STR_NOT_ADVERTISING_INTERNAL_ERROR";
                        break;

                    default:
                        DebugLog.logDebug("TytanBT-BTC-Peripheral", "Unhandled error: " + errorCode);

                        strErrorCode = "STR_NOT_ADVERTISING_UNHANDLED_ERROR";
                        break;
                }

                DebugLog.logDebug("TytanBT-BTC-Peripheral", "AdvertiseCallback onStartFailure() errorCode: " + errorCode + "   " + strErrorCode);

                // offOnBluetooth() may return at once because of its 60 s limit. The reset below
                // runs either way, on a thread of its own, as the power cycle sleeps for seconds.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        offOnBluetooth();

                        // Clearing the command flag lets backgroundTask start a new cycle once the
                        // reset is done.
                        commandStarted = false;

                        DebugLog.logDebug("TytanBT-BTC-Peripheral", "mAdvCallback onStartFailure() call resetBLE()");

                        resetBle();
                    }
                }).start();
            }

            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                super.onStartSuccess(settingsInEffect);

                DebugLog.logDebug("TytanBT-BTC-Peripheral", "AdvertiseCallback onStartSuccess()");

                advertising = true;

                try {
                    Context context = appContext;
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugLog.logDebug("TytanBT-BTC-Peripheral", "onStartSuccess() Exception: " + e);
                }
            }
        };
    }

    /**
     * Routes the client link's state changes by newState to onGattConnected or onGattDisconnected,
     * and discovery and read results to their handlers; the remaining callbacks only log.
     */
    static void createGattCallback() {
        gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    onGattConnected(gatt, status, newState);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    onGattDisconnected(gatt, status, newState);
                } else {
                    DebugLog.logDebug("TytanBT-BTC-Peripheral", "other state ...");
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int error) {
                super.onServicesDiscovered(bluetoothGatt, error);

                gattOnServicesDiscovered(bluetoothGatt, error);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt remoteGatt, BluetoothGattCharacteristic bc, int state) {
                super.onCharacteristicRead(remoteGatt, bc, state);

                gattOnCharacteristicRead(remoteGatt, bc, state);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);

                DebugLog.logDebug("TytanBT-BTC-Peripheral", "BluetoothGattCallback onCharacteristicWrite()");
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);

                DebugLog.logDebug("TytanBT-BTC-Peripheral", "BluetoothGattCallback onDescriptorRead()");
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);

                DebugLog.logDebug("TytanBT-BTC-Peripheral", "BluetoothGattCallback onDescriptorWrite()");
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);

                DebugLog.logDebug("TytanBT-BTC-Peripheral", "BluetoothGattCallback onReadRemoteRssi()");
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                super.onReliableWriteCompleted(gatt, status);

                DebugLog.logDebug("TytanBT-BTC-Peripheral", "BluetoothGattCallback onReliableWriteCompleted()");
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);

                DebugLog.logDebug("TytanBT-BTC-Peripheral", "BluetoothGattCallback onMtuChanged()");
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);

                DebugLog.logDebug("TytanBT-BTC-Peripheral", "BluetoothGattCallback onCharacteristicChanged()");
            }


        };
    }

    /**
     * Builds the server callback handed to openGattServer; connection changes, characteristic and
     * descriptor writes and service addition are passed to the static handlers above, and the rest
     * answer or log directly.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    static void createGattServerCallback() {
        gattServerCallback = new BluetoothGattServerCallback() {
            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onConnectionStateChange(BluetoothDevice device, int status, int newState) { // status: BluetoothGatt.GATT_SUCCESS     newState: BluetoothProfile.STATE_CONNECTED or BluetoothProfile.STATE_DISCONNECTED ...
                super.onConnectionStateChange(device, status, newState);

                // A state change reported with a non-success status is dropped without any log or
                // state change.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        onGattServerConnected(device, status, newState);
                    } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                        DebugLog.logDebug("TytanBT-BTC-Peripheral", "STATE_CONNECTING");
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                        DebugLog.logDebug("TytanBT-BTC-Peripheral", "STATE_DISCONNECTING");
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        onGattServerDisconnected(device, status, newState);
                    } else {
                        DebugLog.logDebug("TytanBT-BTC-Peripheral", "!!! Error when connecting... status: " + status);
                    }
                }
            }

            @Override
            public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean prepWrite, boolean needResp, int offset, byte[] value) {
                super.onCharacteristicWriteRequest(device, requestId, characteristic, prepWrite, needResp, offset, value);

                gattServerOnCharacteristicWriteRequest(device, requestId, characteristic, prepWrite, needResp, offset, value);
            }

            @Override
            public void onServiceAdded(int status, BluetoothGattService service) {
                super.onServiceAdded(status, service);

                gattServerOnServiceAdded(status, service);
            }

            // Answers reads with the characteristic's current value from offset 0 only; any
            // non-zero offset gets GATT_INVALID_OFFSET with no data.
            @Override
            public void onCharacteristicReadRequest(BluetoothDevice bluetoothDevice, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicReadRequest(bluetoothDevice, requestId, offset, characteristic);

                DebugLog.logDebug("TytanBT-BTC-Peripheral", "onCharacteristicReadRequest() Value: " + Arrays.toString(characteristic.getValue()));

                try {
                    if (offset != 0) {
                        gattServer.sendResponse(bluetoothDevice, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset,
                                /* value (optional) */ null);

                        return;
                    }

                    gattServer.sendResponse(bluetoothDevice, requestId, BluetoothGatt.GATT_SUCCESS,
                            offset, characteristic.getValue());

                } catch (Exception e) {
                    e.printStackTrace();
                    DebugLog.logDebug("TytanBT-BTC-Peripheral", "onCharacteristicReadRequest() Exception: " + e);
                }
            }

            @Override
            public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
                super.onDescriptorReadRequest(device, requestId, offset, descriptor);

                DebugLog.logDebug("TytanBT-BTC-Peripheral", "onDescriptorReadRequest(): " + descriptor.getUuid());
            }

            @Override
            public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean prepWrite, boolean needResp, int offset, byte[] value) {
                super.onDescriptorWriteRequest(device, requestId, descriptor, prepWrite, needResp, offset, value);

                gattServerOnDescriptorWriteRequest(device, requestId, descriptor, prepWrite, needResp, offset, value);
            }

            @Override
            public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
                super.onExecuteWrite(device, requestId, execute);

                DebugLog.logDebug("TytanBT-BTC-Peripheral", "onExecuteWrite()");
            }

            @Override
            public void onNotificationSent(BluetoothDevice device, int status) {
                super.onNotificationSent(device, status);

                if (status != BluetoothGatt.GATT_SUCCESS) {
                    DebugLog.logDebug("TytanBT-BTC-Peripheral", "onNotificationSent() fail ... status:" + status);
                }
            }

            @Override
            public void onMtuChanged(BluetoothDevice device, int mtu) {
                super.onMtuChanged(device, mtu);

                DebugLog.logDebug("TytanBT-BTC-Peripheral", "onMtuChanged()");
            }
        };
    }

    /**
     * Builds the service and opens the server for a new cycle. resetBle runs first so the previous
     * server and advertisement are gone; waitingForServiceAdded is set before addService so an
     * onServiceAdded arriving at once finds and clears it; the 1 s watchdog then covers a missing
     * callback.
     */
    public static void initBlePeripheralService(Context context) {
        DebugLog.logDebug("TytanBT-BTC-Peripheral", "initBLEPeripheralService()");

        try {
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "initBLEPeripheralService() Thread  call resetBLE()");

            resetBle();

            // Both write properties are offered so the central can write with or without response;
            // NOTIFY is what sendBlePacket relies on.
            tytanCharacteristic = new BluetoothGattCharacteristic(
                    characteristicUuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

            // The descriptor uses characteristicUuid; gattServerOnDescriptorWriteRequest reacts to
            // writes on any descriptor.
            BluetoothGattDescriptor nd = new BluetoothGattDescriptor(characteristicUuid, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

            tytanCharacteristic.addDescriptor(nd);

            nd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

            // The compatibility flag decides which of the two service UUIDs the central will find.
            if (JokerControlActivity.compatibilityLess139) {
                gattService = new BluetoothGattService(serviceUuidA, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            } else {
                gattService = new BluetoothGattService(serviceUuidB, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            }

            gattService.addCharacteristic(tytanCharacteristic);

            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

            if (bluetoothManager == null) {
                DebugLog.logDebug("TytanBT-BTC-Peripheral", "mBluetoothManager is null ...");

                Toast.makeText(context, "mBluetoothManager is null ...", Toast.LENGTH_SHORT).show();

                return;
            }

            adapter = bluetoothManager.getAdapter();

            if (adapter == null) {
                DebugLog.logDebug("TytanBT-BTC-Peripheral", "mBluetoothAdapter is null ...");

                Toast.makeText(context, "BLEPeripheral mBluetoothAdapter is null ...", Toast.LENGTH_SHORT).show();

                return;
            }

            boolean multiADVSupport = adapter.isMultipleAdvertisementSupported();

            boolean isHuawei = isProblemDevice();
            if (isHuawei) {
                multiADVSupport = true;
            }

            // Without multiple-advertisement support the cycle stops here with no server, so
            // startBleCommunication sees a null server and releases commandStarted.
            if (!multiADVSupport) {
                DebugLog.logDebug("TytanBT-BTC-Peripheral", "Multi advertising not supported by chipset ...");

                return;
            }

            createGattServerCallback();

            createGattCallback();

            gattServer = bluetoothManager.openGattServer(context, gattServerCallback);

            // A server that cannot be opened is handled by a full adapter cycle, which itself is
            // limited to once per 60 s.
            if (gattServer == null) {
                DebugLog.logDebug("TytanBT-BTC-Peripheral", "initBLEPeripheralService() mGattLocalServer == null");

                offOnBluetooth();

                return;
            }

            DebugLog.logDebug("TytanBT-BTC-Peripheral", "initBLEPeripheralService() try add BLE Service");

            waitingForServiceAdded = true;

            boolean status = gattServer.addService(gattService);

            // A false return is only logged; the watchdog started next power-cycles the adapter if
            // onServiceAdded has not cleared waitingForServiceAdded within 1 s.
            if (!status) {
                DebugLog.logDebug("TytanBT-BTC-Peripheral", "initBLEPeripheralService() mGattLocalServer.addService(mBLETytanService) status FALSE");
            }

            startAddServiceTimeout();
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "initBLEPeripheralService() EXCEPTION:" + e.toString());
        }

        DebugLog.logDebug("TytanBT-BTC-Peripheral", "initBLEPeripheralService() END");
    }

    /**
     * Starts the server and the ACL receiver; if the server could not be opened, commandStarted is
     * cleared so backgroundTask and sendBleCommandQueued do not wait on a cycle that cannot
     * finish.
     */
    public static void startBleCommunication(Context context) {
        DebugLog.logDebug("TytanBT-BTC-Peripheral", "startBLECommunication()");

        try {
            long startSetupTime = System.currentTimeMillis();

            initBlePeripheralService(context);
            registerReceiver(context);

            if (gattServer == null) {
                DebugLog.logDebug("TytanBT-BTC-Peripheral", "startBLECommunication() mGattLocalServer == null");

                commandStarted = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "startBLECommunication() Exception:" + e);
        }
    }

    /**
     * Strongest software reset: ends the command cycle, drops queued commands, unregisters the
     * receiver and closes the server, stops advertising and clears connection state. Clearing
     * offOnInProgress lets offOnBluetooth run again once its 60 s window has passed.
     */
    public static void fullReset() {
        DebugLog.logDebug("TytanBT-BTC-Peripheral", "fullReset()");

        commandStarted = false;

        commandQueue.clear();

        unregisterReceiver();

        resetBle();

        packetCount = 0;
        offOnInProgress = false;
    }

    /**
     * Cancels the link to the accepted central, closes the server and clears the central's
     * identity.
     */
    public static void disconnectFromCentral() {
        DebugLog.logDebug("TytanBT-BTC-Peripheral", "disconnectFromCentral()");

        try {
            if (gattServer != null && connectedDevice != null) {
                gattServer.cancelConnection(connectedDevice);
            }

            closeGattServer();

            connectedDevice = null;
            connected = false;
            connectionCount = 0;
            remoteName = null;
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "disconnectFromCentral() Exception: " + e);
        }

        // Repeated after the catch so connection state is cleared even if cancelConnection or
        // closeGattServer threw.
        connectedDevice = null;
        connected = false;
    }

    /**
     * Sends immediately to the current central outside the command cycle; the bytes are copied so
     * later changes by the caller do not affect what is sent. With no central, sendBlePacket
     * returns without sending.
     */
    public static void sendBleCommand(Context context, byte[] bytes) {
        pendingCommand = bytes.clone();
        sendBlePacket(connectedDevice);
    }

    /**
     * Example trace: with no cycle running, the first call starts one and returns true; a second
     * call during that cycle makes commandTimeoutCount 1 and queues the bytes; a third makes it 2
     * and is refused because the queue is not empty; a fourth makes it 3 and forces fullReset,
     * returning false.
     */
    public static boolean sendBleCommandQueued(Context context, byte[] bytes) {
        DebugLog.logDebug("TytanBT-BTC-Peripheral", "sendBLECommandQueued()");

        if (commandStarted) {
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "!!! BLE sendBLEQueue() ----- isBLECommandStarted TRUE");

            if (++commandTimeoutCount >= 3) {
                DebugLog.logDebug("TytanBT-BTC-Peripheral", "!!! BLE sendBLEQueue() ----- commandStartedTimeoutCnt, fullReset -----");

                fullReset();

                return false;
            }

            if (commandQueue.size() > 0) {
                DebugLog.logDebug("TytanBT-BTC-Peripheral", "!!!!!! BLE sendBLEQueue() - cancel send command, isBLECommandStarted = true, vCommandsQueue.size() > 0 !!!!!!");

                return false;
            }

            // add command to queue
            Vector<Byte> vn = new Vector<>();

            for (byte b : bytes) {
                vn.add(b);
            }

            commandQueue.add(vn);

            // queueContext doubles as the "something is queued" marker checked in
            // sendQueuedCommand(). It must be set together with the queue entry.
            queueContext = context;

            return true;
        } else {
            // A new cycle starts the stuck-call count from zero.
            commandTimeoutCount = 0;

            pendingCommand = bytes.clone();
            commandStarted = true;

            // The command is not sent here: it waits in pendingCommand until a central connects
            // and enables notifications.
            startBleCommunication(context);
        }

        return true;
    }

    /**
     * Notifies command118 to the given device; the shared array is stored as pendingCommand
     * without copying.
     */
    public static void sendGetCentralKind(BluetoothDevice device) {
        DebugLog.logDebug("TytanBT-BTC-Peripheral", "sendBLE_GetCentralKind()");

        pendingCommand = JokerControlActivity.command118;
        sendBlePacket(device);
    }

    /**
     * Sends a fixed text command, encoded with the platform default charset, through the queued
     * path, so it starts a new cycle when none is running and is queued otherwise.
     */
    public static void sendPersistConnStart(Context context) {
        DebugLog.logDebug("TytanBT-BTC-Peripheral", "sendBLE_PersistConn_Start()");

        String s = "C4        ----------";
        byte[] bytes = s.getBytes();

        sendBleCommandQueued(context, bytes);
    }

    /**
     * Sends a fixed text command straight to the current central without starting a cycle;
     * pendingCommand keeps these bytes afterwards.
     */
    public static void sendPersistConnStop(Context context) {
        DebugLog.logDebug("TytanBT-BTC-Peripheral", "sendBLE_PersistConn_Stop()");

        String s = "CB        ----------";
        byte[] bytes = s.getBytes();

        pendingCommand = bytes;
        sendBlePacket(connectedDevice);
    }

    /**
     * Called repeatedly. The central-kind countdown runs on every call; the rest needs the
     * activity to report a BLE connection and runs at most once per 2499 ms. That part skips
     * during a power cycle, counts stuck cycles toward fullReset, starts a new cycle when idle,
     * and drops a connection that stays without a counted central.
     */
    public static void backgroundTask(Context appContext) {
        if (isProblemDevice() && isBluetoothOn(appContext) == false) {
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "=== background_task_peripheral_phone_panel() Huawei_P9Lite, isBTAdapterOn = false, return");

            return;
        }

        if (kindTimeoutCount > 0) {
            --kindTimeoutCount;

            // The central did not complete the central-kind exchange within 10 calls, so both the
            // client link and the server are torn down and the connection is cleared.
            if (kindTimeoutCount == 0) {
                DebugLog.logDebug("TytanBT-BTC-Peripheral", "=== background_task_peripheral_phone_panel() getCentralKind() timeout...");

                try {
                    if (remoteGatt != null) {
                        String str = "";

                        try {
                            str = remoteGatt.getDevice().getName();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        DebugLog.logDebug("TytanBT-BTC-Peripheral", "=== background_task_peripheral_phone_panel() getCentralKind() timeout, gattRemote.disconnect(): " + str);

                        remoteGatt.disconnect();
                        remoteGatt.close();
                        remoteGatt = null;
                    }

                    if (gattServer != null) {
                        DebugLog.logDebug("TytanBT-BTC-Peripheral", "=== background_task_peripheral_phone_panel() getCentralKind() timeout, mGattLocalServer.close()");

                        if (connectedDevice != null) {
                            DebugLog.logDebug("TytanBT-BTC-Peripheral", "=== background_task_peripheral_phone_panel() getCentralKind() timeout, mGattLocalServer.cancelConnection() " + connectedDevice.getName());

                            gattServer.cancelConnection(connectedDevice);

                            connectedDevice = null;
                        }

                        gattServer.clearServices();
                        gattServer.close();
                        gattServer = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugLog.logDebug("TytanBT-BTC-Peripheral", "=== background_task_peripheral_phone_panel() getCentralKind() timeout Exception:" + e);
                }

                connectedDevice = null;
                connected = false;
            }
        }

        if (JokerControlActivity.instance == null || JokerControlActivity.instance.isBleConnected() == false) {
            return;
        }

        // Stored before the throttle so offOnBluetooth has a context even when init has never run.
        bgContext = appContext;

        long currentTimeMillis = System.currentTimeMillis();

        // Example: calls at 0 ms, 1000 ms and 2600 ms: the second returns here, the third runs
        // because 2600 - 0 is at least 2499.
        if (currentTimeMillis - lastBgRunMillis < 2499) {
            return;
        }
        lastBgRunMillis = currentTimeMillis;

        if (offOnInProgress) {
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "isOffOnInProgress - return, " + logCount++ + ", " + System.currentTimeMillis());
            return;
        }

        try {
            if (commandStarted) {
                DebugLog.logDebug("TytanBT-BTC-Peripheral", "background_task_peripheral_phone_panel() isBLECommandStarted==true, return");

                ++retryCount;

                // Three consecutive throttled passes, about 7.5 s, with a cycle still marked
                // running force a fullReset.
                if (retryCount >= 3) {
                    retryCount = 0;
                    fullReset();
                }

                return;
            }

            retryCount = 0;

            // Idle state: refresh adapter state and start a new command cycle, which opens the
            // server and advertises.
            if (!connected && connectionCount == 0) {
                init(appContext);

                sendPersistConnStart(appContext);
            } else if (connected && connectionCount == 0) {
                // Example: the passes with connected true and connectionCount 0 raise the count to
                // 1, 2, 3 and 4; on the fourth the central is dropped, and the next idle pass
                // starts a new cycle.
                if (++emptyPollCount > 3) {
                    DebugLog.logDebug("TytanBT-BTC-Peripheral", "=== background_task_peripheral_phone_panel() fuseConnectedAndNoCentralKind...");

                    connectedDevice = null;
                    connected = false;
                }

                return;
            }

            // Any pass that did not see the connected-but-uncounted state ends that streak.
            emptyPollCount = 0;
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug("TytanBT-BTC-Peripheral", "background_task_peripheral_phone_panel() Exception 1: " + e.toString());
        }
    }
}
