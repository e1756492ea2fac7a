/*
 * Runs as an Android service that scans for BLE advertisements, passes advertising data to
 * JokerControlActivity, and connects to a peripheral that advertises one of four connect-to-phone
 * 128-bit UUIDs. onStartCommand calls initialize to get the adapter and scan callback, and onBind
 * starts a repeating 10 s scan / 0.5 s pause cycle. Each scan result goes first to
 * parseAdvertisingDebug, which hands structures to the parsers that update the screen through
 * runOnUiThread. It then goes to isAdvertisingForConnectToPhone; on a match while disconnected,
 * tryConnect opens a GATT connection whose callbacks run discovery, the name read, the
 * notification-enable write, and the read-on-notify loop that ends in parseReadCharacteristicData.
 * Static fields (peer kind, connect throttle and countdown) and instance fields (connectionState,
 * bluetoothGatt, tytanCharacteristic) are shared between the scan thread, the GATT callback
 * thread, helper threads and the UI thread.
 */
package com.obtera.ds.jokercontrol;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.obtera.ds.ble.BlePeripheral;
import com.obtera.ds.tytanbt.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import config.GattAttributes;
import androidx.core.app.NotificationCompat;

// Service for managing connection and data communication with a GATT server hosted on a
// Bluetooth LE device.
public class BluetoothLeService extends Service {
    // -1 undefined, 2 joker, 4 siren, 5 sensor E7, 6 sensor S4
    static int connectedPeerKind = -1;
    private final static String TAG = "TytanBT-BTC-Central";
    /**
     * Set true by the first onStartCommand and cleared in onDestroy; it keeps the start
     * notification from being posted again on later starts.
     */
    public static boolean serviceStarted;
    /**
     * Wall-clock time in ms of the latest tryConnect that passed the one-second gate; 0 means no
     * attempt yet, which skips the gate entirely.
     */
    static long lastTryConnectTime;
    /**
     * Raised by tryConnect and lowered by its countdown thread; while raised, scan results are not
     * treated as connect-to-phone matches.
     */
    static boolean tryConnectInProgress;
    /**
     * Ticks of 100 ms left before tryConnectInProgress drops; tryConnect sets it to 10 and the
     * countdown thread decrements it.
     */
    static int tryConnectCountdown;

    /**
     * Calls a public setAlias(String) found by reflection on the device's runtime class, giving it
     * the name read from the peripheral. A null device or name does nothing, and a missing or
     * failing method is only printed and logged.
     */
    static void setDeviceAlias( BluetoothDevice device, String sName ) {
        if( device == null || sName == null )
            return;

        try {
            Method method = device.getClass().getMethod("setAlias", String.class);
            if (method != null) {
                method.invoke(device, sName);
            }
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
            Log.i( TAG, "NoSuchMethodException setDeviceName " + e.toString() );
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
            Log.i( TAG, "InvocationTargetException setDeviceName " + e.toString() );
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
            Log.i( TAG, "IllegalAccessException setDeviceName " + e.toString() );
        }
    }

    /**
     * Posts a low-priority, auto-cancelling notification whose tap opens JokerControlActivity as a
     * launcher entry in a new task. Any exception, for example from a missing system service, is
     * caught and logged, so callers never see a failure.
     */
    static void showNotification( Context context, String title, String text ) {
        try {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
            NotificationCompat.Builder builder;
            Intent notificationIntent;
            PendingIntent pendingIntent;

            // From API 26 a notification must belong to a channel, so that branch creates the
            // channel on first use; the older branch builds without a channel and adds a large
            // icon instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String sNotificationChannelId = "jokerBT";
                // The channel is created only when the manager does not already have one with this
                // id, so later calls reuse it.
                if( notificationManager.getNotificationChannel( sNotificationChannelId ) == null ) {
                    NotificationChannel notificationChannel = new NotificationChannel( sNotificationChannelId,
                            sNotificationChannelId,
                            NotificationManager.IMPORTANCE_LOW );
                    // Configure the notification channel.
                    notificationChannel.enableVibration(false);
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                builder = new NotificationCompat.Builder(context,sNotificationChannelId);

                Intent notificationIntentX = new Intent(context, JokerControlActivity.class );
                notificationIntentX.setAction(Intent.ACTION_MAIN);
                notificationIntentX.addCategory(Intent.CATEGORY_LAUNCHER);
                notificationIntentX.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // FLAG_IMMUTABLE is required for PendingIntents from API 31, where getActivity
                // throws without a mutability flag.
                PendingIntent intent = PendingIntent.getActivity(context, 0,
                        notificationIntentX, PendingIntent.FLAG_IMMUTABLE);

                builder
                        .setContentTitle(title )
                        .setSmallIcon(R.drawable.ic_notification_small)
                        .setContentText(text )
                        .setPriority(Notification.PRIORITY_LOW )
                        .setAutoCancel(true )
                        .setContentIntent(intent )
                        .setTicker(title + " - " + text )   // text to ticker
                ;

                notificationIntent = new Intent(context, JokerControlActivity.class );
                // This broadcast PendingIntent becomes the delete intent fired when the user
                // dismisses the notification; FLAG_CANCEL_CURRENT drops any earlier matching
                // PendingIntent with request code 0 before creating this one.
                pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            else {
                // The channel-less Builder constructor is used only below API 26, where channels
                // do not exist.
                builder = new NotificationCompat.Builder(context);
                builder.setSmallIcon(R.drawable.ic_notification_small);
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ic_jc_notification_large) );
                builder.setContentTitle(title);
                builder.setContentText(text);
                builder.setTicker(title + " - " + text );   // text to ticker
                builder.setAutoCancel(true );
                Intent notificationIntentX = new Intent(context, JokerControlActivity.class );
                notificationIntentX.setAction(Intent.ACTION_MAIN);
                notificationIntentX.addCategory(Intent.CATEGORY_LAUNCHER);
                notificationIntentX.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntentX, PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(intent );
                notificationIntent = new Intent(context, JokerControlActivity.class );
                pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            // Set after the branch because both paths build pendingIntent the same way.
            builder.setDeleteIntent(pendingIntent );
            // Fixed id 0, so each call replaces the previous notification instead of adding
            // another; hideNotifications removes it.
            notificationManager.notify( 0 , builder.build());

        } catch ( Exception e ) {
            e.printStackTrace();
            Log.i(TAG, "Common showNotification() Exception:" + e.toString());
        }
    }

    /**
     * Obtained once in initialize and kept; logConnectedDevices and readCharacteristic2 also read
     * it.
     */
    private BluetoothManager bluetoothManager;
    /**
     * Refreshed from bluetoothManager on every initialize; scanning, tryConnect and
     * readCharacteristic2 do nothing while it is null.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set by the latest tryConnect; commands and follow-up page requests are written through it.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Built once by initScanCallback on API 26 and later and stays null below that, where
     * leScanCallback is used; starting and stopping must pass this same instance.
     */
    private ScanCallback scanCallback;
    /**
     * Read and cleared when a disconnect arrives: when true, scanning resumes through
     * startScanDelayed instead of startScanShortDelay.
     */
    boolean scanRestartRequested = false;

    /**
     * Peripheral name from the name characteristic; null until that read completes and set back to
     * null on disconnect.
     */
    public String deviceName;

    /**
     * Handler for the looper of the thread that constructs the service (the main thread); it times
     * the scan start/stop cycle.
     */
    private Handler handler = new Handler();

    /**
     * True while the scan cycle should keep going; stopScanRunnable queues the next window only
     * while this is set.
     */
    boolean scanning = false;

    /**
     * Command characteristic chosen during service discovery, the main one or the S4 one; commands
     * are written to it and its notifications drive the read loop.
     */
    BluetoothGattCharacteristic tytanCharacteristic = null;

    // 0 disconnected, 2 connected
    private int connectionState = 0;

    /**
     * True only once STATE_CONNECTED has set state 2 and the name read has filled deviceName, so
     * it lags behind the connection itself.
     */
    public boolean isConnectedWithName() {
        return connectionState == 2 &&
                deviceName != null;
    }

    // Implements callback methods for GATT events that the app cares about.
    // For example, connection change and services discovered.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // A notification is not parsed here; readCharacteristic2 issues a read, and the data
            // is handled when onCharacteristicRead arrives.
            onGattCharacteristicChanged(gatt,characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // Every finished read, the name read included, is routed by UUID in
            // onGattCharacteristicRead.
            onGattCharacteristicRead(gatt,characteristic,status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            onGattCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            onGattConnectionStateChange(gatt,status,newState);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.i(TAG, "BluetoothLeService BluetoothGattCallback onDescriptorRead() "  );
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Reports the result of the notification-enable descriptor write made after the name
            // read; the status is only logged.
            Log.i(TAG, "BluetoothLeService BluetoothGattCallback onDescriptorWrite() status:"+status  );
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.i(TAG, "BluetoothLeService BluetoothGattCallback onMtuChanged()"  );
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyRead(gatt, txPhy, rxPhy, status);
            Log.i(TAG, "BluetoothLeService BluetoothGattCallback onPhyRead() "  );
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            Log.i(TAG, "BluetoothLeService BluetoothGattCallback onPhyUpdate() "  );
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Log.i(TAG, "BluetoothLeService BluetoothGattCallback onReadRemoteRssi() "  );
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            Log.i(TAG, "BluetoothLeService BluetoothGattCallback onReliableWriteCompleted() "  );
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            onGattServicesDiscovered(gatt, status);
        }
    };

