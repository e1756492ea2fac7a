/*
 * Holds the UUIDs the BLE code compares against, both as advertised byte arrays and as strings;
 * lookup turns a known string UUID into a readable name.
 */
package config;

/**
 * UUIDs of the Joker accessories' GATT profile, as BluetoothLeService matches them. The
 * connect-to-phone arrays are 128-bit service UUIDs in advertising byte order (LSB first).
 */
public class GattAttributes {
    /** cab33fa2-41dc-12b3-0945-28a614b77e02 */
    public static final int[] UUID_CONNECT_TO_PHONE = { 0x02, 0x7E, 0xB7, 0x14, 0xA6, 0x28, 0x45, 0x09, 0xB3, 0x12, 0xDC, 0x41, 0xA2, 0x3F, 0xB3, 0xCA };
    /** cab33fa2-41dc-12b3-0945-28a614b77e04 */
    public static final int[] UUID_SIREN_CONNECT_TO_PHONE = { 0x04, 0x7E, 0xB7, 0x14, 0xA6, 0x28, 0x45, 0x09, 0xB3, 0x12, 0xDC, 0x41, 0xA2, 0x3F, 0xB3, 0xCA };
    /** cab33fa2-41dc-12b3-0945-28a614b77e05 */
    public static final int[] UUID_SENSOR_E7_CONNECT_TO_PHONE = { 0x05, 0x7E, 0xB7, 0x14, 0xA6, 0x28, 0x45, 0x09, 0xB3, 0x12, 0xDC, 0x41, 0xA2, 0x3F, 0xB3, 0xCA };
    /** cab33fa2-41dc-12b3-0945-28a614b77e06 */
    public static final int[] UUID_SENSOR_S4_CONNECT_TO_PHONE = { 0x06, 0x7E, 0xB7, 0x14, 0xA6, 0x28, 0x45, 0x09, 0xB3, 0x12, 0xDC, 0x41, 0xA2, 0x3F, 0xB3, 0xCA };
    /**
     * The standard Bluetooth Device Name characteristic, written in the Bluetooth base UUID form.
     */
    public static final String UUID_BLUETOOTH_GATT_NAME_STR = "00002a00-0000-1000-8000-00805f9b34fb";
    /**
     * The standard Client Characteristic Configuration descriptor, the one written to switch
     * notifications or indications on.
     */
    public static final String UUID_CLIENT_CONFIG_STR = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String UUID_TYTAN_SERVICE_STR = "cab33fa1-41dc-12b3-0945-28a614b77eee";
    public static final String UUID_TYTAN_CHARACTERISTIC_STR = "8216ddc9-3bdc-c188-9f4d-23d210215809";
    /**
     * S4 sensors use their own service and characteristic UUIDs, and lookup gives them the same
     * names as the other pair.
     */
    public static final String UUID_TYTAN_SERVICE_S4 = "cab36fa1-41dc-12b3-0945-28a614b77eee";
    public static final String UUID_TYTAN_CHARACTERISTIC_S4 = "8216ddc9-3bdc-c188-9f4d-23d210215806";

    /** The name of a known UUID, else defaultName. */
    public static String lookup(String uuid, String defaultName) {
        // equalsIgnoreCase lets upper- and lower-case hex match, and a null uuid matches nothing,
        // so it falls through to defaultName; for example
        // lookup("00002A00-0000-1000-8000-00805F9B34FB", "?") returns "Device Name".
        if (UUID_BLUETOOTH_GATT_NAME_STR.equalsIgnoreCase(uuid)) return "Device Name";
        if (UUID_TYTAN_SERVICE_STR.equalsIgnoreCase(uuid) || UUID_TYTAN_SERVICE_S4.equalsIgnoreCase(uuid)) return "Tytan service";
        if (UUID_TYTAN_CHARACTERISTIC_STR.equalsIgnoreCase(uuid) || UUID_TYTAN_CHARACTERISTIC_S4.equalsIgnoreCase(uuid)) return "Tytan characteristic";
        return defaultName;
    }
}
