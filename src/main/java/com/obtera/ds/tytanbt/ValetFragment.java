/*
 * Sends two valet commands over Bluetooth LE from hold-to-confirm buttons and shows their progress
 * on a small display area. Touching a button starts a ProgressBarButtons command with index 7 (on)
 * or 8 (off); the fragment registers itself as that widget's IndexListener, and onIndexSelected
 * routes the index to doCommandValetOn or doCommandValetOff. Each command checks that BLE use is
 * enabled and that HomeFragment's conditions allow it, writes a history entry on a worker thread,
 * sets the shared HomeFragment.displayState to 2 and sends the BLE message. A Timer created in
 * onResume and cancelled in onPause and onDestroy posts a refresh to the UI thread every 500 ms.
 * refreshDisplay draws from displayState and the newest HistoryManager entry, using lastState and
 * pendingCount to keep a finished command visible for a short time.
 */
package com.obtera.ds.tytanbt;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obtera.ds.ble.BleController;

import app.screens.DebugLog;
import app.screens.IndexListener;

import java.util.Timer;
import java.util.TimerTask;

public class ValetFragment extends Fragment implements IndexListener {

    /**
     * Receives beginCommand with the command index when a button is touched, and reset when the
     * finger lifts, the touch is cancelled or it leaves the button.
     */
    ProgressBarButtons progressButtons;
    TextView activeCarText;
    ImageView valetIcon;
    ImageView btIcon;
    TextView jokerText;
    ImageView commandIcon;
    Button validButton;
    Button offButton;
    /**
     * Set on ACTION_DOWN of either button and cleared in onIndexSelected and in onActivityCreated.
     */
    boolean buttonPressed = false;
    TextView displayText1;
    TextView displayText2;
    TextView pleaseWaitText;

    /**
     * The displayState seen by the previous refreshDisplay; the start value of -1 means the first
     * call can never count as the end of a wait.
     */
    int lastState = -1;
    /**
     * Number of idle (state 1) refreshes that still show the last command text instead of the
     * clock.
     */
    int pendingCount = 0;

    /**
     * Network availability from the previous check; it starts as true, so a first check that finds
     * no network also refreshes the car name.
     */
    boolean wasActive = true;

