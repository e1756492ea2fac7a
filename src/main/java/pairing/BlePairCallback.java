package pairing;

/** What BleController tells the screen that registered as its uiListener. */
public interface BlePairCallback {
    /** BLE state changed: redraw. */
    void refresh();

    /** Pairing ended: 1 paired, 2 list full, 3 error or connection lost, 4 already bonded. */
    void onPairResult(int result);
}
