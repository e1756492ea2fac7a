/*
 * A single call both sets the visibility and passes the finished flag.
 */
package pairing;

/** Shows or hides the overlay that locks the screen while a BLE command runs. */
public interface ScreenLockController {
    void setLockVisible(boolean visible, boolean finished);
}