    /**
     * Holds every gatt that reached STATE_CONNECTED; it is emptied only in disconnectAllDevices.
     */
    Vector<BluetoothGatt> connectedGatts = new Vector<>();

    /**
     * Returned from onBind so a client in the same process can cast the binder and call getService
     * to reach this instance directly.
     */
    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Name characteristic found during discovery in any service; cleared before each discovery
     * pass and read only when a command characteristic was also found.
     */
    BluetoothGattCharacteristic nameCharacteristic = null;

    /**
     * One binder per service instance, handed to every client that binds.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Sends a broadcast that carries only the action string, used to announce successful service
     * discovery.
     */
    private void broadcastAction( final String action ) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Logs every device that the system reports as GATT-connected, with name, alias and address;
     * any exception is printed and ignored.
     */
    void logConnectedDevices() {
        try {

            String s = "---";

            if (bluetoothManager != null) {

                // With devices present the "---" separator is logged before the list and again
                // after it; with none, only the size-zero message is logged.
                if( bluetoothManager.getConnectedDevices( BluetoothProfile.GATT ).size() > 0 ) {
                    Log.i(TAG, s );

                    for (BluetoothDevice device : bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)) {
                        Log.i(TAG, "connected device: " + device.getName() + "  alias: " + readAliasName( device ) + "  address:" + device.getAddress());
                    }

                }else{
                    s = "getConnectedDevices().size() == 0";
                }

                Log.i(TAG, s );


            }

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Calls a getAliasName method found by reflection on the device's runtime class and returns
     * its string, or null when the method is absent or the call fails.
     */
    static String readAliasName( BluetoothDevice device ) {
        String s = null;

        try {
            Method method = device.getClass().getMethod("getAliasName");
            if (method != null) {
                s = (String) method.invoke(device);
            }
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return s;
    }

    /**
     * Formats each byte as two upper-case hex digits plus a space, so {0x0A, (byte)0xFF} gives "0A
     * FF "; null or empty input gives an empty string.
     */
    static String byteArrayToHex( byte[] data ) {
        String s = "";
        if (data != null && data.length > 0 && data.length > 0) {
            for (byte b : data) {
                s = s + String.format("%02X ", b);
            }
        }
        return s;
    }

    /**
     * Puts the status text ("connected …"/"disconnected …") under the EXTRA_DATA key and
     * broadcasts it; a failure to send is only logged.
     */
    private void broadcastUpdate(final String action, final String extra_data ) {
        try {
            final Intent intent = new Intent(action);
            intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", extra_data );
            sendBroadcast(intent);
        }
        catch (Exception e ) {
            Log.i(TAG, "broadcastUpdate() Exception: " + e.toString());
        }
    }

    /**
     * Walks the record as length/type/data structures and returns true at the first complete
     * 128-bit UUID list (type 7) whose data equals one of the four connect-to-phone UUIDs. While a
     * connect attempt is in progress it returns false at once, so scan results cannot start a
     * second attempt. When the activity reports BLE connect as allowed, it also stores which UUID
     * matched in connectedPeerKind.
     */
    boolean isAdvertisingForConnectToPhone( byte[] scanRecord ) {
        if( tryConnectInProgress ) {
            return false;
        }

        try {
            if (scanRecord != null && scanRecord.length > 0) {

                int offset = 0;

                do {

                    // Each structure is a length byte that counts the type byte plus data, then
                    // the type byte, then length-1 data bytes; for example 0x11 0x07 followed by
                    // 16 bytes is one 128-bit UUID list.
                    int size = scanRecord[offset++] & 0xFF;
                    int type = scanRecord[offset++] & 0xFF;

                    // A length of 0 marks the zero padding after the last structure and 1 means no
                    // data, so either ends the search with no match.
                    if (size <= 1) {
                        return false;
                    }

                    size -= 1;

                    byte zScanRecord[] = new byte[size];

                    // Copying stops at the end of the record, so a truncated structure leaves the
                    // rest of zScanRecord zero.
                    for (int i = 0; i < size && offset < scanRecord.length; ++i, ++offset) {
                        zScanRecord[i] = scanRecord[offset];
                    }

                    // complete list of 128-bit service UUIDs
                    if( type == 7 ) {
                        boolean isUUIDConnectToPhone = true;
                        boolean isUUIDSirenConnectToPhone = true;
                        boolean isUUIDSensorE7ConnectToPhone = true;
                        boolean isUUIDSensorS4ConnectToPhone = true;
                        // All four flags start true and drop at the first differing byte, so after
                        // the loop each flag says whether every data byte equals that UUID's
                        // bytes.
                        for (int i = 0; i < size; i++) {

                            if ( (byte) GattAttributes.UUID_CONNECT_TO_PHONE[i] != zScanRecord[i]  ) {
                                isUUIDConnectToPhone = false;
                            }

                            if ( (byte) GattAttributes.UUID_SIREN_CONNECT_TO_PHONE[i] != zScanRecord[i]  ) {
                                isUUIDSirenConnectToPhone = false;
                            }

                            if ( (byte) GattAttributes.UUID_SENSOR_E7_CONNECT_TO_PHONE[i] != zScanRecord[i]  ) {
                                isUUIDSensorE7ConnectToPhone = false;
                            }

                            if ( (byte) GattAttributes.UUID_SENSOR_S4_CONNECT_TO_PHONE[i] != zScanRecord[i]  ) {
                                isUUIDSensorS4ConnectToPhone = false;
                            }
                        }   // for


                        // The kinds are tested in the order 2, 4, 5, 6, so if several flags were
                        // true the last one tested would be stored.
                        if( JokerControlActivity.instance.isBleConnected() ) {
                            if( isUUIDConnectToPhone ) {
                                Log.i( TAG ,"isAdvertisingJokerControlForCommands() isUUIDConnectToPhone");
                                connectedPeerKind = 2;
                            }
                            if( isUUIDSirenConnectToPhone ) {
                                Log.i( TAG ,"isAdvertisingJokerControlForCommands() isUUIDSirenConnectToPhone");
                                connectedPeerKind = 4;
                            }
                            if( isUUIDSensorE7ConnectToPhone ) {
                                Log.i( TAG ,"isAdvertisingJokerControlForCommands() isUUIDSensorE7ConnectToPhone");
                                connectedPeerKind = 5;
                            }
                            if( isUUIDSensorS4ConnectToPhone ) {
                                Log.i( TAG ,"isAdvertisingJokerControlForCommands() isUUIDSensorS4ConnectToPhone");
                                connectedPeerKind = 6;
                            }
                        }


                        // The match is reported whether connect is allowed or not; both scan
                        // handlers check isBleConnected again before calling tryConnect.
                        if( isUUIDConnectToPhone ||
                                isUUIDSirenConnectToPhone ||
                                isUUIDSensorE7ConnectToPhone ||
                                isUUIDSensorS4ConnectToPhone

                        ) {
                            return true;
                        }
                    }

                } while (offset < scanRecord.length);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.i(TAG, "isAdvertisingForConnectToPhone() Exception: " + ex.toString());
        }

        return false;
    }

    /**
     * Opens one scan window: an unfiltered, low-latency scan with immediate reports on API 26 and
     * later, the older startLeScan below that.
     */
    private Runnable startScanRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "BluetoothLeService startScan.run()");

            try {
                // The stop is posted before the start, so it still fires after 10 s even if
                // starting throws. An explicit stop removes the pending stop and start.
                handler.postDelayed( stopScanRunnable, 10000L);

                if (bluetoothAdapter!=null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ScanSettings.Builder builder = new ScanSettings.Builder();

                        // setLegacy(false) also reports extended advertisements, not only legacy
                        // ones; a report delay of 0 delivers each result through onScanResult
                        // rather than in batches.
                        builder.setLegacy(false);
                        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

                        builder.setReportDelay(0);
                        ScanSettings scanSettings = builder.build();
                        // The empty filter list lets every advertisement through; matching happens
                        // afterwards in isAdvertisingForConnectToPhone.
                        List<ScanFilter> filters = new ArrayList<>();
                        bluetoothAdapter.getBluetoothLeScanner().startScan(filters, scanSettings, scanCallback);
                    } else {
                        Log.i(TAG, "BluetoothLeService startScan.run() old status: " + bluetoothAdapter.startLeScan(leScanCallback));
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "BluetoothLeService stopScan.run() Exception:" + e.toString());
            }
        }
    };

