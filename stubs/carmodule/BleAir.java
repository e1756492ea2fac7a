/*
 * Stand-in for the part of Android's Bluetooth stack that Robolectric leaves out: it is the "air"
 * between the app and the BLE devices of stubs/. It keeps the advertisements that are on, calls
 * onServiceAdded and the advertise callbacks as the stack would, and carries the GATT server's
 * notifications to the device they are sent to. Registered as shadows in robolectric.properties.
 */
package carmodule;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.ParcelUuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public class BleAir {

    /** What a device stand-in gets from the phone's GATT server. */
    public interface Listener {
        void onNotification(BluetoothGattServer server, byte[] value);
    }

    static final Map<AdvertiseCallback, AdvertiseData> advertisements = new LinkedHashMap<>();
    static final List<BluetoothGattServer> servers = new ArrayList<>();
    static final Map<String, Listener> listeners = new LinkedHashMap<>();
    static final Map<String, Peripheral> peripherals = new LinkedHashMap<>();

    /** What a device stand-in that is a GATT server gets from the phone as its central. */
    public interface Peripheral {
        void onWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value);
    }

    public static synchronized void serve(String address, Peripheral peripheral) {
        peripherals.put(address, peripheral);
    }

    /** A device's own life: step every periodMs on a thread of its own, until interrupted. */
    public static Thread loop(String name, long periodMs, Runnable step) {
        Thread thread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    step.run();
                    Thread.sleep(periodMs);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Switches the phone's Bluetooth on, as a user would have it. */
    public static void powerOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The service UUIDs that the phone advertises now. */
    public static synchronized List<ParcelUuid> advertisedUuids() {
        List<ParcelUuid> uuids = new ArrayList<>();
        for (AdvertiseData data : advertisements.values()) {
            uuids.addAll(data.getServiceUuids());
        }
        return uuids;
    }

    /** The newest open GATT server of the phone that holds a service with this UUID, or null. */
    public static synchronized BluetoothGattServer server(String serviceUuid) {
        for (int i = servers.size() - 1; i >= 0; i--) {
            BluetoothGattServer server = servers.get(i);
            if (!shadowOf(server).isClosed() && server.getService(java.util.UUID.fromString(serviceUuid)) != null) {
                return server;
            }
        }
        return null;
    }

    static synchronized void listen(String address, Listener listener) {
        listeners.put(address, listener);
    }

    /** Adds the device to the phone's bonded devices, or takes it out. */
    static void setBonded(BluetoothDevice device, boolean bonded) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = new HashSet<>(adapter.getBondedDevices());
        if (bonded) {
            devices.add(device);
        } else {
            devices.remove(device);
        }
        shadowOf(adapter).setBondedDevices(devices);
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        shadowOf(device).setCreatedBond(bonded);
    }

    @Implements(BluetoothGattServer.class)
    public static class GattServer extends ShadowBluetoothGattServer {
        @RealObject BluetoothGattServer realServer;

        @Resetter
        public static synchronized void reset() {
            synchronized (BleAir.class) {
                advertisements.clear();
                servers.clear();
                listeners.clear();
                peripherals.clear();
            }
        }

        @Implementation
        @Override
        protected boolean addService(BluetoothGattService service) {
            boolean added = super.addService(service);
            synchronized (BleAir.class) {
                if (!servers.contains(realServer)) {
                    servers.add(realServer);
                }
            }
            // Always reported with status 0 (GATT_SUCCESS), even when super.addService returned
            // false; Android would report the failure status instead.
            getGattServerCallback().onServiceAdded(0, service);
            return added;
        }

        @Implementation
        protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean confirm) {
            Listener listener;
            synchronized (BleAir.class) {
                listener = listeners.get(device.getAddress());
            }
            byte[] value = characteristic.getValue();
            if (listener == null || value == null) {
                return false;
            }
            // The value reaches the device's listener on this thread whether or not that device is
            // connected; Android sends a notification only over a live connection and returns
            // before the remote side sees it.
            listener.onNotification(realServer, value.clone());
            return true;
        }
    }

    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        @RealObject BluetoothGatt realGatt;
        private boolean disconnecting;

        /** As on a phone, a disconnect requested while this one is being reported changes nothing. */
        @Implementation
        @Override
        protected void disconnect() {
            if (disconnecting) {
                return;
            }
            disconnecting = true;
            try {
                super.disconnect();
            } finally {
                disconnecting = false;
            }
        }

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue() == null ? null : characteristic.getValue().clone();
            boolean written = super.writeCharacteristic(characteristic);
            deliver(characteristic, value);
            return written;
        }

        @Implementation
        @Override
        protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
            byte[] value = descriptor.getValue() == null ? null : descriptor.getValue().clone();
            boolean written = super.writeDescriptor(descriptor);
            deliver(descriptor.getCharacteristic(), value);
            return written;
        }

        private void deliver(BluetoothGattCharacteristic characteristic, byte[] value) {
            Peripheral peripheral;
            synchronized (BleAir.class) {
                peripheral = peripherals.get(realGatt.getDevice().getAddress());
            }
            if (peripheral != null && value != null) {
                peripheral.onWrite(realGatt, characteristic, value);
            }
        }
    }

    @Implements(BluetoothLeAdvertiser.class)
    public static class Advertiser extends ShadowBluetoothLeAdvertiser {

        @Implementation
        @Override
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
            super.startAdvertising(settings, data, callback);
            synchronized (BleAir.class) {
                advertisements.put(callback, data);
            }
            // Every start succeeds here, whereas Android can call onStartFailure instead, for
            // example when the advertise data is too large.
            callback.onStartSuccess(settings);
        }

        @Implementation
        protected void stopAdvertising(AdvertiseCallback callback) {
            synchronized (BleAir.class) {
                advertisements.remove(callback);
            }
        }
    }
}
