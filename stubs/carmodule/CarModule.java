/*
 * Stand-in for the car's BLE alarm module, a device. It plays the module's side of the car
 * protocol through Robolectric's Bluetooth shadows and BleAir: it sees the phone's advertising,
 * connects to the phone's GATT server as the central, enables notifications, answers the bond
 * command C0 with "SN:" + its central id + bond id (or "ER:" with no free slot), becomes a bonded
 * device of the phone, answers the host request D1 with its host name, and keeps the list of the
 * commands it received, decoded.
 */
package carmodule;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.ParcelUuid;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * The module plays its half of each exchange by calling the phone server's callbacks through
 * Robolectric shadows, either from its step thread or from inside the phone's own notify call. On
 * a phone these callbacks would arrive later on a binder thread. Here the phone sees the
 * connection, the descriptor write or the answer before the call that caused it returns. Panel
 * answers are the exception: the radio executor delays them by 20 ms.
 */
public class CarModule extends BleDevice implements BleAir.Listener {

    static final String SERVICE = "cab33fa1-41dc-12b3-0945-28a614b77eee";
    static final String CHARACTERISTIC = "8216ddc9-3bdc-c188-9f4d-23d210215809";
    static final String BOND_ADVERTISEMENT = "cab34fa1-41dc-12b3-0945-28a614b76eee";
    static final UUID DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    /** The phone panel (Joker Control): the phone advertises this, with one of two service UUIDs. */
    static final String PANEL_ADVERTISEMENT = "caaa3fa1-41dc-12b3-0945-28a614b77eee";
    static final String[] PANEL_SERVICES = {"cab33fa1-41dc-12b3-0945-28a614b70000", SERVICE};

    public final BluetoothDevice device;
    final String name;
    final String hostName;
    final byte[] centralId;
    final int bondId;
    int freeSlots;
    /** False: the car is out of range, its link drops and it answers no advertisement. */
    public volatile boolean inRange = true;
    /** The car protocol's packets, as received, in the order of received(). */
    final List<byte[]> packets = new ArrayList<>();
    /** Phone-panel state: supply and trigger voltage (0.1 V), horn input, polarity, mode, T1, T2 (ms), N, beep row. */
    int supply = 124, trigger = 118, hornInput = 1, polarity, mode, t1 = 300, t2 = 800, n = 3, beepRow = 7;
    boolean outputOn;
    /** The accessories paired with this module, as the panel lists them. */
    public final List<String> pairedNames = new ArrayList<>(java.util.Arrays.asList("DS-Joker", "DS-Siren"));
    private int namePage;
    private boolean panel;
    private String service = SERVICE;

    private BluetoothGattServer server;
    private boolean bondMode;
    private boolean paired;
    private final java.util.concurrent.ExecutorService radio = java.util.concurrent.Executors.newSingleThreadExecutor();

