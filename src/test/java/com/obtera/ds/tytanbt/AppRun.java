/*
 * Drives MainActivity under Robolectric the way Android and a user would. start() clears static
 * state left by earlier runs, grants every permission the manifest requests, adds a motion sensor
 * and answers binds to BLEJokerMovingService with one ServiceController, then builds the activity.
 * Tests then call settle() to move the clock in 100 ms slices. Each slice also calls
 * runServices(), which replays the service starts the app queued onto that same shared controller.
 * The touch, typing, toast and dialog helpers send input through the view hierarchy and read back
 * what the app showed.
 */
package com.obtera.ds.tytanbt;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;

import com.obtera.ds.ble.BLEJokerMovingService;
import com.obtera.ds.ble.BleController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: starts MainActivity as Android and a user would, and lets time pass. */
public class AppRun {

    /**
     * Statics are reset and permissions granted before setup() runs the activity through create,
     * start and resume, so onCreate already sees a fresh state with every permission held.
     */
    public static ActivityController<MainActivity> start() {
        // A new process starts without these.
        MainActivity.licenseDialogShown = false;
        MainActivity.enterAppCodeLayout = null;
        BleController.fullReset();
        BleController.deviceInRange = false;
        Application app = RuntimeEnvironment.getApplication();
        try {
            // GET_PERMISSIONS fills requestedPermissions from the manifest, and granting them all
            // keeps the app off its permission-request path; NameNotFoundException would mean the
            // app's own package is missing, so it fails the test.
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        // The phone's motion sensor, and the system's part in starting and binding the app's service.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(35));
        // A new controller on every start() and a false created flag make runServices() call
        // create() once before the first startCommand.
        movingService = Robolectric.buildService(BLEJokerMovingService.class);
        movingServiceCreated = false;
        // bindService on this component is answered with the binder from onBind of the same
        // service instance that runServices() later creates and starts, so the bound path and the
        // started path share one object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEJokerMovingService.class),
                movingService.get().onBind(null));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Static so that the static settle() can reach it and tests can inspect the running service
     * through movingService.get().
     */
    static ServiceController<BLEJokerMovingService> movingService;
    /**
     * True from create() until destroy(), so many start intents still create the service only
     * once, and only a created service is destroyed.
     */
    static boolean movingServiceCreated;

    /** Creates and starts the service the app started, and stops it when it stops itself. */
    static void runServices() {
        Intent intent;
        // Each call hands back the next queued start until none is left, so every start since the
        // last slice is delivered; intents for other services are dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(BLEJokerMovingService.class.getName())) {
                if (!movingServiceCreated) {
                    movingService.create();
                    movingServiceCreated = true;
                }
                movingService.withIntent(intent).startCommand(0, 1);
            }
        }
        // Checked after the starts, so a service that stopped itself in this slice is destroyed,
        // and a later start creates it afresh.
        if (movingServiceCreated && shadowOf(movingService.get()).isStoppedBySelf()) {
            movingService.destroy();
            movingServiceCreated = false;
        }
    }

    /** Runs the main looper's clock forward, letting worker threads run too. */
    public static void settle(long millis) {
        // Time moves in 100 ms steps, so other values round up: settle(150) runs two steps, 200 ms
        // of looper time, and settle(0) does nothing. The 100 ms real sleep in each step gives
        // threads off the looper time to run.
        for (long t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            runServices();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The car's alarm module beside the phone, powered on, in range and not paired; Bluetooth on. */
    public static carmodule.CarModule carModule() {
        carmodule.BleAir.powerOn();
        return new carmodule.CarModule("00:11:22:33:44:55", "DS-Module", "DS700",
                new byte[] {0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70, (byte) 0x80}, 7, 4).start();
    }

    /** Adds a car from the Cars tab as a user does: name, plate, pairing with the module, Accept. */
    static void addCar(MainActivity activity, String name, String plate) {
        activity.onClickCars(null);
        settle(300);
        activity.findViewById(R.id.button_add_car).performClick();
        settle(300);
        type(activity.findViewById(R.id.editText_car_name), name);
        type(activity.findViewById(R.id.editText_car_registr_number), plate);
        activity.findViewById(R.id.button_edit_car_ble_pair_unpair).performClick();
        // Waits up to 100 steps of 100 ms, 10 s of looper time, for a paired index for the car
        // being edited; on timeout it goes on to Accept anyway.
        for (int i = 0; i < 100 && BleController.getPairedIndexForVehicleID(activity, MainActivity.activeCarIndexOverride) < 0; i++) {
            settle(100);
        }
        settle(300);
        activity.findViewById(R.id.button_accept).performClick();
        settle(1000);
    }

    /** A finger on the screen 5 px inside this view's top-left corner: the window decides which view gets it. */
    public static void press(android.view.View view, int action, long down) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Dispatching from the root view lets the window's hit-testing choose the target, so a
        // view covered by another view does not get the touch.
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, at[0] + 5, at[1] + 5, 0));
    }

    /**
     * DOWN and UP share one down time and form a single gesture; idling the looper afterwards runs
     * the click the view posts on UP.
     */
    public static void tap(android.view.View view) {
        long down = android.os.SystemClock.uptimeMillis();
        press(view, android.view.MotionEvent.ACTION_DOWN, down);
        press(view, android.view.MotionEvent.ACTION_UP, down);
        ShadowLooper.idleMainLooper();
    }

    /** Types the text key by key, as a keyboard does. */
    static void type(android.widget.EditText field, String text) {
        field.requestFocus();
        // The virtual keyboard map turns each character into its key down and key up events,
        // including shift where needed, so the field gets them as typed input.
        for (android.view.KeyEvent key : android.view.KeyCharacterMap.load(android.view.KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            field.dispatchKeyEvent(key);
        }
    }

    /**
     * Text of the newest toast since the last ShadowToast reset, or null when there is none.
     */
    public static String toast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** The newest showing dialog with this title (0: any title), or null. */
    public static AlertDialog dialog(int titleId) {
        String title = titleId == 0 ? null : RuntimeEnvironment.getApplication().getString(titleId);
        java.util.List<android.app.Dialog> shown = new java.util.ArrayList<>(ShadowDialog.getShownDialogs());
        // Reversed so the newest matching dialog wins; dismissed dialogs fail isShowing.
        // String.valueOf turns a missing title into "null", so a dialog with no title matches only
        // when titleId is 0.
        java.util.Collections.reverse(shown);
        for (android.app.Dialog dialog : shown) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && (title == null || title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }
}