    /**
     * Closes the current scan window and, while scanning is still wanted, queues the next one on
     * the handler.
     */
    private Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {

            Log.i(TAG, "BluetoothLeService stopScan.run()");

            try {
                // While scanning is still true, a restart is queued 500 ms ahead, which gives a
                // cycle of 10 s scanning and 0.5 s pause. scanLeDevice(false) clears the flag
                // before calling this, so an explicit stop does not queue a new start.
                if (scanning) {
                    handler.postDelayed(startScanRunnable, 500L);
                }

                if (bluetoothAdapter != null) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                    } else {
                        Log.i(TAG, "BluetoothLeService stopScan.run()");
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "BluetoothLeService stopScan.run() Exception:" + e.toString());
            }
        }
    };

     /**
      * Turns the repeating scan cycle on or off, and ignores a request for the state it is already
      * in. Enabling runs the first window at once on the calling thread. Disabling clears the flag
      * and removes queued starts and stops before stopping, so nothing queued can revive the
      * cycle.
      */
     public void scanLeDevice(final boolean enable) {

        Log.i(TAG, "BluetoothLeService scanLeDevice(): " + enable);

        try {

            if( enable ) {
                if( scanning == true ) {
                    Log.i(TAG, "BluetoothLeService scanLeDevice() scanning already started ");
                    return;
                }
                scanning = true;

                // Runs on the caller's thread, which may be a helper thread; the later windows run
                // on the handler's thread.
                startScanRunnable.run();
            }
            else{
                if( scanning == false ) {
                    Log.i(TAG, "BluetoothLeService scanLeDevice() scanning already stopped ");
                    return;
                }
                scanning = false;
                // Both callbacks are removed first so that a window already queued cannot start
                // scanning again after this stop.
                handler.removeCallbacks(startScanRunnable);
                handler.removeCallbacks(stopScanRunnable);

                stopScanRunnable.run();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "BluetoothLeService scanLeDevice() Exception:" + e.toString());
        }
    }


    // Device scan callback.
    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan( BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Pre-API-26 path: every advertisement goes to handleLeScan, whose one-second
                    // block drops most of them.
                    handleLeScan( device, rssi, scanRecord );
                }
            };

    /**
     * Raised by handleLeScan and lowered by a helper thread one second later; results arriving in
     * between are dropped unparsed.
     */
    boolean scanCallbackBlocked = false;

    /**
     * Scan handler for the pre-API-26 path. It drops results while blocked and, with
     * nearDevicesOnly, those weaker than -45 dBm. It feeds the rest to the advertising parsers.
     * For a connect-to-phone advertisement while disconnected and allowed, it shows the RSSI and
     * calls tryConnect.
     */
    void handleLeScan( final BluetoothDevice device, final int rssi, final byte[] scanRecord ) {

        if( scanCallbackBlocked )
            return;

        // handle at most one scan result per second
        scanCallbackBlocked = true;
        // One short thread per accepted result sleeps 1000 ms and then lifts the block; the block
        // holds even when this result is filtered out below.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                scanCallbackBlocked = false;
            }
        }).start();


        try {

            // With nearDevicesOnly set, only -45 dBm or stronger passes: -60 is dropped before any
            // parsing, -45 and -40 continue.
            if( JokerControlActivity.nearDevicesOnly ) {
                if( rssi < -45 ) {
                    return;
                }
            }

            // Advertising data is parsed for every result that passes, before the connect check,
            // so peripherals' status updates reach the screen even when no connect follows.
            parseAdvertisingDebug(scanRecord,rssi);

            if( isAdvertisingForConnectToPhone( scanRecord ))
            {
                // While connected (state 2), further matching advertisements are ignored; the
                // state returns to 0 only on STATE_DISCONNECTED or in disconnectAllDevices.
                if( connectionState != 0 ) {
                    String sLog = "BluetoothLeService cb_onLeScan()  connect UUID OK, mConnectionState != STATE_DISCONNECTED:" + connectionState;
                    Log.i(TAG, sLog );
                    return;
                }

                if( JokerControlActivity.instance == null )
                    return;

                JokerControlActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if( JokerControlActivity.instance != null )
                            JokerControlActivity.instance.showRssi( rssi );
                    }
                });

                String sLog;

                // isRssiAllowed returns true for every value, so here only the activity's
                // isBleConnected decides whether to connect.
                if (isRssiAllowed(rssi) == false || JokerControlActivity.instance.isBleConnected() == false) {
                    sLog = "BluetoothLeService cb_onLeScan()  connect UUID OK, RSSI too  low:" + rssi;
                    Log.i(TAG, sLog );
                    return;
                }

                // The address is used only to look the device up and check it; the connection
                // itself is made through the scanned device object.
                tryConnect( device.getAddress(), device );
            }
        } catch ( Exception e ) {
            e.printStackTrace();
            Log.i(TAG, "cb_onLeScan() Exception: " + e.toString());
        }
    }


    /**
     * Accepts every RSSI value, so the RSSI checks in both scan handlers never reject a result.
     */
    boolean isRssiAllowed( int rssiW ) {
        return true;
    }

    /**
     * On API 26 and later it builds the ScanCallback used to start, stop and stop-before-connect,
     * and returns true; below 26 it returns false and leaves scanCallback null.
     */
    boolean initScanCallback()  {

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {

            Log.i(TAG, "BluetoothLeService initScanCallbackNew()");

            // stopScan only stops a scan that was started with the same ScanCallback instance,
            // so initialize, which runs on every onStartCommand, makes this object only once.
            scanCallback = new ScanCallback() {

                @Override
                public void onBatchScanResults( List<ScanResult> results ) {

                    // Batches arrive only when a report delay is set; each result is handled as if
                    // it had been reported alone, with callbackType 0.
                    super.onBatchScanResults( results );

                    Log.i(TAG, "BluetoothLeService onBatchScanResults() results.size():" + results.size());

                    if( results.size() > 0 ) {

                        for (ScanResult result : results) {

                            handleScanResult(0, result);
                        }
                    }
                }

                @Override
                public void onScanFailed(int error) {
                    super.onScanFailed(error);


                    Log.i(TAG, "BluetoothLeService ScanCallback onScanFailed error:" );

                    // The toast appears whenever the activity exists; the error code is then only
                    // logged. The stop queued before startScan still fires, so with scanning still
                    // set the cycle tries again at the next window.
                    try {
                        if( JokerControlActivity.instance != null ) {
                            Toast.makeText(JokerControlActivity.instance, R.string.STR_JOKER_CONTROL_BLE_SCAN_FAILED, Toast.LENGTH_SHORT).show();
                        }
                    } catch ( Exception e) {
                        e.printStackTrace();
                    }

                    switch (error) {

                        case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                            Log.i(TAG, "SCAN_FAILED_ALREADY_STARTED");
                            break;
                        case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                            Log.i(TAG, "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");
                            break;
                        case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                            Log.i(TAG, "SCAN_FAILED_FEATURE_UNSUPPORTED");
                            break;
                        case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                            Log.i(TAG, "SCAN_FAILED_INTERNAL_ERROR");
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // Normal delivery path with report delay 0: each result goes to
                    // handleScanResult.
                    handleScanResult(callbackType, result);
                }
            };

            return true;

        } else {
            Log.i(TAG, "BluetoothLeService initScanCallbackNew() - - - - - - -  too old device API - - - - - - - " );
        }

        return false;
    }

    /**
     * Scan handler for API 26 and later. Unlike handleLeScan it has no one-second block and no
     * nearDevicesOnly filter; tryConnect still limits connect attempts to one per second.
     */
    void handleScanResult(int callbackType, ScanResult result) {

        try {
            ScanRecord scanRecord = result.getScanRecord();
            parseAdvertisingDebug(scanRecord.getBytes(),result.getRssi());

            // Uses the same match test as the older path, so a tryConnect in progress also
            // suppresses connects here.
            if( isAdvertisingForConnectToPhone( scanRecord.getBytes() ) )
            {
                // While connected, matching advertisements are ignored without updating the RSSI
                // shown on screen.
                if( connectionState != 0 ) {
                    return;
                }

                if( JokerControlActivity.instance != null ) {

                    final int rssi = result.getRssi();
                    JokerControlActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JokerControlActivity.instance.showRssi( rssi );
                        }
                    });
                }

                Log.i(TAG, "BluetoothLeService cb_onLeScanNew()  connectedPeerKind:" + connectedPeerKind );

                String sLog;

                // Connect only when the activity allows it; isRssiAllowed accepts every value.
                if (isRssiAllowed( result.getRssi() ) == false || JokerControlActivity.instance.isBleConnected() == false) {
                    sLog = "BluetoothLeService cb_onLeScanNew()  connect UUID OK, RSSI too low:" + result.getRssi() +
                            " or connect disallowed ...";
                    Log.i(TAG, sLog );

                    return;
                }

                tryConnect( result.getDevice().getAddress(), result.getDevice() );

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.i(TAG, "cb_onLeScanNew() Exception:" + ex.toString());
        }
    }


    /**
     * Maps a BluetoothProfile state to its constant's name for logs; an unknown value keeps its
     * number, for example 7 gives "unknown: 7".
     */
    String connectionStateName(int newState) {
        String s = "";
        switch (newState) {
            case BluetoothProfile.STATE_DISCONNECTED:
                s = "STATE_DISCONNECTED";
                break;
            case BluetoothProfile.STATE_CONNECTING:
                s = "STATE_CONNECTING";
                break;
            case BluetoothProfile.STATE_CONNECTED:
                s = "STATE_CONNECTED";
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                s = "STATE_DISCONNECTING";
                break;
            default:
                s = "unknown: " + newState;
                break;
        }
        return s;
    }

    /**
     * Drives the connection lifecycle from GATT state callbacks. On status 133 it closes the gatt
     * and asks for a scan restart. On STATE_CONNECTED it records the gatt, requests high priority
     * and starts discovery. On STATE_DISCONNECTED it clears name, state and peer kind, refreshes
     * the screen, closes the gatt and resumes scanning.
     */
    public void onGattConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        Log.i(TAG, "BluetoothLeService gatt_onConnectionStateChange() status:" + status +"   newState: " + connectionStateName(newState));


        // This status is handled before newState is looked at, so such a callback neither sets nor
        // clears connectionState.
        if (status == 133) {

            try {
                BluetoothDevice device = gatt.getDevice();

                if( device != null ) {
                    Log.i(TAG, "BluetoothLeService gatt_onConnectionStateChange() status:" + status + "   address:" + device.getAddress() );
                }

                Log.i(TAG, "BluetoothLeService gatt_onConnectionStateChange() close gatt" );
                // Closing releases this client so it gets no further callbacks for this connection
                // attempt.
                gatt.close();

                // On API 26 and later, startScanShortDelay and startScanDelayed do nothing. There,
                // scanning resumes through the 10 s stop / 0.5 s restart cycle, because
                // tryConnect stops the scanner without clearing the scanning flag.
                startScanShortDelay();

            } catch( Exception e ) {
                e.printStackTrace();
            }

            return;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            broadcastUpdate( "com.example.bluetooth.le.ACTION_DATA_AVAILABLE", "connected " + readAliasName(gatt.getDevice()));
            Log.i(TAG,  "connected " + readAliasName(gatt.getDevice()) );
            // State 2 makes both scan handlers ignore matching advertisements until a disconnect
            // resets it.
            connectionState = 2;

            connectedGatts.add(gatt);

            // High priority asks for a shorter connection interval for the 20-byte
            // request/response exchanges; the returned boolean is only logged.
            Log.i(TAG, "BluetoothLeService tryConnect() requestConnectionPriority() status: "
                    + gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) );

            // Attempts to discover services after successful connection.
            boolean ret = gatt.discoverServices();

            Log.i(TAG, "STATE_CONNECTED - Attempting to start service discovery: " + ret );
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            // Clearing the name first makes isConnectedWithName false before the screen refresh
            // runs.
            deviceName = null;
            if( JokerControlActivity.instance != null ) {
                JokerControlActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JokerControlActivity.instance.updateConnectedDeviceInfo();
                    }
                });

            }

            // Back to 0 so the next matching advertisement can trigger tryConnect; the peer kind
            // stays unknown until the next match.
            connectionState = 0;
            connectedPeerKind = -1;

            Log.i(TAG, "STATE_DISCONNECTED - Disconnected from GATT server device alias: " + readAliasName(gatt.getDevice()) );
            broadcastUpdate( "com.example.bluetooth.le.ACTION_DATA_AVAILABLE", "disconnected " + readAliasName(gatt.getDevice()));

            Log.i(TAG, "disconnected " + readAliasName(gatt.getDevice()) );
            // Closed only after its device's alias was read for the log lines above.
            gatt.close();

            // The request flag chooses the 2 s delay over the 0.2 s one and is cleared so it
            // applies to one disconnect only.
            if (scanRestartRequested==true) {
                scanRestartRequested = false;
                startScanDelayed();
            }
            else {
                startScanShortDelay();
            }

        }else{
            // Connecting and disconnecting states are only logged.
            Log.i(TAG, "STATE_  - Disconnected from GATT server device alias: " + readAliasName(gatt.getDevice()) );
        }

        logConnectedDevices();
    }

    /**
     * Runs after discoverServices. It broadcasts success and scans every service for the name
     * characteristic and the command characteristic, taking the S4 one only while the main one has
     * not been found. Without a command characteristic it disconnects. With one it enables local
     * notification delivery and reads the name, and the rest of the setup continues in
     * onGattCharacteristicRead.
     */
    public void onGattServicesDiscovered(BluetoothGatt gatt, int status) {

        Log.i(TAG, "BluetoothLeService BluetoothGattCallback gatt_onServicesDiscovered() received: " + status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            broadcastAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        } else {
            Log.i(TAG, "gatt_onServicesDiscovered() received: " + status);
        }

        try {
            Log.i(TAG, "gatt_onServicesDiscovered() connected device name: " + gatt.getDevice().getName());
        } catch (Exception e) {
            Log.i(TAG, "gatt_onServicesDiscovered() Exception: " + e.toString());
        }

        // Both are cleared so that characteristics from an earlier connection are not reused.
        tytanCharacteristic = null;
        nameCharacteristic = null;

        try {
            boolean isFoundTytan = false;

            Log.i(TAG, "services number: " + gatt.getServices().size());

            for (BluetoothGattService service : gatt.getServices()) {
                String sName = BlePeripheral.getUuidName(service.getUuid().toString());
                Log.i(TAG, " service UUID: " + service.getUuid().toString() + " " + sName + " have "
                        + service.getCharacteristics().size() + " characteristics");

                if (service.getCharacteristics().size() > 0) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        Log.i(TAG, "characteristic UUID: " + characteristic.getUuid().toString() + "   "
                                + BlePeripheral.getUuidName(characteristic.getUuid().toString()));
                        GattAttributes.lookup(characteristic.getUuid().toString(), "Unknown name");
                        // The name characteristic may sit in any service; if several services hold
                        // one, the last found is kept.
                        if (characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.UUID_BLUETOOTH_GATT_NAME_STR)) {
                            nameCharacteristic = characteristic;
                        }
                    }
                }

                // UUID.toString gives lower-case hex, so the comparison ignores case to accept
                // either form in the constants.
                if (service.getUuid().toString().equalsIgnoreCase(GattAttributes.UUID_TYTAN_SERVICE_STR)
                        && service.getCharacteristics().size() > 0) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        Log.i(TAG, "charact. UUID: " + characteristic.getUuid().toString());
                        if (characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.UUID_TYTAN_CHARACTERISTIC_STR)) {
                            Log.i(TAG, "found Tytan charact. UUID: " + characteristic.getUuid().toString());
                            tytanCharacteristic = characteristic;
                            isFoundTytan = true;
                        }
                    }
                }

                // isFoundTytan carries over between services: once the main characteristic is
                // found, a later S4 service is skipped; an S4 match found first is overwritten if
                // the main service comes later.
                if (!isFoundTytan && service.getUuid().toString().equalsIgnoreCase(GattAttributes.UUID_TYTAN_SERVICE_S4)
                        && service.getCharacteristics().size() > 0) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        Log.i(TAG, "charact. UUID: " + characteristic.getUuid().toString());
                        if (characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.UUID_TYTAN_CHARACTERISTIC_S4)) {
                            Log.i(TAG, "found Tytan charact. UUID: " + characteristic.getUuid().toString());
                            tytanCharacteristic = characteristic;
                            isFoundTytan = true;
                        }
                    }
                }
            }

            if (!isFoundTytan) {
                Log.i(TAG, "gatt_onServicesDiscovered() NOT found Tytan UUID, gatt.disconnect() ...");
                // The disconnect comes back as STATE_DISCONNECTED, which resets state and resumes
                // scanning.
                gatt.disconnect();
            } else {
                try {
                    // This only enables local delivery; the peripheral starts notifying once the
                    // client config descriptor is written, which onGattCharacteristicRead does
                    // after the name read. Without a name characteristic that write is not made.
                    boolean b = gatt.setCharacteristicNotification( tytanCharacteristic, true);

                    Log.i(TAG, "BluetoothLeService gatt_onServicesDiscovered() setCharacteristicNotification: " + b);

                    if( nameCharacteristic != null ) {
                        boolean b2 = gatt.readCharacteristic(nameCharacteristic);
                        Log.i(TAG, "BluetoothLeService gatt_onServicesDiscovered() readCharacteristic name status:" + b2);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "gatt_onServicesDiscovered() Exception2: " + e.toString());
        }
    }

    /**
     * Reads the characteristic after each notification; the value is parsed when
     * onCharacteristicRead arrives. A false return, which Android gives while another GATT
     * operation is pending, is retried once 500 ms later on a new thread, and the retry's result
     * is only logged.
     */
    public void readCharacteristic2( final BluetoothGatt gatt,
                                     final BluetoothGattCharacteristic characteristic ) {

        Log.i(TAG, "BluetoothLeService readCharacteristic()");

        // These checks only confirm that initialize succeeded; the gatt argument itself is used as
        // given.
        if (bluetoothManager == null) {
            Log.i(TAG, "BluetoothLeService readCharacteristic()  mBluetoothManager == null");
            return;
        }

        if (bluetoothAdapter == null ) {
            Log.i(TAG, "BluetoothLeService "+ "readCharacteristic() - BluetoothAdapter not initialized");
            return;
        }

        boolean b = gatt.readCharacteristic(characteristic);

        Log.i(TAG, "BluetoothLeService readCharacteristic() readCharacteristic:" + b);

        if( b == false ) {

            // retry once after a short pause
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        boolean b = gatt.readCharacteristic(characteristic);
                        Log.i(TAG, "BluetoothLeService readCharacteristic() in Thread readCharacteristic::" + b);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }
    }

    /**
     * Stops and restarts the scan cycle on a background thread with a 500 ms pause between them.
     * Because scanLeDevice ignores a request for its current state, this also starts scanning when
     * none was running.
     */
    void restartScan() {

        Log.i(TAG, "BluetoothLeService restartScan()");

        new Thread(new Runnable() {
            @Override
            public void run() {
                scanLeDevice( false );
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                scanLeDevice(true);
            }
        }).start();
    }

    /**
     * Up to API 25 only: enables scanning after 2 s on a new thread; from API 26 the call does
     * nothing.
     */
    void startScanDelayed() {

        if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 ) {

            Log.i(TAG, "BluetoothLeService scanDelayMoreStart()");

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    scanLeDevice(true);
                }
            }).start();
        }
    }

    /**
     * Same as startScanDelayed with a 200 ms wait, also limited to API 25 and below.
     */
    void startScanShortDelay() {

        if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 ) {

            Log.i(TAG, "BluetoothLeService scanDelayStart()");

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    scanLeDevice(true);
                }
            }).start();
        }
    }

    /**
     * Starts an asynchronous connect to device and returns true. It returns false within 1 s of
     * the previous accepted attempt, when the adapter or address is missing, or when the address
     * does not resolve. The scanner stop and connectGatt run on a new thread, so the outcome
     * arrives later through gattCallback.
     */
    public boolean tryConnect(final String address, final BluetoothDevice device ) {

        Log.i(TAG, "BluetoothLeService tryConnect()");

        long timeNow = System.currentTimeMillis();

        // For example, attempts at t=5000 and t=5600 ms: the second is rejected because 600 <
        // 1000, and one at t=6000 passes and becomes the new reference.
        if( lastTryConnectTime > 0 ) {     // at most one attempt per second
            if (timeNow - lastTryConnectTime < 1000 ) {
                return false;
            }
        }

        // Recorded before the adapter and address checks, so a call rejected for those reasons
        // still starts the one-second window.
        lastTryConnectTime = timeNow;

        if (bluetoothAdapter == null || address == null) {
            Log.i(TAG, "BluetoothLeService - BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Each call resets the countdown to 10 ticks of 100 ms, so tryConnectInProgress stays true
        // until about one second after the latest attempt. Only one countdown thread runs at a
        // time. While the flag is true, isAdvertisingForConnectToPhone returns false, so scan
        // results cannot start another connect.
        tryConnectCountdown = 10;
        if( tryConnectInProgress == false ) {
            tryConnectInProgress = true;

            new Thread(new Runnable() {
                @Override
                public void run() {

                    // The shared countdown is decremented after each 100 ms sleep; starting from
                    // 10 that gives ten sleeps, about one second, and a reset from a newer call
                    // extends the wait.
                    do {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }while( --tryConnectCountdown > 0 );

                    tryConnectInProgress = false;

                    Log.i(TAG, "isTryConnectInProgress timeout...");
                }
            }).start();
        }

        // The adapter accepts only upper-case hex addresses, so the address is upper-cased first;
        // an invalid string makes getRemoteDevice throw to the caller.
        final BluetoothDevice device2 = bluetoothAdapter.getRemoteDevice( address.toUpperCase() );
        if (device2 == null) {
            Log.i(TAG, "BluetoothLeService tryConnect() - Device not found.  Unable to tryConnect.");
            return false;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Log.i(TAG, "BluetoothLeService tryConnect() in Thread - call stopScan()");
                    // Only the API-26 scanner is stopped here; any exception is logged and the
                    // connect still goes ahead.
                    bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "BluetoothLeService tryConnect() in Thread - call stopScan() Exception:" + e );
                }

                try {
                    Log.i(TAG, "BluetoothLeService tryConnect() in Thread - Trying to create a new connection.");
                    // autoConnect false makes a direct connect attempt. Each call creates a new
                    // BluetoothGatt and overwrites bluetoothGatt, the one commands are written
                    // through.
                    bluetoothGatt = device.connectGatt(BluetoothLeService.this, false, gattCallback);

                    if( bluetoothGatt == null ) {
                        Log.i(TAG, "BluetoothLeService tryConnect() in Thread - Trying to create a new connection. - mBluetoothGatt == null" );
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "BluetoothLeService tryConnect() in Thread Exception:" + e.toString());
                }
            }
        }).start();

        return true;
    }

    /**
     * Disconnects and closes every gatt collected since the last call, then clears the vector, the
     * current gatt and the command characteristic. State and peer kind are reset here directly
     * rather than waiting for STATE_DISCONNECTED, which close can suppress.
     */
    void disconnectAllDevices() {
        Log.i(TAG, "BluetoothLeService disconnectAllDevices()");

        try {

            connectionState = 0;
            connectedPeerKind = -1;

            if (connectedGatts != null) {
                Log.i(TAG, "BluetoothLeService disconnectAllDevices() vConnectedGatt.size():" + connectedGatts.size() );
                for (BluetoothGatt gatt : connectedGatts ) {
                    gatt.disconnect();
                    gatt.close();
                }
            }

            connectedGatts.clear();

            bluetoothGatt = null;
            tytanCharacteristic = null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.i(TAG, "BluetoothLeService disconnectAllDevices() Exception: " + ex.toString());
        }

    }

    /**
     * Gets the manager once, refreshes the adapter on every call and builds the scan callback only
     * if none exists. It returns false when either system object is missing. It does not start
     * scanning; restartScan in onBind does that.
     */
    public boolean initialize() {

        Log.i(TAG, "BluetoothLeService initialize() Android API: " + Build.VERSION.SDK_INT );

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.i(TAG, "BluetoothLeService - Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.i(TAG, "BluetoothLeService - Unable to obtain a BluetoothAdapter.");
            return false;
        }

        if (scanCallback == null) initScanCallback();

        return true;
    }

    /**
     * Writes a command to the command characteristic through the current gatt. It does nothing
     * before discovery has found that characteristic, after disconnectAllDevices cleared it, or
     * for null data. The write outcome only reaches onGattCharacteristicWrite, which logs it.
     */
    void sendCommandToPeripheral(byte[] zData ) {

        try {
            if( bluetoothGatt == null || tytanCharacteristic == null || zData == null )
                return;

            Log.i(TAG, "BluetoothLeService sendCommandToPeripheral() bytes: " + byteArrayToHex(zData));

            writeCharacteristic( zData, bluetoothGatt, tytanCharacteristic );
        } catch ( Exception ex ) {
            ex.printStackTrace();
            Log.i(TAG, "BluetoothLeService sendCommandToPeripheral() Exception: " + ex.toString());
        }
    }

    /**
     * Walks the whole record and sets flags when 128-bit UUID structures match four fixed byte
     * patterns; the fourth pattern also keeps its first data byte as a confirm value. A
     * manufacturer-data structure supplies the serialization text from its last five bytes. After
     * every structure, each update whose flag and serialization are both set is posted to the
     * screen, with the channel taken from that same structure.
     */
    void parseJokerE8DsSerializationAndBondAndCommandConfirm(byte[] scanRecord ) {

        try {
            // Records shorter than 20 bytes are ignored.
            if (scanRecord != null && scanRecord.length >= 20)
            {
                int offset = 0;

                boolean isDsSerialization = false;
                String sDsSerialization = null;

                boolean isDsBondLegacy = false;
                boolean isDsBondV1 = false;
                boolean isDsConfirm = false;
                byte btConfirmByteOLD = (byte)255;

                do {
                    if( offset >= scanRecord.length ) {
                        return;
                    }

                    int size = scanRecord[offset++] & 0xFF;
                    int type = scanRecord[offset++] & 0xFF;

                    // Only a length of 0 stops here; a length of 1 gives an empty data array.
                    if (size <= 0) {
                        return;
                    }

                    size -= 1;

                    byte[] zData = new byte[size];

                    // Bytes past the end of the record stay zero, and offset stops advancing
                    // there.
                    for( int i = 0; i < size; i++ ) {
                        if( offset < scanRecord.length ) {
                            zData[ i ] = scanRecord[offset++];
                        }
                    }

                    // complete list of 128-bit service UUIDs
                    if( type == 7 )
                    {
                        // Only bytes 8 to 15 are compared in this first test, so any 16-byte UUID
                        // sharing those eight bytes sets isDsSerialization.
                        if(
                                size == 16 &&
                                        (zData[15] & 0xFF) == 0xCA &&
                                        (zData[14] & 0xFF) == 0xB3 &&
                                        (zData[13] & 0xFF) == 0x3F &&
                                        (zData[12] & 0xFF) == 0xA3 &&
                                        (zData[11] & 0xFF) == 0x41 &&
                                        (zData[10] & 0xFF) == 0xDC &&
                                        (zData[9] & 0xFF) == 0x12 &&
                                        (zData[8] & 0xFF) == 0xB3
                        ) {
                            isDsSerialization = true;
                        }

                        if(
                                size == 16 &&
                                        (zData[15] & 0xFF) == 0xCA &&
                                        (zData[14] & 0xFF) == 0xB3 &&
                                        (zData[13] & 0xFF) == 0x4F &&
                                        (zData[12] & 0xFF) == 0xA3 &&
                                        (zData[11] & 0xFF) == 0x41 &&
                                        (zData[10] & 0xFF) == 0xDC &&
                                        (zData[9] & 0xFF) == 0x12 &&
                                        (zData[8] & 0xFF) == 0xB3 &&
                                        (zData[7] & 0xFF) == 0x09 &&
                                        (zData[6] & 0xFF) == 0x45 &&
                                        (zData[5] & 0xFF) == 0x28 &&
                                        (zData[4] & 0xFF) == 0xA6 &&
                                        (zData[3] & 0xFF) == 0x14 &&
                                        (zData[2] & 0xFF) == 0xB7 &&
                                        (zData[1] & 0xFF) == 0x6C &&
                                        (zData[0] & 0xFF) == 0xCC
                        )
                        {
                            isDsBondV1 = true;
                        }

                        if(
                                size == 16 &&
                                        (zData[15] & 0xFF) == 0xCA &&
                                        (zData[14] & 0xFF) == 0xB3 &&
                                        (zData[13] & 0xFF) == 0x4F &&
                                        (zData[12] & 0xFF) == 0xA4 &&
                                        (zData[11] & 0xFF) == 0x41 &&
                                        (zData[10] & 0xFF) == 0xDC &&
                                        (zData[9] & 0xFF) == 0x12 &&
                                        (zData[8] & 0xFF) == 0xB3 &&
                                        (zData[7] & 0xFF) == 0x09 &&
                                        (zData[6] & 0xFF) == 0x45 &&
                                        (zData[5] & 0xFF) == 0x28 &&
                                        (zData[4] & 0xFF) == 0xA6 &&
                                        (zData[3] & 0xFF) == 0x14 &&
                                        (zData[2] & 0xFF) == 0xB7 &&
                                        (zData[1] & 0xFF) == 0x6B &&
                                        (zData[0] & 0xFF) == 0xBB
                        )
                        {
                            isDsBondLegacy = true;
                        }

                        // Byte 0 is left out of the comparison because it carries the confirm
                        // value; for example zData[0] = 0x05 gives confirm 5, and since the byte
                        // is signed, 0xFF reaches the popup as -1.
                        if(
                                size == 16 &&
                                        (zData[15] & 0xFF) == 0xCA &&
                                        (zData[14] & 0xFF) == 0xCA &&
                                        (zData[13] & 0xFF) == 0x3F &&
                                        (zData[12] & 0xFF) == 0xA3 &&
                                        (zData[11] & 0xFF) == 0x41 &&
                                        (zData[10] & 0xFF) == 0xDC &&
                                        (zData[9] & 0xFF) == 0x12 &&
                                        (zData[8] & 0xFF) == 0xB3 &&
                                        (zData[7] & 0xFF) == 0x09 &&
                                        (zData[6] & 0xFF) == 0x45 &&
                                        (zData[5] & 0xFF) == 0x28 &&
                                        (zData[4] & 0xFF) == 0xA6 &&
                                        (zData[3] & 0xFF) == 0x14 &&
                                        (zData[2] & 0xFF) == 0xB7 &&
                                        (zData[1] & 0xFF) == 0x7C
                        )
                        {
                            isDsConfirm = true;
                            btConfirmByteOLD = zData[0];
                        }
                    }

                    // manufacturer specific data
                    if( type == 255 )
                    {
                        String sUMTMH = "";

                        // The last five data bytes are read backwards, so data ending 11 22 33 44
                        // 55 gives "55 44 33 22 11" after trim. With fewer than five data bytes
                        // the index goes negative and the outer catch abandons the record.
                        for( int i = 0; i < 5; i++ ) {
                            byte b = zData[ size - 1 - i ];
                            sUMTMH += String.format("%02X ", b );
                        }

                        sDsSerialization = sUMTMH.trim();

                        if( size == 22 ) {
                            Log.i(TAG, "BluetoothLeService parseJokerE8DsSerializationAndBondAndCommandConfirm() found BLE_GAP_AD_TYPE_MANUFACTURER_SPECIFIC_DATA");
                        }
                    }

                    int channel;

                    if( size > 5 ) {

                        try {
                            // Takes the byte just before those five. Values from '0' (0x30) upward
                            // become digit values, so 0x33 gives 3. Values below 0x30 stay
                            // unchanged, and 255 is kept as the no-channel value.
                            channel = zData[size - 1 - 5] & 0xFF;

                            if( channel != 255 ) {
                                if (channel >= '0') {
                                    channel -= '0';
                                }
                            }
                        } catch ( Exception e ) {
                            e.printStackTrace();
                            Log.i(TAG, "BluetoothLeService parseJokerE8DsSerialization() Exception: " + e);
                            channel = 255;
                        }
                    } else {
                        // Structures with five or fewer data bytes report channel 255.
                        channel = 255;
                    }

                    // Serialization updates pass 3 as the second argument; bond updates below pass
                    // 4.
                    if( isDsSerialization && sDsSerialization != null ) {

                        // Posted through JokerControlActivity.instance, the screen it updates;
                        // nothing is posted while it is null.
                        Activity activity = JokerControlActivity.instance;
                        if( activity != null ) {

                            final String s = sDsSerialization;
                            final int ch = channel;

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    JokerControlActivity.instance.updateVisibleJokers(s, 3, ch);
                                }
                            });
                        }

                    }

                    if( (isDsBondV1 || isDsBondLegacy) && sDsSerialization != null ) {

                        Activity activity = JokerControlActivity.instance;
                        if( activity != null ) {

                            final String s = sDsSerialization;

                            final int ch = channel;

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    JokerControlActivity.instance.updateVisibleJokers(s, 4, ch);

                                    long timeA = System.currentTimeMillis();
                                    // Console lines for bond and confirm are limited to one per 3
                                    // s through the shared lastBondLogTime, while the screen
                                    // update itself runs every time.
                                    if (timeA - lastBondLogTime > 3000) {
                                        lastBondLogTime = timeA;
                                        JokerControlActivity.instance.logToConsole("BOND DSserialization: " + s);
                                    }

                                }
                            });
                        }
                    }

                    if( isDsConfirm && sDsSerialization != null ) {

                        Activity activity = JokerControlActivity.instance;
                        if( activity != null ) {

                            final String s = sDsSerialization;
                            final byte confirm = btConfirmByteOLD;

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    JokerControlActivity.instance.showJokerBondPopup( s, ((int)confirm));

                                    long timeA = System.currentTimeMillis();
                                    if (timeA - lastBondLogTime > 3000) {
                                        lastBondLogTime = timeA;
                                        JokerControlActivity.instance.logToConsole("CONFIRM:" + (int)confirm + " DSserialization: " + s);
                                    }

                                }
                            });
                        }
                    }

                } while (offset < scanRecord.length);
            }
        }
        catch (Exception ex) {
            Log.i(TAG, "BluetoothLeService parseJokerE8DFUAdvertisingData() Exception: " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Handles a value read from the command characteristic and acts only on 20-byte packets,
     * chosen by the first byte. 0xC0, 0x55, 0xDE and 0x57 go to the screen. 0x43 0x34 is answered
     * with a request of its own. Other lengths, and null, are only logged.
     */
    void parseReadCharacteristicData(final byte data[], BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        Log.i(TAG, "BluetoothLeService parseReadCharacteristicData()");

        if (data != null) {
            String s = "";
            for (byte b : data) {
                s += String.format("%02X", b) + " ";
            }

            Log.i(TAG, "received data length:" + data.length + "   data: [" + s + "]");

            if( data.length == 20 ) {
                // 0xC0 clears commandInFlight on this thread, then passes the type byte and code
                // bytes 2 to 5 to the screen; for example C0 01 AA BB CC DD … gives type 1 and "AA
                // BB CC DD ".
                if( data[0] == (byte)0xC0 ) {
                    Log.i(TAG, "received PHONE_DATA_ID_CONFIRM");
                    JokerControlActivity.commandInFlight = false;

                    if( JokerControlActivity.instance != null ) {

                        final String sCode = String.format("%02X %02X %02X %02X ", data[2], data[3], data[4], data[5]);
                        final int iType = data[1] & 0xFF;

                        JokerControlActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JokerControlActivity.instance.handleConfirmResponse( iType, sCode );
                            }
                        });
                    }
                }
                else if( data[0] == (byte)0x55 ) {

                    Log.i(TAG, "received PHONE_DATA_ID_STATUS");
                    JokerControlActivity.commandInFlight = false;

                    // Status arrives in pages: any second byte other than 0xFF asks for the next
                    // page by writing command0910, so the exchange runs until a page marked 0xFF.
                    // The request is written before the current page is posted to the screen.
                    if (data[1] != (byte)0xFF ) {
                        Log.i(TAG, "BluetoothLeService parseReadCharacteristicData()  write characteristic status next packet");
                        writeCharacteristic( JokerControlActivity.command0910, bluetoothGatt, tytanCharacteristic);
                    } else {
                        Log.i(TAG, "BluetoothLeService parseReadCharacteristicData()  status packets end");
                    }

                    if( JokerControlActivity.instance == null )
                        return;

                    JokerControlActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JokerControlActivity.instance.parsePeripheralStatusData(data);
                        }
                    });
                }
                else if( data[0] == (byte)0xDE ) {

                    Log.i(TAG, "received PHONE_DATA_ID_DEBUG");
                    JokerControlActivity.commandInFlight = false;

                    // Debug data is paged the same way, using command0001 to ask for the next page
                    // until the second byte is 0xFF.
                    if (data[1] != (byte)0xFF ) {
                        Log.i(TAG, "BluetoothLeService parseReadCharacteristicData()  write characteristic debug next packet");
                        writeCharacteristic( JokerControlActivity.command0001, bluetoothGatt, tytanCharacteristic);
                    } else {
                        Log.i(TAG, "BluetoothLeService parseReadCharacteristicData()  debug packets end");
                    }

                    if( JokerControlActivity.instance == null )
                        return;

                    JokerControlActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JokerControlActivity.instance.parseJokerE8BLEDebugData(data);
                        }
                    });
                }
                else if( data[0] == (byte)0x43 &&
                        data[1] == 0x34)
                {
                    Log.i(TAG, "received commandPersistentConnection");

                    // The reply depends on connectedPeerKind, which was set from the advertisement
                    // matched before connecting.
                    if( connectedPeerKind == 6 ) {
                        Log.i(TAG, "BluetoothLeService parseReadCharacteristicData() PEER_KIND_SENSOR_S4 send BLE_COMMAND_STATUS");
                        // S4 peers get a status request, with commandPending set first; all other
                        // kinds get a config request.
                        JokerControlActivity.commandPending = true;
                        sendCommandToPeripheral(JokerControlActivity.infoRequest);
                    }else{
                        Log.i(TAG, "BluetoothLeService send BLE_COMMAND_GET_PEER_CONFIG");
                        sendCommandToPeripheral(JokerControlActivity.peerConfigRequest);
                    }

                }
                else if( data[0] == (byte)0x57 ) {
                    Log.i(TAG, "received PHONE_DATA_ID_PEER_CONFIG");
                    JokerControlActivity.commandInFlight = false;

                    // Unlike the other branches, this calls the activity directly on the callback
                    // thread instead of posting to the UI thread.
                    JokerControlActivity.instance.parsePeripheralConfig(data);
                }
            }
        }

    }

    /**
     * Notification handler: the notified value is not parsed here; a fresh read is issued, and its
     * data is handled in onGattCharacteristicRead.
     */
    public void onGattCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.i(TAG, "BluetoothLeService gatt_onCharacteristicChanged() ");
        readCharacteristic2( gatt, characteristic );
    }

    /**
     * Routes a finished read by UUID. The name read sets deviceName, refreshes the screen, writes
     * the command characteristic's client config descriptor to turn notifications on, and sets the
     * device alias. Every other UUID goes to parseReadCharacteristicData.
     */
    public void onGattCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        String sLog = "BluetoothLeService gatt_onCharacteristicRead() UUID:" + characteristic.getUuid().toString();
        Log.i(TAG, sLog);

        if( characteristic.getUuid().toString().equalsIgnoreCase( GattAttributes.UUID_BLUETOOTH_GATT_NAME_STR ) ) {
            try {
                // The bytes are decoded with the platform default charset.
                deviceName = new String( characteristic.getValue() );
                if( JokerControlActivity.instance != null ) {
                    JokerControlActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JokerControlActivity.instance.updateConnectedDeviceInfo();
                        }
                    });
                }
                // {1, 0} is the little-endian notify-enable value for the client configuration
                // descriptor; it is written only now, after the name read completed, as Android
                // runs one GATT operation at a time.
                writeDescriptor(new byte[]{1, 0}, gatt, tytanCharacteristic);
                Log.i( TAG, "BluetoothLeService gatt_onCharacteristicRead() try set device name:" + deviceName );
                setDeviceAlias( gatt.getDevice(), deviceName );
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "gatt_onCharacteristicRead Exception: " + e.toString() );
            }
        } else if( characteristic.getUuid().toString().equalsIgnoreCase( GattAttributes.UUID_TYTAN_CHARACTERISTIC_STR ) ) {
            Log.i(TAG, "BluetoothLeService gatt_onCharacteristicRead() UUID_TYTAN_CHARACTERISTIC");
            parseReadCharacteristicData(characteristic.getValue(), gatt, characteristic);
        } else if( characteristic.getUuid().toString().equalsIgnoreCase( GattAttributes.UUID_TYTAN_CHARACTERISTIC_S4 ) ) {
            Log.i(TAG, "BluetoothLeService gatt_onCharacteristicRead() UUID_TYTAN_CHARACTERISTIC_S4");
            parseReadCharacteristicData(characteristic.getValue(), gatt, characteristic);
        } else{
            Log.i(TAG, "BluetoothLeService gatt_onCharacteristicRead() other UUID_CHARACTERISTIC...");

            parseReadCharacteristicData( characteristic.getValue(), gatt, characteristic);
        }
    }

    /**
     * Write results are only logged; nothing waits for them or retries.
     */
    void onGattCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        String sLog = "BluetoothLeService gatt_onCharacteristicWrite()" + " status:" + status;
        Log.i(TAG, sLog);
    }


    /**
     * Walks the record for a complete local name equal to "DS-DFU" and for manufacturer data.
     * After both are seen, each structure posts the manufacturer bytes with a leading 2 to the
     * screen's parseAdvertisingData. Separately, manufacturer data of at least 21 bytes with 0xD5
     * at index 2 and 6 at index 19 is posted with a leading 5.
     */
    void parseManufacturerAdvertisingData(final byte[] scanRecord) {

        try {
            if (scanRecord != null && scanRecord.length >= 20)
            {
                int offset = 0;

                boolean isFoundDFU = false;
                byte[] zManufacturerData = null;

                do {

                    if( offset >= scanRecord.length )
                        return;

                    int length = scanRecord[offset++] & 0xFF;
                    int type = scanRecord[offset++] & 0xFF;

                    // A length of 0 ends the walk; a length of 1 gives an empty data array.
                    if (length <= 0) {
                        return;
                    }

                    byte zData[] = new byte[length - 1]; // length - 1 bytes
                    for (int i = 0; i < length - 1; ++i) {
                        if( offset < scanRecord.length )
                            zData[i] = scanRecord[offset++];
                    }

                    // complete local name
                    if( type == 9 && new String( zData ).trim().equalsIgnoreCase( "DS-DFU") )
                    {
                        isFoundDFU = true;
                    }

                    // manufacturer specific data
                    if( type == 255 )
                    {
                        zManufacturerData = new byte[length - 1]; // length - 1 bytes

                        for (int i = 0; i < length - 1; ++i) {
                            zManufacturerData[i] = zData[i];
                        }
                    }

                    // Checked after every structure, so once both are known, each later structure
                    // in the record posts the data again.
                    if( isFoundDFU && zManufacturerData != null )
                    {
                        final byte[] zBytes = new byte[zManufacturerData.length + 1];
                        // The leading byte goes before the copied data; for example manufacturer
                        // bytes 4C 00 01 become 02 4C 00 01.
                        zBytes[0] = 2;

                        for (int i = 0; i < zManufacturerData.length; ++i) {
                            zBytes[i + 1] = zManufacturerData[i];
                        }

                        Activity activity = JokerControlActivity.instance;
                        if( activity != null ) {

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    JokerControlActivity.instance.parseAdvertisingData( zBytes );
                                }
                            });
                        }
                    }


                    if (zManufacturerData != null && zManufacturerData.length >= 21
                            && zManufacturerData[2] == (byte)0xD5 && zManufacturerData[19] == 6) {

                        final byte[] zBytes = new byte[zManufacturerData.length + 1];
                        zBytes[0] = 5;

                        for (int i = 0; i < zManufacturerData.length; ++i) {
                            zBytes[i + 1] = zManufacturerData[i];
                        }

                        Activity activity = JokerControlActivity.instance;
                        if( activity != null ) {

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    JokerControlActivity.instance.parseAdvertisingData(zBytes);
                                }
                            });
                        }
                    }

                } while (offset < scanRecord.length);
            }
        } catch ( Exception e ) {
            Log.i(TAG, "BluetoothLeService parseManufacturerAdvertisingData() Exception: " + e);
            e.printStackTrace();
        }

    }

    /**
     * Takes the data of one service-data structure (type 22). When it has at least 20 bytes and
     * starts E8 D5, the method drops those two bytes, puts 1 in front and posts the result to the
     * screen's parseAdvertisingData.
     */
    void parseJokerE8DebugData2(byte[] data, final int rssi ) {
        try {
            if (data != null) {
                if (data.length >= 20)
                {
                    boolean isFoundDebug = false;

                    if(
                            data[0] == (byte)0xe8 &&
                                    data[1] == (byte)0xd5
                    )
                    {
                        isFoundDebug = true;
                    }

                    if( isFoundDebug )
                    {
                        Log.i(TAG, "BluetoothLeService parseJokerE8DebugData() detect UUID DEBUG, sendBroadcast");

                        // The result is one byte shorter than the input, two dropped and one
                        // added; for example E8 D5 AA BB … becomes 01 AA BB ….
                        final byte[] zBytes = new byte[data.length - 2 + 1];
                        zBytes[0] = 1;

                        int i2 = 0;
                        for (int i = 0; i < data.length - 2; ++i) {
                            zBytes[i2 + 1] = data[i + 2];
                            i2++;
                        }

                        Activity activity = JokerControlActivity.instance;
                        if( activity != null ) {

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    JokerControlActivity.instance.parseAdvertisingData(zBytes);
                                }
                            });

                        }
                    }
                }

            }
        }
        catch ( Exception ex  ) {
            Log.i(TAG, "BluetoothLeService parseJokerE8DebugData() Exception: " + ex );
            ex.printStackTrace();
        }

    }

    /**
     * Time of the latest bond or confirm console line; both throttles share it, so either kind
     * restarts the 3 s window.
     */
    long lastBondLogTime = 0L;

    /**
     * Dispatches a scan record by structure type to the three advertising parsers and always
     * returns false. The UUID-list and manufacturer parsers get the whole record and walk it again
     * themselves, so a record with two such structures is parsed twice. The service-data parser
     * gets only its own bytes.
     */
    boolean parseAdvertisingDebug( byte[] scanRecord, final int rssi ) {

        try {
            if (scanRecord != null && scanRecord.length > 0) {

                int offset = 0;

                do {

                    int size = scanRecord[offset++] & 0xFF;
                    int type = scanRecord[offset++] & 0xFF;

                    // Same end rule as isAdvertisingForConnectToPhone: a length of 0 or 1 stops
                    // the walk.
                    if (size <= 1) {
                        return false;
                    }

                    size -= 1;

                    byte zCPY[] = new byte[size];

                    for (int i = 0; i < size && offset < scanRecord.length; ++i, ++offset) {
                        zCPY[i] = scanRecord[offset];
                    }

                    // 7: 128-bit service UUIDs, 22: service data, 255: manufacturer specific data
                    if( type == 7 ) {
                        parseJokerE8DsSerializationAndBondAndCommandConfirm( scanRecord );
                    } else if( type == 22 ) {
                        parseJokerE8DebugData2( zCPY, rssi );
                    } else if( type == 255 ) {
                        parseManufacturerAdvertisingData( scanRecord );
                    }

                } while (offset < scanRecord.length);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.i(TAG, "BluetoothLeService parseAdvertisingDebug() Exception: " + ex.toString());
        }

        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "BluetoothLeService onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i(TAG, "BluetoothLeService onStartCommand()");

        // The result is not checked; without an adapter, later scan and connect calls do nothing.
        initialize();

        // The notification is shown only on the first start; initialize runs on every start.
        if( BluetoothLeService.serviceStarted == false ) {
            showNotification(this,
                    getResources().getString( R.string.STR_JOKER_CONTROL_NOTIFICATION_TITLE ),
                    getResources().getString( R.string.STR_JOKER_CONTROL_NOTIFICATION_TEXT ) );
        }

        BluetoothLeService.serviceStarted = true;

        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A client is binding to the service with bindService()
        Log.i(TAG, "BluetoothLeService onBind()");

        // Scanning starts here, not in onStartCommand, so the service only scans once a client has
        // bound.
        restartScan();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        Log.i(TAG, "BluetoothLeService onUnbind()");
        // Unbinding drops every connection but leaves the scan cycle running, so a matching
        // advertisement can connect again if the activity still allows it.
        disconnectAllDevices();
        // This returns the default false. After all clients unbind, a later bind to the
        // still-running service gets the cached binder, and neither onBind nor onRebind runs.
        // restartScan therefore runs only on the first bind of each service instance.
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "BluetoothLeService onRebind()");

        // A client is binding to the service with bindService(),
        // after onUnbind() has already been called
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "BluetoothLeService onDestroy()" );

        BluetoothLeService.serviceStarted = false;

        hideNotifications( this );

        // scanLeDevice(false) clears scanning before stopping, so this stop does not queue a new
        // start.
        scanLeDevice( false );
        // Runs after the scan stop, so no new connect can start from a scan result while the gatts
        // are being closed.
        disconnectAllDevices();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved( rootIntent );
        Log.i(TAG, "BluetoothLeService onTaskRemoved()" );
    }

    /**
     * cancelAll removes every notification this app posted, including the one from
     * showNotification; exceptions are logged and ignored.
     */
    static void hideNotifications( Context context ) {
        try {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
            notificationManager.cancelAll();
        }
        catch ( Exception e ) {
            e.printStackTrace();
            Log.i( TAG, "BluetoothLeService hideNotifications() Exception: " + e.toString());
        }
    }


    /**
     * Sets the value and queues the write using the characteristic's current write type, then logs
     * both booleans. A null gatt or characteristic is only logged, and a false write result is not
     * retried.
     */
    public void writeCharacteristic( byte[] value, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic ) {

        String s;
        if( gatt == null ) {
            s = "BluetoothLeService writeCharacteristic() - gatt == null";
        }
        else if( characteristic == null ) {
            s = "BluetoothLeService writeCharacteristic() characteristic == null";
        }
        else {
            boolean b1 = characteristic.setValue( value );
            boolean b2 = gatt.writeCharacteristic( characteristic);
            s = "writeTytanCharacteristic() " + characteristic.getUuid().toString() +
                    "   set value:" + b1 + "   write:" + b2;
        }

        Log.i(TAG, s);
    }


    /**
     * Writes value to each descriptor of the characteristic whose UUID equals the client config
     * UUID, then logs whether any was found; onGattCharacteristicRead passes {1, 0} to enable
     * notifications.
     */
    public void writeDescriptor(byte[] value, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic ) {
        String s = "BluetoothLeService writeDescriptor()";
        Log.i(TAG, s);

        boolean bFound = false;
        if( characteristic == null || gatt == null ) {
            s = "BluetoothLeService writeDescriptor() characteristic == null || gatt == null";
        }else {
            for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {

                if (descriptor.getUuid().toString().equalsIgnoreCase(GattAttributes.UUID_CLIENT_CONFIG_STR)) {

                    boolean b1 = descriptor.setValue(value);
                    boolean b2 = gatt.writeDescriptor( descriptor );
                    Log.i(TAG, "desc " + descriptor.getUuid().toString()
                            + "   set value:" + b1 + "   write:" + b2);
                    bFound = true;
                }
            }
            s = "isFoundDescriptor:" + bFound;
        }

        Log.i(TAG, s);
    }

}
