package com.obtera.ds.ble;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.obtera.ds.tytanbt.EditCarFragment;
import com.obtera.ds.tytanbt.MainActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import scheduling.BackgroundScheduler;
import pairing.BlePairCallback;
import pairing.PairedBleDevice;
import com.obtera.ds.tytanbt.Common;
import pairing.ScreenLockController;

import app.screens.DebugLog;

/**
 * Manages BLE advertising, the GATT server and client, the paired vehicle
 * BLE devices and the queue of commands sent to them.
 */
public class BleController {
    /**
     * Set to the time of each GATT server connection; gattServerOnDisconnected subtracts it from
     * the current time to log how long the link lasted.
     */
    static long connectTime;
    /**
     * Only picks which line gattServerOnDisconnected writes to the debug log, and that method
     * clears it on every disconnect it handles.
     */
    static boolean debugJokerCommand;
    static BluetoothGattService tytanService;
    /**
     * The one characteristic of the service; sendBLEPacket sets its value and then notifies the
     * connected device, so every outgoing packet travels through this value.
     */
    private static BluetoothGattCharacteristic tytanCharacteristic;
    public static BluetoothManager bluetoothManager;
    public static BluetoothAdapter bluetoothAdapter;
    static AdvertiseData advertiseData;
    static AdvertiseSettings advertiseSettings;
    private static BluetoothLeAdvertiser advertiser;
    public static boolean advertisingStarted;
    public static boolean jokerRequested;
    private static BluetoothGattServer gattServer;
    private static AdvertiseCallback advertiseCallback;
    private static BluetoothGattServerCallback gattServerCallback;
    private static BluetoothGattCallback gattClientCallback;
    /**
     * Central ID bytes of the command being sent; startBLECommunication copies them from the
     * caller, or fills 8 zero bytes in bond mode.
     */
    static byte[] centralIdBytes;
    public static long lastJokerAuthTime;
    /**
     * Upper-case hex of centralIdBytes, two characters per byte; startAdvertising refuses to run
     * with fewer than 16 characters and builds the advertised UUID from the first 16.
     */
    static String centralIdHex;
    public static long lastConnectSoundTime;
    public static String notificationChannelId = "TytanBT";
    static long lastConnectTime;
    /**
     * While true the background task stays idle, and an ACL disconnect ends pairing through
     * cancelBond and reports result 3 to uiListener.
     */
    public static boolean isBLEInPairMode;
    public static boolean aclConnected;
    /**
     * Counts consecutive accepted background ticks that found commandInProgress still set; the
     * third one runs fullReset and the count starts again at 0.
     */
    static int commandBusyCount;
    public static boolean jokerFunctionBusy;
    public static boolean deviceInRange;
    public static boolean jokerThreadRunning;
    public static boolean pilotFunctionFlag = true;
    /**
     * startAdvertising maps this to an advertise TX power level in reverse order: 0 gives 3, 1
     * gives 2, 2 gives 1, 3 gives 0, and any other value gives 3. The default 1 therefore
     * advertises at level 2.
     */
    public static int advertiseTxPowerMode = 1;
    /**
     * Result of the last init run: whether the adapter reports multiple advertisement support,
     * forced true on the device matched by isHuaweiP9Lite.
     */
    public static boolean multiAdvSupported;
    /**
     * One of the three conditions for the adapter power cycle in gattServerOnDisconnected; that
     * method clears it after every disconnect it handles, and fullReset clears it too.
     */
    static boolean needsBtReset;
    /**
     * Raised on each GATT server connection and zeroed whenever sendBLEPacket notifies
     * successfully, so it counts connections in a row that carried no successful packet.
     * gattServerOnDisconnected power-cycles the adapter only from 3 upward.
     */
    static int failedConnectCount;
    /**
     * Time of the last power cycle started from gattServerOnDisconnected; fullReset sets it to 0
     * so the 60 s gap check there passes at once.
     */
    static long lastBtResetTime;
    static long lastLockScreenTime;
    /**
     * Context of the last background task run; offOnBTInThisThread falls back to it when
     * appContext is null, and the manual-auth notification prefers it over appContext.
     */
    static Context backgroundTaskContext;
    /**
     * Application context used by callbacks and worker threads; init sets it, while
     * updateBLEStateForVehicleID, saveSNAndNameAndID and offOnBTInThisThread fill it only while it
     * is null.
     */
    static Context appContext;
    // each entry: command, bond flag ("1"/"0"), central ID
    static Vector<Vector<String>> commandQueue = new Vector<>();
    /**
     * Set when startBLECommunication begins a command; gattServerOnDisconnected logs the
     * milliseconds since then as the command time.
     */
    static long commandStartTime = 0L;
    static int logCounter = 0;
    /**
     * Together with notifyThrottleMs, limits the add-service watchdog's error notification to one
     * per 60000 ms; failures inside that window still power-cycle but post nothing.
     */
    static long lastErrorNotifyTime = 0L;
    static long notifyThrottleMs = 60000L;
    /**
     * initBLEService registers the service under this UUID unchanged, while startAdvertising keeps
     * only the first 19 characters of its string form and appends the central ID.
     */
    private static final UUID tytanServiceUuid = UUID.fromString("cab33fa1-41dc-12b3-0945-28a614b77eee");
    /**
     * Advertised unchanged while isBondCommand is set, so a bond session does not depend on a
     * stored central ID.
     */
    private static final UUID bondServiceUuid = UUID.fromString("cab34fa1-41dc-12b3-0945-28a614b76eee");
    /**
     * Used for both the characteristic and its single descriptor in initBLEService.
     */
    private static final UUID tytanCharacteristicUuid = UUID.fromString("8216ddc9-3bdc-c188-9f4d-23d210215809");
    /**
     * Gets refresh calls after most state changes and onPairResult codes: 1 when a device is
     * saved, 2 after an "ER:" write, 3 on an ACL disconnect during pairing and 4 when a bond-mode
     * connection comes from an already bonded device.
     */
    public static BlePairCallback uiListener = null;
    public static ScreenLockController screenLockController = null;
    /**
     * Set by sendBLEQueue when a session starts; cleared on connection, on disconnect, on
     * advertising timeout or failure, when no server opens, and by fullReset. While it is set, new
     * commands go to commandQueue.
     */
    public static boolean commandInProgress = false;
    /**
     * savedSnList and savedNameList are parallel lists: the name at an index belongs to the serial
     * number at the same index, and saveSNAndNameAndID moves the newest pair to index 0.
     */
    public static Vector<Integer> savedSnList = new Vector<>();
    public static Vector<String> savedNameList = new Vector<>();
    /**
     * True from a GATT server connection until disconnect or resetBLE; in bond mode the
     * advertising watchdog waits for it to rise from false to true.
     */
    public static boolean connected = false;
    /**
     * True while the advertising watchdog thread runs; a further startTimeoutTimerBLEAdvertising
     * call then only restarts its tick count.
     */
    public static boolean advertisingTimeoutRunning = false;
    /**
     * True between addService and onServiceAdded; the watchdog from
     * startTimeoutOffOnBTWhenWaitForAddService power-cycles the adapter if it is still true after
     * 1 s.
     */
    public static boolean waitingForServiceAdd = false;
    /**
     * 0 means the next sendBLEPacket call sends strBleCommand; every call raises it, so later
     * calls on the same link send 20 dashes. Each command sender sets it back to 0 before sending.
     */
    static int packetNumber = 0;
    /**
     * The 20-character command text, for example "C7" plus 8 spaces plus 10 dashes. sendBLEPacket
     * rewrites its last two characters with the battery level before each send.
     */
    static String strBleCommand = "";
    /**
     * Selects bond mode: the fixed bond UUID is advertised, a client connection reads the device
     * name, and the packet goes out unmodified after a 1 s delay.
     */
    static boolean isBondCommand = false;
    /**
     * Counts 100 ms ticks of the advertising watchdog, which gives up at 20 ticks, that is 2000
     * ms.
     */
    static int timeoutCounter = 0;
    /**
     * Limits the "too many advertisers" toast in the advertise callback to one per 60000 ms.
     */
    static long lastTooManyAdvToastTime = 0L;
    /**
     * Found by gattOnServicesDiscovered in bond mode and read through connectedGatt; reset to null
     * on each server connection.
     */
    static BluetoothGattCharacteristic nameCharacteristic = null;
    /**
     * Client connection opened in bond mode; gattServerOnConnected closes the previous one before
     * replacing or clearing it.
     */
    static BluetoothGatt connectedGatt = null;
    /**
     * Last value read from nameCharacteristic; saveSNAndNameAndID stores it as the paired device's
     * name and in savedNameList.
     */
    static String readDeviceName = null;
    /**
     * Device of the current server connection; the advertising watchdog cancels it on timeout and
     * the disconnect worker clears it.
     */
    static BluetoothDevice connectedDevice = null;
    /**
     * Start of the last accepted background tick; ticks less than 2999 ms after it are skipped
     * without updating it.
     */
    static long lastBackgroundTaskTime = 0L;
    /**
     * True while offOnBTInThisThread cycles the adapter; background ticks and further cycles do
     * nothing meanwhile.
     */
    static boolean offOnInProgress = false;
    /**
     * Start of the last power cycle attempt; offOnBTInThisThread refuses another within 60000 ms
     * of it.
     */
    static long lastOffOnTime = 0L;
    /**
     * Counts sendBLEQueue calls that found a command in progress; it goes back to 0 only when a
     * command actually starts.
     */
    static int queueBusyCount = 0;
    /**
     * commandParam0 and commandParam1 become bytes 10 and 11 of any command starting with "05" in
     * sendBLEPacket.
     */
    static int commandParam1 = 0;
    static int commandParam0 = 0;
    /**
     * Time of the last background send; on the device matched by isMotorolaXT1572 a joker send
     * within 500 ms of it is skipped.
     */
    static long lastJokerSendTime = 0L;
    /**
     * True while a lockScreenJustForMoment thread waits to hide the lock screen, so a second show
     * call does not start another one.
     */
    static boolean lockScreenActive = false;
    /**
     * Fixed id, so each BT problem notification replaces the previous one instead of stacking.
     */
    public static int btProblemNotificationId = 2200;
    /**
     * Recorded by registerBroadcastReceiver and set back to null by unregisterBroadcastReceiver;
     * registration is skipped while it is non-null.
     */
    public static BroadcastReceiver btReceiver = null;

    /**
     * Looks up the first entry of MainActivity.bleDevices whose vehicleId equals the active car
     * id. Breaking out of the labelled block keeps the matched index, while finishing the loop
     * without a match, or an empty list, falls through to idx = -1. Returns that entry's
     * isJokerMoving, or false without an entry.
     */
    public static boolean isJokerMoving() {
        int idx;
        found: {
            if (MainActivity.bleDevices.size() > 0) {
                idx = 0;
                for (PairedBleDevice device : MainActivity.bleDevices) {
                    if (device.vehicleId == MainActivity.getActiveCarId()) {
                        break found;
                    }
                    idx++;
                }
            }
            idx = -1;
        }
        if (idx >= 0) {
            return MainActivity.bleDevices.get(idx).isJokerMoving;
        }
        return false;
    }

    /**
     * Sets the device's alias by calling a setAlias(String) method found by reflection. A null
     * device or name does nothing; each of the three reflection failures prints its stack trace
     * and logs its own prefix with the exception text.
     */
    static void setDeviceName(BluetoothDevice device, String name) {
        if (device != null && name != null) {
            String prefix;
            String message;
            try {
                Method method = device.getClass().getMethod("setAlias", String.class);
                if (method != null) {
                    method.invoke(device, name);
                }
                // Returning after the call keeps the log line below for failures only.
                return;
            } catch (NoSuchMethodException e1) {
                e1.printStackTrace();
                prefix = "NoSuchMethodException setDeviceName ";
                message = e1.toString();
            } catch (InvocationTargetException e1) {
                e1.printStackTrace();
                prefix = "InvocationTargetException setDeviceName ";
                message = e1.toString();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
                prefix = "IllegalAccessException setDeviceName ";
                message = e1.toString();
            }
            DebugLog.logInfo("TytanBT-BLE", prefix + message);
        }
    }

    /**
     * Same first-match lookup on the active car as isJokerMoving; returns that entry's
     * isPilotFunction, or false without an entry.
     */
    public static boolean isPilotFunction() {
        int idx;
        found: {
            if (MainActivity.bleDevices.size() > 0) {
                idx = 0;
                for (PairedBleDevice device : MainActivity.bleDevices) {
                    if (device.vehicleId == MainActivity.getActiveCarId()) {
                        break found;
                    }
                    idx++;
                }
            }
            idx = -1;
        }
        if (idx >= 0) {
            return MainActivity.bleDevices.get(idx).isPilotFunction;
        }
        return false;
    }