    /** A module at this address, with its own central id (8 bytes), bond id and free pairing slots. */
    public CarModule(String address, String name, String hostName, byte[] centralId, int bondId, int freeSlots) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.name = name;
        this.hostName = hostName;
        this.centralId = centralId.clone();
        this.bondId = bondId;
        this.freeSlots = freeSlots;
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService gap = new BluetoothGattService(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"), 0);
            BluetoothGattCharacteristic nameCharacteristic = new BluetoothGattCharacteristic(DEVICE_NAME,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            nameCharacteristic.setValue(name);
            gap.addCharacteristic(nameCharacteristic);
            shadowOf(gatt).addDiscoverableService(gap);
        });
        BleAir.listen(address, this);
    }

    /** Powers the module on: from now on it answers the phone's advertising. */
    public CarModule start() {
        powerOn("car module " + device.getAddress(), 50);
        return this;
    }

    /** The last packet that was decoded as this command, or null. */
    public synchronized byte[] lastPacket(String command) {
        for (int i = packets.size() - 1; i >= 0; i--) {
            if (command.equals(decode(packets.get(i)))) return packets.get(i);
        }
        return null;
    }

    public synchronized boolean isPaired() {
        return paired;
    }

    public synchronized boolean isConnected() {
        return server != null;
    }

    /** The advertised service UUID that this module answers outside pairing. */
    String ownAdvertisement() {
        String hex = hex(centralId);
        return SERVICE.substring(0, 19) + hex.substring(0, 4) + "-" + hex.substring(4, 16);
    }

    @Override
    protected synchronized void step() {
        if (paired && device.getBondState() == BluetoothDevice.BOND_NONE) {
            // The phone removed the bond: the module forgets the phone and frees the slot.
            paired = false;
            freeSlots++;
            BleAir.setBonded(device, false);
            received.add("unpaired");
        }
        if (server != null) {
            if (shadowOf(server).isClosed() || shadowOf(server).isConnectionCancelled(device)) {
                dropLink(false);
            } else if (!inRange) {
                dropLink(true);
            }
            return;
        }
        if (!inRange) {
            return;
        }
        for (ParcelUuid uuid : BleAir.advertisedUuids()) {
            String advertised = uuid.toString();
            if (advertised.equalsIgnoreCase(PANEL_ADVERTISEMENT)) {
                for (String panelService : PANEL_SERVICES) {
                    BluetoothGattServer found = BleAir.server(panelService);
                    if (found != null) {
                        try {
                            service = panelService;
                            panel = true;
                            connect(found, true);
                        } catch (RuntimeException closedMeanwhile) {
                            server = null;
                        }
                        return;
                    }
                }
            }
            boolean bond = advertised.equalsIgnoreCase(BOND_ADVERTISEMENT) && !paired;
            if (bond || (paired && advertised.equalsIgnoreCase(ownAdvertisement()))) {
                BluetoothGattServer found = BleAir.server(SERVICE);
                if (found != null) {
                    try {
                        service = SERVICE;
                        panel = false;
                        connect(found, bond);
                    } catch (RuntimeException closedMeanwhile) {
                        server = null;
                    }
                }
                return;
            }
        }
    }

    /** Connects as the central; with connectBack the phone opens a client link to read the module's name. */
    private void connect(BluetoothGattServer found, boolean bond) {
        server = found;
        bondMode = bond;
        shadowOf(manager()).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        shadowOf(server).notifyConnection(device);
        if (bond) {
            // The phone connects back to read the module's name.
            for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
                ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
                if (!shadowGatt.isConnected() && !shadowGatt.isClosed()) {
                    shadowGatt.notifyConnection(device.getAddress());
                }
            }
        }
        BluetoothGattCharacteristic characteristic = characteristic();
        callback().onDescriptorWriteRequest(device, 1, characteristic.getDescriptor(UUID.fromString(CHARACTERISTIC)),
                false, true, 0, new byte[] {1, 0});
        if (!bond && !panel && server != null) {
            // 01 00 written to the characteristic itself asks the phone for its command and for D1.
            write(new byte[] {1, 0});
        }
    }

    private static BluetoothManager manager() {
        return (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
    }

    private BluetoothGattCharacteristic characteristic() {
        return server.getService(UUID.fromString(service)).getCharacteristic(UUID.fromString(CHARACTERISTIC));
    }

    private BluetoothGattServerCallback callback() {
        return shadowOf(server).getGattServerCallback();
    }

    private void write(byte[] value) {
        shadowOf(server).notifyOnCharacteristicWriteRequest(device, 2, characteristic(), false, true, 0, value);
    }

    /** Ends the link: the module disconnects, or the phone has closed its side. */
    private void dropLink(boolean fromModule) {
        BluetoothGattServer old = server;
        server = null;
        ShadowBluetoothManager.reset();
        if (fromModule && !shadowOf(old).isClosed()) {
            shadowOf(old).notifyDisconnection(device);
        }
    }

    @Override
    public synchronized void onNotification(BluetoothGattServer from, byte[] value) {
        if (from != server) {
            return;
        }
        if (panel) {
            onPanelCommand(value);
            return;
        }
        String command = decode(value);
        if (command == null) {
            return;
        }
        received.add(command);
        packets.add(value);
        if (command.equals("bond")) {
            if (freeSlots > 0) {
                freeSlots--;
                paired = true;
                BleAir.setBonded(device, true);
                byte[] answer = new byte[15];
                answer[0] = 'S';
                answer[1] = 'N';
                answer[2] = ':';
                System.arraycopy(centralId, 0, answer, 3, 8);
                for (int i = 0; i < 4; i++) {
                    answer[11 + i] = (byte) (bondId >> (8 * i));
                }
                // The phone's onCharacteristicWriteRequest runs while its
                // notifyCharacteristicChanged is still on the stack, and the link is dropped
                // before that call returns. A real module would answer only after the notification
                // had been delivered.
                write(answer);
            } else {
                write("ER:".getBytes());
            }
            dropLink(true);
        } else if (command.equals("host")) {
            byte[] answer = new byte[20];
            answer[0] = (byte) 0xD1;
            byte[] host = hostName.getBytes();
            System.arraycopy(host, 0, answer, 5, Math.min(host.length, 15));
            write(answer);
        } else if (command.equals("link stop")) {
            dropLink(true);
        }
    }

    /** The phone panel's commands: byte 0 names the command; the module writes its answer. */
    private void onPanelCommand(byte[] value) {
        String text = new String(value);
        if (text.startsWith("C4")) { received.add("link start"); return; }
        if (text.startsWith("CB")) { received.add("link stop"); return; }
        byte[] answer = new byte[20];
        answer[0] = value[0];
        switch (value[0]) {
            case 0x76:
                received.add("panel kind");
                answer[1] = 1;
                answer[2] = 1;
                answer[3] = 3;
                answer[4] = 9;
                break;
            case 0x72:
                received.add("panel settings");
                namePage = 0;
                answer[2] = 1;
                answer[3] = (byte) hornInput;
                answer[4] = (byte) supply;
                answer[5] = (byte) (supply >> 8);
                answer[6] = (byte) trigger;
                answer[7] = (byte) (trigger >> 8);
                answer[8] = (byte) polarity;
                answer[9] = (byte) mode;
                answer[10] = (byte) t1;
                answer[11] = (byte) (t1 >> 8);
                answer[12] = (byte) t2;
                answer[13] = (byte) (t2 >> 8);
                answer[14] = (byte) n;
                answer[15] = (byte) (beepRow << 2);
                break;
            case 0x75:
                answer[0] = 0x72;
                namePage++;
                answer[1] = (byte) (namePage >= pairedNames.size() ? 0xFF : namePage);
                if (namePage <= pairedNames.size()) {
                    byte[] name = pairedNames.get(namePage - 1).getBytes();
                    System.arraycopy(name, 0, answer, 2, Math.min(name.length, 18));
                }
                break;
            case 0x70: outputOn = value[1] != 0; received.add(outputOn ? "output test on" : "output test off"); break;
            case 0x71: polarity = value[1]; received.add("polarity " + polarity); break;
            case 0x77: mode = value[1]; received.add("mode " + mode); break;
            case 0x78:
                int set = (value[2] & 0xFF) | ((value[3] & 0xFF) << 8);
                if (value[1] == 1) t1 = set; else if (value[1] == 2) t2 = set; else n = set;
                received.add("debug set " + value[1] + " " + set);
                break;
            case 0x79: answer[0] = 0x7A; pairedNames.remove(value[1]); received.add("unpair row " + value[1]); break;
            case 0x7A: answer[0] = 0x7B; beepRow = value[1]; received.add("beep row " + beepRow); break;
            default:
                int code = ((value[8] & 0xFF) << 8) | (value[9] & 0xFF);
                if (code == 0x0909) {
                    received.add("panel info");
                    answer[0] = 0x55;
                    answer[1] = (byte) 0xFF;
                    answer[2] = 1;
                    answer[3] = 3;
                    answer[4] = 9;
                    System.arraycopy(centralId, 0, answer, 5, 8);
                } else if (code == 0x0902) {
                    received.add("panel pair");
                    answer[0] = 0x73;
                    answer[1] = (byte) (freeSlots > 0 ? 0 : 4);
                } else if (code == 0x0903) {
                    received.add("panel dfu");
                    answer[0] = 0x79;
                } else if (code == 0x0904) {
                    received.add("panel unpair");
                    answer[0] = 0x74;
                } else {
                    return;
                }
        }
        // The answer goes over the air after the phone's notification has returned, as a radio's would.
        BluetoothGattServer to = server;
        BluetoothGattCharacteristic characteristic = characteristic();
        radio.execute(() -> {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(to).notifyOnCharacteristicWriteRequest(device, 2, characteristic, false, true, 0, answer);
        });
    }

    /** What a 20-byte packet from the phone asks for, or null for filler. */
    static String decode(byte[] packet) {
        String text = new String(packet);
        if (text.startsWith("rawRANGE")) return "range";
        if (packet.length < 12) return null;
        switch (text.substring(0, 2)) {
            case "C0": return "bond";
            case "C4": return "link start";
            case "C7": return "joker";
            case "CB": return "link stop";
            case "D1": return "host";
            case "CA": return packet[11] == 0x22 ? "lock" : packet[11] == 0x21 ? "unlock" : "outputs";
            case "CF": return packet[3] == 0x09 ? "valet on" : packet[3] == 0x0A ? "valet off" : "settings";
            default: return null;
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
}
