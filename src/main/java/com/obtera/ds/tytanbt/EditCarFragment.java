/*
 * Creates a new vehicle entry or edits the active one, and pairs the phone with the vehicle over
 * BLE. The static addCarMenu picks the mode. In add mode, onActivityCreated reserves a fresh car
 * ID in MainActivity.activeCarIndexOverride, and every flag, pairing step and lookup uses that ID.
 * In edit mode, the code works on MainActivity.getActiveCarId() and cars[activeCarIndex]. Pairing
 * runs on a worker thread started by blePairStart and shows a full-screen overlay held in the
 * static pairProgressBarsRootView; it ends through blePairStop, a 30 s timeout or onPairResult,
 * the BlePairCallback method, which initUI wires up by setting this fragment as
 * BleController.uiListener. Checkbox clicks write BLE flags through BleController and then
 * updateBLESwitches redraws the BLE widgets, while saveCar stores the form into MainActivity.cars
 * and persists settings.
 */
package com.obtera.ds.tytanbt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.screens.DebugLog;

import pairing.BlePairCallback;
import pairing.PairedBleDevice;

import com.obtera.ds.ble.BleController;

import java.util.Timer;
import java.util.TimerTask;

// ---- Ekran dodawania / edycji pojazdu (takze sparowywanie BLE) ----
public class EditCarFragment extends Fragment implements View.OnClickListener, BlePairCallback {

    /**
     * Widget references are bound in initUI from the activity's view tree; the methods that read
     * or change them run after initUI and touch them on the UI thread.
     */
    TextView    textViewTitlePopup;
    EditText    editTextCarName;
    EditText    editTextCarRegist;
    Button      buttonAccept;
    Button      buttonCancel;
    Button      buttonDelete;
    Button      buttonBLEPair;
    TextView    textViewBLEPairedWith;
    CheckBox    checkBoxBLEUse;
    CheckBox    checkBoxBLEJokerFunc;
    CheckBox    checkBoxBLEJokerMoving;
    CheckBox    checkBoxBLEJokerManAuth;
    /**
     * Created in onResume and cancelled in onPause and onDestroy, so it is null while the fragment
     * is paused.
     */
    Timer       timerRefresh = null;
    /**
     * true selects add mode and false selects edit mode. It is static and read everywhere,
     * including by the static helpers isAddedCarPaired and unpairIfPaired, so it must hold the
     * right mode before onActivityCreated runs.
     */
    public static boolean addCarMenu = true;
    /**
     * Copied into the saved ButtonConfig; it is 100 for a new car and the stored progressMax when
     * editing.
     */
    int         carProgressMax = 100;

    /**
     * Non-null from showBLEPairProgressBar until the fade-out in hideBLEPairProgressBar ends.
     * handleBackPressed treats a non-null value as pairing in progress, and showBLEPairProgressBar
     * will not add a second overlay while it is set.
     */
    public static View pairProgressBarsRootView;    // widok paska postepu parowania BLE
    /**
     * Set to false while an add-mode session is open; the value is passed to
     * updateEditedActiveVehicleBLEJokerEnabled in onActivityCreated and again in onDestroy.
     */
    public static boolean bleSessionEnded = true;

    /**
     * Debounce flag for the pair button: blePair sets it and startButtonPairTimer clears it 500 ms
     * later.
     */
    boolean isPairButtonPressed = false;
    /**
     * Generation counter for pairing runs. Each blePairStart increments it, and a worker thread
     * that sees a value other than the one it captured stops.
     */
    int pairProgressBarsID = 0;

    /**
     * The no-argument Handler constructor binds to the calling thread's Looper, so this fragment
     * has to be constructed on a thread that has one, such as the main thread.
     */
    public EditCarFragment() {
        // the created handler is not used
        new Handler();
    }

