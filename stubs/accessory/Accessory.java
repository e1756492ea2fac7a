/*
 * Stand-in for the Joker accessories, devices that the app's Joker Control screen connects to as
 * the central: the joker key, the siren, and the E7 and S4 sensors. One class serves the four
 * kinds; what differs is data. It advertises as its kind does, exposes the device name and the
 * Tytan characteristic with its descriptor, answers the commands it is sent from its own state and
 * notifies its status, config and debug pages. It plays its side through Robolectric's shadows
 * and carmodule.BleAir.
 */
package accessory;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import carmodule.BleAir;
import config.GattAttributes;

import static org.robolectric.Shadows.shadowOf;

public class Accessory extends carmodule.BleDevice implements BleAir.Peripheral {

    /** The kinds, numbered as the app numbers them. */
    public static final int JOKER = 2, SIREN = 4, SENSOR_E7 = 5, SENSOR_S4 = 6;

    public final int kind;
    public final BluetoothDevice device;
    final String name;
    final byte[] id;
    final int[] firmware = {1, 4, 2};
    /** Battery or supply, in millivolts. */
    int millivolts = 12400;
    int batteryPercent = 87;
    final byte[] centralId = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88};
    /** Peers this accessory is bonded with (siren and sensors: the car module). */
    int bondedCount = 1;
    int bondedPeerId = 0x4A5B;
    boolean bondStarted;
    boolean sirenOn;
    int beeps;
    int level = 2;
    int limitSwitchType = 1;
    boolean antiJamming;
    /** Chip and NTC temperature in 1/16 °C. */
    int chipTemperature = 25 * 16;
    int ntcTemperature = 21 * 16;
    public volatile boolean inRange = true;
    /** Asks the phone to connect in its advertisement; a disconnect request ends that. */
    boolean wantsPhone = true;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private final ExecutorService radio = Executors.newSingleThreadExecutor();

    public Accessory(int kind, String address, String name, byte[] id) {
        this.kind = kind;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.name = name;
        this.id = id.clone();
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(client -> {
            BluetoothGattService gap = new BluetoothGattService(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"), 0);
            BluetoothGattCharacteristic deviceName = new BluetoothGattCharacteristic(UUID.fromString(GattAttributes.UUID_BLUETOOTH_GATT_NAME_STR),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            deviceName.setValue(name);
            gap.addCharacteristic(deviceName);
            shadowOf(client).addDiscoverableService(gap);
            boolean s4 = kind == SENSOR_S4;
            BluetoothGattService tytan = new BluetoothGattService(UUID.fromString(s4 ? GattAttributes.UUID_TYTAN_SERVICE_S4 : GattAttributes.UUID_TYTAN_SERVICE_STR), 0);
            BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(UUID.fromString(s4 ? GattAttributes.UUID_TYTAN_CHARACTERISTIC_S4 : GattAttributes.UUID_TYTAN_CHARACTERISTIC_STR),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            data.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(GattAttributes.UUID_CLIENT_CONFIG_STR),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            tytan.addCharacteristic(data);
            shadowOf(client).addDiscoverableService(tytan);
            shadowOf(client).allowCharacteristicNotification(data);
        });
        BleAir.serve(address, this);
    }

    /** Powers the accessory on: it advertises every 300 ms while no phone is connected. */
    public Accessory start() {
        powerOn("accessory " + device.getAddress(), 300);
        return this;
    }

    public synchronized boolean isConnected() {
        return gatt != null;
    }

    @Override
    protected synchronized void step() {
        if (gatt != null) {
            ShadowBluetoothGatt client = shadowOf(gatt);
            if (client.isClosed() || !client.isConnected() || !inRange) {
                // The phone hung up, or the accessory left: the link goes down on both sides.
                if (!client.isClosed()) {
                    client.notifyDisconnection(device.getAddress());
                }
                gatt = null;
                characteristic = null;
            }
            return;
        }
        for (BluetoothGatt client : shadowOf(device).getBluetoothGatts()) {
            if (!shadowOf(client).isClosed() && !shadowOf(client).isConnected() && inRange) {
                // The phone connects: the link comes up.
                gatt = client;
                shadowOf(client).notifyConnection(device.getAddress());
                return;
            }
        }
        if (inRange) {
            advertise();
        }
    }

    /** One advertisement: the list entry (UUID with the id, maker data) and the connect-to-phone UUID of its kind. */
    void advertise() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        byte[] listUuid = {id[7], id[6], id[5], id[4], id[3], id[2], id[1], id[0], (byte) 0xB3, 0x12, (byte) 0xDC, 0x41, (byte) 0xA3, 0x3F, (byte) 0xB3, (byte) 0xCA};
        structure(record, 0x07, listUuid);
        int[] connect = kind == JOKER ? GattAttributes.UUID_CONNECT_TO_PHONE : kind == SIREN ? GattAttributes.UUID_SIREN_CONNECT_TO_PHONE
                : kind == SENSOR_E7 ? GattAttributes.UUID_SENSOR_E7_CONNECT_TO_PHONE : GattAttributes.UUID_SENSOR_S4_CONNECT_TO_PHONE;
        byte[] connectUuid = new byte[16];
        for (int i = 0; i < 16; i++) {
            connectUuid[i] = (byte) connect[i];
        }
        if (wantsPhone) {
            structure(record, 0x07, connectUuid);
        }
        // Maker data: the type as an ASCII digit, then the last five id bytes, reversed.
        structure(record, 0xFF, new byte[] {0x59, 0x00, (byte) ('0' + kind), id[7], id[6], id[5], id[4], id[3]});
        // Every advertisement reports the same signal strength of -58 dBm. A real radio's reading
        // changes with distance and surroundings, so the phone never sees a weaker or stronger
        // accessory here.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -58, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, result);
        }
    }

    static void structure(ByteArrayOutputStream record, int type, byte[] data) {
        record.write(data.length + 1);
        record.write(type);
        record.write(data, 0, data.length);
    }

    @Override
    public synchronized void onWrite(BluetoothGatt from, BluetoothGattCharacteristic written, byte[] value) {
        if (from != gatt) {
            return;
        }
        characteristic = written;
        String command = decode(value);
        received.add(command);
        switch (command) {
            case "notifications on": notify(new byte[] {0x43, 0x34}); break;
            case "info": notify(statusPage(false)); break;
            case "info next": notify(statusPage(true)); break;
            case "config": notify(configPage()); break;
            case "debug": notify(debugPage(0x01)); break;
            case "debug next": notify(debugPage(0xFF)); break;
            case "joker off": confirm(0x02); break;
            case "bond": bondStarted = true; confirm(0x03); break;
            case "unbond": bondedCount = 0; bondedPeerId = 0; confirm(0x16); break;
            // The three clear commands only send their confirmation. This stub keeps no counters
            // or accelerometer sequence, so nothing is reset and later pages look the same as
            // before.
            case "clear counters": confirm(0x05); break;
            case "clear bond counter": confirm(0x06); break;
            case "clear accel sequence": confirm(0x07); break;
            case "siren on": sirenOn = true; confirm(0x11); break;
            case "siren off": sirenOn = false; confirm(0x12); break;
            case "beep": beeps++; confirm(0x13); break;
            case "save config":
                limitSwitchType = value[1];
                level = value[2] & 0x0F;
                antiJamming = (value[2] & 0x10) != 0;
                confirm(0x14);
                break;
            case "disconnect":
                wantsPhone = false;
                if (kind == SIREN) confirm(0x15);
                break;
            default: break;
        }
    }

    /** What a 10-byte write asks for. */
    static String decode(byte[] value) {
        if (value.length == 2 && value[0] == 1 && value[1] == 0) return "notifications on";
        switch (value[0]) {
            case 0x52: return "siren on";
            case 0x51: return "siren off";
            case 0x54: return "beep";
            case 0x60: return "save config";
            default: break;
        }
        int code = ((value[8] & 0xFF) << 8) | (value[9] & 0xFF);
        switch (code) {
            case 0x0909: return "info";
            case 0x090A: return "info next";
            case 0x0009: return "config";
            case 0x0000: return "debug";
            case 0x0001: return "debug next";
            case 0x0901: return "joker off";
            case 0x0902: return "bond";
            // A "dfu" write is decoded and recorded in received, but onWrite has no case for it.
            // No update mode starts and no confirmation page is sent.
            case 0x0903: return "dfu";
            case 0x0904: return "unbond";
            case 0x0908: return "disconnect";
            case 0x0002: return "clear counters";
            case 0x0003: return "clear bond counter";
            case 0x0004: return "clear accel sequence";
            default: return String.format("unknown %02X %04X", value[0], code);
        }
    }

    byte[] statusPage(boolean last) {
        byte[] page = new byte[20];
        page[0] = 0x55;
        if (kind == SENSOR_S4) {
            page[1] = (byte) 0xFF;
            page[2] = (byte) ((firmware[0] << 4) | firmware[1]);
            page[3] = (byte) firmware[2];
            System.arraycopy(id, 0, page, 4, 8);
            page[12] = (byte) (bondedPeerId >> 8);
            page[13] = (byte) bondedPeerId;
        } else if (!last) {
            page[2] = (byte) ((firmware[0] << 4) | firmware[1]);
            page[3] = (byte) firmware[2];
            System.arraycopy(id, 0, page, 4, 8);
            page[12] = (byte) (millivolts >> 8);
            page[13] = (byte) millivolts;
            page[14] = (byte) batteryPercent;
        } else {
            page[1] = (byte) 0xFF;
            System.arraycopy(centralId, 0, page, 2, 8);
        }
        return page;
    }

    byte[] configPage() {
        byte[] page = new byte[20];
        page[0] = 0x57;
        if (kind == SIREN) {
            page[2] = (byte) ((level & 0x0F) | (antiJamming ? 0x10 : 0));
            page[3] = (byte) limitSwitchType;
            page[4] = (byte) (sirenOn ? 1 : 0);
            page[5] = (byte) millivolts;
            page[6] = (byte) (millivolts >> 8);
            for (int i = 0; i < 4; i++) {
                page[7 + i] = (byte) (chipTemperature >> (8 * i));
            }
            page[11] = (byte) ntcTemperature;
            page[12] = (byte) (ntcTemperature >> 8);
            page[13] = (byte) bondedCount;
            page[14] = (byte) bondedPeerId;
            page[15] = (byte) (bondedPeerId >> 8);
        } else {
            page[2] = (byte) (bondedCount & 0x0F);
            page[3] = (byte) bondedPeerId;
            page[4] = (byte) (bondedPeerId >> 8);
        }
        return page;
    }

    byte[] debugPage(int number) {
        byte[] page = new byte[20];
        page[0] = (byte) 0xDE;
        page[1] = (byte) number;
        if (number == 0x01) {
            page[2] = (byte) beeps;
            page[11] = (byte) (millivolts >> 8);
            page[12] = (byte) millivolts;
            page[18] = 1;
        } else {
            page[2] = 4;
            page[3] = 0;
        }
        return page;
    }

    void confirm(int type) {
        byte[] page = new byte[20];
        page[0] = (byte) 0xC0;
        page[1] = (byte) type;
        System.arraycopy(id, 4, page, 2, 4);
        notify(page);
    }

    /** Sets the characteristic and tells the phone, which then reads it. */
    void notify(byte[] value) {
        if (gatt == null || characteristic == null) {
            return;
        }
        byte[] page = value.length == 20 ? value : java.util.Arrays.copyOf(value, 20);
        BluetoothGatt client = gatt;
        BluetoothGattCharacteristic data = characteristic;
        // One notification at a time: the phone reads each page before the next one is set.
        radio.execute(() -> {
            data.setValue(page);
            shadowOf(client).getGattCallback().onCharacteristicChanged(client, data);
        });
    }
}
