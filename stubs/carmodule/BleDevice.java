/*
 * Part of the device stand-ins (CarModule, accessory.Accessory): a device's own thread and the list
 * of the commands it has received, decoded.
 */
package carmodule;

import java.util.ArrayList;
import java.util.List;

public abstract class BleDevice {

    protected final List<String> received = new ArrayList<>();
    private Thread thread;

    /** Powers the device on: step() runs every periodMs on the device's own thread. */
    protected void powerOn(String name, long periodMs) {
        thread = BleAir.loop(name, periodMs, this::step);
    }

    protected abstract void step();

    public void stop() {
        if (thread != null) {
            thread.interrupt();
        }
    }

    /** The commands received so far, decoded. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }
}