    /**
     * At most one timer runs at a time: onResume cancels any old one before it creates a new one.
     */
    Timer timer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            view = inflater.inflate(R.layout.fragment_valet, container, false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        DebugLog.logInfo(MainActivity.TAG, "ValetFragment onDestroy()");
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Returns false and shows a long toast naming the active vehicle when BLE use is switched off.
     * If the message string is not found, the exception is printed and the method returns true.
     */
    boolean isBluetoothOn()
    {
        try {
            if (! BleController.isBLEUse()) {
                String str = MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_INFO_USE_BT_OFF);
                str = str.replace("#vehicleName#", MainActivity.getActiveCarName());
                Toast.makeText(MainActivity.instance, str, Toast.LENGTH_LONG).show();
                return false;
            }
        }
        catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Only the change from available to unavailable refreshes the car name: true then false
     * refreshes it, while false then false or false then true does nothing.
     */
    void checkActiveChanged() {
        boolean active = Common.isNetworkAvailable(getActivity());
        if (wasActive && !active) {
            refreshActiveCarName();
        }
        wasActive = active;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        DebugLog.logInfo(MainActivity.TAG, "ValetFragment onPause()");
        try
        {
            if (timer != null)
            {
                timer.cancel();
                timer = null;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Steps in order: reset the navigation counter, check BLE use and the command conditions,
     * briefly lock the screen, stop any alarm sound, vibrate, start the history and display
     * thread, send the unlock message and then show a toast.
     */
    public void doCommandValetOff(Context context2) {
        DebugLog.logInfo(MainActivity.TAG, "HomeFragment doCommand_ValetOff()");
        try
        {
            Navigator.navigationCounter = 0;
            if (! isBluetoothOn()) {
                return;
            }
            if (HomeFragment.checkBleCommandConditions()) {
                BleController.lockScreenJustForMoment(true);
                Common.stopSoundAlarm();
                Common.vibrateCommand(context2);
                // The history write runs off the UI thread; refreshDisplay is posted back to the
                // UI thread because it changes views.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HistoryManager.instance.addEntry(context2, 8, -1, MainActivity.getActiveCarName());
                        if (MainActivity.instance != null) {
                            // Set before posting the refresh so refreshDisplay shows the waiting
                            // view and records lastState as 2.
                            HomeFragment.displayState = 2;
                            MainActivity.instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshDisplay();
                                }
                            });
                        }
                    }
                }).start();
                // The send runs on the caller's thread without waiting for the history thread, so
                // the history entry and the display change may happen before or after it.
                BleController.sendBLEUnlockSilent(context2, MainActivity.getActiveCarId());
                Toast.makeText(context2, context2.getResources().getString(R.string.STR_SENDED_BY_BLE) + " " + context2.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_SERVICE_OFF), Toast.LENGTH_SHORT).show();
                // When the command conditions fail, checkBleCommandConditions has already told the
                // user why.
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "HomeFragment doCommand_ValetOff() Exception:" + e.toString());
        }
    }

    /**
     * Same flow as doCommandValetOff, but it records event 7, sends the silent lock message and
     * uses the service-on name in the toast.
     */
    public void doCommandValetOn(Context context2) {
        DebugLog.logInfo(MainActivity.TAG, "HomeFragment doCommand_ValetOn()");
        try
        {
            Navigator.navigationCounter = 0;
            if (! isBluetoothOn()) {
                return;
            }
            if (HomeFragment.checkBleCommandConditions()) {
                BleController.lockScreenJustForMoment(true);
                Common.stopSoundAlarm();
                Common.vibrateCommand(context2);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HistoryManager.instance.addEntry(context2, 7, -1, MainActivity.getActiveCarName());
                        if (MainActivity.instance != null) {
                            // As in doCommandValetOff, the state is set before the refresh is
                            // posted so that the posted refreshDisplay draws the waiting view.
                            HomeFragment.displayState = 2;
                            MainActivity.instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshDisplay();
                                }
                            });
                        }
                    }
                }).start();
                BleController.sendBLELockSilent(context2, MainActivity.getActiveCarId());
                Toast.makeText(context2, context2.getResources().getString(R.string.STR_SENDED_BY_BLE) + " " + context2.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_SERVICE), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "HomeFragment doCommand_ValetOn() Exception:" + ex.toString());
        }
    }

    void refreshTimeView() {

    }

    /**
     * Shows one of three things: a no-cars title when the list is empty, "?" when activeCarIndex
     * is out of range, or otherwise the label from HomeFragment. For example, with 2 cars an index
     * of 2 or -1 shows "?".
     */
    void refreshActiveCarName() {
        try {
            if (MainActivity.instance != null) {
                if (MainActivity.cars.size() == 0) {
                    activeCarText.setText(MainActivity.instance.getString(R.string.STR_ACTIVE_CAR_TITLE_WHEN_NO_CARS));
                    return;
                }
                // This check means getActiveVehicleLabel is only called when activeCarIndex points
                // into the list.
                if (MainActivity.activeCarIndex > MainActivity.cars.size() - 1 || MainActivity.activeCarIndex < 0) {
                    activeCarText.setText("?");
                } else {
                    String s = HomeFragment.getActiveVehicleLabel();
                    activeCarText.setText(s);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void refreshDisplay() {
        try {
            // A wait ends when the previous state was 2 and the current one is not. For example,
            // lastState 2 and displayState 1 set pendingCount to 3; the next three state-1
            // refreshes show the command text, and the fourth shows the time and date.
            boolean justFinished = (HomeFragment.displayState != 2 && lastState == 2);
            if (justFinished) {
                // keep the last command on screen for a few more refreshes
                pendingCount = 3;
            }

            // Recorded before the switch, so that the next call can detect the change from state
            // 2.
            lastState = HomeFragment.displayState;

            // The text comes from the newest history entry at index 0. A negative ack shows the
            // command name for its eventId, and any other ack shows the acknowledgement text. With
            // no entries the text stays empty.
            String commandText = "";
            if (HistoryManager.entries.size() > 0) {
                HistoryManager.HistoryEntry entry = HistoryManager.entries.get(0);
                if (entry.ack < 0) {
                    commandText = HistoryManager.instance.getCommandText(entry.eventId);
                } else {
                    commandText = HistoryManager.instance.getAckText(entry.ack);
                }
            }

            // State 1 is idle, state 2 shows the command and a please-wait message, and state 3
            // shows only please-wait. Any other value returns and leaves the views as they were.
            switch (HomeFragment.displayState) {
                case 1:
                    if (pendingCount > 0) {
                        // Counts down once for each idle refresh; the timer's 500 ms period makes
                        // three refreshes last roughly 1.5 seconds.
                        pendingCount--;
                        displayText1.setText(commandText);
                        displayText2.setText("");
                        commandIcon.setVisibility(View.VISIBLE);
                        pleaseWaitText.setVisibility(View.INVISIBLE);
                    } else {
                        String date = Common.getCurrentDate();
                        String time = Common.getCurrentTime();
                        displayText1.setText(time);
                        displayText2.setText(date);
                        pleaseWaitText.setVisibility(View.VISIBLE);
                        // In the idle view the please-wait text view is reused to show the service
                        // menu title.
                        pleaseWaitText.setText(R.string.STR_MORE_SERVICE_MENU_TITLE);
                        commandIcon.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 2:
                    displayText1.setText(commandText);
                    displayText2.setText("");
                    commandIcon.setVisibility(View.INVISIBLE);
                    pleaseWaitText.setVisibility(View.VISIBLE);
                    pleaseWaitText.setText(R.string.STR_PLEASE_WAIT);
                    break;
                case 3:
                    displayText1.setText("");
                    displayText2.setText("");
                    commandIcon.setVisibility(View.INVISIBLE);
                    pleaseWaitText.setVisibility(View.VISIBLE);
                    pleaseWaitText.setText(R.string.STR_PLEASE_WAIT);
                    break;
                default:
                    return;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "ValetFragment refreshDisplay() Exception:" + e.toString());
        }
    }

    void refreshBleIcon() {
        try {
            // The icon is visible only when the active vehicle is paired and BLE use is on. When
            // connected, the full icon is drawn at full opacity; otherwise the light variant is
            // drawn at half opacity. The transmit variants appear while a command is in progress
            // and the joker function is not busy.
            boolean blePanelEnabled = (BleController.isActiveVehicleBLEPaired() && BleController.isBLEUse());
            btIcon.setVisibility(blePanelEnabled ? View.VISIBLE : View.INVISIBLE);
            if (blePanelEnabled) {
                boolean activity = (BleController.commandInProgress && ! BleController.jokerFunctionBusy);
                if (BleController.isBLEConnectedForVehicleID(MainActivity.getActiveCarId())) {
                    btIcon.setImageResource(activity ? R.drawable.icon_rw_tx : R.drawable.icon_rw);
                    btIcon.setAlpha(1.0f);
                } else {
                    btIcon.setImageResource(activity ? R.drawable.icon_rw_tx_light : R.drawable.icon_rw_light);
                    btIcon.setAlpha(0.5f);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "HomeFragment refreshIcon_BLE() Exception: " + e);
        }
    }

    void refreshJokerIcon() {
        try {
            // The joker label is visible only when the vehicle is paired and the joker function is
            // on. It is black when connected and the translucent grey 0x70797979 otherwise.
            boolean jokerPanelEnabled = (BleController.isActiveVehicleBLEPaired() && BleController.isJokerFunction());
            jokerText.setVisibility(jokerPanelEnabled ? View.VISIBLE : View.INVISIBLE);
            if (jokerPanelEnabled) {
                if (BleController.isBLEConnectedForVehicleID(MainActivity.getActiveCarId())) {
                    jokerText.setTextColor(Color.BLACK);
                } else {
                    jokerText.setTextColor(0x70797979);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "HomeFragment refreshIcons_JOKER() Exception: " + e);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        DebugLog.logInfo(MainActivity.TAG, "ValetFragment onResume()");
        try
        {
            // Cancelling the old timer first stops a second resume from leaving two tasks
            // refreshing the screen.
            if (timer != null)
            {
                timer.cancel();
                timer = null;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        timer = new Timer();
        // The first tick comes after 100 ms, then one every 500 ms; the car name is refreshed once
        // here, and after that only when the network is lost.
        timer.schedule(new CurrentTimeTask(), 100, 500);
        refreshActiveCarName();
    }

    @Override
    public void onIndexSelected(int index) {
        buttonPressed = false;
        // Any index other than 7 or 8 is ignored, apart from buttonPressed being cleared.
        switch (index) {
            case 7:
                doCommandValetOn(MainActivity.instance);
                break;
            case 8:
                doCommandValetOff(MainActivity.instance);
                break;
        }
    }

    /**
     * run() is called on the Timer's own background thread, so all view work is posted to the UI
     * thread.
     */
    class CurrentTimeTask extends TimerTask
    {
        @Override
        public void run()
        {
            if (MainActivity.instance != null)
            {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // A paused activity only adds a log line here; the refresh below still
                        // runs.
                        if (MainActivity.instance.paused)
                        {
                            DebugLog.logInfo(MainActivity.TAG, "ValetFragment refreshCurrentTimeViewTask");
                        }
                        // No refresh runs while the app code screen is shown.
                        if (!MainActivity.isAppCodeShown())
                        {
                            // The timer redraws the display only in the idle state; in states 2
                            // and 3 the display keeps what was last drawn by another
                            // refreshDisplay call.
                            if (HomeFragment.displayState == 1) {
                                refreshDisplay();
                            }
                            refreshTimeView();
                            refreshBleIcon();
                            refreshJokerIcon();
                            checkActiveChanged();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DebugLog.logInfo(MainActivity.TAG, "ValetFragment onActivityCreated()");

        progressButtons     = getActivity().findViewById(R.id.progressBarButtons_valet);
        activeCarText       = getActivity().findViewById(R.id.textView_valet_active_car);
        RelativeLayout relativeLayout = getActivity().findViewById(R.id.relativeLayout_valet_display_background);
        displayText1        = getActivity().findViewById(R.id.textView_valet_display_text_1);
        displayText2        = getActivity().findViewById(R.id.textView_valet_display_text_2);
        valetIcon           = getActivity().findViewById(R.id.imageView_valet_icon_valet);
        pleaseWaitText      = getActivity().findViewById(R.id.textView_valet_please_wait);
        validButton         = getActivity().findViewById(R.id.button_valet_on);
        offButton           = getActivity().findViewById(R.id.button_valet_off);
        buttonPressed       = false;
        jokerText           = getActivity().findViewById(R.id.textView_valet_joker);
        btIcon              = getActivity().findViewById(R.id.imageView_icon_bt);
        commandIcon         = getActivity().findViewById(R.id.imageView_valet_command_icon);
        try {
            // Registers this fragment as the listener that receives the command index.
            progressButtons.start(this);
            valetIcon.setVisibility(View.INVISIBLE);
            validButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touch-down starts command 7 and marks the button pressed; lifting the finger
                    // or cancelling the touch resets the progress.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        progressButtons.beginCommand(7);
                        validButton.setPressed(true);
                        buttonPressed = true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        progressButtons.reset();
                        validButton.setPressed(false);
                        if (buttonPressed) {

                        }
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        progressButtons.reset();
                        validButton.setPressed(false);
                    }
                    // The bounds are in parent coordinates and the event in the button's own
                    // coordinates, so the left and top offsets are added. For example, a button
                    // spanning 100 to 300 with an event at x 250 tests 350, which lies outside, so
                    // the progress is reset.
                    Rect outRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    if (!outRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        progressButtons.reset();
                        validButton.setPressed(false);
                    }
                    // Returning true consumes every event, so the button's own click handling
                    // never runs and the hold is the only way to trigger a command.
                    return true;
                }
            });
            // Same handling as the first button, but it starts command 8.
            offButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        progressButtons.beginCommand(8);
                        offButton.setPressed(true);
                        buttonPressed = true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        progressButtons.reset();
                        offButton.setPressed(false);
                        if (buttonPressed) {

                        }
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        progressButtons.reset();
                        offButton.setPressed(false);
                    }
                    Rect outRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    if (!outRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        progressButtons.reset();
                        offButton.setPressed(false);
                    }
                    return true;
                }
            });
            // Draws the screen once at creation, before onResume starts the timer.
            refreshTimeView();
            refreshBleIcon();
            refreshJokerIcon();
            refreshActiveCarName();
            refreshDisplay();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