    /**
     * Inflates the layout without attaching it to the container. If inflation throws, the error is
     * printed and null is returned, and the fragment then has no view. Widgets are bound later, in
     * initUI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        try {
            v = inflater.inflate(R.layout.fragment_edit_car, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.logWarning(MainActivity.TAG, "EditCarFragment onResume()");

        // A new Timer is made on every resume because a cancelled java.util.Timer cannot schedule
        // tasks again, and onPause cancels the previous one.
        timerRefresh = new Timer();
        // The first tick comes after 100 ms and then every 500 ms. Each tick posts
        // refreshPairButtonEnabled to the UI thread, so the pair button follows the name field
        // while the user types.
        timerRefresh.schedule(new RefreshTimerTask(), 100, 500);
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.logWarning(MainActivity.TAG, "EditCarFragment onPause()");
        try {
            timerRefresh.cancel();
            timerRefresh = null;
        } catch (Exception e) {
            // timer may already be null
        }
    }

    /**
     * Looks the fragment up by its class name used as a tag, so it finds only instances added
     * under that tag. Returns true only when the fragment is found and visible, and false on any
     * exception, for example when MainActivity.instance is null.
     */
    static public  boolean isEditCarFragmentOpen(){
        try {
            Fragment fragment = MainActivity.instance.getSupportFragmentManager().findFragmentByTag(EditCarFragment.class.getName());
            if (fragment != null && fragment.isVisible()){
                DebugLog.logInfo(MainActivity.TAG, "EditCarFragment isEditCarFragment() TRUE");
                return true;
            }
        }catch(Exception e){
            e.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "EditCarFragment isEditCarFragment() Exception: " + e);
        }
        DebugLog.logInfo(MainActivity.TAG, "EditCarFragment isEditCarFragment() FALSE");
        return false;
    }

    static public boolean isAddedCarPaired(){
        DebugLog.logInfo(MainActivity.TAG, "EditCarFragment isAddedCarPaired()");
        // Only add mode is checked; in edit mode this always returns false. The loop stops at the
        // first device bound to the reserved ID.
        if(addCarMenu){
            if(MainActivity.bleDevices.size() <= 0) return false;
            int carCount = MainActivity.bleDevices.size();
            for(int i = 0; i < carCount; i++){
                PairedBleDevice device = MainActivity.bleDevices.get(i);
                // Devices are matched by the carId reserved in onActivityCreated for the car being added, not by
                // a list index.
                if(device.vehicleId == MainActivity.activeCarIndexOverride){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * In add mode, takes the first paired device bound to the reserved car ID, unpairs it in the
     * system, drops it from bleDevices and saves settings. It does nothing in edit mode, on an
     * empty list or when no device matches.
     */
    static public void unpairIfPaired(){
        DebugLog.logInfo(MainActivity.TAG, "EditCarFragment unpairIfPaired()");

        if(addCarMenu) {
            if(MainActivity.bleDevices.size() <= 0) return;
            int carCount = MainActivity.bleDevices.size();
            for (int i = 0; i < carCount; i++) {
                PairedBleDevice device = MainActivity.bleDevices.get(i);
                if(device.vehicleId == MainActivity.activeCarIndexOverride) {
                    // try to unpair:
                    DebugLog.logInfo(MainActivity.TAG, "EditCarFragment unpairIfPaired() remove paired BLE device name: " + device.name + "  carID: " + MainActivity.activeCarIndexOverride);
                    BleController.unpairBLEDeviceInSystem(device.address);
                    MainActivity.bleDevices.remove(i);
                    // Settings are saved right after the removal so the stored list matches
                    // bleDevices.
                    Common.saveSettings(MainActivity.instance);
                    // Resetting to -1 means later lookups with the override match no device until
                    // onActivityCreated assigns a new free ID.
                    MainActivity.activeCarIndexOverride = -1;
                    // The loop has to stop here: the list just shrank, so carCount is stale and
                    // continuing would index past the end.
                    break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        DebugLog.logWarning(MainActivity.TAG, "EditCarFragment onDestroy()");
        // The null check lets this run after onPause has already cancelled and cleared the timer.
        if(timerRefresh != null){
            timerRefresh.cancel();
            timerRefresh = null;
        }

        super.onDestroy();

        // Reached only after onActivityCreated ran in add mode. Edit mode never sets the flag to false.
        if(!bleSessionEnded) {
            bleSessionEnded = true;
            BleController.updateEditedActiveVehicleBLEJokerEnabled(MainActivity.getActiveCarId(), bleSessionEnded);
        }
    }

    /**
     * Back while the pairing overlay is up only stops pairing and keeps the screen open.
     * Otherwise, an add session that already has a paired device asks for confirmation before
     * leaving, and every other case goes straight to the car list.
     */
    public void handleBackPressed(){
        DebugLog.logInfo(MainActivity.TAG, "EditCarFragment backPressed()");
        try {
            if (pairProgressBarsRootView != null) {
                // tylko koniec parowania:
                blePairStop();
            } else {
                if(addCarMenu && isAddedCarPaired()) {// unpair from system & delete paired from list
                    showCancelConfirmDialog(2);
                } else {
                    // back to carList
                    Navigator.openCarsFragment(MainActivity.instance);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so it can be called without an instance. option chooses the destination after OK: 1
     * home, 2 car list, 3 more menu. Each path first unpairs the device paired during this add
     * session and hides the keyboard. Any other value only closes the dialog, and Cancel with its
     * null listener just dismisses without changing anything.
     */
    public static void showCancelConfirmDialog(final int option){
        try {
            String strTitle = "";
            String strMessage = MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_ADD_CAR_CANCEL_CONFIRM);
            new AlertDialog.Builder(MainActivity.instance).setTitle(strTitle)
                    .setMessage(strMessage)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch(option) {
                                case 1:
                                    unpairIfPaired();
                                    Common.hideKeyboard(MainActivity.instance);
                                    Navigator.openHomeFragment(MainActivity.instance, false, false);
                                    break;
                                case 2:
                                    unpairIfPaired();
                                    Common.hideKeyboard(MainActivity.instance);
                                    Navigator.openCarsFragment(MainActivity.instance);
                                    break;
                                case 3:
                                    unpairIfPaired();
                                    Common.hideKeyboard(MainActivity.instance);
                                    Navigator.openMoreFragment(MainActivity.instance);
                                    break;
                                default:
                                    break;
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point of the pair button. The debounce flag is set before the adapter and list checks,
     * so even a refused press blocks the button for 500 ms. Pairing is refused when bleDevices
     * already holds 10 or more entries, for example with exactly 10 the list-full message is
     * shown.
     */
    void blePair() {

        DebugLog.logInfo(MainActivity.TAG, "EditCarFragment onClick_BLEPair()");
        if (isPairButtonPressed) return;

        isPairButtonPressed = true;
        startButtonPairTimer();


        // When checkBTAdapterOn returns false, pairing does not start.
        if (!BleController.checkBTAdapterOn(MainActivity.instance)) return;

        int ble_paired_items_cnt = MainActivity.bleDevices.size();

        if (ble_paired_items_cnt >= 10) {
            Common.showMessageDialog(MainActivity.instance.getResources().getString(R.string.STR_BLE_CANT_PAIR_LIST_PAIRED_FULL));
            return;
        }

        blePairStart();
    }

    /**
     * Does nothing if a pairing run is already active. Otherwise it sets pair mode and resets
     * aclConnected so bond requests are sent again. It then shows the overlay and starts one
     * worker thread that drives the progress bar, bond retries and the timeout.
     */
    void blePairStart() {
        if (!BleController.isBLEInPairMode) {
            BleController.isBLEInPairMode = true;
            BleController.aclConnected = false;

            showBLEPairProgressBar();
            // Incremented after the overlay is shown so this run gets a new ID; a thread still
            // running from an older run sees the change and exits.
            pairProgressBarsID++;

            Thread threadPair = new Thread(new Runnable() {
                @Override
                public void run() {
                    DebugLog.logInfo(MainActivity.TAG, "EditCarFragment blePairStart() start pair process ID:" + pairProgressBarsID);
                    // The worker keeps its own copy of the run ID to compare against the shared
                    // counter on each tick.
                    int pairProgressBarsID_Tmp = pairProgressBarsID;
                    final long scanTimeoutMillis = 30000; // 30 seconds
                    final long progressUpdateMillis = 260; // update interval
                    final long startTime = System.currentTimeMillis();
                    // This start value puts the last bond request 7045 ms in the past, so the very
                    // first tick already passes the 6000 ms gap. After the 260 ms sleep the
                    // difference is about 7305 ms, and a bond request goes out at once.
                    long bleWaitTime = System.currentTimeMillis() - 6000 - 1045;
                    // The loop ends when inPairMode is cleared (by blePairStop or
                    // onPairResult), when a newer run changes the ID, or on the 30 s timeout.
                    // inPairMode is tested again after each sleep so a stop during the sleep is
                    // not followed by one more bond request.
                    while (BleController.isBLEInPairMode) {
                        try {
                            Thread.sleep(progressUpdateMillis);
                            if(BleController.isBLEInPairMode) {
                                if (pairProgressBarsID_Tmp != pairProgressBarsID) {
                                    DebugLog.logInfo(MainActivity.TAG, "EditCarFragment blePairStart() threadID != pairProgressBarsID --> break");
                                    break;
                                }
                                long elapsedTime = System.currentTimeMillis() - startTime;
                                if (elapsedTime > scanTimeoutMillis) {
                                    DebugLog.logInfo(MainActivity.TAG, "EditCarFragment blePairStart() BLE_PAIR_TIMEOUT_MS");
                                    // blePairStop clears pair mode and hides the overlay; the
                                    // break also skips the progress update for this tick.
                                    blePairStop();
                                    // The popup reads the name field and shows a dialog, so it is
                                    // posted to the UI thread.
                                    MainActivity.instance.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showPairTimeoutPopup();
                                        }
                                    });
                                    Common.playCommandFail(MainActivity.instance);
                                    break;
                                }

                                // Percent of the 30 s window: for example, 15000 ms elapsed gives
                                // 15000*100/30000 = 50. The product is computed in long, so it
                                // cannot overflow for these times.
                                final int progress = (int) ((elapsedTime * 100) / scanTimeoutMillis);
                                updatePairProgress(progress);

                                long time_to_send_create_bond = System.currentTimeMillis() - bleWaitTime;

                                // A bond request is repeated while no ACL connection is reported
                                // and more than 6000 ms have passed since the last attempt. With
                                // 260 ms ticks, 23 ticks give 5980 ms, which is not enough, so the
                                // next attempt comes on the 24th tick, about 6.24 s later. A 30 s
                                // run therefore makes roughly five attempts.
                                if (!BleController.aclConnected && time_to_send_create_bond > 6000) {

                                    if (!BleController.commandInProgress) {
                                        BleController.sendBLEBond(MainActivity.instance, MainActivity.activeCarIndexOverride);
                                    } else {
                                        DebugLog.logInfo(MainActivity.TAG, "EditCarFragment blePairStart() thread - BLE.isBLECommandStarted:" + BleController.commandInProgress);
                                    }
                                    // The clock restarts even when the request was skipped because
                                    // a command was in progress, so a busy controller pushes the
                                    // next try out by another 6 s.
                                    bleWaitTime = System.currentTimeMillis();
                                }
                            }
                        } catch (Exception e) {
                            // An exception in one tick is logged and the loop goes on with the
                            // next tick, still bounded by pair mode, run ID and timeout.
                            e.printStackTrace();
                            DebugLog.logWarning(MainActivity.TAG, "EditCarFragment blePairStart() thread Exception:" + e);
                        }
                    }
                }
            });

            threadPair.start();
        }
    }

    /**
     * Clears pair mode and the command-in-progress flag, cancels any pending bond and fades out
     * the overlay. The worker thread sees pair mode cleared after its current sleep and exits.
     * Called by the overlay's cancel button, a back press and the timeout path.
     */
    void blePairStop(){
        BleController.isBLEInPairMode = false;
        BleController.commandInProgress = false;
        BleController.cancelBond();
        hideBLEPairProgressBar();
    }

    /**
     * Turning the joker function on also calls the adapter check and the battery optimisation
     * check; the adapter result is ignored and the change goes ahead. Turning it on also forces
     * BLE use on for the vehicle, while turning it off leaves BLE use as it is. Add mode writes
     * the flags for the reserved ID and saves settings. Edit mode updates the active vehicle, runs
     * clearBleState and refreshes the joker moving service.
     */
    void updateJokerFunctionEdited(final boolean on) {
        DebugLog.logInfo(MainActivity.TAG, "EditCarFragment onClick_BLEJokerFunctionUse() isChecked:" + on);
        if(on){
            BleController.checkBTAdapterOn(MainActivity.instance);
            Common.checkBatteryOptimizationsBLE();
        }

        if(addCarMenu) {
            // in EXIT - function will be activated
            BleController.setVehicleBLEJokerFunction(MainActivity.instance, on, MainActivity.activeCarIndexOverride);
            // BLEJokerFunction is main-use for bluetooth:
            if(on) BleController.setVehicleBLEUse(MainActivity.instance, true, MainActivity.activeCarIndexOverride);
            Common.saveSettings(MainActivity.instance);
            DebugLog.logInfo(MainActivity.TAG, "EditCarFragment onClick_BLEJokerFunctionUse() getJokerFunctionEnabled:" + BleController.isJokerFunctionForVehicleID(MainActivity.activeCarIndexOverride));
        } else {
            BleController.updateEditedActiveVehicleFlagJokerFunction(MainActivity.instance, on);
            // clear bt flags
            clearBleState();
            // BLEJokerFunction is main-use for bluetooth:
            if(on) BleController.updateEditedActiveVehicleBLEUse(MainActivity.instance, true, MainActivity.getActiveCarId());
            BleController.updateJokerMovingService(MainActivity.instance, MainActivity.getActiveCarId());
        }
        updateBLESwitches();
    }

    /**
     * Switching moving on clears manual confirmation for the same vehicle, so the two are never
     * both turned on by these handlers. Switching moving off leaves manual confirmation unchanged.
     * As elsewhere, add mode writes for the reserved ID and saves, while edit mode updates the
     * active vehicle and its moving service.
     */
    void updateJokerMovingEdited(final boolean on) {
        DebugLog.logInfo(MainActivity.TAG, "EditCarFragment onClick_BLEJokerMoving()");

        if(addCarMenu) {
            // in EXIT - function will be activated
            BleController.setVehicleBLEJokerMovingFlag(MainActivity.instance, on, MainActivity.activeCarIndexOverride);
            if(on) BleController.setVehicleBLEJokerManConfirm(false, MainActivity.activeCarIndexOverride);
            Common.saveSettings(MainActivity.instance);
        } else {
            BleController.updateEditedActiveVehicleBLEFlagJokerMoving(MainActivity.instance, on, MainActivity.getActiveCarId());
            if(on) BleController.updateEditedActiveVehicleBLEJokerManConfirm(false, MainActivity.getActiveCarId());
            BleController.updateJokerMovingService(MainActivity.instance, MainActivity.getActiveCarId());
        }
        updateBLESwitches();
    }

    /**
     * Mirror of updateJokerMovingEdited: switching manual confirmation on clears the moving flag,
     * and switching it off leaves moving unchanged.
     */
    void updateJokerManConfirmEdited(final boolean on) {
        DebugLog.logInfo(MainActivity.TAG, "EditCarFragment onClick_BLEJokerManualAuth()");

        if(addCarMenu) {
            // in EXIT - function will be activated
            BleController.setVehicleBLEJokerManConfirm(on, MainActivity.activeCarIndexOverride);
            // clear moving flag:
            if(on) BleController.setVehicleBLEJokerMovingFlag(MainActivity.instance, false, MainActivity.activeCarIndexOverride);
            Common.saveSettings(MainActivity.instance);
        } else {
            BleController.updateEditedActiveVehicleBLEJokerManConfirm(on, MainActivity.getActiveCarId());
            // clear moving flag:
            if(on) BleController.updateEditedActiveVehicleBLEFlagJokerMoving(MainActivity.instance, false, MainActivity.getActiveCarId());
            BleController.updateJokerMovingService(MainActivity.instance, MainActivity.getActiveCarId());
        }
        updateBLESwitches();
    }

    /**
     * Can be called from the worker thread because the work is posted to the UI thread. The
     * overlay fades over 300 ms and is then removed from its parent and the static reference
     * cleared, so the reference stays set until the fade finishes.
     */
    void hideBLEPairProgressBar() {
        DebugLog.logInfo(MainActivity.TAG, "EditCarFragment hideBLEPairProgressBar()");

        try {
            if (MainActivity.instance != null) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pairProgressBarsRootView != null) {
                            pairProgressBarsRootView.setAlpha(1);
                            pairProgressBarsRootView.animate()
                                    .alpha(0f)
                                    .setDuration(300)
                                    .withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                ((ViewGroup) pairProgressBarsRootView.getParent()).removeView(pairProgressBarsRootView);
                                                pairProgressBarsRootView = null;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                DebugLog.logInfo(MainActivity.TAG, "EditCarFragment hideBLEPairProgressBar animation Exception:" + e.toString());
                                            }
                                        }
                                    });
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "EditCarFragment hideBLEPairProgressBar Exception:" + e.toString());
        }
    }

    // refresh all widgets which display BLE status:
    void updateBLESwitches(){
        // Picks the vehicle ID by mode (reserved ID when adding, active car when editing) and
        // looks up its paired-device index; a negative index means not paired. When paired, the
        // pair button is hidden and pilot and joker are enabled from stored flags, while moving
        // and manual auth are enabled only while joker is checked and are shown checked only if
        // joker is checked too. When not paired, the pair button is shown and every checkbox is
        // unchecked and disabled.
        DebugLog.logInfo(MainActivity.TAG, "EditCarFragment updateBLESwitches()");
        if (MainActivity.instance != null) {
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int bleDeviceIndex = addCarMenu ? BleController.getPairedIndexForVehicleID(MainActivity.instance, MainActivity.activeCarIndexOverride) : BleController.getPairedIndexForVehicleID(MainActivity.instance, MainActivity.getActiveCarId());
                        String strTmp = "";

                        if (addCarMenu) {
                            if (bleDeviceIndex >= 0) {

                                buttonBLEPair.setVisibility(View.GONE);

                                String bleDeviceName = BleController.getBLENameForVehicleID(MainActivity.activeCarIndexOverride);
                                checkBoxBLEUse.setEnabled(true);
                                checkBoxBLEUse.setChecked(BleController.isPilotFunctionForVehicleID(MainActivity.activeCarIndexOverride));
                                DebugLog.logInfo(MainActivity.TAG, "EditCarFragment updateBLESwitches() getJokerFunctionEnabled: " + BleController.isJokerFunctionForVehicleID(MainActivity.activeCarIndexOverride));
                                checkBoxBLEJokerFunc.setEnabled(true);
                                checkBoxBLEJokerFunc.setChecked(BleController.isJokerFunctionForVehicleID(MainActivity.activeCarIndexOverride));
                                checkBoxBLEJokerManAuth.setEnabled(checkBoxBLEJokerFunc.isChecked());
                                checkBoxBLEJokerManAuth.setChecked(checkBoxBLEJokerFunc.isChecked() && BleController.isJokerManConfirmForVehicleID(MainActivity.activeCarIndexOverride));
                                checkBoxBLEJokerMoving.setEnabled(checkBoxBLEJokerFunc.isChecked());
                                checkBoxBLEJokerMoving.setChecked(checkBoxBLEJokerFunc.isChecked() && BleController.isJokerMovingForVehicleID(MainActivity.activeCarIndexOverride));

                                strTmp = MainActivity.instance.getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_PAIRED_WITH);
                                // The #bleName# placeholder in the resource string is replaced
                                // with the paired device's name.
                                strTmp = strTmp.replace("#bleName#", bleDeviceName);
                                textViewBLEPairedWith.setText(strTmp);

                            } else {
                                String vehicleName = BleController.getBLENameForVehicleID(MainActivity.activeCarIndexOverride);

                                String strTmpPair = getString(R.string.STR_BLE_BUTTON_PAIR);

                                buttonBLEPair.setVisibility(View.VISIBLE);
                                buttonBLEPair.setText(strTmpPair);

                                checkBoxBLEUse.setChecked(false);
                                checkBoxBLEUse.setEnabled(false);
                                checkBoxBLEJokerFunc.setChecked(false);
                                checkBoxBLEJokerFunc.setEnabled(false);
                                checkBoxBLEJokerMoving.setChecked(false);
                                checkBoxBLEJokerMoving.setEnabled(false);
                                checkBoxBLEJokerManAuth.setChecked(false);
                                checkBoxBLEJokerManAuth.setEnabled(false);

                                strTmp = MainActivity.instance.getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_NOT_PAIRED_MESSAGE);
                                // In add mode the car is not yet in MainActivity.cars, so the text
                                // uses whatever is typed in the name field.
                                strTmp = strTmp.replace("#vehicleName#", editTextCarName.getText().toString());
                                DebugLog.logInfo(MainActivity.TAG, "EditCarFragment updateBLEPairStatus() NOT paired strTmp: " + strTmp);

                                textViewBLEPairedWith.setText(strTmp);
                            }
                        } else { // menu EDIT:

                            strTmp = MainActivity.getActiveCarName();
                            if (bleDeviceIndex >= 0) {
                                buttonBLEPair.setVisibility(View.GONE);
                                String bleDeviceName = BleController.getBLENameForVehicleID(MainActivity.getActiveCarId());
                                checkBoxBLEUse.setEnabled(true);
                                // Edit mode reads the active-vehicle getters instead of the per-ID
                                // ones used for the reserved ID.
                                checkBoxBLEUse.setChecked(BleController.isPilotFunction());
                                checkBoxBLEJokerFunc.setEnabled(true);
                                checkBoxBLEJokerFunc.setChecked(BleController.isJokerFunction());
                                checkBoxBLEJokerManAuth.setEnabled(checkBoxBLEJokerFunc.isChecked());
                                checkBoxBLEJokerManAuth.setChecked(checkBoxBLEJokerFunc.isChecked() && BleController.isJokerManConfirm());
                                checkBoxBLEJokerMoving.setEnabled(checkBoxBLEJokerFunc.isChecked());
                                checkBoxBLEJokerMoving.setChecked(checkBoxBLEJokerFunc.isChecked() && BleController.isJokerMoving());
                                strTmp = MainActivity.instance.getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_PAIRED_WITH);
                                strTmp = strTmp.replace("#bleName#", bleDeviceName);
                                textViewBLEPairedWith.setText(strTmp);
                            } else {
                                String strTmpPair = getString(R.string.STR_BLE_BUTTON_PAIR);

                                buttonBLEPair.setVisibility(View.VISIBLE);
                                buttonBLEPair.setText(strTmpPair);

                                checkBoxBLEUse.setChecked(false);
                                checkBoxBLEUse.setEnabled(false);
                                checkBoxBLEJokerFunc.setChecked(false);
                                checkBoxBLEJokerFunc.setEnabled(false);
                                checkBoxBLEJokerMoving.setChecked(false);
                                checkBoxBLEJokerMoving.setEnabled(false);
                                checkBoxBLEJokerManAuth.setChecked(false);
                                checkBoxBLEJokerManAuth.setEnabled(false);

                                strTmp = MainActivity.instance.getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_NOT_PAIRED_MESSAGE);
                                strTmp = strTmp.replace("#vehicleName#", MainActivity.getActiveCarName());
                                DebugLog.logInfo(MainActivity.TAG, "EditCarFragment updateBLEPairStatus() NOT paired strTmp: " + strTmp);

                                textViewBLEPairedWith.setText(strTmp);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        DebugLog.logWarning(MainActivity.TAG, "EditCarFragment updateBLEPairStatus() Exception:" + e.toString());
                    }
                }
            });
        }
    }

    /**
     * Posts an informational dialog to the UI thread; OK only dismisses it. onPairResult returns
     * right after calling it, so no widget refresh follows this case.
     */
    void showAlreadyBondedPopup(){
        DebugLog.logInfo(MainActivity.TAG, "EditCarFragment showBLEPairAlreadyPairedPopup()");
        try {
            if (MainActivity.instance != null) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String strTmp = MainActivity.instance.getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_PAIR_ERROR_ALREADY_BONDED);
                        new AlertDialog.Builder(MainActivity.instance).setTitle("")
                                .setMessage(strTmp)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "EditCarFragment showBLEPairAlreadyPairedPopup() Exception: " + e);
        }
    }

    // unblocks the pair button after 500 ms
    void startButtonPairTimer(){
        // A separate thread does the sleep so the UI thread is never blocked while the button is
        // debounced.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    Thread.sleep(500);
                    isPairButtonPressed = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs on the Timer's own thread, so it posts the work to the UI thread, and it skips the tick
     * when MainActivity.instance is null.
     */
    class RefreshTimerTask extends TimerTask {
        @Override
        public void run() {
            if(MainActivity.instance != null) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshPairButtonEnabled();
                    }
                });
            }
        }
    }

    /**
     * Registers this fragment for pairing results, binds widgets, wires listeners and fills the
     * form for the current mode. It ends with updateBLESwitches so the BLE widgets reflect the
     * stored flags. Each block has its own try, so a failure in one block still lets the following
     * blocks run.
     */
    void initUI(){
        DebugLog.logInfo(MainActivity.TAG, "EditCarFragment initUI()");
        // assign self as listener
        BleController.uiListener = this;

        // Views are looked up on the activity, so this fragment's layout must already be attached.
        // initUI is called from onActivityCreated for that reason.
        Activity activity = MainActivity.instance;
        textViewTitlePopup = (TextView)activity.findViewById(R.id.textView_add_edit_menu_title);

        ScrollView scrollViewEditCar = (ScrollView)activity.findViewById(R.id.scrollView_edit_device);

        editTextCarName = (EditText)activity.findViewById(R.id.editText_car_name);
        editTextCarRegist = (EditText)activity.findViewById(R.id.editText_car_registr_number);

        buttonAccept = (Button)activity.findViewById(R.id.button_accept);
        buttonCancel = (Button)activity.findViewById(R.id.button_cancel);
        buttonDelete = (Button)activity.findViewById(R.id.button_edit_car_delete_vehicle);
        // In edit mode the cancel button reads Back.
        if(!addCarMenu) buttonCancel.setText(R.string.STR_BACK);

        // BLE UI:
        checkBoxBLEUse = (CheckBox)activity.findViewById(R.id.checkBox_edit_car_ble_use_lock_unlock);
        RelativeLayout bleFrameContainer = (RelativeLayout)activity.findViewById(R.id.rl_ble);
        buttonBLEPair = (Button)activity.findViewById(R.id.button_edit_car_ble_pair_unpair);
        textViewBLEPairedWith = (TextView)activity.findViewById(R.id.textView_edit_car_ble_paired_with);
        checkBoxBLEJokerFunc = (CheckBox)activity.findViewById(R.id.checkBox_edit_car_ble_joker_function);
        checkBoxBLEJokerMoving = (CheckBox)activity.findViewById(R.id.checkBox_edit_car_ble_joker_moving);
        checkBoxBLEJokerManAuth = (CheckBox)activity.findViewById(R.id.checkBox_edit_car_ble_joker_manual_auth);

        try {
            // main title
            textViewTitlePopup.setText(addCarMenu ? R.string.STR_CAR_EDIT_MENU_TITLE_ADD : R.string.STR_CAR_EDIT_MENU_TITLE_EDIT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            buttonBLEPair.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    blePair();
                }
            });

            checkBoxBLEUse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPilotFunctionToggled(checkBoxBLEUse.isChecked());
                }
            });

            checkBoxBLEJokerFunc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateJokerFunctionEdited(checkBoxBLEJokerFunc.isChecked());
                }
            });

            checkBoxBLEJokerMoving.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateJokerMovingEdited(checkBoxBLEJokerMoving.isChecked());
                }
            });

            checkBoxBLEJokerManAuth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateJokerManConfirmEdited(checkBoxBLEJokerManAuth.isChecked());
                }
            });

            // Initial checkbox states; updateBLESwitches at the end of initUI sets them again
            // using its enable rules.
            if(addCarMenu){
                checkBoxBLEUse.setChecked(BleController.isPilotFunctionForVehicleID(MainActivity.activeCarIndexOverride));
                checkBoxBLEJokerFunc.setChecked(BleController.isBLEUseForVehicleID(MainActivity.activeCarIndexOverride));
                checkBoxBLEJokerMoving.setChecked(BleController.isJokerMovingForVehicleID(MainActivity.activeCarIndexOverride));
                checkBoxBLEJokerManAuth.setChecked(BleController.isJokerManConfirmForVehicleID(MainActivity.activeCarIndexOverride));
            } else {
                checkBoxBLEUse.setChecked(BleController.isPilotFunction());
                checkBoxBLEJokerFunc.setChecked(BleController.isBLEUse());
                checkBoxBLEJokerMoving.setChecked(BleController.isJokerMoving());
                checkBoxBLEJokerManAuth.setChecked(BleController.isJokerManConfirm());
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "EditCarFragment initUI() BLE UI Exception: " + e);
        }

        try {
            // tags read in onClick(): 200 - accept, 201 - cancel
            buttonAccept.setTag(200);
            buttonCancel.setTag(201);

            buttonAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { saveCar(); }
            });

            // A view keeps a single click listener, so this call replaces the one set just above.
            // Accept is therefore routed through onClick with tag 200, which also calls saveCar.
            buttonAccept.setOnClickListener(this);
            buttonCancel.setOnClickListener(this);
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { onDeleteVehicleClicked(); }
            });
            Button buttonDeviceConfig = (Button) activity.findViewById(R.id.button_edit_car_device_config);
            buttonDeviceConfig.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { Navigator.openDeviceConfigFragment(MainActivity.instance); }
            });
            // The device of a car being added is configured once the car is saved.
            buttonDeviceConfig.setVisibility(addCarMenu ? View.GONE : View.VISIBLE);

            // translate, set default:
            if(addCarMenu){
                editTextCarName.setText("");
                editTextCarRegist.setText("");
                carProgressMax = 100;
                buttonAccept.setText(R.string.STR_DODAJ);
                buttonDelete.setVisibility(View.GONE);
                // The name is empty at this point, so this leaves the pair button disabled and
                // grey until a name is typed.
                refreshPairButtonEnabled();
            } else {
                // Edit mode loads from cars[activeCarIndex]; carProgressMax takes the stored value
                // so saving writes the same value back.
                ButtonConfig car = MainActivity.cars.get(MainActivity.activeCarIndex);

                DebugLog.logInfo(MainActivity.TAG, "edited car DSPIN:" + car.label);

                editTextCarName.setText(car.name);
                editTextCarRegist.setText(car.text);
                carProgressMax = car.progressMax;
                buttonAccept.setText(R.string.STR_ACCEPT);
            }
        }catch (Exception e){
            e.printStackTrace();
            DebugLog.logWarning(MainActivity.TAG, "EditCarFragment initUI() Exception: " + e);
        }

        updateBLESwitches();
    }

    /**
     * True when the name holds at least one non-whitespace character; false if reading the field
     * throws.
     */
    boolean isCarNameFilled(){
        try {
            if (editTextCarName.getText().toString().trim().trim().length() > 0) return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Acts only in add mode, where pairing a new car needs a name first. 0xFFFFFFFF is opaque
     * white and 0xFF808080 is opaque grey.
     */
    void refreshPairButtonEnabled(){
        try {
            if (addCarMenu) {
                buttonBLEPair.setEnabled(isCarNameFilled());
                buttonBLEPair.setTextColor(isCarNameFilled() ? 0xFFFFFFFF : 0xFF808080);
            }
        }catch (Exception e){
            e.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "EditCarFragment refreshPairButtonEnabled() Exception: " + e);
        }
    }

    /**
     * Dispatches on the Integer tags set in initUI: 200 saves and 201 cancels. Any other tag is
     * ignored.
     */
    @Override
    public void onClick(View v) {
        switch ((int)v.getTag()){
            case 200: // accept
                saveCar();
                break;
            case 201: // cancel
                onCancelClicked();
                break;
        }
    }

    /**
     * Same rule as a back press: a new car that already has a paired device needs confirmation
     * (option 2, car list), otherwise the editor closes at once.
     */
    public void onCancelClicked(){

        if(addCarMenu &&  isAddedCarPaired()) {// unpair from system & delete paired from list
            showCancelConfirmDialog(2);
            return;
        }

        closeEditor();
    }

    /**
     * Hides the keyboard and returns to the car list; any exception is only printed.
     */
    void closeEditor(){
        try {
            Common.hideKeyboard(MainActivity.instance);
            Navigator.openCarsFragment(MainActivity.instance);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a ButtonConfig from the trimmed form fields and validates them. A blank name shows a
     * toast and saves nothing, and in add mode a car without a paired device is refused as well.
     * Adding appends the car with position set to the reserved ID and makes it active; editing
     * copies only name, registration and progressMax into the existing entry. Settings are saved
     * before any BLE change, MainActivity.onCarsChanged is then notified, and only add mode leaves
     * the screen.
     */
    public void saveCar(){
        ButtonConfig carToSave = new ButtonConfig();

        try {
            // Only the add path keeps this value; editing does not copy bufferSize into the
            // existing car.
            carToSave.bufferSize = 512;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // base car data:
        String carName = editTextCarName.getText().toString();
        carName = carName.trim();
        if (carName.length() < 1) {
            carName = "";
        }
        carToSave.name = carName;

        String carRegist = editTextCarRegist.getText().toString();
        carRegist = carRegist.trim();
        if (carRegist.length() < 1) {
            carRegist = "";
        }
        carToSave.text = carRegist;
        carToSave.progressMax = carProgressMax;

        // Both checks run before any list or settings change, so an early return leaves the stored
        // cars as they were.
        if (!isCarNameFilled()) {
            Toast.makeText(MainActivity.instance,R.string.STR_CAR_EDIT_PLEASE_FILL_ALL_FIELDS,Toast.LENGTH_SHORT).show();
            return;
        }

        if (addCarMenu){
            int deviceOnListNum = BleController.getPairedIndexForVehicleID(MainActivity.instance, MainActivity.activeCarIndexOverride);
            if(deviceOnListNum < 0) {
                Toast.makeText(MainActivity.instance,R.string.STR_CAR_EDIT_PLEASE_PAIR_PHONE_WITH_VEHICLE,Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Stays -1 in edit mode, which skips the connection stop below.
        int lastActiveId = -1;
        // update arraylist:
        if (addCarMenu == true) {
            carToSave.position = MainActivity.activeCarIndexOverride;
            // add car to list:
            MainActivity.cars.add(carToSave);

            // Remembers the previously active index before the new car becomes active. For
            // example, with 3 cars and car 1 active, lastActiveId becomes 1 and activeCarIndex
            // becomes 3.
            lastActiveId = MainActivity.activeCarIndex;
            MainActivity.activeCarIndex = MainActivity.cars.size() - 1;

            Toast.makeText(MainActivity.instance,R.string.STR_CAR_ADDED,Toast.LENGTH_SHORT).show();
        } else {
            // The edited entry keeps its other fields (DSPIN, phones); name, registration number
            // and progressMax are taken from the form.
            ButtonConfig car = MainActivity.cars.get(MainActivity.activeCarIndex);
            car.name = carToSave.name;
            car.text = carToSave.text;
            car.progressMax = carToSave.progressMax;
            Toast.makeText(MainActivity.instance,R.string.STR_CAR_SAVED,Toast.LENGTH_SHORT).show();
        }

        Common.saveSettings(MainActivity.instance);

        // BLE FUNCTION: (first - close last active connected car, if needed - open connection for new active)
        if(addCarMenu) {
            // close last active car connection:
            if(lastActiveId >= 0) {
                // The old active car's persistent connection is stopped and the broadcast receiver
                // unregistered before the new car may open its own connection.
                BleController.sendBLEPersistConnStop(MainActivity.instance, MainActivity.getCarId(lastActiveId));
                BleController.unregisterBroadcastReceiver();
            }

            // if BLE active - open BLE connection for new car:
            if (BleController.isBLEUseForVehicleID(MainActivity.activeCarIndexOverride) && (BleController.isJokerFunctionForVehicleID(MainActivity.activeCarIndexOverride) || BleController.isPilotFunctionForVehicleID(MainActivity.activeCarIndexOverride))) {
                // A connection is opened only when BLE use is on and joker or pilot, or both, is
                // enabled for the reserved ID.
                BleController.updateBLEStateForVehicleID(MainActivity.instance, MainActivity.activeCarIndexOverride, true);
            }

        } else {
             // Editing refreshes BLE state for the active vehicle through clearBleState.
             clearBleState();
        }

        try {
            MainActivity.instance.onCarsChanged();
        } catch (Exception e){
            e.printStackTrace();
        }
        // In edit mode the editor stays open after saving.
        if(addCarMenu) closeEditor();
    }

    /**
     * When the box is being checked and the adapter check fails, the method returns before
     * anything is stored or redrawn. Add mode stores the pilot flag for the reserved ID and saves
     * settings. Edit mode updates the active vehicle and its joker moving service.
     */
    void onPilotFunctionToggled(final boolean isChecked){
        DebugLog.logInfo(MainActivity.TAG, "EditCarFragment onClick_BLEPilotFunction() isChecked:" + isChecked);

        if(isChecked) {
            if (!BleController.checkBTAdapterOn(MainActivity.instance)) return;
        }

        if(addCarMenu) {
            // in EXIT - function will be activated
            BleController.setVehicleBLEPilotFunction(MainActivity.instance, isChecked, MainActivity.activeCarIndexOverride);
            Common.saveSettings(MainActivity.instance);
        } else {
            BleController.updateEditedActiveVehicleBLEPilotFunction(MainActivity.instance, isChecked, MainActivity.getActiveCarId());
            BleController.updateJokerMovingService(MainActivity.instance, MainActivity.getActiveCarId());
        }

        updateBLESwitches();
    }

    /**
     * Deletion is handed to MainActivity.onClickDeleteCar with a null view.
     */
    void onDeleteVehicleClicked()
    {
        DebugLog.logWarning(MainActivity.TAG, "EditCarFragment onClickDeleteVehicle()");
        MainActivity.instance.onClickDeleteCar(null);
    }

    /**
     * Delegates to updateActiveVehicleUseBT; the edit-mode paths of saveCar and
     * updateJokerFunctionEdited call it.
     */
    void clearBleState(){

        BleController.updateActiveVehicleUseBT(MainActivity.instance);
    }

    /**
     * Pairing outcome from BleController. Pair mode is cleared first so the worker thread exits
     * after its current sleep, and the overlay is hidden for every status. Status 1 means success,
     * 2 list full, 3 error and 4 already bonded. Status 4 returns before the final refresh, and
     * any other value only gets the refresh.
     */
    @Override
    public void onPairResult(final int status) {
        DebugLog.logInfo(MainActivity.TAG, "EditCarFragment blePairFinish() status:"+status);
        BleController.isBLEInPairMode = false;
        hideBLEPairProgressBar();
        switch (status){
            case 2: // list full
                DebugLog.logInfo(MainActivity.TAG, "EditCarFragment blePairFinish() BLE_BOND_STATUS_LIST_FULL");
                showPairListFullPopup();
                Common.playCommandFail(MainActivity.instance);
                break;
            case 4: // already bonded
                DebugLog.logInfo(MainActivity.TAG, "EditCarFragment blePairFinish() BLE_BOND_STATUS_ALREADY_BONDED");
                showAlreadyBondedPopup();
                return;
            case 1: // ok
                DebugLog.logInfo(MainActivity.TAG, "EditCarFragment blePairFinish() BLE_BOND_STATUS_OK");
                showPairSuccessPopup();
                PairedBleDevice pairedItem = MainActivity.bleDevices.get(MainActivity.bleDevices.size()-1);
                // After a successful bond, the BLE state for the reserved car ID is updated with
                // false as the last argument.
                BleController.updateBLEStateForVehicleID(MainActivity.instance, MainActivity.activeCarIndexOverride, false);
                break;
            case 3: // error
                DebugLog.logInfo(MainActivity.TAG, "EditCarFragment blePairFinish() BLE_BOND_STATUS_ERROR");
                MainActivity.instance.runOnUiThread(new Runnable() {
                    public void run() {
                        // Errors reuse the timeout message, posted to the UI thread because it
                        // reads the name field.
                        showPairTimeoutPopup();
                    }
                });

                Common.playCommandFail(MainActivity.instance);
                break;
        }

        try {
            if (MainActivity.instance != null) {
                // The final refresh runs on the UI thread because it touches widgets, and
                // updateBLESwitches then redraws every BLE widget for the current mode.
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        buttonBLEPair.requestFocus();
                        try {
                            CheckBox bleUseCheckBox = addCarMenu ? checkBoxBLEJokerFunc : checkBoxBLEJokerFunc;
                            bleUseCheckBox.setChecked(addCarMenu ? BleController.isBLEUseForVehicleID(MainActivity.activeCarIndexOverride) : BleController.isBLEUse());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        updateBLESwitches();
                    }
                });
            }
        } catch (Exception e){
            e.toString();
        }
    }

    /**
     * setCancelable(false) means back or a touch outside cannot close this dialog; only OK does.
     * The message names the vehicle from the name field.
     */
    void showPairListFullPopup(){
        try {
            if (MainActivity.instance != null) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String strTmp = MainActivity.instance.getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_PAIR_ERROR_LIST_FULL);
                        String vehicleName = editTextCarName.getText().toString();
                        strTmp = strTmp.replace("#vehicleName#", vehicleName);
                        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.instance).setTitle("")
                                .setMessage(strTmp)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a full-screen overlay on top of the activity content and returns at once if one is
     * already set. View.inflate with a non-null root attaches the layout and returns that root, so
     * the stored view is the LinearLayout wrapping the inflated layout.
     */
    void showBLEPairProgressBar(){
        DebugLog.logInfo(MainActivity.TAG, "EditCarFragment showBLEPairProgressBar()");
        if(pairProgressBarsRootView != null) return;

        try {
            ViewGroup rootView = new LinearLayout(MainActivity.instance);
            ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            pairProgressBarsRootView = View.inflate(MainActivity.instance, R.layout.ble_pair_progressbar, rootView);
            pairProgressBarsRootView.setLayoutParams(layoutParams);

            // block user input (EDIT) while pair active:
            pairProgressBarsRootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes every touch, so views under the overlay receive none
                    // while pairing runs.
                    return true;
                }
            });
            pairProgressBarsRootView.setEnabled(true);

            // addContentView puts the overlay above the existing content without replacing it;
            // hideBLEPairProgressBar later removes it through its parent.
            MainActivity.instance.addContentView(pairProgressBarsRootView, layoutParams);

            Button buttonCancel = (Button) pairProgressBarsRootView.findViewById(R.id.button_ble_pair_cancel);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The overlay's own cancel button stops pairing the same way a back press
                    // does.
                    blePairStop();
                }
            });

            TextView textViewInfo = (TextView) pairProgressBarsRootView.findViewById(R.id.textView_ble_pair_info);
            // The info text names the vehicle from the name field, which must be non-blank in add
            // mode before the pair button is enabled.
            String vehicleName = editTextCarName.getText().toString();

            String strTmp2 = MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_PAIR_INFO_USER);
            textViewInfo.setText(strTmp2.replace("#vehicleName#", vehicleName));

            // progressbar: 0%
            updatePairProgress(0);

            // show with ANIMATION:
            pairProgressBarsRootView.setAlpha(0);
            pairProgressBarsRootView.animate().alpha(1).setDuration(300);

        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logWarning(MainActivity.TAG, "EditCarFragment showBLEPairProgressBar() EXCEPTION:"+e.toString());
        }
    }

    /**
     * Takes a percentage and scales it to the bar's maximum on the UI thread; for example, 50
     * percent of a max of 1000 sets 500, using integer division. Does nothing once the overlay has
     * been cleared.
     */
    void updatePairProgress(final int pairCurrent){
        try {
            if (MainActivity.instance != null) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View viewPairing = pairProgressBarsRootView;
                        if (viewPairing != null) {
                            ProgressBar progressBarPair = viewPairing.findViewById(R.id.progressBar_ble_pair);
                            progressBarPair.setProgress(pairCurrent * progressBarPair.getMax() / 100);
                        }
                    }
                });
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts a success dialog to the UI thread naming the vehicle from the name field; OK only
     * dismisses it.
     */
    void showPairSuccessPopup(){
        try {
            if (MainActivity.instance != null) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String strRes = MainActivity.instance.getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_PAIR_SUCCESS);
                        String vehicleName = editTextCarName.getText().toString();
                        strRes = strRes.replace("#vehicleName#", vehicleName);
                        new AlertDialog.Builder(MainActivity.instance).setTitle("")
                                .setMessage(strRes)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does not post itself to the UI thread; both callers in this class run it through
     * runOnUiThread because it reads the name field and shows a dialog.
     */
    public void showPairTimeoutPopup(){
        String strTmp = MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_PAIR_TIMEOUT_INFO);
        String vehicleName = editTextCarName.getText().toString();
        strTmp = strTmp.replace("#vehicleName#", vehicleName);
        Common.showMessageDialog(strTmp);
    }

    /**
     * The order matters. In add mode the new car ID must be reserved before initUI, because initUI
     * and updateBLESwitches read flags and pairing state for that ID.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DebugLog.logInfo(MainActivity.TAG, "EditCarFragment onActivityCreated()");

        if(addCarMenu) {
            // get last free carID:
            MainActivity.activeCarIndexOverride = Common.generateNextCarId();
            DebugLog.logInfo(MainActivity.TAG, "EditCarFragment onActivityCreated() addMode MainActivity.activeCarIndexOverride: "+MainActivity.activeCarIndexOverride);
        }

        initUI();

        // start ENABLE_JOKER_MOVING thread:
        if(addCarMenu) {
            // Marks the session open. onDestroy closes it again only while this flag is still false, so
            // the thread is told to stop once per session.
            bleSessionEnded = false;
            BleController.updateEditedActiveVehicleBLEJokerEnabled(MainActivity.getActiveCarId(), bleSessionEnded);
        }
    }

    /**
     * Part of BlePairCallback; this screen does nothing when asked to refresh.
     */
    @Override
    public void refresh() {
    }

    }