    /**
     * Copies a host packet received from the vehicle into the stored host bytes of the vehicle's
     * first entry, compares old and new, and only when something changed saves settings through
     * appContext and refreshes the UI. Every failure is caught and logged.
     */
    public static void setVehicleBLEHost(Context context, byte[] hostPacket, int vehicleId) {
        DebugLog.logInfo("TytanBT-BLE", "BLE setVehicleBLEHost()  strBLEHost: " + bytesToHexString(hostPacket));
        int idx = -1;
        try {
            int size = MainActivity.bleDevices.size();
            int state = 0;
            if (size > 0) {
                Iterator<PairedBleDevice> iterator = MainActivity.bleDevices.iterator();
                int pos = 0;
                while (iterator.hasNext()) {
                    if (iterator.next().vehicleId == vehicleId) {
                        idx = pos;
                        break;
                    }
                    pos++;
                }
            }
            if (idx >= 0) {
                PairedBleDevice device = MainActivity.bleDevices.get(idx);
                byte[] host = device.host;
                // The comparison runs only when both the stored host and the packet exist;
                // otherwise state stays 0, so nothing is saved or refreshed.
                if (host != null && hostPacket != null) {
                    int length = host.length;
                    int changed = host.length != hostPacket.length ? 1 : 0;
                    // When the packet is shorter than the stored host, copying stops at the packet
                    // length and every host byte from there on is set to 0. Example: a 12-byte
                    // packet into a 20-byte host clears host[12] to host[19].
                    if (hostPacket.length < length) {
                        length = hostPacket.length;
                        int k = length;
                        while (true) {
                            byte[] current = device.host;
                            if (k >= current.length) {
                                break;
                            }
                            current[k] = 0;
                            k++;
                        }
                    }
                    int next;
                    // Copies packet bytes 1 to length-1 into host bytes 0 to length-2, skipping
                    // the packet's first byte, and marks a change when any of them differs.
                    // Example: with both arrays 20 bytes long, packet[1..19] lands in host[0..18].
                    for (int k = 0; k < length - 1; k = next) {
                        next = k + 1;
                        byte value = hostPacket[next];
                        byte[] current = device.host;
                        if (value != current[k]) {
                            changed = 1;
                        }
                        current[k] = hostPacket[next];
                    }
                    // Builds a zero-padded copy of the host starting at its second byte, used only
                    // for the ascii log line.
                    byte[] ascii = new byte[device.host.length];
                    Arrays.fill(ascii, (byte) 0);
                    while (true) {
                        byte[] current = device.host;
                        if (state >= current.length - 1) {
                            break;
                        }
                        int nextPos = state + 1;
                        ascii[state] = current[nextPos];
                        state = nextPos;
                    }
                    DebugLog.logInfo("TytanBT-BLE", "BLE setVehicleBLEHost() HOST (ascii):" + new String(ascii));
                    MainActivity.bleDevices.set(idx, device);
                    // state served as the loop index above; from here it holds the change flag
                    // that decides whether settings are saved.
                    state = changed;
                }
                DebugLog.logInfo("TytanBT-BLE", "BLE setVehicleBLEHost() isDifferent:" + (state != 0));
                // A different length counts as a change even when all copied bytes match.
                if (state != 0) {
                    Common.saveSettings(appContext);
                    BlePairCallback listener = uiListener;
                    if (listener != null) {
                        listener.refresh();
                    }
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logInfo("TytanBT-BLE", "BLE setVehicleBLEHost() Exception:" + e1);
        }
    }

    /**
     * Returns the vehicle's device only while it is connected over GATT as an LE device. Addresses
     * compare case-insensitively.
     * Returns null for an unknown vehicle or on any exception.
     */
    public static BluetoothDevice getBLEConnectedDeviceForVehicleID(int vehicleId) {
        int idx = -1;
        int pos = 0;
        BluetoothDevice device = null;
        try {
            String address;
            found: {
                if (MainActivity.bleDevices.size() > 0) {
                    for (PairedBleDevice paired : MainActivity.bleDevices) {
                        if (paired.vehicleId == vehicleId) {
                            address = paired.address;
                            idx = pos;
                            break found;
                        }
                        pos++;
                    }
                }
                address = null;
            }
            if (idx >= 0 && address != null) {
                // Checks the system's list of GATT-connected devices rather than connectedDevice,
                // so a vehicle counts as connected only while the stack still reports its link.
                Iterator<BluetoothDevice> iterator = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT).iterator();
                BluetoothDevice candidate;
                // Skips devices that are not LE-only, have no address, or whose address differs;
                // when the list runs out, device is still null and that null is returned.
                do {
                    if (!iterator.hasNext()) {
                        return device;
                    }
                    candidate = iterator.next();
                } while (candidate.getType() != BluetoothDevice.DEVICE_TYPE_LE || candidate.getAddress() == null
                        || !candidate.getAddress().equalsIgnoreCase(address));
                device = candidate;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logInfo("TytanBT-BLE", "BLE getBLEConnectedDeviceForVehicleID() Exception:" + e1.toString());
        }
        return device;
    }

    /**
     * Sets isJokerFunctionEnabled on the vehicle's first entry and also forces isArmDisarm to
     * true. Nothing is saved and no UI refresh happens here; an unknown vehicle changes nothing.
     */
    public static void setVehicleBLEJokerFunction(Context context, boolean isFunctionEnabled, int vehicleId) {
        DebugLog.logInfo("TytanBT-BLE", "BLE setVehicleBLEJokerFunction()  isFunctionEnabled: " + isFunctionEnabled);
        int idx = -1;
        try {
            if (MainActivity.bleDevices.size() > 0) {
                int pos = 0;
                for (PairedBleDevice device : MainActivity.bleDevices) {
                    if (device.vehicleId == vehicleId) {
                        idx = pos;
                        break;
                    }
                    pos++;
                }
            }
            if (idx >= 0) {
                DebugLog.logInfo("TytanBT-BLE",
                        "BLE setVehicleBLEJokerFunction()  bleDevice.isJokerFunctionEnabled = isFunctionEnabled = "
                        + isFunctionEnabled);
                PairedBleDevice device = MainActivity.bleDevices.get(idx);
                device.isJokerFunctionEnabled = isFunctionEnabled;
                device.isArmDisarm = true;
                MainActivity.bleDevices.set(idx, device);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logInfo("TytanBT-BLE", "BLE setVehicleBLEJokerFunction() Exception:" + e1);
        }
    }

    /**
     * Returns the first entry whose vehicleId matches, or null for an empty list or no match.
     */
    public static PairedBleDevice getPairedBLEDeviceForVehicleID(int vehicleId) {
        if (MainActivity.bleDevices.size() > 0) {
            Iterator<PairedBleDevice> iterator = MainActivity.bleDevices.iterator();
            PairedBleDevice device;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }
                device = iterator.next();
            } while (device.vehicleId != vehicleId);
            return device;
        }
        return null;
    }

    /**
     * Changes only the in-memory entry of the first match; settings are not saved, and an
     * exception is printed without a log line.
     */
    public static void setVehicleBLEJokerManConfirm(boolean isChecked, int vehicleId) {
        DebugLog.logInfo("TytanBT-BLE", "BLE setVehicleBLEJokerManConfirm()  isChecked:" + isChecked);
        int idx = -1;
        try {
            if (MainActivity.bleDevices.size() > 0) {
                int pos = 0;
                for (PairedBleDevice device : MainActivity.bleDevices) {
                    if (device.vehicleId == vehicleId) {
                        idx = pos;
                        break;
                    }
                    pos++;
                }
            }
            if (idx >= 0) {
                PairedBleDevice device = MainActivity.bleDevices.get(idx);
                device.isJokerManConfirm = isChecked;
                MainActivity.bleDevices.set(idx, device);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Returns "" rather than null when the vehicle has no entry, so callers can show the result
     * directly.
     */
    public static String getBLENameForVehicleID(int vehicleId) {
        PairedBleDevice device = getPairedBLEDeviceForVehicleID(vehicleId);
        if (device != null) {
            return device.name;
        }
        return "";
    }

    /**
     * In-memory update of the first matching entry's isJokerMoving; settings are not saved here.
     */
    public static void setVehicleBLEJokerMovingFlag(Context context, boolean isChecked, int vehicleId) {
        DebugLog.logInfo("TytanBT-BLE", "BLE setVehicleBLEJokerMovingFlag()  isChecked:" + isChecked);
        int idx = -1;
        try {
            if (MainActivity.bleDevices.size() > 0) {
                int pos = 0;
                for (PairedBleDevice device : MainActivity.bleDevices) {
                    if (device.vehicleId == vehicleId) {
                        idx = pos;
                        break;
                    }
                    pos++;
                }
            }
            if (idx >= 0) {
                PairedBleDevice device = MainActivity.bleDevices.get(idx);
                device.isJokerMoving = isChecked;
                MainActivity.bleDevices.set(idx, device);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logError("TytanBT-BLE", "BLE setVehicleBLEJokerMovingFlag() Exception: " + e1);
        }
    }

    /**
     * Same first-match lookup as isJokerMoving, but for the given vehicleId; returns isBLEUse, or
     * false without an entry.
     */
    public static boolean isBLEUseForVehicleID(int vehicleId) {
        int idx;
        found: {
            if (MainActivity.bleDevices.size() > 0) {
                idx = 0;
                for (PairedBleDevice device : MainActivity.bleDevices) {
                    if (device.vehicleId == vehicleId) {
                        break found;
                    }
                    idx++;
                }
            }
            idx = -1;
        }
        if (idx >= 0) {
            return MainActivity.bleDevices.get(idx).isBLEUse;
        }
        return false;
    }

    /**
     * Disabling first recomputes the range status, which also updates the notification. Then the
     * first matching entry's isPilotFunction is set in memory; nothing is saved and exceptions are
     * only printed.
     */
    public static void setVehicleBLEPilotFunction(Context context, boolean isFunctionEnabled, int vehicleId) {
        DebugLog.logInfo("TytanBT-BLE", "BLE setVehicleBLEPilotFunction()  isFunctionEnabled:" + isFunctionEnabled);
        int pos = 0;
        try {
            if (!isFunctionEnabled) {
                updateDeviceInRangeStatus(false);
            }
            int idx = -1;
            if (MainActivity.bleDevices.size() > 0) {
                for (PairedBleDevice device : MainActivity.bleDevices) {
                    if (device.vehicleId == vehicleId) {
                        idx = pos;
                        break;
                    }
                    pos++;
                }
            }
            if (idx >= 0) {
                PairedBleDevice device = MainActivity.bleDevices.get(idx);
                device.isPilotFunction = isFunctionEnabled;
                MainActivity.bleDevices.set(idx, device);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Decodes two hex digits per byte, in either case. An odd last character is ignored, so
     * "0A1B5" gives {0x0A, 0x1B}. Null gives null; a bad digit is logged and the array comes back
     * with the bytes decoded so far and zeros after them.
     */
    public static byte[] getBytes(String hex) {
        byte[] bytes = null;
        if (hex == null) {
            return null;
        }
        try {
            int count = hex.length() / 2;
            bytes = new byte[count];
            for (int k = 0; k < count; k++) {
                int start = k * 2;
                bytes[k] = (byte) (Integer.parseInt(hex.substring(start, start + 2), 16) & 0xff);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logInfo("TytanBT-BLE", "BLE getBytes() Exception:" + e1);
        }
        return bytes;
    }

    /**
     * In-memory update of isBLEUse for the first matching entry; no save or refresh.
     */
    public static void setVehicleBLEUse(Context context, boolean isBLEUse, int vehicleId) {
        DebugLog.logDebug("TytanBT-BLE", "BLE setVehicleBLEUse()  pIsBLEUse:" + isBLEUse + "  carID:" + vehicleId);
        int idx = -1;
        try {
            if (MainActivity.bleDevices.size() > 0) {
                int pos = 0;
                for (PairedBleDevice device : MainActivity.bleDevices) {
                    if (device.vehicleId == vehicleId) {
                        idx = pos;
                        break;
                    }
                    pos++;
                }
            }
            if (idx >= 0) {
                PairedBleDevice device = MainActivity.bleDevices.get(idx);
                device.isBLEUse = isBLEUse;
                MainActivity.bleDevices.set(idx, device);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            DebugLog.logError("TytanBT-BLE", "BLE setVehicleBLEUse()  Exception:" + e2);
        }
    }

    /**
     * Like getBytes, but an odd length returns null instead of dropping the last digit: "0A1B"
     * gives {0x0A, 0x1B} and "0A1" gives null. Null input throws inside the try and returns null;
     * a bad digit returns the partly filled array.
     */
    public static byte[] getBytesFromHexString(String hex) {
        byte[] bytes = null;
        try {
            int length = hex.length();
            if (length % 2 != 0) {
                return null;
            }
            bytes = new byte[length / 2];
            for (int k = 0; k < length / 2; k++) {
                int start = k * 2;
                bytes[k] = (byte) (Integer.parseInt(hex.substring(start, start + 2), 16) & 0xff);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logInfo("TytanBT-BLE", "BLE getBytesFronHexString() Exception:" + e1);
        }
        return bytes;
    }

    /**
     * Works only from API 26: the sound plays at once on the caller's thread, and a worker thread
     * posts notification 1239 one second later on the high-importance "Joker" channel, created if
     * missing. Below API 26 nothing happens.
     */
    static void showJokerManualAuthNotification(Context context) {
        DebugLog.logInfo("TytanBT-BLE", "BLE showJokerManualAuthNotification()");
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                Common.initSoundManager(context);
                Common.playJokerManAuth(context);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000L);
                            String message = context.getResources()
                                    .getString(com.obtera.ds.tytanbt.R.string.STR_BLE_NOTIFICATION_JOKER_MANUAL_AUTH_MESSAGE);
                            NotificationManager notificationManager = (NotificationManager) context
                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                            Intent intent = new Intent(context, MainActivity.class);
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                            if (notificationManager.getNotificationChannel("Joker") == null) {
                                // As with any channel, the vibration pattern sticks once the
                                // channel has been created.
                                NotificationChannel channel = new NotificationChannel("Joker", "Joker",
                                        NotificationManager.IMPORTANCE_HIGH);
                                channel.enableVibration(true);
                                channel.setVibrationPattern(new long[]{100L, 500L, 200L, 500L, 200L, 500L, 200L});
                                notificationManager.createNotificationChannel(channel);
                            }
                            // The later setContentTitle("Joker") replaces the resource title,
                            // since the builder keeps the last value set.
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Joker");
                            builder.setContentTitle(context.getResources()
                                    .getString(com.obtera.ds.tytanbt.R.string.STR_BLE_NOTIFICATION_TITLE))
                                    .setSmallIcon(com.obtera.ds.tytanbt.R.drawable.icon_ble_joker_man_auth)
                                    .setContentTitle("Joker").setContentText(message)
                                    .setContentIntent(pendingIntent).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
                                    .setOngoing(false);
                            // The fixed id 1239 makes a repeated manual-auth notification replace
                            // the earlier one; auto-cancel removes it when tapped.
                            notificationManager.notify(1239, builder.build());
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logInfo("TytanBT-BLE", "BLE showJokerManualAuthNotification() Exception: " + e1);
        }
    }

    /**
     * Returns null when there are no paired devices, when MainActivity.cars is empty, or when no
     * entry matches; otherwise the first matching entry's centralId, which may itself be null.
     * Every sendBLE method stops at once when this is null.
     */
    public static String getCentralIDForVehicleID(int vehicleId) {
        DebugLog.logInfo("TytanBT-BLE", "BLE getCentralIDForVehicleID() for carID:" + vehicleId);
        int size = MainActivity.bleDevices.size();
        String centralId = null;
        String message;
        if (size == 0) {
            message = "BLE getCentralIDForVehicleID() MainActivity.bleDevices.size() == 0, return";
        } else if (MainActivity.cars.size() == 0) {
            message = "BLE getCentralIDForVehicleID() MainActivity.cars.size() == 0, return";
        } else {
            int idx;
            found: {
                if (MainActivity.bleDevices.size() > 0) {
                    for (idx = 0; idx < MainActivity.bleDevices.size(); idx++) {
                        if (MainActivity.bleDevices.get(idx).vehicleId == vehicleId) {
                            break found;
                        }
                    }
                }
                idx = -1;
            }
            if (idx >= 0 && idx < MainActivity.bleDevices.size()) {
                centralId = MainActivity.bleDevices.get(idx).centralId;
            }
            message = "getSNForVehicleID() idx:" + idx + "   strCentralID:" + centralId;
        }
        DebugLog.logInfo("TytanBT-BLE", message);
        return centralId;
    }

    /**
     * Posts or updates the ongoing notification 1237 for the active car, only when its isBLEUse is
     * set. The text is the joker message when the joker function is on, followed by the in-range
     * or out-of-range message with #vehicleName# replaced by the active car name.
     */
    public static void showNotificationBLE(Context context) {
        DebugLog.logInfo("TytanBT-BLE", "BLE showNotificationBLE()");
        if (!isBLEUse()) {
            return;
        }
        boolean inRange = deviceInRange;
        boolean jokerFunction = isJokerFunction();
        isPilotFunction();
        String separator = "";
        String jokerMessage;
        if (jokerFunction) {
            jokerMessage = "" + context.getResources()
                    .getString(com.obtera.ds.tytanbt.R.string.STR_BLE_NOTIFICATION_JOKER_MESSAGE);
        } else {
            jokerMessage = "";
        }
        Resources resources = context.getResources();
        String rangeMessage;
        // A single space separates the two parts only when a joker message comes first, so the
        // text never starts with a space.
        if (inRange) {
            rangeMessage = resources.getString(com.obtera.ds.tytanbt.R.string.STR_BLE_NOTIFICATION_IN_RANGE_MESSAGE)
                    .replace("#vehicleName#", MainActivity.getActiveCarName());
            if (jokerMessage.length() > 0) {
                separator = " ";
            }
        } else {
            rangeMessage = resources.getString(com.obtera.ds.tytanbt.R.string.STR_BLE_NOTIFICATION_OUT_OF_RANGE_MESSAGE)
                    .replace("#vehicleName#", MainActivity.getActiveCarName());
            if (jokerMessage.length() > 0) {
                separator = " ";
            }
        }
        String text = jokerMessage + separator + rangeMessage;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = context.getResources().getString(com.obtera.ds.tytanbt.R.string.STR_BLE_NOTIFICATION_TITLE);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        int sdk = Build.VERSION.SDK_INT;
        int inRangeIcon = com.obtera.ds.tytanbt.R.drawable.icon_ble_car_in_range;
        NotificationCompat.Builder notificationBuilder;
        if (sdk >= 26) {
            DebugLog.logInfo("TytanBT-BLE", "BLE showNotificationBLE() API >= 26");
            if (notificationManager.getNotificationChannel(notificationChannelId) == null) {
                // A channel's importance and vibration cannot be changed by the app once the
                // channel exists, so edits here reach only devices where the channel has not been
                // created yet.
                NotificationChannel channel = new NotificationChannel(notificationChannelId, title, NotificationManager.IMPORTANCE_LOW);
                channel.enableVibration(false);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }
            notificationBuilder = new NotificationCompat.Builder(context, notificationChannelId);
            // Out of range shows the joker-enabled icon, in range the car icon; the importance-low
            // channel keeps the ongoing notification quiet.
            notificationBuilder.setContentTitle(context.getResources()
                    .getString(com.obtera.ds.tytanbt.R.string.STR_BLE_NOTIFICATION_TITLE))
                    .setSmallIcon(!inRange ? com.obtera.ds.tytanbt.R.drawable.icon_ble_joker_enabled : inRangeIcon)
                    .setContentTitle(title).setContentText(text).setContentIntent(pendingIntent)
                    .setAutoCancel(false).setPriority(NotificationCompat.PRIORITY_LOW).setOngoing(true);
        } else {
            // Below API 26 the builder takes no channel, and the same fields are set one by one.
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setSmallIcon(!inRange ? com.obtera.ds.tytanbt.R.drawable.icon_ble_joker_enabled : inRangeIcon);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(text);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setOngoing(true);
        }
        // The fixed id 1237 makes each call replace the previous status notification, and
        // hideNotificationBLE cancels the same id.
        notificationManager.notify(1237, notificationBuilder.build());
    }

    /**
     * Starts from getName() and replaces it with the result of a getAliasName method found by
     * reflection; if the lookup or call fails, the plain name is kept. A null device throws from
     * getName to the caller, since only reflection exceptions are caught.
     */
    static String getDeviceAlias(BluetoothDevice device) {
        String name = device.getName();
        try {
            Method method = device.getClass().getMethod("getAliasName");
            if (method != null) {
                name = (String) method.invoke(device);
            }
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        }
        return name;
    }

    /**
     * Posts notification btProblemNotificationId with fixed texts and does nothing for a null
     * context. Callers do their own throttling; exceptions are only printed.
     */
    static void showNotificationBTProblem(Context context) {
        DebugLog.logInfo("TytanBT-BLE", "BLE showNotificationBTProblem");
        if (context != null) {
            try {
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                        new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // From API 26 a notification without a channel is dropped.
                if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(notificationChannelId) == null) {
                    manager.createNotificationChannel(new NotificationChannel(notificationChannelId,
                            context.getString(com.obtera.ds.tytanbt.R.string.STR_BLE_NOTIFICATION_TITLE),
                            NotificationManager.IMPORTANCE_LOW));
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, notificationChannelId);
                builder.setSmallIcon(com.obtera.ds.tytanbt.R.drawable.ic_launcher);
                builder.setContentTitle("BLE Peripheral");
                builder.setContentText("BLE Error");
                builder.setAutoCancel(true);
                builder.setContentIntent(pendingIntent);
                builder.setAutoCancel(true);
                manager.notify(btProblemNotificationId, builder.build());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * First-match lookup for the given vehicle; returns isJokerFunctionEnabled, or false without
     * an entry.
     */
    public static boolean isJokerFunctionForVehicleID(int vehicleId) {
        int idx;
        found: {
            if (MainActivity.bleDevices.size() > 0) {
                idx = 0;
                for (PairedBleDevice device : MainActivity.bleDevices) {
                    if (device.vehicleId == vehicleId) {
                        break found;
                    }
                    idx++;
                }
            }
            idx = -1;
        }
        if (idx >= 0) {
            return MainActivity.bleDevices.get(idx).isJokerFunctionEnabled;
        }
        return false;
    }

    /**
     * Builds the advertise settings and data, starts advertising and then starts the 2 s watchdog.
     * It goes ahead when the adapter reports multiple advertisement support, or always on the
     * device matched by isHuaweiP9Lite. When centralIdHex is missing or shorter than 16 characters
     * it returns before the watchdog starts.
     */
    static void startAdvertising() {
        DebugLog.logInfo("TytanBT-BLE", "BLE startAdvertising()");
        try {
            DebugLog.write("startAdvertising(), " + System.currentTimeMillis());
            if (Build.VERSION.SDK_INT < 18) {
                return;
            }
            boolean multipleAdvertisementSupported = bluetoothAdapter.isMultipleAdvertisementSupported();
            // On the device matched by isHuaweiP9Lite the adapter's answer is ignored and
            // advertising is tried anyway.
            if (isHuaweiP9Lite() ? true : multipleAdvertisementSupported) {
                // Maps advertiseTxPowerMode to a TX power level in reverse order; any mode outside
                // 0 to 3 keeps level 3.
                int txPowerMode = advertiseTxPowerMode;
                int txPowerLevel = 3;
                if (txPowerMode != 0) {
                    if (txPowerMode != 1) {
                        if (txPowerMode != 2) {
                            if (txPowerMode == 3) {
                                txPowerLevel = 0;
                            }
                        } else {
                            txPowerLevel = 1;
                        }
                    } else {
                        txPowerLevel = 2;
                    }
                }
                // Connectable advertising with timeout 0, meaning no built-in limit.
                // startTimeoutTimerBLEAdvertising ends it after about 2 s instead.
                advertiseSettings = new AdvertiseSettings.Builder()
                        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setTxPowerLevel(txPowerLevel)
                        .setConnectable(true).setTimeout(0).build();
                // centralIdHex comes from startBLECommunication; in bond mode it is 16 characters
                // long as well, so the check passes there too.
                String hex = centralIdHex;
                if (hex == null || hex.length() < 16) {
                    DebugLog.logInfo("TytanBT-BLE", "BLE startAdvertising() mCentralIDHexString error, return");
                    return;
                }
                DebugLog.logInfo("TytanBT-BLE", "BLE startAdvertising() mCentralIDHexString: " + centralIdHex);
                String uuidString;
                // Example: with centralIdHex "A1B2C3D4E5F60718", the UUID keeps the first three
                // groups of tytanServiceUuid with their dashes and ends in "A1B2-C3D4E5F60718";
                // characters past the 16th are not used.
                if (!isBondCommand) {
                    // service UUID carries the central ID in its last two groups
                    uuidString = tytanServiceUuid.toString().substring(0, 19) + centralIdHex.substring(0, 4) + "-"
                            + centralIdHex.substring(4, 16);
                    DebugLog.logInfo("TytanBT-BLE", "BLE startAdvertising() strUUID: " + uuidString);
                } else {
                    uuidString = bondServiceUuid.toString();
                }
                ParcelUuid uuid = ParcelUuid.fromString(uuidString);
                DebugLog.logInfo("TytanBT-BLE", "BLE startAdvertising() pUuidTytan.toString(): " + uuid.toString());
                // The advertising packet carries only this service UUID, so the vehicle can pick
                // out this phone's session by it.
                advertiseData = new AdvertiseData.Builder().addServiceUuid(uuid).build();
                new AdvertiseData.Builder().setIncludeDeviceName(true).build();
                try {
                    // A fresh callback is made for each start, and that instance stays in
                    // advertiseCallback because stopAdvertising identifies the advertising run by
                    // its callback.
                    initCallbackAdvertising();
                    (advertiser = bluetoothAdapter.getBluetoothLeAdvertiser())
                            .startAdvertising(advertiseSettings, advertiseData, advertiseCallback);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    DebugLog.logInfo("TytanBT-BLE", "startAdvertising() Exception:" + e1.toString());
                }
                // Runs even when the start call threw, so the command still times out and is
                // cleared after 2 s.
                startTimeoutTimerBLEAdvertising();
            } else {
                DebugLog.logInfo("TytanBT-BLE", "BLE advertising is not available ...");
                DebugLog.write("startAdvertising() BLE advertising is not available ..." + System.currentTimeMillis());
            }
        } catch (Exception e1) {
            DebugLog.logInfo("TytanBT-BLE", "BLE startAdvertising() Exception: " + e1.toString());
        }
    }

    /**
     * First-match lookup for the given vehicle; returns isJokerManConfirm, or false without an
     * entry.
     */
    public static boolean isJokerManConfirmForVehicleID(int vehicleId) {
        int idx;
        found: {
            if (MainActivity.bleDevices.size() > 0) {
                idx = 0;
                for (PairedBleDevice device : MainActivity.bleDevices) {
                    if (device.vehicleId == vehicleId) {
                        break found;
                    }
                    idx++;
                }
            }
            idx = -1;
        }
        if (idx >= 0) {
            return MainActivity.bleDevices.get(idx).isJokerManConfirm;
        }
        return false;
    }

    /**
     * Begins a command session: stores the bond flag and start time, builds centralIdBytes and
     * centralIdHex, then rebuilds the GATT server through initBLEService, whose onServiceAdded
     * callback starts advertising. It returns early below API 18 or for a null ID. When no server
     * could be opened, it refreshes the UI and clears commandInProgress.
     */
    public static void startBLECommunication(Context context, byte[] centralId, boolean isBondCommand) {
        DebugLog.logInfo("TytanBT-BLE", "BLE startBLECommunication()");
        try {
            if (Build.VERSION.SDK_INT < 18) {
                DebugLog.logInfo("TytanBT-BLE", "--- startBLECommunication() not supported API ...");
                return;
            }
            if (centralId == null) {
                DebugLog.logInfo("TytanBT-BLE", "BLE startBLECommunication() pDSCentralID == null");
                return;
            }
            DebugLog.logInfo("TytanBT-BLE", "--- startBLECommunication() pIsBondCommand: " + isBondCommand);
            BleController.isBondCommand = isBondCommand;
            commandStartTime = System.currentTimeMillis();
            // Bond mode ignores the given ID and uses 8 zero bytes.
            if (BleController.isBondCommand) {
                centralIdBytes = new byte[8];
                for (int k = 0; k < 8; k++) {
                    centralIdBytes[k] = 0;
                }
            } else {
                centralIdBytes = new byte[centralId.length];
                for (int k = 0; k < centralId.length; k++) {
                    centralIdBytes[k] = centralId[k];
                }
            }
            centralIdHex = "";
            // Example: bytes {0x0A, (byte) 0xFF} give "0AFF"; a negative byte prints as its
            // unsigned value because %X on a Byte adds 256 to it.
            for (int k = 0; k < centralIdBytes.length; k++) {
                centralIdHex = centralIdHex + String.format("%02X", Byte.valueOf(centralIdBytes[k]));
            }
            DebugLog.logInfo("TytanBT-BLE", "BLE startBLECommunication() mCentralIDHexString: " + centralIdHex);
            // initBLEService resets the previous server first, so each command starts on a new
            // server with a new advertising run.
            initBLEService(context);
            // Registered for each session; the ACL_DISCONNECTED handler unregisters it again, and
            // registerBroadcastReceiver skips a second registration.
            registerBroadcastReceiver(context);
            if (gattServer == null) {
                DebugLog.logInfo("TytanBT-BLE", "startBLECommunication() mGattServer == null");
                DebugLog.write("startBLECommunication() mGattServer == null");
                BlePairCallback listener = uiListener;
                if (listener != null) {
                    listener.refresh();
                }
                // Cleared so the next sendBLEQueue call starts a new session instead of queueing
                // behind one that never opened.
                commandInProgress = false;
                return;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logInfo("TytanBT-BLE", "BLE startBLECommunication() Exception:" + e1);
        }
    }

    /**
     * First-match lookup for the given vehicle; returns isJokerMoving, or false without an entry.
     */
    public static boolean isJokerMovingForVehicleID(int vehicleId) {
        int idx;
        found: {
            if (MainActivity.bleDevices.size() > 0) {
                idx = 0;
                for (PairedBleDevice device : MainActivity.bleDevices) {
                    if (device.vehicleId == vehicleId) {
                        break found;
                    }
                    idx++;
                }
            }
            idx = -1;
        }
        if (idx >= 0) {
            return MainActivity.bleDevices.get(idx).isJokerMoving;
        }
        return false;
    }

    /**
     * Starts a worker that checks after 1 s whether onServiceAdded has arrived. If
     * waitingForServiceAdd is still set, it clears the flag, power-cycles the adapter, posts the
     * BT problem notification at most once per notifyThrottleMs and refreshes the UI. Nothing is
     * started while bluetoothAdapter is null.
     */
    public static void startTimeoutOffOnBTWhenWaitForAddService() {
        if (bluetoothAdapter != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000L);
                        if (BleController.waitingForServiceAdd) {
                            DebugLog.logInfo("TytanBT-BLE", "startTimeoutOffOnBTWhenWaitForAddService()");
                            DebugLog.write("startTimeoutOffOnBTWhenWaitForAddService(), " + System.currentTimeMillis()
                                    + ", call offOnBTInThisThread()");
                            BleController.waitingForServiceAdd = false;
                            DebugLog.logInfo("TytanBT-BLE", "BLE call offOnBTInThisThread() 6");
                            BleController.offOnBTInThisThread();
                            long currentTimeMillis = System.currentTimeMillis();
                            // Example: with notifyThrottleMs at 60000, a failure 30 s after the
                            // last notification still power-cycles the adapter but posts nothing.
                            if (currentTimeMillis - BleController.lastErrorNotifyTime >= BleController.notifyThrottleMs) {
                                BleController.lastErrorNotifyTime = currentTimeMillis;
                                BleController.showNotificationBTProblem(BleController.appContext);
                            }
                            if (MainActivity.instance != null) {
                                BlePairCallback listener = BleController.uiListener;
                                if (listener != null) {
                                    listener.refresh();
                                }
                            }
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            });
            thread.start();
            thread.setName("BLE-startTimeoutOffOnBTWhenWaitForAddService" + System.currentTimeMillis());
        }
    }

    /**
     * Returns the index of the vehicle's first entry, or -1. It also prunes: when the adapter is
     * on and the entry's address is missing from the system's bonded list, the entry is removed,
     * settings are saved while MainActivity.instance exists, and -1 is returned. An exception
     * during the lookup returns -1; one during the bond check returns the index found.
     */
    public static int getPairedIndexForVehicleID(Context context, int vehicleId) {
        int failedIndex = -1;
        int idx;
        Exception exception;
        failed: {
            PairedBleDevice found;
            try {
                // Fetches the manager and adapter on first use, so the call works before init.
                if (bluetoothAdapter == null) {
                    bluetoothAdapter = (bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
                            .getAdapter();
                }
                found = null;
                if (MainActivity.bleDevices.size() <= 0) {
                    return -1;
                }
                idx = 0;
                Iterator<PairedBleDevice> iterator = MainActivity.bleDevices.iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        idx = -1;
                        break;
                    }
                    PairedBleDevice device = iterator.next();
                    if (device.vehicleId == vehicleId) {
                        found = device;
                        break;
                    }
                    idx++;
                }
                if (idx < 0) {
                    return -1;
                }
                if (found == null) {
                    return -1;
                }
            } catch (Exception e2) {
                exception = e2;
                break failed;
            }
            try {
                // isPairedInSystem answers true while the adapter is off, so entries are kept
                // while bonds cannot be read.
                boolean pairedInSystem = isPairedInSystem(found.address);
                if (bluetoothAdapter.isEnabled() && !pairedInSystem) {
                    if (idx >= 0 && MainActivity.instance != null) {
                        DebugLog.logInfo("TytanBT-BLE", "BLE getPairedIndexForVehicleID()  remove idx:" + idx);
                        MainActivity.bleDevices.remove(idx);
                        Common.saveSettings(MainActivity.instance);
                    }
                    return -1;
                }
                return idx;
            } catch (Exception e2) {
                exception = e2;
                // failedIndex carries the found index to the shared catch code below; a failure in
                // the first try leaves it at -1.
                failedIndex = idx;
            }
        }
        exception.printStackTrace();
        DebugLog.logInfo("TytanBT-BLE", "BLE getPairedIndexForVehicleID()  Exception:" + exception.toString());
        idx = failedIndex;
        return idx;
    }

    /**
     * Watchdog for one advertising run. If it is already running, the call only resets
     * timeoutCounter, which gives the running watchdog another 2000 ms. Otherwise a thread polls
     * every 100 ms: in bond mode until connected changes from false to true, otherwise until the
     * active car's device shows up as GATT-connected. After 20 ticks without that it resets BLE,
     * clears the command and refreshes the UI.
     */
    public static void startTimeoutTimerBLEAdvertising() {
        if (advertisingTimeoutRunning) {
            timeoutCounter = 0;
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int connectedInTime = 1;
                BleController.advertisingTimeoutRunning = true;
                try {
                    // The starting value matters in bond mode: if connected is already true, it
                    // must drop and rise again to count as a new connection.
                    boolean wasConnected = BleController.connected;
                    BluetoothDevice device = null;
                    BleController.timeoutCounter = 0;
                    while (true) {
                        try {
                            Thread.sleep(100L);
                            BleController.timeoutCounter++;
                            if (BleController.isBondCommand) {
                                boolean isConnected = BleController.connected;
                                if (isConnected && !wasConnected) {
                                    break;
                                }
                                wasConnected = isConnected;
                            } else {
                                device = BleController.getBLEConnectedDeviceForVehicleID(MainActivity.getActiveCarId());
                                if (device != null) {
                                    break;
                                }
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        // Example: 20 ticks of 100 ms reach 2000 ms, the limit; an exception
                        // inside a tick is printed and the tick still counts.
                        if (BleController.timeoutCounter * 100 >= 2000) {
                            connectedInTime = 0;
                            break;
                        }
                    }
                    if (connectedInTime == 0) {
                        DebugLog.logInfo("TytanBT-BLE", "BLE startTimeoutTimerBLEAdvertising() call resetBLE()");
                        // resetBLE stops advertising and closes the server, and also clears
                        // advertisingTimeoutRunning.
                        BleController.resetBLE();
                        BleController.updateDeviceInRangeStatus(false);
                        DebugLog.logInfo("TytanBT-BLE", "- - - - - command advertising timeout");
                        DebugLog.write("...command advertising timeout, " + System.currentTimeMillis());
                        // Clearing the command lets the next sendBLEQueue call start a session
                        // instead of queueing.
                        BleController.commandInProgress = false;
                        BleController.strBleCommand = "";
                        if (!BleController.isBondCommand && device != null && BleController.gattServer != null) {
                            DebugLog.logInfo("TytanBT-BLE",
                                    "BLE startTimeoutTimerBLEAdvertising() - mGattServer.cancelConnection");
                            if (BleController.gattServer != null && BleController.connectedDevice != null) {
                                BleController.gattServer.cancelConnection(BleController.connectedDevice);
                            }
                        }
                    }
                    BlePairCallback listener = BleController.uiListener;
                    if (listener != null) {
                        listener.refresh();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    DebugLog.write("startTimeoutTimerBLEAdvertising() in Thread Exception:" + e1.toString());
                }
                // Cleared on every exit, including after an exception, so the next call starts a
                // new watchdog.
                BleController.advertisingTimeoutRunning = false;
            }
        });
        thread.start();
        thread.setName("BLE-advertising-timeout-" + System.currentTimeMillis());
    }

    /**
     * First-match lookup for the given vehicle; returns isPilotFunction, or false without an
     * entry.
     */
    public static boolean isPilotFunctionForVehicleID(int vehicleId) {
        int idx;
        found: {
            if (MainActivity.bleDevices.size() > 0) {
                idx = 0;
                for (PairedBleDevice device : MainActivity.bleDevices) {
                    if (device.vehicleId == vehicleId) {
                        break found;
                    }
                    idx++;
                }
            }
            idx = -1;
        }
        if (idx >= 0) {
            return MainActivity.bleDevices.get(idx).isPilotFunction;
        }
        return false;
    }

    /**
     * Stops advertising only when the adapter is on and an advertiser exists, using the stored
     * callback; the advertiser reference is kept here and resetBLE clears it. The UI is refreshed
     * either way.
     */
    public static void stopAdvertising() {
        if (Build.VERSION.SDK_INT < 18) {
            return;
        }
        DebugLog.logInfo("TytanBT-BLE", "stopAdvertising()");
        try {
            BluetoothAdapter adapter = bluetoothAdapter;
            if (adapter != null && adapter.isEnabled()) {
                BluetoothLeAdvertiser leAdvertiser = advertiser;
                if (leAdvertiser != null) {
                    leAdvertiser.stopAdvertising(advertiseCallback);
                }
            }
            BlePairCallback listener = uiListener;
            if (listener != null) {
                listener.refresh();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logInfo("TytanBT-BLE", "stopAdvertising() Exception:" + e1.toString());
        }
    }

    /**
     * Returns isBLEUse of the vehicle's first entry, the same value as isBLEUseForVehicleID.
     */
    public static boolean isBLEEnabledForVehicleID(int vehicleId) {
        int idx;
        found: {
            if (MainActivity.bleDevices.size() > 0) {
                idx = 0;
                for (PairedBleDevice device : MainActivity.bleDevices) {
                    if (device.vehicleId == vehicleId) {
                        break found;
                    }
                    idx++;
                }
            }
            idx = -1;
        }
        if (idx >= 0) {
            return MainActivity.bleDevices.get(idx).isBLEUse;
        }
        return false;
    }

    /**
     * Removes the system bond for an address through the hidden removeBond method. With several
     * bonded devices on one address, a line is logged and the last match is unbonded; no match
     * does nothing. A null adapter fails inside the try and is logged.
     */
    public static void unpairBLEDeviceInSystem(String bleDeviceAddress) {
        DebugLog.logInfo("TytanBT-BLE", "BLE unpairBLEDeviceInSystem() bleDeviceAddress:" + bleDeviceAddress);
        try {
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            int matches = 0;
            Iterator<BluetoothDevice> iterator = bondedDevices.iterator();
            BluetoothDevice device = null;
            while (iterator.hasNext()) {
                BluetoothDevice candidate = iterator.next();
                // Addresses are compared ignoring case, as in every other address check here.
                if (candidate.getAddress().equalsIgnoreCase(bleDeviceAddress)) {
                    matches++;
                    device = candidate;
                }
            }
            if (matches > 1) {
                DebugLog.logInfo("TytanBT-BLE",
                        "!!! unpairBLEDeviceInSystem() - wiecej urz\u0105dze\u0144 BLE z takim samym adresem !!!");
            }
            if (matches > 0) {
                try {
                    DebugLog.logInfo("TytanBT-BLE", "unpair device in system address:" + device.getAddress());
                    device.getClass().getMethod("removeBond", null).invoke(device, null);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    DebugLog.logInfo("TytanBT-BLE", "unpairDevice() Exception:" + e1.getMessage());
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logInfo("TytanBT-BLE", "unpairBLEDeviceInSystem() Exception:" + e1.getMessage());
        }
    }

    /**
     * Cancels notification 1237. From API 26 the cancel is skipped when the channel was never
     * created, since showNotificationBLE creates that channel before posting 1237.
     */
    public static void hideNotificationBLE(Context context) {
        DebugLog.logInfo("TytanBT-BLE", "BLE hideNotificationBLE()");
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26 && notificationManager.getNotificationChannel(notificationChannelId) == null) {
                DebugLog.logInfo("TytanBT-BLE", "BLE hideNotificationBLE() mChannel == null");
            } else {
                notificationManager.cancel(1237);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Logs the device and removes its system bond through the hidden removeBond method. A null
     * device reaches the reflection call and ends in the logged exception.
     */
    private static void unpairDevice(BluetoothDevice device) {
        String description;
        if (device != null) {
            description = getDeviceAlias(device) + "   " + device.getAddress();
        } else {
            description = "";
        }
        DebugLog.logInfo("TytanBT-BLE", "BLE +++ unpairDevice() " + description);
        DebugLog.write("BLE +++ unpairDevice() " + description);
        try {
            device.getClass().getMethod("removeBond", null).invoke(device, null);
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logError("TytanBT-BLE", "BLE unpairDevice Exception: " + e1.getMessage());
        }
    }

    /**
     * Records appContext and, from API 21, the manager, adapter and multiAdvSupported. On the
     * device matched by isHuaweiP9Lite with the adapter off it returns at once, leaving
     * multiAdvSupported as it was. Without advertising support the range status is recomputed.
     * Below API 21 or after an exception multiAdvSupported ends false.
     */
    public static void init(Context context) {
        DebugLog.logInfo("TytanBT-BLE", "BLE init()");
        appContext = context;
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                bluetoothAdapter = (bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
                        .getAdapter();
                if (isHuaweiP9Lite() && !bluetoothAdapter.isEnabled()) {
                    DebugLog.logInfo("TytanBT-BLE", "BLE init() Huawei_P9Lite, BT adapter is off, return");
                    return;
                }
                multiAdvSupported = false;
                multiAdvSupported = bluetoothAdapter.isMultipleAdvertisementSupported();
                if (isHuaweiP9Lite()) {
                    multiAdvSupported = true;
                }
                DebugLog.logInfo("TytanBT-BLE", "BLE init() is_MultipleAdvertisementSupported(): " + multiAdvSupported);
                if (!multiAdvSupported) {
                    updateDeviceInRangeStatus(false);
                }
                // Returning here skips the final reset of multiAdvSupported to false.
                return;
            } catch (Exception e1) {
                e1.printStackTrace();
                DebugLog.logError("TytanBT-BLE", "BLE init() Exception: " + e1.toString());
            }
        } else {
            DebugLog.logInfo("TytanBT-BLE", "BLE init() 2");
        }
        multiAdvSupported = false;
    }

    /**
     * Brings the BLE session in line with the active car: updates the motion service, then starts
     * a joker or range exchange when BLE use and joker or pilot are on; otherwise it sends the
     * stop command, closing the server, and drops the ACL receiver.
     */
    public static void updateActiveVehicleUseBT(Context context) {
        DebugLog.logDebug("TytanBT-BLE", "BLE updateActiveVehicleUseBT()");
        try {
            updateJokerMovingService(context, MainActivity.getActiveCarId());
            if (isBLEUse() && (isJokerFunction() || isPilotFunction())) {
                updateBLEStateForVehicleID(MainActivity.instance, MainActivity.getActiveCarId(), true);
            } else {
                sendBLEPersistConnStop(MainActivity.instance, MainActivity.getCarId(MainActivity.activeCarIndex));
                unregisterBroadcastReceiver();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Rebuilds the server side: resets any old server and advertiser, creates the service with its
     * characteristic and descriptor, opens a new GATT server and adds the service. Success
     * continues in gattServerOnServiceAdded; an addService that never answers is handled by the 1
     * s watchdog. A missing manager or adapter shows a toast, and missing advertising support
     * stops before the server opens.
     */
    public static void initBLEService(Context context) {
        DebugLog.logInfo("TytanBT-BLE", "initBLEService()");
        DebugLog.write("initBLEService()");
        try {
            if (Build.VERSION.SDK_INT < 18) {
                return;
            }
            DebugLog.logInfo("TytanBT-BLE", "BLE initBLEService() Thread  call resetBLE()");
            // resetBLE closes the previous server and stops advertising first, so a new session
            // never runs beside an old one.
            resetBLE();
            UUID characteristicUuid;
            // The encrypted permissions mean access needs an encrypted link.
            tytanCharacteristic = new BluetoothGattCharacteristic(characteristicUuid = tytanCharacteristicUuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED | BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED);
            // The descriptor reuses the characteristic's UUID, and its value is preset to the
            // enable-notification bytes 0x01 0x00, the same two bytes whose write makes the write
            // handlers send the packet.
            BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(characteristicUuid,
                    BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED | BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED);
            tytanCharacteristic.addDescriptor(descriptor);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            (tytanService = new BluetoothGattService(tytanServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY))
                    .addCharacteristic(tytanCharacteristic);
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothManager = manager;
            if (manager == null) {
                DebugLog.logInfo("TytanBT-BLE", "mBluetoothManager is null ...");
                Toast.makeText(context, "mBluetoothManager is null ...", Toast.LENGTH_SHORT).show();
                return;
            }
            BluetoothAdapter adapter = manager.getAdapter();
            bluetoothAdapter = adapter;
            if (adapter == null) {
                DebugLog.logInfo("TytanBT-BLE", "mBluetoothAdapter is null ...");
                Toast.makeText(context, "mBluetoothAdapter is null ...", Toast.LENGTH_SHORT).show();
                return;
            }
            boolean multipleAdvertisementSupported = adapter.isMultipleAdvertisementSupported();
            // Stops only when advertising is unsupported and the device is not the one matched by
            // isHuaweiP9Lite.
            if (isHuaweiP9Lite() ? false : !multipleAdvertisementSupported) {
                DebugLog.logInfo("TytanBT-BLE", "Multi advertising not supported by chipset ...");
                return;
            }
            // Both callbacks must exist before openGattServer and the bond-mode connectGatt use
            // them.
            initCallbacksGattServer();
            initCallbacksGatt();
            // A null server means the stack could not open one, so the adapter is power-cycled
            // instead of adding the service.
            if ((gattServer = bluetoothManager.openGattServer(context, gattServerCallback)) == null) {
                DebugLog.logInfo("TytanBT-BLE", "initBLEService() mGattServer == null");
                DebugLog.write("initBLEService() mGattServer == null");
                DebugLog.logInfo("TytanBT-BLE", "BLE call offOnBTInThisThread() 5");
                offOnBTInThisThread();
                return;
            }
            DebugLog.logInfo("TytanBT-BLE", "initBLEService() try add BLE Service");
            // Set before addService because onServiceAdded may arrive on another thread at any
            // time after the call and clears it.
            waitingForServiceAdd = true;
            // A false return is only logged; the watchdog started next power-cycles the adapter if
            // no callback arrives within 1 s.
            if (!gattServer.addService(tytanService)) {
                DebugLog.write("initBLEService() - error mGattServer.addService(), " + System.currentTimeMillis());
            }
            startTimeoutOffOnBTWhenWaitForAddService();
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logInfo("TytanBT-BLE", "initBLEService() EXCEPTION:" + e1.toString());
            DebugLog.write("initBLEService() EXCEPTION:" + e1.toString());
        }
    }

    /**
     * Saves settings through MainActivity and, when the active car uses BLE with joker or pilot,
     * sets the 6 s alarm and schedules the background job; then updates the notification. Does
     * nothing while MainActivity.instance is null.
     */
    public static void updateBLEBackgroundTaskForActiveVehicle(Context context) {
        DebugLog.logInfo("TytanBT-BLE", "BLE updateBLEBackgroundTaskForActiveVehicle()");
        try {
            MainActivity activity = MainActivity.instance;
            if (activity != null) {
                Common.saveSettings(activity);
                boolean bleUse = isBLEUse();
                boolean pilotFunction = isPilotFunction();
                boolean jokerFunction = isJokerFunction();
                if (bleUse && (jokerFunction || pilotFunction)) {
                    setAlarm(context, 6000L, true, jokerFunction ? 101 : 102);
                    BackgroundScheduler.scheduleJob(context);
                }
                updateBLENotification(MainActivity.instance);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Creates a new advertise callback. Every start failure maps its code to a name for the log,
     * shows a toast at most once per 60 s for code 2, and then on a worker thread power-cycles the
     * adapter, clears the command, resets BLE and recomputes the range status. Success only logs
     * and refreshes the UI.
     */
    static void initCallbackAdvertising() {
        if (Build.VERSION.SDK_INT < 18) {
            return;
        }
        advertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                super.onStartFailure(errorCode);
                DebugLog.write("AdvertiseCallback onStartFailure(), " + System.currentTimeMillis() + ", errorCode:"
                        + errorCode);
                String errorName;
                // Codes 1 to 5 are the AdvertiseCallback failure constants in order: data too
                // large, too many advertisers, already started, internal error and feature
                // unsupported; any other code is logged as unhandled.
                if (errorCode != 1) {
                    if (errorCode != 2) {
                        if (errorCode != 3) {
                            if (errorCode != 4) {
                                if (errorCode != 5) {
                                    DebugLog.logInfo("TytanBT-BLE", "Unhandled error: " + errorCode);
                                    errorName = "STR_NOT_ADVERTISING_UNHANDLED_ERROR";
                                } else {
                                    errorName = "STR_ADVERTISING_UNSUPPORTED";
                                }
                            } else {
                                errorName = "STR_NOT_ADVERTISING_INTERNAL_ERROR";
                            }
                        } else {
                            errorName = "STR_NOT_ADVERTISING_ALREADY_STARTED";
                        }
                    } else {
                        if (BleController.appContext != null) {
                            try {
                                long currentTimeMillis = System.currentTimeMillis();
                                // Example: two failures 30 s apart give one toast; another toast
                                // needs more than 60000 ms since the last.
                                if (currentTimeMillis - BleController.lastTooManyAdvToastTime > 60000L) {
                                    BleController.lastTooManyAdvToastTime = currentTimeMillis;
                                    String message = BleController.appContext
                                            .getString(com.obtera.ds.tytanbt.R.string.STR_BLE_TO_MANY_ADVERTISERS)
                                            .replace("#appName#", BleController.appContext
                                                    .getString(com.obtera.ds.tytanbt.R.string.app_name));
                                    Toast.makeText(BleController.appContext, message, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                        errorName = "STR_NOT_ADVERTISING_TOO_MANY_ADVERTISERS";
                    }
                } else {
                    errorName = "STR_NOT_ADVERTISING_DATA_TOO_LARGE";
                }
                DebugLog.logInfo("TytanBT-BLE",
                        "BLE AdvertiseCallback onStartFailure() errorCode: " + errorCode + "   " + errorName);
                DebugLog.logInfo("TytanBT-BLE", "BLE call offOnBTInThisThread() 1");
                // The power cycle sleeps for seconds, so it runs off the callback's main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // offOnBTInThisThread returns at once within 60 s of its last run, so
                        // repeated failures do not cycle the adapter each time, while the command
                        // is still cleared and BLE reset.
                        BleController.offOnBTInThisThread();
                        BleController.commandInProgress = false;
                        DebugLog.logInfo("TytanBT-BLE", "BLE mAdvCallback onStartFailure() call resetBLE()");
                        BleController.resetBLE();
                        BleController.updateDeviceInRangeStatus(false);
                    }
                }).start();
            }

            @Override
            public void onStartSuccess(AdvertiseSettings settings) {
                super.onStartSuccess(settings);
                DebugLog.logInfo("TytanBT-BLE", "BLE AdvertiseCallback onStartSuccess()");
                DebugLog.write("BLE AdvertiseCallback onStartSuccess()" + System.currentTimeMillis() + ", "
                        + BleController.logCounter);
                if (Build.VERSION.SDK_INT > 21) {
                    DebugLog.logInfo("TytanBT-BLE", " " + settings.toString());
                }
                try {
                    if (BleController.appContext != null) {
                        BlePairCallback listener = BleController.uiListener;
                        if (listener != null) {
                            listener.refresh();
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        };
    }

    /**
     * Runs the motion service only when the active car has BLE use, joker, the moving flag and no
     * manual confirmation; in every other case it is stopped. The flags are read for the active
     * car.
     */
    public static void updateJokerMovingService(Context context, int vehicleId) {
        if (isBLEUse() && isJokerFunction() && isJokerMoving() && !isJokerManConfirm()) {
            BLEJokerMovingService.startJokerMovingService(context);
        } else {
            BLEJokerMovingService.stopJokerMovingService(context);
        }
    }

    /**
     * Creates the client callback used by the bond-mode connection. Reads, connection changes and
     * service discovery go to the gattOn handlers; every other event only logs.
     */
    static void initCallbacksGatt() {
        if (Build.VERSION.SDK_INT < 18) {
            return;
        }
        gattClientCallback = new BluetoothGattCallback() {
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                DebugLog.logInfo("TytanBT-BLE", "BluetoothGattCallback onCharacteristicChanged()");
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                    int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                BleController.gattOnCharacteristicRead(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                    int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                DebugLog.logInfo("TytanBT-BLE", "BluetoothGattCallback onCharacteristicWrite()");
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // Connected and disconnected go to their handlers; intermediate states only log.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    BleController.gattOnConnected(gatt, status, newState);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    BleController.gattOnDisconnected(gatt, status, newState);
                } else {
                    DebugLog.logInfo("TytanBT-BLE", " other state ...");
                    DebugLog.write("onConnectionStateChange() - other state ..., " + System.currentTimeMillis() + ", "
                            + BleController.logCounter);
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
                DebugLog.logInfo("TytanBT-BLE", "BluetoothGattCallback onDescriptorRead()");
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                DebugLog.logInfo("TytanBT-BLE", "BluetoothGattCallback onDescriptorWrite()");
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                DebugLog.logInfo("TytanBT-BLE", "BluetoothGattCallback onMtuChanged()");
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);
                DebugLog.logInfo("TytanBT-BLE", "BluetoothGattCallback onReadRemoteRssi()");
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                super.onReliableWriteCompleted(gatt, status);
                DebugLog.logInfo("TytanBT-BLE", "BluetoothGattCallback onReliableWriteCompleted()");
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                BleController.gattOnServicesDiscovered(gatt, status);
            }
        };
    }

    /**
     * Shows the status notification only when the active car uses BLE, has a paired entry, and has
     * joker or pilot on; otherwise it is hidden. Exceptions are logged.
     */
    public static void updateBLENotification(Context context) {
        DebugLog.logInfo("TytanBT-BLE", "BLE updateBLENotification()");
        try {
            boolean bleUse = isBLEUse();
            boolean paired = isActiveVehicleBLEPaired();
            boolean jokerFunction = isJokerFunction();
            boolean pilotFunction = isPilotFunction();
            if (bleUse && paired && (jokerFunction || pilotFunction)) {
                showNotificationBLE(context);
            } else {
                hideNotificationBLE(context);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logInfo("TytanBT-BLE", "BLE updateBLENotification() Exception:" + e1.toString());
        }
    }

    /**
     * Creates the server callback. Reads of the characteristic are answered here; characteristic
     * writes, descriptor writes, connection changes and the service-added event go to the
     * gattServer handlers, and other events only log.
     */
    @TargetApi(18)
    static void initCallbacksGattServer() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk < 18) {
            return;
        }
        if (sdk >= 18) {
            gattServerCallback = new BluetoothGattServerCallback() {
                @Override
                public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                        BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
                    DebugLog.logInfo("TytanBT-BLE",
                            "onCharacteristicReadRequest() Value: " + Arrays.toString(characteristic.getValue()));
                    BluetoothGattServer server = BleController.gattServer;
                    int status;
                    byte[] value;
                    // A read at a non-zero offset gets status 7,
                    // BluetoothGatt.GATT_INVALID_OFFSET, with no value; offset 0 gets the whole
                    // current value with status 0.
                    if (offset != 0) {
                        status = 7;
                        value = null;
                    } else {
                        status = 0;
                        value = characteristic.getValue();
                    }
                    server.sendResponse(device, requestId, status, offset, value);
                }

                @Override
                public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                        BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
                        int offset, byte[] value) {
                    super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite,
                            responseNeeded, offset, value);
                    BleController.gattServerOnCharacteristicWriteRequest(device, requestId, characteristic,
                            preparedWrite, responseNeeded, offset, value);
                }

                @Override
                @TargetApi(23)
                public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
                    super.onConnectionStateChange(device, status, newState);
                    // Only GATT_SUCCESS is handled; events with an error status are dropped without
                    // a UI refresh.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // STATE_CONNECTED and STATE_DISCONNECTED reach their handlers; connecting
                        // and disconnecting only log.
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            BleController.gattServerOnConnected(device, status, newState);
                        } else {
                            String stateName;
                            if (newState == BluetoothProfile.STATE_CONNECTING) {
                                stateName = "STATE_CONNECTING";
                                DebugLog.logInfo("TytanBT-BLE", stateName);
                            } else if (newState != BluetoothProfile.STATE_DISCONNECTING) {
                                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                    BleController.gattServerOnDisconnected(device, status, newState);
                                } else {
                                    DebugLog.logInfo("TytanBT-BLE", "!!! Error when connecting... status: " + status);
                                    DebugLog.write("initCallbacksGattServer onConnectionStateChange() -  Error when connecting... status: "
                                            + status);
                                }
                            } else {
                                stateName = "STATE_DISCONNECTED";
                                DebugLog.logInfo("TytanBT-BLE", stateName);
                            }
                        }
                        // The UI refresh follows every state change reported with success status.
                        BlePairCallback listener = BleController.uiListener;
                        if (listener != null) {
                            listener.refresh();
                        }
                    }
                }

                @Override
                public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
                        BluetoothGattDescriptor descriptor) {
                    super.onDescriptorReadRequest(device, requestId, offset, descriptor);
                    DebugLog.logInfo("TytanBT-BLE", "onDescriptorReadRequest(): " + descriptor.getUuid());
                }

                @Override
                public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                        BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset,
                        byte[] value) {
                    super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded,
                            offset, value);
                    BleController.gattServerOnDescriptorWriteRequest(device, requestId, descriptor, preparedWrite,
                            responseNeeded, offset, value);
                }

                @Override
                public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
                    super.onExecuteWrite(device, requestId, execute);
                    DebugLog.logInfo("TytanBT-BLE", "onExecuteWrite()");
                }

                @Override
                public void onMtuChanged(BluetoothDevice device, int mtu) {
                    super.onMtuChanged(device, mtu);
                    DebugLog.logInfo("TytanBT-BLE", "onMtuChanged()");
                }

                @Override
                public void onNotificationSent(BluetoothDevice device, int status) {
                    super.onNotificationSent(device, status);
                    // Only failed sends, with a non-zero status, are logged; success is silent.
                    if (status != 0) {
                        DebugLog.logInfo("TytanBT-BLE", "onNotificationSent() fail ... status:" + status);
                        DebugLog.write("BLE onNotificationSent() fail ... status:" + status);
                    }
                }

                @Override
                public void onServiceAdded(int status, BluetoothGattService service) {
                    super.onServiceAdded(status, service);
                    BleController.gattServerOnServiceAdded(status, service);
                }
            };
        }
    }

    /**
     * Re-evaluates one vehicle after its settings change. It logs every paired entry, looks the
     * vehicle up with getPairedIndexForVehicleID, which may remove a stale entry, saves flags and
     * schedules the background job, then on a worker sends joker (BLE use without manual
     * confirmation) or range (arm/disarm). withDelay adds 500 ms before the send. Without an entry
     * it saves, recomputes range and stops the motion service.
     */
    public static void updateBLEStateForVehicleID(Context context, int vehicleId, boolean withDelay) {
        DebugLog.logInfo("TytanBT-BLE", "BLE updateBLEStateForVehicleID()  clickedVehicleID:" + vehicleId);
        if (appContext == null) {
            appContext = context;
        }
        Exception exception;
        failed: {
            try {
                Iterator<PairedBleDevice> iterator = MainActivity.bleDevices.iterator();
                int pos = 0;
                while (iterator.hasNext()) {
                    PairedBleDevice device = iterator.next();
                    DebugLog.logInfo("TytanBT-BLE",
                            "BLE updateBLEStateForVehicleID() [" + pos + "]  BLE name:" + device.name
                            + "  vehicle name:" + device.vehicleName + "  ID:" + device.vehicleId + "  centralID:"
                            + device.centralId + "  joker:" + device.isBLEUse + "  armdisarm:" + device.isArmDisarm);
                    pos++;
                }
            } catch (Exception e2) {
                // A failure while logging is printed and ignored; the method ends early only if
                // printing itself throws.
                try {
                    e2.printStackTrace();
                } catch (Exception e3) {
                    exception = e3;
                    break failed;
                }
            }
            try {
                int idx = getPairedIndexForVehicleID(context, vehicleId);
                DebugLog.logInfo("TytanBT-BLE", "BLE updateBLEStateForVehicleID()  idx:" + idx);
                if (idx >= 0) {
                    PairedBleDevice device = MainActivity.bleDevices.get(idx);
                    saveFlagsAndUpdateBackgroundTask(context, device.isBLEUse, device.isArmDisarm);
                    // With neither BLE use nor arm/disarm nothing is sent, so the range status is
                    // recomputed directly.
                    if (!device.isBLEUse && !device.isArmDisarm) {
                        updateDeviceInRangeStatus(false);
                    }
                    Thread thread;
                    String threadName;
                    if (device.isBLEUse && !device.isJokerManConfirm) {
                        thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                BleController.jokerRequested = true;
                                if (MainActivity.instance != null) {
                                    if (withDelay) {
                                        try {
                                            Thread.sleep(500L);
                                        } catch (Exception e4) {
                                            e4.printStackTrace();
                                        }
                                    }
                                    BleController.sendBLEJoker(MainActivity.instance, vehicleId);
                                }
                            }
                        });
                        thread.start();
                        threadName = "BLE-updateBLEStateForVehicleID-joker" + System.currentTimeMillis();
                        thread.setName(threadName);
                    } else if (device.isArmDisarm) {
                        thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (MainActivity.instance != null) {
                                    if (withDelay) {
                                        try {
                                            Thread.sleep(500L);
                                        } catch (Exception e4) {
                                            e4.printStackTrace();
                                        }
                                    }
                                    BleController.sendBLERange(MainActivity.instance, vehicleId);
                                }
                            }
                        });
                        thread.start();
                        threadName = "BLE-updateBLEStateForVehicleID-range" + System.currentTimeMillis();
                        thread.setName(threadName);
                    }
                    // Runs on both send paths right after the worker starts, so the motion service
                    // matches the new flags.
                    updateJokerMovingService(context, vehicleId);
                    return;
                }
                saveFlagsAndUpdateBackgroundTask(context, false, false);
                updateDeviceInRangeStatus(false);
                BLEJokerMovingService.stopJokerMovingService(context);
                return;
            } catch (Exception e2) {
                exception = e2;
            }
        }
        exception.printStackTrace();
        DebugLog.logError("TytanBT-BLE", "BLE updateBLEStateForVehicleID()  Exception:" + exception);
    }

    /**
     * Depends only on MainActivity having an active car; the context is not used.
     */
    public static boolean isActiveVehicleAvailable(Context context) {
        return MainActivity.getActiveCar() != null;
    }

    /**
     * The battery capacity is a percentage. 100 is capped to 99 so it fits
     * two digits. Example: "C7        ----------" at 85% becomes "C7        --------85". A command
     * shorter than two characters throws and stays unchanged.
     */
    static void updateBatteryLevelInCommand(Context context) {
        try {
            int batteryLevel = ((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE))
                    .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            int level = batteryLevel > 99 ? 99 : batteryLevel;
            String command = strBleCommand;
            // last two characters of the command carry the battery level
            strBleCommand = command.substring(0, command.length() - 2) + String.format("%02d", Integer.valueOf(level));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Goes through getPairedIndexForVehicleID, so a stale entry can be removed as a side effect;
     * isActiveVehicleBLEPaired checks without pruning.
     */
    public static boolean isActiveVehiclePaired() {
        return getPairedIndexForVehicleID(MainActivity.instance, MainActivity.getActiveCarId()) >= 0;
    }

    /**
     * The argument only appears in the log: deviceInRange is recomputed from whether the active
     * car's device is GATT-connected, then the notification and UI follow. Below API 21 nothing
     * happens. A null appContext is logged, and a notification failure it causes is caught inside
     * updateBLENotification.
     */
    @TargetApi(18)
    public static void updateDeviceInRangeStatus(boolean isInRange) {
        DebugLog.logInfo("TytanBT-BLE", "BLE updateDeviceInRangeStatus() isInRange:" + isInRange);
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        if (appContext == null) {
            DebugLog.logInfo("TytanBT-BLE", "BLE updateDeviceInRangeStatus() contextFromInit == null !!!");
        }
        deviceInRange = getBLEConnectedDeviceForVehicleID(MainActivity.getActiveCarId()) != null;
        updateBLENotification(appContext);
        BlePairCallback listener = uiListener;
        if (listener != null) {
            listener.refresh();
        }
    }

    /**
     * True when any entry's address equals the given one, ignoring case. A null argument matches
     * nothing; an entry with a null address throws and gives false.
     */
    public static boolean isPairedBLEDeviceAddress(String address) {
        try {
            int idx;
            found: {
                if (MainActivity.bleDevices.size() > 0) {
                    Iterator<PairedBleDevice> iterator = MainActivity.bleDevices.iterator();
                    idx = 0;
                    while (iterator.hasNext()) {
                        if (iterator.next().address.equalsIgnoreCase(address)) {
                            break found;
                        }
                        idx++;
                    }
                }
                idx = -1;
            }
            if (idx >= 0) {
                return true;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return false;
    }

    /**
     * Toggles joker for the active car and, when the value changes, starts a worker that sends
     * joker or range. The choice uses the value before the change: arm/disarm with joker
     * previously on and BLE use sends joker, other arm/disarm entries send range. Example:
     * switching joker on for an arm/disarm entry sends range. The flag is then stored, isArmDisarm
     * forced true, and settings saved with the background job.
     */
    public static void updateEditedActiveVehicleFlagJokerFunction(Context context, boolean isFunctionEnabled) {
        DebugLog.logInfo("TytanBT-BLE",
                "BLE updateEditedActiveVehicleFlagJokerFunction()  isFunctionEnabled:" + isFunctionEnabled);
        try {
            // Disabling recomputes the range status first.
            if (!isFunctionEnabled) {
                updateDeviceInRangeStatus(false);
            }
            int idx = -1;
            if (MainActivity.bleDevices.size() > 0) {
                Iterator<PairedBleDevice> iterator = MainActivity.bleDevices.iterator();
                int pos = 0;
                while (iterator.hasNext()) {
                    if (iterator.next().vehicleId == MainActivity.getActiveCarId()) {
                        idx = pos;
                        break;
                    }
                    pos++;
                }
            }
            if (idx >= 0) {
                PairedBleDevice device = MainActivity.bleDevices.get(idx);
                boolean jokerEnabled = device.isJokerFunctionEnabled;
                // Sends only when the value really changes; setting the same value just stores and
                // saves.
                if (jokerEnabled != isFunctionEnabled) {
                    boolean armDisarm = device.isArmDisarm;
                    Thread thread;
                    String threadName;
                    if (armDisarm && jokerEnabled && device.isBLEUse) {
                        thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity activity = MainActivity.instance;
                                if (activity != null) {
                                    BleController.sendBLEJoker(activity, MainActivity.getActiveCarId());
                                }
                            }
                        });
                        thread.start();
                        threadName = "BLE-updateEditedActiveVehicleFlagJokerFunction-joker-" + System.currentTimeMillis();
                        thread.setName(threadName);
                    } else if (armDisarm) {
                        thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity activity = MainActivity.instance;
                                if (activity != null) {
                                    BleController.sendBLERange(activity, MainActivity.getActiveCarId());
                                }
                            }
                        });
                        thread.start();
                        threadName = "BLE-updateEditedActiveVehicleFlagJokerFunction-joker-" + System.currentTimeMillis();
                        thread.setName(threadName);
                    }
                }
                device.isJokerFunctionEnabled = isFunctionEnabled;
                device.isArmDisarm = true;
                MainActivity.bleDevices.set(idx, device);
                saveFlagsAndUpdateBackgroundTask(context, device.isBLEUse, device.isArmDisarm);
            } else {
                saveFlagsAndUpdateBackgroundTask(context, false, false);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Below API 18 always false; otherwise true while the vehicle's device is GATT-connected.
     */
    public static boolean isBLEConnectedForVehicleID(int vehicleId) {
        return (Build.VERSION.SDK_INT >= 18 ? getBLEConnectedDeviceForVehicleID(vehicleId) : null) != null;
    }

    /**
     * Sets isJokerManConfirm on the first matching entry and saves settings through
     * MainActivity.instance.
     */
    public static void updateEditedActiveVehicleBLEJokerManConfirm(boolean isChecked, int vehicleId) {
        DebugLog.logInfo("TytanBT-BLE", "BLE updateEditedActiveVehicleBLEJokerManConfirm()  isChecked:" + isChecked);
        int idx = -1;
        try {
            if (MainActivity.bleDevices.size() > 0) {
                int pos = 0;
                for (PairedBleDevice device : MainActivity.bleDevices) {
                    if (device.vehicleId == vehicleId) {
                        idx = pos;
                        break;
                    }
                    pos++;
                }
            }
            if (idx >= 0) {
                PairedBleDevice device = MainActivity.bleDevices.get(idx);
                device.isJokerManConfirm = isChecked;
                MainActivity.bleDevices.set(idx, device);
                Common.saveSettings(MainActivity.instance);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Fetches the adapter on first use; false when it is off or anything throws.
     */
    public static boolean isBTAdapterOn(Context context) {
        try {
            if (bluetoothAdapter == null) {
                bluetoothAdapter = (bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
                        .getAdapter();
            }
            if (bluetoothAdapter.isEnabled()) {
                return true;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logInfo("TytanBT-BLE", "BLE isBTAdapterOn() Exception: " + e1.toString());
        }
        return false;
    }

    /**
     * Sets isJokerMoving on the first matching entry and saves settings with the given context.
     */
    public static void updateEditedActiveVehicleBLEFlagJokerMoving(Context context, boolean isChecked, int vehicleId) {
        DebugLog.logInfo("TytanBT-BLE", "BLE updateEditedActiveVehicleBLEFlagJokerMoving()  isChecked:" + isChecked);
        int idx = -1;
        try {
            if (MainActivity.bleDevices.size() > 0) {
                int pos = 0;
                for (PairedBleDevice device : MainActivity.bleDevices) {
                    if (device.vehicleId == vehicleId) {
                        idx = pos;
                        break;
                    }
                    pos++;
                }
            }
            if (idx >= 0) {
                PairedBleDevice device = MainActivity.bleDevices.get(idx);
                device.isJokerMoving = isChecked;
                MainActivity.bleDevices.set(idx, device);
                Common.saveSettings(context);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logError("TytanBT-BLE", "BLE updateEditedActiveVehicleBLEFlagJokerMoving() Exception: " + e1);
        }
    }

    /**
     * Answers true, keeping the entry, whenever the adapter is off or the lookup throws; only an
     * enabled adapter whose bonded list lacks the address, compared ignoring case, gives false.
     */
    public static boolean isPairedInSystem(String address) {
        try {
            if (!bluetoothAdapter.isEnabled()) {
                return true;
            }
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                if (device.getAddress().equalsIgnoreCase(address)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logInfo("TytanBT-BLE", "BLE isPairedInSystem()  Exception: " + e1);
            return true;
        }
    }

    /**
     * Stores the pilot flag for the vehicle's first entry and sends the matching command through
     * updateEditedActiveVehicleBLEJokerEnabled, then saves settings and the background schedule.
     * Disabling recomputes the range status first. Settings are saved even when the vehicle has no
     * entry.
     */
    public static void updateEditedActiveVehicleBLEPilotFunction(Context context, boolean isFunctionEnabled,
            int vehicleId) {
        DebugLog.logInfo("TytanBT-BLE",
                "BLE updateEditedActiveVehicleBLEPilotFunction()  isFunctionEnabled:" + isFunctionEnabled);
        try {
            if (!isFunctionEnabled) {
                updateDeviceInRangeStatus(false);
            }
            int idx = -1;
            if (MainActivity.bleDevices.size() > 0) {
                Iterator<PairedBleDevice> iterator = MainActivity.bleDevices.iterator();
                int pos = 0;
                while (iterator.hasNext()) {
                    if (iterator.next().vehicleId == vehicleId) {
                        idx = pos;
                        break;
                    }
                    pos++;
                }
            }
            if (idx >= 0) {
                PairedBleDevice device = MainActivity.bleDevices.get(idx);
                device.isPilotFunction = isFunctionEnabled;
                MainActivity.bleDevices.set(idx, device);
                // bleSessionEnded is passed as isBLEEnabled, so while an edit session is open the
                // stop command is sent instead of joker or range.
                updateEditedActiveVehicleBLEJokerEnabled(vehicleId, EditCarFragment.bleSessionEnded);
            }
            saveFlagsAndUpdateBackgroundTask(context, false, false);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Matches Build.MANUFACTURER and Build.MODEL against two fixed strings, ignoring case, and
     * returns false when either is null. A match forces advertising support in init,
     * initBLEService and startAdvertising, and adds adapter checks in init and backgroundTask.
     */
    public static boolean isHuaweiP9Lite() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return manufacturer != null && manufacturer.equalsIgnoreCase("HUAWEI") && model != null
                && model.equalsIgnoreCase("PRA-LX1");
    }

    /**
     * Stores BLE use for the vehicle's first entry, sends the matching command through
     * updateEditedActiveVehicleBLEJokerEnabled, then updates the background schedule and
     * notification. Disabling recomputes the range status first.
     */
    public static void updateEditedActiveVehicleBLEUse(Context context, boolean isBLEUse, int vehicleId) {
        DebugLog.logDebug("TytanBT-BLE", "BLE updateEditedActiveVehicleBLEUse()  pIsBLEUse:" + isBLEUse);
        int pos = 0;
        try {
            if (!isBLEUse) {
                updateDeviceInRangeStatus(false);
            }
            int idx = -1;
            if (MainActivity.bleDevices.size() > 0) {
                for (PairedBleDevice device : MainActivity.bleDevices) {
                    if (device.vehicleId == vehicleId) {
                        idx = pos;
                        break;
                    }
                    pos++;
                }
            }
            if (idx >= 0) {
                PairedBleDevice device = MainActivity.bleDevices.get(idx);
                device.isBLEUse = isBLEUse;
                MainActivity.bleDevices.set(idx, device);
                updateEditedActiveVehicleBLEJokerEnabled(vehicleId, EditCarFragment.bleSessionEnded);
            }
            updateBLEBackgroundTaskForActiveVehicle(context);
        } catch (Exception e2) {
            e2.printStackTrace();
            DebugLog.logError("TytanBT-BLE", "BLE updateEditedActiveVehicleBLEUse()  Exception:" + e2);
        }
    }

    /**
     * One tick of the periodic background work. Guards run in a fixed order: edit session open,
     * BLE use off, adapter off on the device matched by isHuaweiP9Lite, no active car, bond mode,
     * less than 2999 ms since the last accepted tick, power cycle running, pair mode, command in
     * progress. Only a tick passing them all re-runs init and sends a command.
     */
    public static void backgroundTask(Context context) {
        DebugLog.logInfo("TytanBT-BLE", "=== BLE background_task()");
        if (!EditCarFragment.bleSessionEnded) {
            DebugLog.logInfo("TytanBT-BLE", "=== BLE background_task() isBLEEnabled=false (edit vehicle), return");
            return;
        }
        // Reloads settings so the flags checked below come from the stored values.
        Common.loadSettings(context);
        boolean bleUse = isBLEUse();
        if (!bleUse) {
            DebugLog.logInfo("TytanBT-BLE", "=== BLE background_task() isUseBT: " + bleUse + " , return");
            return;
        }
        if (isHuaweiP9Lite() && !isBTAdapterOn(context)) {
            DebugLog.logInfo("TytanBT-BLE", "=== BLE background_task() Huawei_P9Lite, isBTAdapterOn = false, return");
            return;
        }
        if (!isActiveVehicleAvailable(context)) {
            DebugLog.logInfo("TytanBT-BLE", "=== BLE background_task() active vehicle missing, return");
            DebugLog.write("active vehicle missing, " + System.currentTimeMillis());
            return;
        }
        if (isBondCommand) {
            DebugLog.logInfo("TytanBT-BLE", "=== BLE background_task() isBondCommand in background task, return");
            DebugLog.write("isBondCommand in background task, " + System.currentTimeMillis());
            return;
        }
        backgroundTaskContext = context;
        long currentTimeMillis = System.currentTimeMillis();
        long elapsed = currentTimeMillis - lastBackgroundTaskTime;
        // Example: ticks at 0 ms, 2000 ms and 3500 ms: the second is skipped (dt 2000) and the
        // third runs (dt 3500). The time is stored only when a tick passes, so skipped ticks do
        // not move the window.
        if (elapsed < 2999L) {
            DebugLog.logInfo("TytanBT-BLE", "=== BLE background_task() dt(" + elapsed + "ms) < JOKER_THREAD_PERIOD_MS, return");
            return;
        }
        lastBackgroundTaskTime = currentTimeMillis;
        DebugLog.write("background_task, " + logCounter++ + ", " + System.currentTimeMillis());
        if (offOnInProgress) {
            DebugLog.write("isOffOnInProgress - return, " + logCounter++ + ", " + System.currentTimeMillis());
            return;
        }
        if (isBLEInPairMode) {
            DebugLog.logInfo("TytanBT-BLE", "BLE background_task() isBLEInPairMode - return");
            DebugLog.write("BLE background_task() isBLEInPairMode - return");
            return;
        }
        try {
            if (commandInProgress) {
                DebugLog.logInfo("TytanBT-BLE", "BLE background_task() isBLECommandStarted==true, return");
                DebugLog.write("isBLECommandStarted in background_task, " + System.currentTimeMillis());
                // Only accepted ticks count, so the reset comes after a command stays stuck over
                // ticks at t, t+3 s and t+6 s at the earliest. A tick without a command sets the
                // count back to 0.
                if (++commandBusyCount >= 3) {
                    commandBusyCount = 0;
                    fullReset();
                }
                return;
            }
            commandBusyCount = 0;
            init(context);
            if (MainActivity.getActiveCar() == null) {
                DebugLog.write("BLE background_task()      car == null");
            } else {
                boolean isBLEUse = isBLEUse();
                boolean isPilotFunction = isPilotFunction();
                boolean isJokerFunction = isJokerFunction();
                DebugLog.logInfo("TytanBT-BLE", "BLE background_task() isBLEUse:" + isBLEUse + "  isPilotFunction:"
                        + isPilotFunction + "  isJokerFunction:" + isJokerFunction);
                if (isBLEUse && (isPilotFunction || isJokerFunction)) {
                    int vehicleId;
                    if (isJokerFunction) {
                        boolean jokerMoving = isJokerMoving();
                        boolean manConfirm = isJokerManConfirm();
                        int jokerVehicleId;
                        // Joker with motion detection and no manual confirmation sends joker only
                        // while the last motion is within BLEJokerMovingService.sensitivity (seconds), and range after that.
                        // Joker without motion detection and without manual confirmation always
                        // sends joker. Manual confirmation, or pilot only, sends range.
                        if (jokerMoving && !manConfirm) {
                            // Example: with sensitivity 30 and the last motion 12 s ago, 12000 <
                            // 30000, so joker is sent; 40 s ago gives range.
                            if (System.currentTimeMillis() - BLEJokerMovingService.lastMovementTime
                                    < BLEJokerMovingService.sensitivity * 1000) {
                                jokerVehicleId = MainActivity.getActiveCarId();
                                sendBLEJokerInBackground(context, jokerVehicleId);
                                return;
                            }
                            vehicleId = MainActivity.getActiveCarId();
                        } else {
                            if (!manConfirm) {
                                jokerVehicleId = MainActivity.getActiveCarId();
                                sendBLEJokerInBackground(context, jokerVehicleId);
                                return;
                            }
                            vehicleId = MainActivity.getActiveCarId();
                        }
                    } else {
                        vehicleId = MainActivity.getActiveCarId();
                    }
                    sendBLERange(context, vehicleId);
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logInfo("TytanBT-BLE", "background_task Exception 1: " + e1.toString());
            DebugLog.write("BLE background_task() Exception 1: " + e1.toString());
        }
    }

    /**
     * Matches the two Build fields against fixed strings, ignoring case; a match adds the 500 ms
     * gap between background joker sends and the resend after "rawJOKEROK" and "rawRANGEOK"
     * replies.
     */
    static boolean isMotorolaXT1572() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return manufacturer != null && manufacturer.equalsIgnoreCase("motorola") && model != null
                && model.equalsIgnoreCase("XT1572");
    }

    /**
     * Sends the command matching a vehicle's current flags on a new worker thread: joker when
     * joker is on without manual confirmation, range for pilot or confirmed joker, and the stop
     * command when isBLEEnabled is false, BLE use is off or neither function is on. Each worker
     * does nothing while MainActivity.instance is null.
     */
    public static void updateEditedActiveVehicleBLEJokerEnabled(int vehicleId, boolean isBLEEnabled) {
        boolean bleUse = isBLEUseForVehicleID(vehicleId);
        boolean pilotFunction = isPilotFunctionForVehicleID(vehicleId);
        boolean jokerFunction = isJokerFunctionForVehicleID(vehicleId);
        boolean manConfirm = isJokerManConfirmForVehicleID(vehicleId);
        Thread thread;
        if (isBLEEnabled && bleUse && (jokerFunction || pilotFunction)) {
            if (jokerFunction && !manConfirm) {
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity activity = MainActivity.instance;
                        if (activity != null) {
                            BleController.sendBLEJoker(activity, vehicleId);
                        }
                    }
                });
                thread.start();
            } else {
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity activity = MainActivity.instance;
                        if (activity != null) {
                            BleController.sendBLERange(activity, vehicleId);
                        }
                    }
                });
                thread.start();
            }
        } else {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    MainActivity activity = MainActivity.instance;
                    if (activity != null) {
                        BleController.sendBLEPersistConnStop(activity, vehicleId);
                    }
                }
            });
            thread.start();
        }
        thread.setName("BLE-updateEditedActiveVehicleBLEJokerEnabled-joker-" + System.currentTimeMillis());
    }

    /**
     * Handles broadcasts from the receiver made by registerBroadcastReceiver. An ACL connection
     * during pair mode sets aclConnected. An ACL disconnection clears it, ends pair mode with
     * result 3 when pairing, and always unregisters the receiver.
     */
    static void broadcastOnReceive(Context context, Intent intent) {
        DebugLog.logInfo("TytanBT-BLE", "= = = = = BLE broadcast_onReceive() = = = = = ");
        try {
            String action = intent.getAction();
            DebugLog.logInfo("TytanBT-BLE", "BLE broadcast_onReceive() action:" + action);
            if ("android.bluetooth.device.action.NAME_CHANGED".equals(action)) {
                DebugLog.logInfo("TytanBT-BLE",
                        "BLE broadcast_onReceive() strName:"
                        + intent.getExtras().getString("android.bluetooth.device.extra.NAME"));
            } else if (!"android.bluetooth.device.action.PAIRING_REQUEST".equals(action)) {
                if ("android.bluetooth.device.action.ACL_CONNECTED".equals(action)) {
                    if (isBLEInPairMode) {
                        aclConnected = true;
                    }
                } else if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
                    aclConnected = false;
                    if (isBLEInPairMode) {
                        DebugLog.logInfo("TytanBT-BLE", "BLE broadcast_onReceive()  CALL cancelBond()");
                        cancelBond();
                        BlePairCallback listener = uiListener;
                        if (listener != null) {
                            listener.refresh();
                            uiListener.onPairResult(3);
                        }
                    }
                    // Unregistering here means each command session registers the receiver again
                    // in startBLECommunication.
                    unregisterBroadcastReceiver();
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logError("TytanBT-BLE", "BLE broadcast_onReceive()  Exception: " + e1);
        }
    }

    /**
     * True only when the active car uses BLE, has joker or pilot on, and still exists;
     * gattServerOnDisconnected uses it to decide whether to start a new C4 session.
     */
    static boolean isBLEBackgroundNeeded(Context context) {
        boolean bleUse = isBLEUse();
        boolean pilotFunction = isPilotFunction();
        boolean jokerFunction = isJokerFunction();
        return bleUse && (pilotFunction || jokerFunction) ? isActiveVehicleAvailable(context) : false;
    }

    /**
     * Formats each byte as two upper-case hex digits and a space, then trims the last space:
     * {0x0A, (byte) 0xFF} gives "0A FF". Null gives "".
     */
    public static String bytesToHexString(byte[] bytes) {
        String hex = "";
        if (bytes != null) {
            int k = 0;
            try {
                for (; k < bytes.length; k++) {
                    hex = hex + String.format("%02X ", Byte.valueOf(bytes[k]));
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return hex.trim();
    }

    /**
     * Shows the lock screen for at least 800 ms. A show call records the time and, when no hide
     * thread is waiting, starts one that hides it after 800 ms. A hide call hides at once if 800
     * ms have passed since the last show, or else waits the rest. Example: hide 300 ms after show
     * waits 500 ms. Needs MainActivity.instance and screenLockController.
     */
    public static void lockScreenJustForMoment(boolean isVisible) {
        DebugLog.logError("TytanBT-BLE", "BLE lockScreenJustForMoment() isVisible: " + isVisible);
        if (MainActivity.instance != null) {
            ScreenLockController controller = screenLockController;
            if (controller != null) {
                Thread thread;
                if (isVisible) {
                    controller.setLockVisible(isVisible, false);
                    lastLockScreenTime = System.currentTimeMillis();
                    if (lockScreenActive) {
                        return;
                    }
                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            BleController.lockScreenActive = true;
                            // The flag is cleared after one sleep, so the loop body runs once.
                            while (BleController.lockScreenActive) {
                                try {
                                    Thread.sleep(800L);
                                    BleController.lockScreenActive = false;
                                    BleController.screenLockController.setLockVisible(false, true);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    });
                } else {
                    // Measured from the last show call, which a show during a running hide thread
                    // also updates.
                    long elapsed = System.currentTimeMillis() - lastLockScreenTime;
                    if (elapsed >= 800L) {
                        lockScreenActive = false;
                        screenLockController.setLockVisible(false, true);
                        return;
                    }
                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(800L - elapsed);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            BleController.lockScreenActive = false;
                            BleController.screenLockController.setLockVisible(false, true);
                        }
                    });
                }
                thread.start();
            }
        }
    }

    /**
     * Leaves pair and bond mode in the app's own state only; the system bond is not touched.
     */
    public static void cancelBond() {
        DebugLog.logInfo("TytanBT-BLE", "BLE cancelBond()");
        isBLEInPairMode = false;
        isBondCommand = false;
    }

    /**
     * Only the two ACL actions reach broadcastOnReceive through this filter.
     */
    private static IntentFilter makeIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        return filter;
    }

    /**
     * Returns false only after launching the system enable request, which needs an off adapter and
     * a running MainActivity; the result comes back to the activity under request code 121.
     * Returns true when the adapter is on, when there is no activity, or on an exception.
     */
    public static boolean checkBTAdapterOn(Context context) {
        try {
            if (bluetoothAdapter == null) {
                bluetoothAdapter = (bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
                        .getAdapter();
            }
            if (!bluetoothAdapter.isEnabled()) {
                Activity activity = MainActivity.instance;
                if (activity != null) {
                    bluetoothAdapter = (bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE))
                            .getAdapter();
                    MainActivity.btEnableRequested = true;
                    MainActivity.btEnableDialogShown = true;
                    Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                    // Coming back from the system dialog does not ask for the app code again.
                    MainActivity.disableTemporaryEnterAppCode = true;
                    MainActivity.instance.startActivityForResult(intent, 121);
                    return false;
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logInfo("TytanBT-BLE", "BLE checkBTAdapterOn() Exception: " + e1.toString());
        }
        return true;
    }

    /**
     * Turns the adapter off and on again and then runs fullReset, blocking the caller. It refuses
     * a second cycle within 60000 ms of the last attempt and while one is running. Waiting allows
     * up to 51 checks of 100 ms (about 5.1 s) for off, then 500 ms, then up to 101 checks (about
     * 10.1 s) for on; a timeout is logged but fullReset still runs.
     */
    public static void offOnBTInThisThread() {
        DebugLog.logInfo("TytanBT-BLE", "BLE === offOnBTInThisThread() ===");
        long currentTimeMillis = System.currentTimeMillis();
        // The time is stored before the in-progress check, so even a call that then finds a cycle
        // running starts a new 60 s window.
        if (currentTimeMillis - lastOffOnTime < 60000L) {
            DebugLog.logInfo("TytanBT-BLE", "BLE === offOnBTInThisThread() too often, return");
            return;
        }
        lastOffOnTime = currentTimeMillis;
        DebugLog.write("offOnBTInThisThread(), " + System.currentTimeMillis());
        if (offOnInProgress) {
            DebugLog.write("isOffOnInProgress in isOffOnInProgressoffOnBTInThisThread() - return, "
                    + System.currentTimeMillis());
            return;
        }
        offOnInProgress = true;
        try {
            if (appContext == null) {
                // Falls back to the background task's context when init has not set one.
                appContext = backgroundTaskContext;
            }
            BluetoothManager manager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothManager = manager;
            if (manager == null) {
                offOnInProgress = false;
                return;
            }
            if ((bluetoothAdapter = manager.getAdapter()) == null) {
                offOnInProgress = false;
                return;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            BluetoothAdapter adapter = bluetoothAdapter;
            if (adapter == null) {
                offOnInProgress = false;
                return;
            }
            DebugLog.logInfo("TytanBT-BLE",
                    "BLE offOnBTInThisThread() mBluetoothAdapter. disable() status:" + adapter.disable());
            int waitCount = 0;
            while (true) {
                Thread.sleep(100L);
                if (!bluetoothAdapter.isEnabled()) {
                    break;
                }
                int next = waitCount + 1;
                if (waitCount >= 50) {
                    break;
                }
                waitCount = next;
            }
            DebugLog.logInfo("TytanBT-BLE", "BLE offOnBTInThisThread() mBluetoothAdapter is disabled");
            Thread.sleep(500L);
            DebugLog.logInfo("TytanBT-BLE",
                    "BLE offOnBTInThisThread() mBluetoothAdapter. enable() status:" + bluetoothAdapter.enable());
            int enableWaitCount = 0;
            while (true) {
                Thread.sleep(100L);
                if (bluetoothAdapter.isEnabled()) {
                    break;
                }
                int next = enableWaitCount + 1;
                if (enableWaitCount >= 100) {
                    break;
                }
                enableWaitCount = next;
            }
            if (!bluetoothAdapter.isEnabled()) {
                DebugLog.logInfo("TytanBT-BLE", "BLE offOnBTInThisThread() mBluetoothAdapter check if enabled TIMEOUT !!!");
                DebugLog.write("TIMEOUT !!! in offOnBTInThisThread(), " + System.currentTimeMillis());
            } else {
                DebugLog.logInfo("TytanBT-BLE", "BLE offOnBTInThisThread() mBluetoothAdapter is enabled");
            }
            // fullReset also clears offOnInProgress; the line after the try clears it again for
            // the exception path.
            fullReset();
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logInfo("TytanBT-BLE", "offOnBTInThisThread() EXCEPTION:" + e1.toString());
        }
        offOnInProgress = false;
    }

    /**
     * Same work as fullReset, with its own log line.
     */
    public static void destroy() {
        DebugLog.logInfo("TytanBT-BLE", "BLE destroy()");
        fullReset();
    }

    /**
     * Stops advertising and closes the GATT server, clears the connected and watchdog flags, and
     * refreshes the UI. Each step has its own try, so a failure while stopping advertising still
     * closes the server. Command state and queue are left as they are; fullReset clears those.
     */
    public static void resetBLE() {
        if (Build.VERSION.SDK_INT < 18) {
            return;
        }
        DebugLog.logInfo("TytanBT-BLE", "resetBLE()");
        advertisingTimeoutRunning = false;
        connected = false;
        try {
            BluetoothLeAdvertiser leAdvertiser = advertiser;
            if (leAdvertiser != null) {
                AdvertiseCallback callback = advertiseCallback;
                if (callback != null) {
                    leAdvertiser.stopAdvertising(callback);
                }
            }
            // Dropped after stopping so a later stopAdvertising finds nothing to stop.
            advertiser = null;
            advertiseCallback = null;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            if (gattServer != null) {
                DebugLog.logInfo("TytanBT-BLE", "resetBLE() mGattServer.getServices().size():" + gattServer.getServices().size());
                // Services are cleared before close, and the reference is nulled so later sends
                // see no server and rebuild it.
                gattServer.clearServices();
                gattServer.close();
                gattServer = null;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logInfo("TytanBT-BLE", "resetBLE() EXCEPTION:" + e1.toString());
        }
        BlePairCallback listener = uiListener;
        if (listener != null) {
            listener.refresh();
        }
    }

    /**
     * Drops all command state: in progress, bond mode, the queued command, the ACL receiver, the
     * server and advertising, and the power-cycle counters.
     */
    public static void fullReset() {
        DebugLog.logInfo("TytanBT-BLE", "BLE fullReset()");
        commandInProgress = false;
        isBondCommand = false;
        commandQueue.clear();
        unregisterBroadcastReceiver();
        resetBLE();
        needsBtReset = false;
        failedConnectCount = 0;
        offOnInProgress = false;
        // 0 lets the next qualifying disconnect power-cycle without waiting 60 s.
        lastBtResetTime = 0L;
    }

    /**
     * Records a pairing reply: the first four serial bytes form a big-endian serial number for the
     * recent lists, and the whole serial, readDeviceName and the device address become a paired
     * entry for the active car through savePairedVehicleBLEDevice. Settings are then saved with
     * the given context.
     */
    static void saveSNAndNameAndID(Context context, byte[] serial, String name, BluetoothDevice device, String bondId) {
        try {
            // Each byte is shifted into place and masked so sign extension does not leak: {0x12,
            // 0x34, 0x56, 0x78} gives 0x12345678, and a first byte of 0x80 gives a negative int.
            int sn = (serial[0] << 24 & ~0xffffff) + (serial[1] << 16 & 0xff0000) + (serial[2] << 8 & 0xff00)
                    + (serial[3] & 0xff);
            DebugLog.logInfo("TytanBT-BLE",
                    "BLE saveSNAndNameAndID(): 0x" + String.format("%08x", Integer.valueOf(sn)) + ",   " + name + ",  "
                    + bondId);
            int idx = -1;
            if (savedSnList.size() > 0) {
                Iterator<Integer> iterator = savedSnList.iterator();
                int pos = 0;
                while (iterator.hasNext()) {
                    if (sn == iterator.next().intValue()) {
                        idx = pos;
                        break;
                    }
                    pos++;
                }
            }
            // A known number moves to the front together with the current readDeviceName.
            if (idx >= 0) {
                savedSnList.removeElementAt(idx);
                savedSnList.insertElementAt(sn, 0);
                savedNameList.removeElementAt(idx);
                savedNameList.insertElementAt(BleController.readDeviceName, 0);
            } else {
                // A new number goes to the front and the last entry is dropped, keeping the list
                // length; on an empty list the new entry is dropped again. The name list changes
                // in step, with "---" for a missing name.
                savedSnList.insertElementAt(sn, 0);
                Vector<Integer> snList = savedSnList;
                snList.removeElementAt(snList.size() - 1);
                String deviceName = BleController.readDeviceName;
                if (deviceName != null) {
                    savedNameList.insertElementAt(deviceName, 0);
                } else {
                    savedNameList.insertElementAt("---", 0);
                }
                Vector<String> nameList = savedNameList;
                nameList.removeElementAt(nameList.size() - 1);
            }
            try {
                // Falls back to the activity when no context was recorded.
                if (appContext == null) {
                    appContext = MainActivity.instance;
                }
                if (appContext != null) {
                    String address = device.getAddress();
                    savePairedVehicleBLEDevice(appContext, serial, BleController.readDeviceName, address,
                            MainActivity.getActiveCarName(), MainActivity.getActiveCarCode(), bondId);
                } else {
                    DebugLog.logInfo("TytanBT-BLE", "onCharacteristicWriteRequest() contextFromInit == null");
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                DebugLog.logInfo("TytanBT-BLE", "onCharacteristicWriteRequest() Exception:" + e1.toString());
            }
            Common.saveSettings(context);
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logInfo("TytanBT-BLE", "saveSNAndNameAndID() exception:" + e1.toString());
        }
    }

    /**
     * Handles every write from the connected device to the characteristic. A write starting with
     * "ER:" removes the system bond and reports result 2 without a response. Otherwise a success
     * response is sent if asked for, and the content decides: 0x01 0x00 sends the pending packet,
     * "SN:" saves a pairing, 20-byte writes carry host data or RSSI replies, and other lengths
     * trigger a resend on the device matched by isMotorolaXT1572.
     */
    @TargetApi(21)
    static void gattServerOnCharacteristicWriteRequest(BluetoothDevice device, int requestId,
            BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset,
            byte[] value) {
        DebugLog.write("gattServer_onCharacteristicWriteRequest(), " + System.currentTimeMillis());
        if (value != null && value.length > 0) {
            String ascii = new String(value);
            DebugLog.logInfo("TytanBT-BLE", "BLE gattServer_onCharacteristicWriteRequest()  bytes: " + bytesToHexString(value));
            DebugLog.logInfo("TytanBT-BLE", "BLE gattServer_onCharacteristicWriteRequest()  ASCII:" + ascii);
            DebugLog.write("BLE gattServer_onCharacteristicWriteRequest() ASCII:" + ascii);
            // Returns before sendResponse, so this write gets no answer.
            if (ascii.startsWith("ER:")) {
                unpairDevice(device);
                BlePairCallback listener = uiListener;
                if (listener != null) {
                    listener.refresh();
                    uiListener.onPairResult(2);
                }
                return;
            }
        }
        if (responseNeeded) {
            // Answered before the content is parsed, so a parse failure below still leaves the
            // request answered.
            gattServer.sendResponse(device, requestId, 0, 0, null);
        }
        try {
            int length = value.length;
            int index = 0;
            // The two bytes 0x01 0x00 are the enable-notification value written to the
            // characteristic itself; the answer is the current command, and outside bond mode a
            // host request follows 200 ms later. Other writes shorter than three bytes end in the
            // outer catch.
            if (length == 2 && value[0] == 1 && value[1] == 0) {
                DebugLog.logInfo("TytanBT-BLE",
                        "BLE gattServer_onCharacteristicWriteRequest() call sendBLEPacket() after receive 0x01 0x00");
                sendBLEPacket(device);
                if (!isBondCommand) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200L);
                                DebugLog.logInfo("TytanBT-BLE",
                                        "BLE gattServer_onCharacteristicWriteRequest() in Thread sendBLE_getHost()");
                                // sendBLEGetHost resets packetNumber, so D1 goes out as a new
                                // command and not as filler.
                                BleController.sendBLEGetHost(device);
                            } catch (InterruptedException e2) {
                                e2.printStackTrace();
                            }
                        }
                    }).start();
                }
            } else if (value[0] == 83 && value[1] == 78 && value[2] == 58) {
                // "SN:" followed by the 8-byte central ID and the 4-byte bond ID
                String centralId = String.format("%02x%02x%02x%02x%02x%02x%02x%02x", Byte.valueOf(value[3]),
                        Byte.valueOf(value[4]), Byte.valueOf(value[5]), Byte.valueOf(value[6]), Byte.valueOf(value[7]),
                        Byte.valueOf(value[8]), Byte.valueOf(value[9]), Byte.valueOf(value[10]));
                // Bytes 11 to 14 are read little-endian: 0x78 0x56 0x34 0x12 give 0x12345678 and
                // bondId "12345678". A write too short for them gives 0.
                int bondValue;
                try {
                    bondValue = (value[11] & 0xff) + (value[12] << 8 & 0xff00) + (value[13] << 16 & 0xff0000)
                            + (value[14] << 24 & ~0xffffff);
                } catch (Exception e1) {
                    e1.toString();
                    DebugLog.logInfo("TytanBT-BLE",
                            "BLE gattServer_onCharacteristicWriteRequest() get ID bond Exception:" + e1.toString());
                    bondValue = 0;
                }
                // %08X gives 8 upper-case digits with leading zeros.
                String bondId = String.format("%08X", Integer.valueOf(bondValue));
                DebugLog.logInfo("TytanBT-BLE",
                        "BLE gattServer_onCharacteristicWriteRequest() centralID:0x" + centralId + "   IDbond:0x"
                        + bondId);
                try {
                    if (appContext != null) {
                        // The 8 central ID bytes after "SN:" become the serial passed on to
                        // saveSNAndNameAndID.
                        byte[] serial = new byte[8];
                        for (int k = 0; k < 8; k++) {
                            serial[k] = value[k + 3];
                        }
                        try {
                            index = value[11] + ((value[12] & 0xff) << 8) + ((value[13] & 0xff) << 16)
                                    + ((value[14] & 0xff) << 24);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            DebugLog.logInfo("TytanBT-BLE",
                                    "BLE gattServer_onCharacteristicWriteRequest() get bondID Exception:"
                                    + e1.toString());
                        }
                        DebugLog.logInfo("TytanBT-BLE", "BLE gattServer_onCharacteristicWriteRequest() bondID:" + index);
                        saveSNAndNameAndID(appContext, serial, readDeviceName, device, bondId);
                        BlePairCallback listener = uiListener;
                        if (listener != null) {
                            listener.refresh();
                        }
                    } else {
                        DebugLog.logInfo("TytanBT-BLE", "BLE gattServer_onCharacteristicWriteRequest() contextFromInit == null");
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    DebugLog.logInfo("TytanBT-BLE",
                            "BLE gattServer_onCharacteristicWriteRequest() get SN Exception:" + e1.toString());
                }
            } else {
                // Writes of exactly 20 bytes: a first byte of -47 marks host data for the active
                // car, and the rest are matched as text.
                if (value.length == 20) {
                    if (value[0] == -47) {
                        setVehicleBLEHost(appContext, value, MainActivity.getActiveCarId());
                    } else {
                        String text = new String(value);
                        if (text.equalsIgnoreCase("setRSSI OK----------")) {
                            Activity activity = MainActivity.instance;
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Context context = BleController.appContext;
                                        if (context != null) {
                                            Toast.makeText(context, "set RSSI OK", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                            return;
                        }
                        // Example: "RSSI:-65" followed by dashes gives "-65" from characters 5 to
                        // 7. Parsing only checks the number; a failure is logged and skips the
                        // refresh and toast.
                        if (text.indexOf("RSSI:") == 0) {
                            String rssi = text.substring(5, 8).trim();
                            DebugLog.logInfo("TytanBT-BLE", "BLE gattServer_onCharacteristicWriteRequest() received RSSI:" + rssi);
                            try {
                                Integer.parseInt(rssi);
                                BlePairCallback listener = uiListener;
                                if (listener != null) {
                                    listener.refresh();
                                }
                                Activity activity = MainActivity.instance;
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Context context = BleController.appContext;
                                            if (context != null) {
                                                Toast.makeText(context, "get RSSI OK", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                DebugLog.logInfo("TytanBT-BLE",
                                        "BLE gattServer_onCharacteristicWriteRequest() Exception:" + e1.toString());
                            }
                            return;
                        }
                        if (text.indexOf("INFO:") == 0) {
                            // Byte 5 gives the length of the block copied from byte 6 on.
                            byte infoLength = value[5];
                            byte[] info = new byte[infoLength];
                            for (; index < infoLength; index++) {
                                info[index] = value[6 + index];
                            }
                            return;
                        }
                    }
                } else {
                    try {
                        System.currentTimeMillis();
                        // Only on the device matched by isMotorolaXT1572 with an active car: after
                        // a "rawJOKEROK" or "rawRANGEOK" reply the matching command is sent again
                        // 500 ms later, if the device is still connected.
                        if (isMotorolaXT1572() && isActiveVehicleAvailable(appContext)) {
                            String text = new String(value);
                            Thread thread;
                            if (text.startsWith("rawJOKEROK")) {
                                thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(500L);
                                            if (BleController.isBLEConnectedForVehicleID(MainActivity.getActiveCarId())) {
                                                DebugLog.logInfo("TytanBT-BLE",
                                                        "BLE gattServer_onCharacteristicWriteRequest() sendBLEPacket() for motorola XT1572");
                                                BleController.strBleCommand = "C7        ----------";
                                                // packetNumber 0 makes sendBLEPacket send the
                                                // command rather than filler dashes.
                                                BleController.packetNumber = 0;
                                                BleController.sendBLEPacket(device);
                                            }
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                        }
                                    }
                                });
                                thread.start();
                            } else if (text.startsWith("rawRANGEOK")) {
                                thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(500L);
                                            if (BleController.isBLEConnectedForVehicleID(MainActivity.getActiveCarId())) {
                                                DebugLog.logInfo("TytanBT-BLE",
                                                        "BLE gattServer_onCharacteristicWriteRequest() sendBLEPacket() for motorola XT1572");
                                                BleController.strBleCommand = "rawRANGE  ----------";
                                                BleController.packetNumber = 0;
                                                BleController.sendBLEPacket(device);
                                            }
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                        }
                                    }
                                });
                                thread.start();
                            }
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                // Reached after host data, unmatched 20-byte text and writes of other lengths.
                BlePairCallback listener = uiListener;
                if (listener != null) {
                    listener.refresh();
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logInfo("TytanBT-BLE", "BLE gattServer_onCharacteristicWriteRequest() at end Exception:" + e1.toString());
        }
    }

    /**
     * The joker and arm/disarm arguments are only logged; the decision reads the active car. It
     * saves settings, then sets the 6 s alarm and schedules the background job when the active car
     * uses BLE or just has a paired entry, and updates the notification. Needs API 21 and
     * MainActivity.instance.
     */
    public static void saveFlagsAndUpdateBackgroundTask(Context context, boolean joker, boolean armDisarm) {
        DebugLog.logInfo("TytanBT-BLE", "BLE saveFlagsAndUpdateBackgroundTask() joker:" + joker + "   BLEArmDisarm:" + armDisarm);
        if (Build.VERSION.SDK_INT < 21) {
            DebugLog.logInfo("TytanBT-BLE", "---saveFlagsAndUpdateBackgroundTask() - not supported API ...");
            return;
        }
        try {
            MainActivity activity = MainActivity.instance;
            if (activity != null) {
                Common.saveSettings(activity);
                boolean bleUse = isBLEUse();
                boolean paired = isActiveVehicleBLEPaired();
                if (bleUse || paired) {
                    setAlarm(MainActivity.instance, 6000L, true, bleUse ? 101 : 102);
                    BackgroundScheduler.scheduleJob(context);
                }
                updateBLENotification(MainActivity.instance);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Handles a new connection to the server. Outside bond mode a device other than the active
     * car's paired one is ignored, and cancelled when it belongs to another paired vehicle. In
     * bond mode an already bonded device ends pairing with result 4. Otherwise it may post the
     * manual-auth notification, stops advertising 10 ms later in normal mode, and records the
     * connection; bond mode also opens a client connection to read the name.
     */
    static void gattServerOnConnected(BluetoothDevice device, int status, int newState) {
        DebugLog.logInfo("TytanBT-BLE", "BLE gattServer_onConnected()");
        DebugLog.write("gattServer_onConnected(), " + System.currentTimeMillis() + ", " + logCounter);
        String alias;
        if (device != null) {
            try {
                alias = getDeviceAlias(device);
            } catch (Exception e1) {
                e1.printStackTrace();
                alias = null;
            }
        } else {
            alias = null;
        }
        try {
            if (!isBondCommand) {
                PairedBleDevice active = getActiveVehiclePairedBLEDevice();
                // An unknown address, or an active car without a paired address, passes this
                // filter.
                if (device != null && device.getAddress() != null && active != null && active.address != null
                        && !device.getAddress().equalsIgnoreCase(active.address)) {
                    DebugLog.logInfo("TytanBT-BLE",
                            "BLE gattServer_onConnected() NOT active vehicle BLE device (" + device.getAddress()
                            + "), return");
                    if (isPairedBLEDeviceAddress(device.getAddress()) && gattServer != null) {
                        DebugLog.logInfo("TytanBT-BLE",
                                "BLE gattServer_onConnected() NOT active vehicle BLE device - mGattServer.cancelConnection()");
                        gattServer.cancelConnection(device);
                    }
                    return;
                }
            } else if (device != null) {
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    DebugLog.logError("TytanBT-BLE",
                            "BLE gattServer_onConnected() getBondState: BOND_BONDED, address: " + device.getAddress()
                            + ", return");
                    uiListener.onPairResult(4);
                    return;
                }
                DebugLog.logError("TytanBT-BLE",
                        device.getBondState() == BluetoothDevice.BOND_NONE ? "BLE gattServer_onConnected() getBondState: BOND_NONE"
                        : device.getBondState() == BluetoothDevice.BOND_BONDING ? "BLE gattServer_onConnected() getBondState: BOND_BONDING"
                        : "BLE gattServer_onConnected() unknown device state ...");
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logError("TytanBT-BLE", "BLE gattServer_onConnected() device filter Exception: " + e1);
        }
        try {
            if (Common.startEnabled && isJokerFunction() && isBLEUse() && isJokerManConfirm()) {
                DebugLog.logInfo("TytanBT-BLE", "BLE gattServer_onConnected() jokerManAuthThrottleTime: " + lastJokerAuthTime);
                // The manual-auth notification appears at most once per jokerManAuthDisconnectTimeSeconds,
                // and never within 5 s of lastConnectSoundTime.
                if (System.currentTimeMillis() - lastJokerAuthTime > Common.jokerManAuthDisconnectTimeSeconds * 1000
                        && System.currentTimeMillis() - lastConnectSoundTime > 5000L) {
                    showJokerManualAuthNotification(backgroundTaskContext != null ? backgroundTaskContext : appContext);
                    lastJokerAuthTime = System.currentTimeMillis();
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logInfo("TytanBT-BLE", "BLE play connect sound Exception: " + e1);
        }
        if (device != null) {
            DebugLog.logInfo("TytanBT-BLE", "BLE +++ gattServer_onConnected() device: " + device.getAddress());
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                device.getType();
                DebugLog.write("BOND_BONDED device alias:" + alias);
                if (alias != null) {
                    alias.startsWith("DS--Joker");
                }
            } else {
                String address;
                try {
                    address = device.getAddress();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    address = null;
                }
                DebugLog.write("NOT BOND_BONDED !!! device alias:" + getDeviceAlias(device) + "  address: " + address);
            }
        } else {
            DebugLog.logInfo("TytanBT-BLE", "BLE +++ gattServer_onConnected() device null");
        }
        if (!isBondCommand) {
            // In normal mode commandInProgress is cleared and advertising stopped 10 ms later on a
            // worker thread, since the link is now up.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(10L);
                        BleController.commandInProgress = false;
                        BleController.stopAdvertising();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }).start();
        }
        try {
            connected = true;
            failedConnectCount++;
            lastConnectTime = System.currentTimeMillis();
            connectedDevice = device;
            // The client of an earlier attempt is closed before its reference goes.
            if (connectedGatt != null) connectedGatt.close();
            if (isBondCommand && device != null) {
                nameCharacteristic = null;
                DebugLog.logInfo("TytanBT-BLE", "BLE gattServer_onConnected() device.getName()  " + device.getName());
                // autoConnect false connects directly. The client is used only to discover services
                // and read the device name.
                connectedGatt = device.connectGatt(appContext, false, gattClientCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                nameCharacteristic = null;
                connectedGatt = null;
            }
            // packetNumber 0 makes the first sendBLEPacket on this link send the command itself.
            packetNumber = 0;
            connectTime = System.currentTimeMillis();
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logInfo("TytanBT-BLE", " Exception:" + e1.toString());
        }
    }

    /**
     * Replaces any entry with the same central ID, or with vehicle MainActivity.activeCarIndexOverride, by a
     * new entry for MainActivity.activeCarIndexOverride with all functions enabled. The outer loop runs once per original
     * entry, and each pass removes the first match, so every match is removed. The list holds at
     * most 10 devices; when it is full, the new device is not added.
     */
    static void savePairedVehicleBLEDevice(Context context, byte[] centralId, String bleName, String address,
            String vehicleName, String vehicleDescription, String bondId) {
        String centralIdHexString = "";
        int k = 0;
        try {
            // Upper-case hex of the serial, two characters per byte; it is compared with stored
            // IDs ignoring case.
            for (; k < centralId.length; k++) {
                centralIdHexString = centralIdHexString + String.format("%02X", Byte.valueOf(centralId[k]));
            }
            DebugLog.logInfo("TytanBT-BLE",
                    "BLE savePairedVehicleBLEDevice() centralID: 0x" + centralIdHexString + "   " + bleName + "   "
                    + address + "   " + vehicleName + "   id:" + MainActivity.getActiveCarId() + "   strBondID:"
                    + bondId + "   MainActivity.activeCarIndexOverride:" + MainActivity.activeCarIndexOverride);
            int size = MainActivity.bleDevices.size();
            if (size > 0) {
                // Example: entries [A with the same central ID, B, C for the override vehicle]
                // give size 3; pass 1 removes A, pass 2 removes C, pass 3 finds nothing.
                for (int pass = 0; pass < size; pass++) {
                    int idx = -1;
                    if (MainActivity.bleDevices.size() > 0) {
                        Iterator<PairedBleDevice> iterator = MainActivity.bleDevices.iterator();
                        int pos = 0;
                        while (iterator.hasNext()) {
                            PairedBleDevice device = iterator.next();
                            // An entry with a null centralId throws here, ending in the catch
                            // before the new entry is made.
                            if (device.centralId.equalsIgnoreCase(centralIdHexString)
                                    || device.vehicleId == MainActivity.activeCarIndexOverride) {
                                idx = pos;
                                break;
                            }
                            pos++;
                        }
                        if (idx >= 0) {
                            PairedBleDevice removed = MainActivity.bleDevices.get(idx);
                            MainActivity.bleDevices.remove(idx);
                        }
                    }
                }
            }
            PairedBleDevice device = new PairedBleDevice();
            device.name = bleName == null ? "" : bleName;
            device.centralId = centralIdHexString;
            device.address = address;
            device.vehicleId = MainActivity.activeCarIndexOverride;
            device.vehicleName = vehicleName;
            device.isArmDisarm = true;
            device.isBLEUse = true;
            device.isPilotFunction = true;
            device.isJokerFunctionEnabled = true;
            if (MainActivity.bleDevices.size() < 10) {
                DebugLog.logInfo("TytanBT-BLE", "BLE savePairedVehicleBLEDevice() add BLE device to vPairedBLEDevices");
                MainActivity.bleDevices.add(device);
            }
            Common.saveSettings(context);
            BlePairCallback listener = uiListener;
            if (listener != null) {
                listener.refresh();
                uiListener.onPairResult(1);
            }
            Common.playBonded(MainActivity.instance);
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logInfo("TytanBT-BLE", "savePairedVehicleBLEDevice() exception:" + e1.toString());
        }
    }

    /**
     * From API 21 answers the write and, when the device writes 0x01 0x00 to enable notifications,
     * sends the pending packet. If that was a C4 command and the active car has joker without
     * manual confirmation, a C7 follows at once.
     */
    static void gattServerOnDescriptorWriteRequest(BluetoothDevice device, int requestId,
            BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset,
            byte[] value) {
        DebugLog.logInfo("TytanBT-BLE",
                "BLE gattServer_onDescriptorWriteRequest(): " + descriptor.getUuid() + " " + Arrays.toString(value));
        DebugLog.write("BLE gattServer_onDescriptorWriteRequest(): " + descriptor.getUuid() + " " + Arrays.toString(value));
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                if (responseNeeded) {
                    gattServer.sendResponse(device, requestId, 0, 0, null);
                }
                if (value.length == 2 && value[0] == 1 && value[1] == 0) {
                    sendBLEPacket(device);
                    if (isBLEUse() && strBleCommand.startsWith("C4        ")) {
                        boolean jokerFunction = isJokerFunction();
                        boolean bleUse = isBLEUse();
                        boolean manConfirm = isJokerManConfirm();
                        if (jokerFunction && bleUse && !manConfirm) {
                            DebugLog.logInfo("TytanBT-BLE",
                                    "BLE gattServer_onDescriptorWriteRequest() sendBLEPacket() sendBLEJoker");
                            strBleCommand = "C7        ----------";
                            // Resetting to 0 is needed because the first send raised packetNumber;
                            // otherwise the C7 would go out as filler dashes.
                            packetNumber = 0;
                            sendBLEPacket(device);
                        }
                    }
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logInfo("TytanBT-BLE", "BLE gattServer_onDescriptorWriteRequest() Exception: " + e1.toString());
        }
    }

    /**
     * Sends one 20-byte notification to the device. Each call first writes the battery level into
     * strBleCommand. With packetNumber above 0 it sends 20 dashes. In bond mode the command goes
     * out unchanged 1 s later from a worker, after a name read starts. Otherwise the text becomes
     * bytes patched by command prefix, the app version may be added, and the bytes are notified.
     * packetNumber rises after every call.
     */
    static void sendBLEPacket(BluetoothDevice device) {
        if (device == null) {
            DebugLog.write("error-sendBLEPacket(), " + System.currentTimeMillis() + ", device == null");
            return;
        }
        try {
            updateBatteryLevelInCommand(appContext);
            DebugLog.logInfo("TytanBT-BLE", "BLE sendBLEPacket() packetNr:" + packetNumber + "  to device: " + getDeviceAlias(device));
            if (packetNumber != 0) {
                DebugLog.logInfo("TytanBT-BLE", "sendBLEPacket() default:--------------------");
                try {
                    // Later packets on the same link carry 20 dashes.
                    tytanCharacteristic.setValue("--------------------".getBytes());
                    gattServer.notifyCharacteristicChanged(device, tytanCharacteristic, false);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    DebugLog.logInfo("TytanBT-BLE", "sendBLEPacket() Exception: " + e1);
                }
            } else if (isBondCommand) {
                // The name read runs on the bond-mode client, so gattOnCharacteristicRead stores
                // readDeviceName, which saveSNAndNameAndID later uses.
                BluetoothGattCharacteristic characteristic = nameCharacteristic;
                if (characteristic != null) {
                    BluetoothGatt gatt = connectedGatt;
                    if (gatt != null) {
                        DebugLog.logInfo("TytanBT-BLE",
                                "sendBLEPacket() isBondCommand readNameStatus:" + gatt.readCharacteristic(characteristic));
                    }
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000L);
                            DebugLog.logInfo("TytanBT-BLE", "sendBLEPacket() isBondCommand strBLECommand:" + BleController.strBleCommand);
                            boolean valueSet = BleController.tytanCharacteristic
                                    .setValue(BleController.strBleCommand.getBytes());
                            boolean notified = BleController.gattServer.notifyCharacteristicChanged(device,
                                    BleController.tytanCharacteristic, false);
                            // Cleared as soon as the bond packet is attempted, before the result
                            // is known.
                            BleController.failedConnectCount = 0;
                            if (!valueSet || !notified) {
                                DebugLog.logInfo("TytanBT-BLE",
                                        "ERROR - sendBLEPacket() isBondCommand strBLECommand:" + BleController.strBleCommand
                                        + ", status1:" + valueSet + ", status2" + notified);
                                DebugLog.write("error-sendBLEPacket(), " + System.currentTimeMillis() + ", strBLECommand:"
                                        + BleController.strBleCommand + ", status1:" + valueSet + ", status2" + notified);
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }).start();
            } else {
                DebugLog.logInfo("TytanBT-BLE", "sendBLEPacket() strBLECommand:" + strBleCommand);
                try {
                    // Both must exist; otherwise the server is rebuilt below instead of sending.
                    if (tytanCharacteristic != null && gattServer != null) {
                        byte[] bytes = strBleCommand.getBytes();
                        if (strBleCommand.startsWith("C0")) {
                            fullReset();
                        }
                        int addVersion;
                        // C6: when byte 11 is the character '1' (49), bytes 10 and 11 become '0'
                        // and 1; when byte 12 is '1', they become '0' and 2. The version is added
                        // afterwards.
                        if (strBleCommand.startsWith("C6")) {
                            if (bytes[11] == 49) {
                                bytes[10] = 48;
                                bytes[11] = 1;
                            } else if (bytes[12] == 49) {
                                bytes[10] = 48;
                                bytes[11] = 2;
                            }
                            addVersion = 1;
                        } else if (!strBleCommand.startsWith("CA")) {
                            // CFD5 and CFD6 keep the first two characters, put the four bytes
                            // decoded from the fixed hex string into bytes 2 to 5, and zero the
                            // rest; no version is added.
                            if (strBleCommand.startsWith("CFD5")) {
                                byte[] payload = getBytesFromHexString("040900F2");
                                for (int k = 4; k < bytes.length; k++) {
                                    bytes[k] = 0;
                                }
                                if (payload != null) {
                                    for (int k = 0; k < bytes.length - 2; k++) {
                                        try {
                                            if (k < payload.length) {
                                                bytes[k + 2] = payload[k];
                                            }
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                            DebugLog.logInfo("TytanBT-BLE", "sendBLEPacket() strLockSilent Exception:" + e1);
                                        }
                                    }
                                }
                                addVersion = 0;
                            } else if (strBleCommand.startsWith("CFD6")) {
                                byte[] payload = getBytesFromHexString("040A00F1");
                                for (int k = 4; k < bytes.length; k++) {
                                    bytes[k] = 0;
                                }
                                if (payload != null) {
                                    for (int k = 0; k < bytes.length - 2; k++) {
                                        try {
                                            if (k < payload.length) {
                                                bytes[k + 2] = payload[k];
                                            }
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                            DebugLog.logInfo("TytanBT-BLE", "sendBLEPacket() strLockSilent Exception:" + e1);
                                        }
                                    }
                                }
                                addVersion = 0;
                            } else if (!strBleCommand.startsWith("D1  ")) {
                                // "05" commands take commandParam0 and commandParam1 into bytes 10
                                // and 11.
                                if (strBleCommand.startsWith("05")) {
                                    bytes[10] = (byte) commandParam0;
                                    bytes[11] = (byte) commandParam1;
                                } else if (strBleCommand.startsWith("C5") || strBleCommand.startsWith("C1")
                                        || strBleCommand.startsWith("C7") || strBleCommand.startsWith("ra")
                                        || strBleCommand.startsWith("C4")) {
                                    // For these prefixes, and for CB below, the range status is
                                    // recomputed before sending.
                                    updateDeviceInRangeStatus(true);
                                } else if (strBleCommand.startsWith("CB")) {
                                    updateDeviceInRangeStatus(false);
                                }
                                addVersion = 1;
                            } else {
                                // D1: all bytes are zero except the first two, taken from "D1".
                                Arrays.fill(bytes, (byte) 0);
                                byte[] header = "D1        ----------".getBytes();
                                if (header != null) {
                                    bytes[0] = header[0];
                                    bytes[1] = header[1];
                                }
                                addVersion = 0;
                            }
                        } else {
                            // CA example: "CA        01--------" has '1' (49) at byte 11, so bytes
                            // 10 and 11 become '0' and 33; "CA        0-1-------" has '1' at byte
                            // 12, so they become '0' and 34. Bytes 14 and 15 are zeroed and the
                            // version goes into 12 and 13.
                            if (bytes[11] == 49) {
                                bytes[10] = 48;
                                bytes[11] = 33;
                            } else if (bytes[12] == 49) {
                                bytes[10] = 48;
                                bytes[11] = 34;
                            }
                            bytes[14] = 0;
                            bytes[15] = 0;
                            addVersion = 1;
                        }
                        if (addVersion != 0) {
                            // app version "major.minor.patch" goes into bytes 12 and 13
                            String version = Common.getAppVersionName();
                            if (version != null) {
                                try {
                                    if (version.length() > 0) {
                                        String[] parts = version.split("\\.");
                                        int major = Integer.parseInt(parts[0]);
                                        int minor = Integer.parseInt(parts[1]);
                                        int patch = Integer.parseInt(parts[2]);
                                        // Example: version "2.3.15" gives byte 12 = 0x23, major in
                                        // the high four bits and minor in the low four, and byte
                                        // 13 = 15. Values above 15 keep only their low four bits;
                                        // a version with fewer than three parts throws and leaves
                                        // both bytes as they were.
                                        bytes[12] = (byte) (0xf & minor | major << 4 & 0xf0);
                                        bytes[13] = (byte) (patch & 0xff);
                                    }
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                        String hex = "";
                        int length = bytes.length;
                        for (int k = 0; k < length; k++) {
                            hex = hex + String.format("%02X ", Byte.valueOf(bytes[k]));
                        }
                        DebugLog.logInfo("TytanBT-BLE", "sendBLEPacket() bytes (hex):" + hex);
                        boolean valueSet = tytanCharacteristic.setValue(bytes);
                        boolean notified = gattServer.notifyCharacteristicChanged(device, tytanCharacteristic, false);
                        String message;
                        // A successful set and notify zeroes failedConnectCount, which keeps
                        // gattServerOnDisconnected from power-cycling.
                        if (valueSet && notified) {
                            failedConnectCount = 0;
                            message = "sendBLEPacket(), " + System.currentTimeMillis() + ", strBLECommand:" + strBleCommand;
                        } else {
                            message = "error-sendBLEPacket(), " + System.currentTimeMillis() + ", strBLECommand:"
                                    + strBleCommand + ", status1:" + valueSet + ", status2" + notified;
                        }
                        DebugLog.write(message);
                    } else {
                        DebugLog.logInfo("TytanBT-BLE", "sendBLEPacket() not send, null !!! ");
                        if (tytanCharacteristic == null) {
                            DebugLog.logInfo("TytanBT-BLE", "sendBLEPacket() mBLETytanCharacteristic == null");
                        }
                        if (gattServer == null) {
                            DebugLog.logInfo("TytanBT-BLE", "sendBLEPacket() mGattServer == null");
                        }
                        if (tytanCharacteristic == null || gattServer == null) {
                            DebugLog.logInfo("TytanBT-BLE",
                                    "sendBLEPacket() mGattServer == null ------------ CALL initBLEService()");
                            // Rebuilds the server, which advertises again once the service is
                            // added; packetNumber is raised here because this path returns before
                            // the final increment.
                            initBLEService(appContext);
                            packetNumber++;
                            return;
                        }
                        DebugLog.write("error-sendBLEPacket(), " + System.currentTimeMillis() + ", some null");
                        if (tytanCharacteristic == null) {
                            DebugLog.write("error-sendBLEPacket(), " + System.currentTimeMillis()
                                    + ", mBLETytanCharacteristic == null");
                        }
                        if (gattServer == null) {
                            DebugLog.write("error-sendBLEPacket(), " + System.currentTimeMillis() + ", mGattServer == null");
                        }
                        fullReset();
                    }
                } catch (Exception e1) {
                    DebugLog.logInfo("TytanBT-BLE", "sendBLEPacket() Exception: " + e1);
                    e1.printStackTrace();
                }
            }
            // Every path that reaches here counts as one packet, including the bond-mode path
            // whose send happens later.
            packetNumber++;
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logInfo("TytanBT-BLE", "BLE sendBLEPacket() Exception:" + e1.toString());
        }
    }

    /**
     * Handles the end of a server connection. Outside bond mode a device other than the active
     * car's is ignored. Otherwise it clears bond mode and the connected flag, recomputes the range
     * status, and on a worker closes the server, resets BLE and clears the command, then either
     * power-cycles the adapter or, 500 ms later, starts the queued command or a new C4 session.
     */
    static void gattServerOnDisconnected(BluetoothDevice device, int status, int newState) {
        String message;
        if (device != null) {
            String alias = getDeviceAlias(device);
            message = "BLE +++ gattServer_onDisconnected() device: " + device.getAddress() + "   deviceAlias:" + alias;
        } else {
            message = "BLE +++ gattServer_onDisconnected() ...";
        }
        DebugLog.logInfo("TytanBT-BLE", message);
        try {
            if (!isBondCommand) {
                PairedBleDevice active = getActiveVehiclePairedBLEDevice();
                if (device != null && device.getAddress() != null && active != null && active.address != null
                        && !device.getAddress().equalsIgnoreCase(active.address)) {
                    DebugLog.logInfo("TytanBT-BLE", "BLE gattServer_onDisconnected() NOT active vehicle BLE device, return");
                    return;
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logError("TytanBT-BLE", "BLE gattServer_onDisconnected() NOT active vehicle BLE device Exception: " + e1);
        }
        try {
            String logMessage;
            if (debugJokerCommand) {
                long currentTimeMillis = System.currentTimeMillis();
                logMessage = "joker gattServer_onDisconnected(), " + currentTimeMillis + ", connection time:"
                        + (currentTimeMillis - connectTime) + ", " + logCounter;
            } else {
                logMessage = "BLE +++ gattServer_onDisconnected() debugIsJokerExecuteCommandOrAddToQueue:"
                        + debugJokerCommand;
            }
            DebugLog.write(logMessage);
            debugJokerCommand = false;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        debugJokerCommand = false;
        // Bond mode ends with every handled disconnect.
        isBondCommand = false;
        connected = false;
        updateDeviceInRangeStatus(false);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The server is closed here only when the device is known; resetBLE below
                    // closes it in any case.
                    if (device != null && BleController.gattServer != null) {
                        BleController.gattServer.cancelConnection(device);
                        BleController.gattServer.clearServices();
                        BleController.gattServer.close();
                        BleController.gattServer = null;
                    }
                    BleController.connectedDevice = null;
                    Thread.sleep(50L);
                    DebugLog.logInfo("TytanBT-BLE", "BLE gattServer_onDisconnected() Thread  call resetBLE()");
                    BleController.resetBLE();
                    BleController.commandInProgress = false;
                    long elapsed = System.currentTimeMillis() - BleController.lastBtResetTime;
                    // A power cycle happens only when needsBtReset is set, at least 3 connections
                    // have passed without a successful notification, and 60 s have passed since
                    // the last one from here. Otherwise, after 500 ms, the queued command is sent,
                    // or C4 again if background BLE is still needed.
                    if (BleController.needsBtReset && BleController.failedConnectCount >= 3 && elapsed >= 60000L) {
                        BleController.lastBtResetTime = System.currentTimeMillis();
                        DebugLog.logInfo("TytanBT-BLE", "BLE call offOnBTInThisThread() 3");
                        BleController.offOnBTInThisThread();
                    } else {
                        // Takes the one queued entry and clears the queue: index 0 is the command,
                        // 1 the bond flag as "1" or "0", 2 the central ID hex recorded when it was
                        // queued.
                        Vector<String> queued = BleController.commandQueue.isEmpty() ? null : BleController.commandQueue.remove(0);
                        BleController.commandQueue.clear();
                        // The 500 ms gap separates the new session from the teardown above.
                        Thread.sleep(500L);
                        if (queued != null) {
                            BleController.sendBLEQueue(BleController.appContext, getBytes(queued.get(2)), queued.get(0),
                                    queued.get(1).equals("1"));
                        } else if (BleController.isBLEBackgroundNeeded(BleController.appContext)) {
                            // Starting C4 again keeps a session cycle going while background BLE
                            // is needed: each disconnect opens a new server and advertises again.
                            BleController.sendBLEPersistConnStart(BleController.appContext,
                                    MainActivity.getActiveCarId());
                        }
                    }
                    // Cleared on every path, so a further power cycle needs needsBtReset to be set
                    // again.
                    BleController.needsBtReset = false;
                    Activity activity = MainActivity.instance;
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BlePairCallback listener = BleController.uiListener;
                                if (listener != null) {
                                    listener.refresh();
                                }
                            }
                        });
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    DebugLog.logInfo("TytanBT-BLE", "gattServer_onDisconnected() EXCEPTION: " + e2.toString());
                }
            }
        });
        thread.start();
        thread.setName("BLE-gattServer_onDisconnected-resetBLE" + System.currentTimeMillis());
        // Logged right away, while the teardown still runs on the worker.
        DebugLog.logInfo("TytanBT-BLE", "command time: " + (System.currentTimeMillis() - commandStartTime) + " ms");
    }

    /**
     * Starts a command session, or keeps the command for later when one is running. While busy,
     * each call raises queueBusyCount; at 3 it runs fullReset and returns false. Below that it
     * queues the command with its bond flag and the active car's central ID when the queue is
     * empty and returns true, or returns false when an entry already waits.
     */
    public static boolean sendBLEQueue(Context context, byte[] centralId, String command, boolean isBond) {
        DebugLog.logInfo("TytanBT-BLE", "BLE sendBLEQueue()");
        if (commandInProgress) {
            DebugLog.logInfo("TytanBT-BLE", "!!! BLE sendBLEQueue() ----- isBLECommandStarted TRUE");
            if (++queueBusyCount >= 3) {
                DebugLog.logInfo("TytanBT-BLE", "!!! BLE sendBLEQueue() ----- commandStartedTimeoutCnt, fullReset -----");
                fullReset();
                return false;
            }
            if (commandQueue.size() > 0) {
                DebugLog.logInfo("TytanBT-BLE",
                        " !!!!!! BLE sendBLEQueue() - cancel send command, isBLECommandStarted = true, vCommandsQueue.size() > 0 !!!!!!");
                DebugLog.write("sendBLEQueue(), " + System.currentTimeMillis()
                        + ", cancel send command: isBLECommandStarted = true and vCommandsQueue.size() > 0");
                return false;
            }
            Vector<String> entry = new Vector<>();
            entry.add(command);
            entry.add(isBond ? "1" : "0");
            // The central ID stored is the active car's at this moment, not the centralId
            // argument.
            entry.add("" + getCentralIDForVehicleID(MainActivity.getActiveCarId()));
            commandQueue.add(entry);
            return true;
        }
        queueBusyCount = 0;
        // The command text is set before the session starts, so every later callback sends it.
        strBleCommand = command;
        commandInProgress = true;
        startBLECommunication(context, centralId, isBond);
        return true;
    }

    /**
     * Called when addService completes. Clearing waitingForServiceAdd first stops the 1 s watchdog
     * from acting; status 0 continues to advertising, any other status power-cycles the adapter.
     */
    static void gattServerOnServiceAdded(int status, BluetoothGattService service) {
        DebugLog.logInfo("TytanBT-BLE", "BLE gattServer_onServiceAdded() status:" + status);
        DebugLog.write("gattServer_onServiceAdded(), " + System.currentTimeMillis());
        waitingForServiceAdd = false;
        if (status == 0) {
            startAdvertising();
        } else {
            DebugLog.logInfo("TytanBT-BLE", "BLE gattServer_onServiceAdded() error...");
            DebugLog.write("gattServer_onServiceAdded(), " + System.currentTimeMillis() + ", errroCode:" + status);
            DebugLog.logInfo("TytanBT-BLE", "BLE call offOnBTInThisThread() 2");
            offOnBTInThisThread();
        }
    }

    /**
     * Queues the bond command "C0        1---------" in bond mode. A vehicle without a central ID
     * gets 8 zero bytes; startBLECommunication uses 8 zero bytes in bond mode either way.
     */
    public static void sendBLEBond(Context context, int vehicleId) {
        DebugLog.logInfo("TytanBT-BLE", "BLE sendBLE_Bond()");
        byte[] centralId = getBytes(getCentralIDForVehicleID(vehicleId));
        if (centralId == null) {
            centralId = new byte[8];
            for (int k = 0; k < 8; k++) {
                centralId[k] = 0;
            }
        }
        sendBLEQueue(context, centralId, "C0        1---------", true);
    }

    /**
     * Registers only while btReceiver is null, so repeated sessions keep a single receiver;
     * failures are printed.
     */
    public static void registerBroadcastReceiver(Context context) {
        try {
            if (context != null && btReceiver == null) {
                context.registerReceiver(btReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        BleController.broadcastOnReceive(context, intent);
                    }
                }, makeIntentFilter());
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Sends C7 as a new command on the existing link when the vehicle's device is connected and
     * the server and characteristic exist; otherwise goes through sendBLEPersistConnStart. Nothing
     * happens for a vehicle without a central ID.
     */
    public static void sendBLEJoker(Context context, int vehicleId) {
        DebugLog.logInfo("TytanBT-BLE", "BLE sendBLE_Joker() vehicleID:" + vehicleId);
        String centralId = getCentralIDForVehicleID(vehicleId);
        if (centralId == null) {
            return;
        }
        getBytes(centralId);
        BluetoothDevice device = getBLEConnectedDeviceForVehicleID(vehicleId);
        if (device != null && tytanCharacteristic != null && gattServer != null) {
            DebugLog.logInfo("TytanBT-BLE",
                    "BLE sendBLE_Joker() device != null device alias:" + getDeviceAlias(device) + "  address:"
                    + device.getAddress());
            strBleCommand = "C7        ----------";
            packetNumber = 0;
            sendBLEPacket(device);
        } else {
            sendBLEPersistConnStart(context, vehicleId);
        }
    }

    /**
     * Unregisters through appContext; while appContext is null the receiver stays recorded.
     * Exceptions are printed and the field then stays set.
     */
    public static void unregisterBroadcastReceiver() {
        try {
            Context context = appContext;
            if (context != null) {
                BroadcastReceiver receiver = btReceiver;
                if (receiver != null) {
                    context.unregisterReceiver(receiver);
                    btReceiver = null;
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Background variant of sendBLEJoker. Without an active car it sends CB to a connected device,
     * or nothing. With one it sends C7 over a ready link or falls back to sendBLEPersistConnStart.
     * lastJokerSendTime is updated after each send.
     */
    public static void sendBLEJokerInBackground(Context context, int vehicleId) {
        DebugLog.logInfo("TytanBT-BLE", "BLE sendBLE_Joker_InBackground() vehicleIdx:" + vehicleId);
        DebugLog.write("BLE sendBLE_Joker_InBackground()");
        String centralId = getCentralIDForVehicleID(vehicleId);
        if (centralId == null) {
            return;
        }
        getBytes(centralId);
        if (!isActiveVehicleAvailable(appContext)) {
            BluetoothDevice device = getBLEConnectedDeviceForVehicleID(vehicleId);
            if (device == null) {
                return;
            }
            strBleCommand = "CB        ----------";
            packetNumber = 0;
            sendBLEPacket(device);
        } else {
            BluetoothDevice device = getBLEConnectedDeviceForVehicleID(vehicleId);
            if (device == null || tytanCharacteristic == null || gattServer == null) {
                DebugLog.logInfo("TytanBT-BLE", "BLE sendBLE_Joker_InBackground() call sendBLE_PersistConn_Start()");
                sendBLEPersistConnStart(context, vehicleId);
                return;
            }
            DebugLog.logInfo("TytanBT-BLE", "BLE sendBLE_Joker_InBackground() ConnectedDevice != null: " + device.getName());
            // On the device matched by isMotorolaXT1572 a send within 500 ms of the last one is
            // skipped, leaving lastJokerSendTime unchanged.
            if (System.currentTimeMillis() - lastJokerSendTime < 500L && isMotorolaXT1572()) {
                return;
            }
            strBleCommand = "C7        ----------";
            packetNumber = 0;
            sendBLEPacket(device);
        }
        lastJokerSendTime = System.currentTimeMillis();
    }

    /**
     * Stores a successful read's value as readDeviceName and sets it as the device's alias through
     * setDeviceName. An empty value changes nothing; a failed status is only logged.
     */
    static void gattOnCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        DebugLog.logInfo("TytanBT-BLE",
                status == 0 ? "BluetoothGattCallback onCharacteristicRead() GATT_SUCCESS"
                : "BluetoothGattCallback onCharacteristicRead() status: " + status);
        DebugLog.write("gatt_onCharacteristicRead(), " + System.currentTimeMillis());
        try {
            if (status == 0) {
                byte[] value = characteristic.getValue();
                if (value != null && value.length > 0) {
                    readDeviceName = new String(value);
                    DebugLog.logInfo("TytanBT-BLE", "BluetoothGattCallback onCharacteristicRead() val:" + readDeviceName);
                    DebugLog.logInfo("TytanBT-BLE", "BluetoothGattCallback onCharacteristicRead() set device name");
                    BluetoothDevice device = gatt.getDevice();
                    if (device != null) {
                        setDeviceName(device, readDeviceName);
                    }
                }
            } else {
                DebugLog.logInfo("TytanBT-BLE", "BluetoothGattCallback onCharacteristicRead() val==null");
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logInfo("TytanBT-BLE", "BluetoothGattCallback onCharacteristicRead()  Exception:" + e1.toString());
        }
    }

    /**
     * Sends the CA command "CA        0-1-------" to a connected device, or starts a C4 session
     * through sendBLEPersistConnStart. Server and characteristic are not checked here;
     * sendBLEPacket rebuilds the server itself when they are missing.
     */
    public static void sendBLEOutput2(Context context, int vehicleId) {
        String centralId = getCentralIDForVehicleID(vehicleId);
        if (centralId == null) {
            return;
        }
        getBytes(centralId);
        BluetoothDevice device = getBLEConnectedDeviceForVehicleID(vehicleId);
        if (device != null) {
            strBleCommand = "CA        0-1-------";
            packetNumber = 0;
            sendBLEPacket(device);
        } else {
            sendBLEPersistConnStart(context, vehicleId);
        }
    }

    /**
     * On the bond-mode client starts service discovery, which leads to the name read.
     */
    static void gattOnConnected(BluetoothGatt gatt, int status, int newState) {
        DebugLog.logInfo("TytanBT-BLE", "BLE --- gatt_onConnected()");
        try {
            if (isBondCommand) {
                try {
                    BluetoothDevice device = gatt.getDevice();
                    if (device != null) {
                        DebugLog.logInfo("TytanBT-BLE", "BLE gatt_onConnected()  gatt.Device name: " + device.getName());
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    DebugLog.logError("TytanBT-BLE", "BLE gatt_onConnected() Exception: " + e1);
                }
                DebugLog.logInfo("TytanBT-BLE", "BLE gatt_onConnected() gattDiscServicesStatus: " + gatt.discoverServices());
            }
            DebugLog.logInfo("TytanBT-BLE", "BLE gatt_onConnected() call requestConnectionPriority()");
            // Priority 0 is BluetoothGatt.CONNECTION_PRIORITY_BALANCED; it is requested in every
            // mode.
            gatt.requestConnectionPriority(0);
        } catch (Exception e1) {
            DebugLog.logInfo("TytanBT-BLE", "BLE gatt_onConnected()  Exception:" + e1.toString());
        }
    }

    /**
     * Sends C4 over an existing ready link, or queues a new non-bond session whose first packet is
     * that C4.
     */
    public static void sendBLEPersistConnStart(Context context, int vehicleId) {
        DebugLog.logInfo("TytanBT-BLE", "BLE sendBLE_PersistConn_Start()");
        String centralId = getCentralIDForVehicleID(vehicleId);
        if (centralId == null) {
            return;
        }
        byte[] centralIdBytes = getBytes(centralId);
        BluetoothDevice device = getBLEConnectedDeviceForVehicleID(vehicleId);
        if (device != null && tytanCharacteristic != null && gattServer != null) {
            strBleCommand = "C4        ----------";
            packetNumber = 0;
            sendBLEPacket(device);
        } else {
            sendBLEQueue(context, centralIdBytes, "C4        ----------", false);
        }
    }

    /**
     * Only logs; cleanup follows the server-side disconnect.
     */
    static void gattOnDisconnected(BluetoothGatt gatt, int status, int newState) {
        DebugLog.logInfo("TytanBT-BLE", "BLE --- gatt_onDisconnected()");
    }

    /**
     * Sends CB to a connected device, then cancels that connection and closes the server whether
     * or not a device was connected. Nothing happens for a vehicle without a central ID.
     */
    public static void sendBLEPersistConnStop(Context context, int vehicleId) {
        DebugLog.logInfo("TytanBT-BLE", "BLE sendBLE_PersistConn_Stop() carID:" + vehicleId);
        String centralId = getCentralIDForVehicleID(vehicleId);
        if (centralId == null) {
            return;
        }
        getBytes(centralId);
        BluetoothDevice device = getBLEConnectedDeviceForVehicleID(vehicleId);
        if (device != null) {
            strBleCommand = "CB        ----------";
            packetNumber = 0;
            sendBLEPacket(device);
        }
        // Closing the server also ends advertising sessions built on it; the next command opens a
        // new one.
        if (gattServer != null) {
            DebugLog.logInfo("TytanBT-BLE", "BLE sendBLE_PersistConn_Stop() call mGattServer.close()");
            if (device != null) {
                DebugLog.logInfo("TytanBT-BLE",
                        "BLE sendBLE_PersistConn_Stop() call mGattServer.cancelConnection() for " + getDeviceAlias(device));
                gattServer.cancelConnection(device);
            }
            gattServer.clearServices();
            gattServer.close();
            gattServer = null;
        }
    }

    /**
     * Searches every service for the characteristic with the fixed UUID and keeps the last match
     * in nameCharacteristic. For each service it also starts a worker that reads
     * nameCharacteristic after 200 ms, and the result reaches gattOnCharacteristicRead.
     */
    static void gattOnServicesDiscovered(BluetoothGatt gatt, int status) {
        DebugLog.logInfo("TytanBT-BLE", "BLE gatt_onServicesDiscovered()");
        try {
            BluetoothDevice device = gatt.getDevice();
            if (device != null) {
                DebugLog.logInfo("TytanBT-BLE", "BLE gatt_onServicesDiscovered()  gatt.Device name: " + device.getName());
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logError("TytanBT-BLE", "BLE gatt_onServicesDiscovered() Exception: " + e1);
        }
        if (gatt.getServices().size() > 0) {
            for (BluetoothGattService service : gatt.getServices()) {
                search: {
                    if (service.getCharacteristics().size() > 0) {
                        Iterator<BluetoothGattCharacteristic> iterator = service.getCharacteristics().iterator();
                        BluetoothGattCharacteristic characteristic;
                        do {
                            if (!iterator.hasNext()) {
                                break search;
                            }
                            characteristic = iterator.next();
                        } while (!characteristic.getUuid().toString()
                                .equalsIgnoreCase("00002a00-0000-1000-8000-00805f9b34fb"));
                        nameCharacteristic = characteristic;
                    }
                }
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        }
                        boolean readStarted = false;
                        try {
                            readStarted = gatt.readCharacteristic(BleController.nameCharacteristic);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            DebugLog.logInfo("TytanBT-BLE", "BLE --- gatt_onServicesDiscovered() !!! Exception:" + e2);
                        }
                        DebugLog.logInfo("TytanBT-BLE",
                                "BLE --- gatt_onServicesDiscovered() readCharacteristic(charactNameUUID) in Thread status:"
                                + readStarted);
                    }
                });
                thread.start();
                thread.setName("BLE-gatt_onServicesDiscovered-call-readCharacteristic" + System.currentTimeMillis());
            }
        } else {
            DebugLog.logInfo("TytanBT-BLE", "BLE gatt_onServicesDiscovered() gatt.getServices().size() = 0 ...");
        }
    }

    /**
     * Sends "rawRANGE  ----------" to a connected device, or starts a C4 session through
     * sendBLEPersistConnStart. sendBLEPacket recomputes the range status for this prefix.
     */
    public static void sendBLERange(Context context, int vehicleId) {
        DebugLog.logInfo("TytanBT-BLE", "BLE sendBLE_Range() vehicleIdx:" + vehicleId);
        String centralId = getCentralIDForVehicleID(vehicleId);
        if (centralId == null) {
            return;
        }
        getBytes(centralId);
        BluetoothDevice device = getBLEConnectedDeviceForVehicleID(vehicleId);
        if (device != null) {
            strBleCommand = "rawRANGE  ----------";
            packetNumber = 0;
            sendBLEPacket(device);
        } else {
            sendBLEPersistConnStart(context, vehicleId);
        }
    }

    /**
     * Unlike the other lookups, the loop has no break, so the last entry for the active car is
     * returned; null when there is none.
     */
    public static PairedBleDevice getActiveVehiclePairedBLEDevice() {
        int size = MainActivity.bleDevices.size();
        PairedBleDevice found = null;
        if (size > 0) {
            for (PairedBleDevice device : MainActivity.bleDevices) {
                if (device.vehicleId == MainActivity.getActiveCarId()) {
                    found = device;
                }
            }
        }
        return found;
    }

    /**
     * Sends "CA        01--------" to a connected device, or starts a C4 session; sendBLEPacket
     * then turns bytes 10 and 11 into '0' and 33.
     */
    public static void sendBLEOutput1(Context context, int vehicleId) {
        String centralId = getCentralIDForVehicleID(vehicleId);
        if (centralId == null) {
            return;
        }
        getBytes(centralId);
        BluetoothDevice device = getBLEConnectedDeviceForVehicleID(vehicleId);
        if (device != null) {
            strBleCommand = "CA        01--------";
            packetNumber = 0;
            sendBLEPacket(device);
        } else {
            sendBLEPersistConnStart(context, vehicleId);
        }
    }

    /**
     * Active car's isBLEUse, or false without an entry; most background and notification decisions
     * start from it.
     */
    public static boolean isBLEUse() {
        int idx;
        found: {
            if (MainActivity.bleDevices.size() > 0) {
                idx = 0;
                for (PairedBleDevice device : MainActivity.bleDevices) {
                    if (device.vehicleId == MainActivity.getActiveCarId()) {
                        break found;
                    }
                    idx++;
                }
            }
            idx = -1;
        }
        if (idx >= 0) {
            return MainActivity.bleDevices.get(idx).isBLEUse;
        }
        return false;
    }

    /**
     * Sends the "CFD6" command to a connected device, or starts a C4 session; sendBLEPacket
     * replaces everything after the first two characters with its four fixed bytes and zeros.
     */
    public static void sendBLEUnlockSilent(Context context, int vehicleId) {
        String centralId = getCentralIDForVehicleID(vehicleId);
        if (centralId == null) {
            return;
        }
        getBytes(centralId);
        BluetoothDevice device = getBLEConnectedDeviceForVehicleID(vehicleId);
        if (device != null) {
            strBleCommand = "CFD6                ";
            packetNumber = 0;
            sendBLEPacket(device);
        } else {
            sendBLEPersistConnStart(context, vehicleId);
        }
    }

    /**
     * Plain lookup without pruning, unlike isActiveVehiclePaired.
     */
    public static boolean isActiveVehicleBLEPaired() {
        int idx;
        found: {
            if (MainActivity.bleDevices.size() > 0) {
                idx = 0;
                for (PairedBleDevice device : MainActivity.bleDevices) {
                    if (device.vehicleId == MainActivity.getActiveCarId()) {
                        break found;
                    }
                    idx++;
                }
            }
            idx = -1;
        }
        return idx >= 0;
    }

    /**
     * Sends the "CFD5" command to a connected device, or starts a C4 session; sendBLEPacket
     * rewrites it the same way as CFD6 with its own four bytes.
     */
    public static void sendBLELockSilent(Context context, int vehicleId) {
        String centralId = getCentralIDForVehicleID(vehicleId);
        if (centralId == null) {
            return;
        }
        getBytes(centralId);
        BluetoothDevice device = getBLEConnectedDeviceForVehicleID(vehicleId);
        if (device != null) {
            strBleCommand = "CFD5                ";
            packetNumber = 0;
            sendBLEPacket(device);
        } else {
            sendBLEPersistConnStart(context, vehicleId);
        }
    }

    /**
     * Active car's isJokerFunctionEnabled, or false without an entry.
     */
    public static boolean isJokerFunction() {
        int idx;
        found: {
            if (MainActivity.bleDevices.size() > 0) {
                idx = 0;
                for (PairedBleDevice device : MainActivity.bleDevices) {
                    if (device.vehicleId == MainActivity.getActiveCarId()) {
                        break found;
                    }
                    idx++;
                }
            }
            idx = -1;
        }
        if (idx >= 0) {
            return MainActivity.bleDevices.get(idx).isJokerFunctionEnabled;
        }
        return false;
    }

    /**
     * Sends D1 as a new command when the server and characteristic exist; otherwise nothing.
     * sendBLEPacket reduces it to the two bytes "D1" followed by zeros.
     */
    public static void sendBLEGetHost(BluetoothDevice device) {
        DebugLog.logInfo("TytanBT-BLE", "BLE sendBLE_getHost()");
        if (device != null) {
            try {
                if (tytanCharacteristic != null && gattServer != null) {
                    strBleCommand = "D1        ----------";
                    packetNumber = 0;
                    sendBLEPacket(device);
                }
            } catch (Exception e1) {
                DebugLog.logInfo("TytanBT-BLE", "BLE sendBLE_getHost() Exception: " + e1);
                e1.printStackTrace();
            }
        }
    }

    /**
     * Active car's isJokerManConfirm, or false without an entry.
     */
    public static boolean isJokerManConfirm() {
        int idx;
        found: {
            if (MainActivity.bleDevices.size() > 0) {
                idx = 0;
                for (PairedBleDevice device : MainActivity.bleDevices) {
                    if (device.vehicleId == MainActivity.getActiveCarId()) {
                        break found;
                    }
                    idx++;
                }
            }
            idx = -1;
        }
        if (idx >= 0) {
            return MainActivity.bleDevices.get(idx).isJokerManConfirm;
        }
        return false;
    }

    /**
     * Sets a one-shot exact alarm delayMs from now, and from API 23 the alarm also fires in Doze.
     * The fixed request code 12331 makes each call replace the pending alarm. Below API 19 no
     * alarm is set. The receiver component is enabled on every call.
     */
    public static void setAlarm(Context context, long delayMs, boolean repeat, int requestType) {
        DebugLog.logInfo("TytanBT-BLE", "BLE setAlarm() delayMs:" + delayMs);
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent broadcast = PendingIntent.getBroadcast(context, 12331,
                    new Intent(context, JokerAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 23) {
                DebugLog.logInfo("TytanBT-BLE",
                        "BLE setAlarm() - setExactAndAllowWhileIdle() ELAPSED_REALTIME_WAKEUP, delayMs:" + delayMs);
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + delayMs, broadcast);
            } else if (sdk >= 19) {
                DebugLog.logInfo("TytanBT-BLE", "MainActivity setAlarm() - setExact");
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, broadcast);
            } else {
                DebugLog.logInfo("TytanBT-BLE", "BLE setAlarm() -- BLE 4.1 probably not supported ...");
            }
            // DONT_KILL_APP keeps the process running while the receiver component is enabled.
            ComponentName name = new ComponentName(context, JokerAlarmReceiver.class);
            context.getPackageManager().setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Exception e1) {
            e1.printStackTrace();
            DebugLog.logInfo("TytanBT-BLE", "BLE setAlarm() Exception:" + e1.toString());
            DebugLog.write("BLE setAlarm() Exception:" + e1.toString());
        }
    }
}
