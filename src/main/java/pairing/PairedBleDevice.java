/*
 * Plain data holder with public fields that Gson fills by name; keys missing from the stored JSON
 * keep the defaults, which are 20 zero bytes for host and false for every flag.
 */
package pairing;

/**
 * A car's paired BLE alarm module. Saved as JSON (Gson), so the field names are the stored keys.
 */
public class PairedBleDevice {
    /** Id of the car (ButtonConfig.position) this module belongs to. */
    public int vehicleId;
    /** MAC address of the module. */
    public String address;
    /** Device name read from the module while pairing. */
    public String name;
    /** Central ID of the module, 16 uppercase hex characters; the advertised UUID ends with it. */
    public String centralId;
    public String vehicleName;
    /** Host data of the D1 answer, bytes 1..19; the host name starts at index 4. */
    public byte[] host = new byte[20];
    public boolean isBLEUse;
    public boolean isArmDisarm;
    public boolean isPilotFunction;
    public boolean isJokerFunctionEnabled;
    public boolean isJokerManConfirm;
    public boolean isJokerMoving;
}
