/*
 * The main activity of the app. It keeps the shared vehicle state in static fields: the car list,
 * the paired BLE device list and the active car index. Other code reaches these, and this
 * activity, through the static helpers and `instance`. onCreate loads settings, applies the
 * locale, builds the home view, asks for permissions, starts BleController and registers itself as
 * BleController's screen lock controller. onResume can cover the screen with the app-code overlay,
 * then drops cars whose BLE device is no longer paired in the system. The static helpers use
 * `instance` as their context, so they rely on onCreate having run first.
 */
package com.obtera.ds.tytanbt;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.obtera.ds.ble.BleController;

import pairing.PairedBleDevice;
import pairing.ScreenLockController;
import app.screens.DebugLog;
import app.screens.LocaleContextWrapper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Vector;

public class MainActivity extends FragmentActivity implements View.OnClickListener, View.OnLongClickListener, SensorEventListener, View.OnTouchListener, ScreenLockController {


    /**
     * Shared list of configured cars. A car's position field serves as its vehicle id and is
     * matched against PairedBleDevice.vehicleId, and activeCarIndex points into this list.
     */
    public static Vector<ButtonConfig> cars = new Vector<ButtonConfig> ();
    /**
     * BLE devices linked to cars through vehicleId. synchronizeCarsAndBleDevices prunes entries
     * that are no longer paired in the system, and deleteActiveCar removes the entry of the
     * deleted car.
     */
    public static Vector<PairedBleDevice> bleDevices = new Vector<>();

    /**
     * Set in onCreate. The static helpers below pass it as their Context or Activity, so they must
     * not run before the activity is created.
     */
    public static MainActivity instance;



    /**
     * Time of the previous tap on a view tagged 100, used by onClick to tell a quick follow-up tap
     * from a new series.
     */
    long lastClickMillis = 0;
    /**
     * Number of taps in the current quick series. onClick resets it to 1 after a gap of more than
     * 500 ms.
     */
    int clickCount = 0;
    boolean paused = false;
    /**
     * Becomes true about 1500 ms after onCreate, when the background sleep thread ends. Until then
     * the lock, unlock and joker handlers return without doing anything.
     */
    boolean startupDelayPassed = false;
    /**
     * Kept so that onPause can dismiss the delete confirmation, unless the first-run license
     * dialog is up.
     */
    AlertDialog deleteCarDialog = null;
    /**
     * onResume calls readDebugFlag while this is null.
     */
    SwipeGestureListener homeView = null;
    AlertDialog enterCarsDialog = null;
    ImageView buttonHome;
    ImageView buttonHistory;
    ImageView  buttonCars;
    ImageView  buttonMore;


    /**
     * Index into cars, where -1 means no active car. getActiveCar and hasActiveCar accept only
     * values from 0 to cars.size()-1. deleteActiveCar and synchronizeCarsAndBleDevices shift or
     * clamp it when cars are removed.
     */
    public static int activeCarIndex = -1;

    public static int activeCarIndexOverride = -1;




    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, which is
     * the main thread. hideEnterAppCode posts its view work here so it can be called from any
     * thread.
     */
    Handler handler = new Handler();
    /**
     * Milliseconds spent above the shake threshold in the current run of samples. It is reset when
     * a new run starts and when the run ends.
     */
    long shakeDurationMillis = 0;
    /**
     * Whether the previous accelerometer sample was above the threshold. It lets onSensorChanged
     * detect the start and the end of a run.
     */
    boolean shaking = false;
    /**
     * Wall-clock time of the previous sensor event. 0 means no event has been seen yet.
     */
    long lastSensorMillis = 0;


    /**
     * One-shot flag: when set before the activity resumes, onResume skips the app-code overlay
     * once and then clears the flag.
     */
    public static boolean disableTemporaryEnterAppCode = false;
    /**
     * Second one-shot flag with the same effect in onResume. Both flags are cleared on every
     * resume, whether or not the app is code-protected.
     */
    public static boolean skipEnterAppCode = false;

    // --------------------------------------------------------------------------------------------
    public static long lastBackPressMillis = 0L;
    public static boolean btEnableRequested = false;
    public static boolean btEnableDialogShown = false;
    public static boolean localizationPopupShown = false;
    /**
     * The app-code overlay while it is on screen, and null otherwise. showEnterAppCode refuses to
     * add a second one. hideEnterAppCode, onDestroy and a double back press clear the reference.
     */
    static EnterAppCodeLayout enterAppCodeLayout = null;

    ProgressBar progressBar;
    FrameLayout lockScreenLayout;
    EditText appCodeEditText;
    TextView debugTextView;


    /**
     * Public flag with an initial value of true.
     */
    public static boolean firstRunPending = true;
    /**
     * Read from the launch Intent in onCreate and cleared again before onCreate ends.
     */
    static boolean openedFromIntent = false;
    /**
     * True only while the first-run terms dialog is open. Either of its buttons clears it, and
     * onPause leaves deleteCarDialog alone while it is true.
     */
    static boolean licenseDialogShown = false;
    /**
     * Makes showNoCarsDialog prompt at most once per activity instance. onDestroy clears it so a
     * recreated activity can prompt again.
     */
    static boolean carsPromptShown = false;
    /**
     * Requested together by checkPermissions whenever BLUETOOTH_SCAN is missing.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
             Manifest.permission.ACCESS_FINE_LOCATION,
             Manifest.permission.ACCESS_COARSE_LOCATION,
             Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,

            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_PRIVILEGED,

            Manifest.permission.POST_NOTIFICATIONS
    };


    public static String TAG = "TytanBT";



    // =====================================================================================================================
    // permissions
    // =====================================================================================================================

    public static void requestNotificationsPermission() {

        // Uses request code 1213 and `instance` as the requesting activity.
        DebugLog.logInfo(TAG,"MainActivity askNotificationsEnabled()");
        ActivityCompat.requestPermissions(instance, new String[]{ Manifest.permission.POST_NOTIFICATIONS },1213);
    }
    /**
     * Does nothing when the permission is already granted. With useRationale false it requests the
     * permission directly. With useRationale true this method issues no request: it either shows
     * rationalStr through Common.showAlertDialog, when the system asks for an explanation, or it
     * only logs.
     */
    public static void requestPermissionIfNeeded(final String permission, final int permissionRequestID, boolean useRationale, final String rationalStr) {

        DebugLog.logInfo(TAG,"MainActivity askPermissionsIfNeeded():"+permission);

        if (ContextCompat.checkSelfPermission(instance, permission) != PackageManager.PERMISSION_GRANTED) {

            if (!useRationale) {
                ActivityCompat.requestPermissions(instance, new String[]{ permission }, permissionRequestID);
            }
            else {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(instance, permission)) {

                    DebugLog.logInfo(TAG,"MainActivity askPermissionsIfNeeded() shouldShowRequestPermissionRationale");

                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response!

                    instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Common.showAlertDialog(rationalStr);
                        }
                    });
                }
                else
                    {
                        DebugLog.logInfo(TAG,"MainActivity askPermissionsIfNeeded() No explanation needed, we can request the permission.");
                    }
            }
        }
    }

    /**
     * A missing BLUETOOTH_SCAN grant triggers one request, under code 1, for the whole
     * REQUIRED_PERMISSIONS array, including location and notifications. The separate location and
     * notification requests below still run afterwards, so several requests can be issued in a
     * row.
     */
    public static void checkPermissions() {
        // android 12
            if (ContextCompat.checkSelfPermission(instance, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(instance,REQUIRED_PERMISSIONS, 1);
            }
        // Runs on its own thread and asks only for fine location, under request code 1209.
        requestLocationPermission();
        if (!areNotificationsEnabled()) {

            DebugLog.logInfo(TAG,"MainActivity checkPermissions() notifications disabled...");
            requestNotificationsPermission();
        }
        else {

            DebugLog.logInfo(TAG,"MainActivity checkPermissions() notifications enabled...");
        }
    }
    public static void requestLocationPermission () {

        // useRationale is false, so requestPermissionIfNeeded calls
        // ActivityCompat.requestPermissions straight from this worker thread when the grant is
        // missing.
        new Thread(new Runnable() {
            @Override
            public void run() {

                requestPermissionIfNeeded(Manifest.permission.ACCESS_FINE_LOCATION,1209, false, "");

            }
        }).start();
    }


    public static void prepareContext(Context context) {

    }


    /**
     * Returns null for an empty list or an out-of-range index. For example, activeCarIndex -1, or
     * 3 with three cars, both give null.
     */
    public static ButtonConfig getActiveCar() {

        if (cars.size() > 0 && activeCarIndex>=0 && activeCarIndex<cars.size()) return cars.get(activeCarIndex);
        else return null;
    }
    /**
     * Returns the active car's text field, or "" when there is no active car or the lookup throws.
     */
    public static String getActiveCarCode() {

        String code = "";
        try {
            ButtonConfig carConfig = getActiveCar ();
            if (carConfig != null) code = carConfig.text;

        } catch (Exception e) {
            e.printStackTrace();

        }

        return code;
    }
    /**
     * Returns the active car's position, or 0 when there is no active car. deleteActiveCar treats
     * an id that is not above 0 as having no BLE device to unpair.
     */
    public static int getActiveCarId() {

        int carId = 0;
        try {

            ButtonConfig carConfig = getActiveCar ();
            if (carConfig != null) carId = carConfig.position;

        } catch (Exception e) {
            e.printStackTrace();

        }

        return carId;
    }
    /**
     * Returns the active car's name, or "" when there is none. showEditNotPairedDialog and the
     * delete prompt insert this value into their messages.
     */
    public static String getActiveCarName() {

        String name = "";
        try {
            ButtonConfig carConfig = getActiveCar ();
            if (carConfig != null) name = carConfig.name;

        } catch (Exception e) {
            e.printStackTrace();

        }

        return name;
    }

    /**
     * An out-of-range index makes cars.get throw inside the try. The exception is caught and 0 is
     * returned, so index 5 with two cars gives 0, and an empty list also gives 0.
     */
    public static int getCarId (int index) {

        int carId = 0;
        try {

            if (cars != null) {
                ButtonConfig carConfig =  (cars.size()>0) ?  (ButtonConfig) cars.get(index) : null;
                if (carConfig != null) carId = carConfig.position;
            }
            else carId = 0;

        } catch (Exception e) {
            e.printStackTrace();

        }

        return carId;
    }

    /**
     * True while the app-code overlay reference is set.
     */
    static boolean isAppCodeShown() {

        if (enterAppCodeLayout != null) return true;
        else return false;
    }
    /**
     * Returns false in every case, so the check in onCreate depends only on
     * Common.appCodeProtected.
     */
    private boolean isAppCodeEntryDisabled() {

        boolean result = false;

        return result;
    }

    /**
     * Keeps only the size bits of screenLayout. XLARGE is the largest size constant, so the test
     * passes only for XLARGE screens. LARGE screens and a null context give false.
     */
    public static boolean isTabletLayout(Context _this) {

        Context c = _this;
        if (c == null) return false;
        else {

            int screenLayout = c.getResources().getConfiguration().screenLayout;

            screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

            boolean largeScreen = screenLayout >= Configuration.SCREENLAYOUT_SIZE_XLARGE;

            return largeScreen;
        }
    }

    /**
     * Works in two passes, each of which saves settings only if it removed something. The first
     * pass drops BLE devices that are no longer paired in the system. The second pass drops cars
     * that have no remaining device with a matching vehicleId. If the active car itself is
     * removed, BleController.fullReset runs at the end, and activeCarIndex is left as it is. An
     * empty car list skips both passes.
     */
    public static void synchronizeCarsAndBleDevices (Context context) {

        DebugLog.logInfo(TAG,"MainActivity synchronizeVehiclesAndBLEDevicesList()");
        try {
            boolean saveSettingsFlag = false;
            boolean isDeletedActiveVehicle = false;

            if (cars.size()>0) {  // ако списъка с колите не е празен

                if (bleDevices.size() > 0) {

                    // заличи всички pairedBLEDevices които не са сдвоени в системата

                    int size = bleDevices.size();
                    // Each pass removes at most one device and then breaks, because remove(i)
                    // shifts the later entries. The scan restarts from index 0 each time. The
                    // outer loop runs as many times as there were devices, which is enough to
                    // remove all of them.
                    for (int j=0; j<size; j++) {

                        for (int i = 0; i < bleDevices.size(); i++) {

                            String address = bleDevices.get(i).address;
                            // The `== true` is applied to the negated result, so this branch runs
                            // for devices that are not paired in the system.
                            if (!BleController.isPairedInSystem(address) == true) {
                                bleDevices.remove(i);  // remove(i) -> change the size of vector
                                break;
                            }
                        }
                    }

                    // cars...
                    size = cars.size();
                    // Uses the same remove-one-then-rescan pattern for cars. Example: cars with
                    // positions 1, 2 and 3, activeCarIndex 2, and devices only for ids 1 and 3.
                    // The first pass removes the car with position 2 and lowers activeCarIndex to
                    // 1. The later passes find the cars with positions 1 and 3, so index 1 still
                    // selects the car with position 3.
                    for (int j=0; j<size; j++) {

                        for (int i=0; i < cars.size(); i++) {

                            boolean found = false;

                            ButtonConfig car = cars.get(i);
                            for (PairedBleDevice bleDevice : bleDevices) {
                                if (bleDevice.vehicleId == car.position) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) continue;

                            if (!found) {
                                DebugLog.logInfo(TAG,"MainActivity synchronizeVehiclesAndBLEDevicesList() remove: "+car.name+"-------------------------");
                                // The active car is recognised by its position, through
                                // getActiveCarId, which reads the index as it stands after any
                                // earlier removals.
                                if (car.position == getActiveCarId()) isDeletedActiveVehicle = true;
                                // A car before the active one moves it down one place.
                                else if (i < activeCarIndex) activeCarIndex--;
                                cars.remove(i);
                                saveSettingsFlag = true;
                                break;
                            }
                        }
                        // Stops the outer loop early once every car has been removed.
                        if (cars.size()==0) break;
                    }
                    if (saveSettingsFlag) Common.saveSettings(context);
                }
                else {

                    // With no paired devices left, no car can have a match, so all cars are
                    // dropped at once. Settings are saved, and the active-car flag is raised even
                    // if activeCarIndex was -1.
                    cars.clear();
                    Common.saveSettings(context);
                    isDeletedActiveVehicle = true;
                }
            }
            if (isDeletedActiveVehicle) {
                DebugLog.logInfo(TAG,"MainActivity synchronizeVehiclesAndBLEDevicesList() isDeletedActiveVehicle - BLE.fullReset()");
                BleController.fullReset();  // потребителя изтри активната кола !!!
            }

        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logInfo(TAG,"MainActivity synchronizeVehiclesAndBLEDevicesList() Exception: "+e);
        }
    }

    public static boolean areNotificationsEnabled() {
        // on O and above, a channel with IMPORTANCE_NONE also counts as disabled
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) instance.getSystemService(NOTIFICATION_SERVICE);
            // If notifications are off for the whole app, the result is false without looking at
            // the channels.
            if (!manager.areNotificationsEnabled()) {
                return false;
            }
            List<NotificationChannel> channels = manager.getNotificationChannels();
            // A single muted channel makes the whole result false. With no channels, the result is
            // the app-wide setting checked above.
            for (NotificationChannel channel : channels) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return false;
                }
            }
            return true;
        }
        // Below Android O there are no channels, so only the app-wide setting counts.
        return NotificationManagerCompat.from(instance).areNotificationsEnabled();
    }

    public boolean hasActiveCar () {

        boolean result = (activeCarIndex>=0 && activeCarIndex< cars.size());

        result = result && (cars.size()>0);
        return result;
    }

    /**
     * Shows the prompt only when the car list is empty. The once-only flag is set only when the
     * prompt actually appears, so a call made while cars exist leaves the flag clear and a later
     * call can still prompt.
     */
    public void showNoCarsDialog () {

        DebugLog.logInfo(TAG,"MainActivity checkEnteredCars()");

        if (carsPromptShown) {
            return;
        }

        if (cars.size() < 1) {

            carsPromptShown = true;
            AlertDialog.Builder  alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.STR_START_APP_ENTER_CARS_POPUP_TITLE);
            alertDialogBuilder.setMessage(R.string.STR_START_APP_ENTER_CARS_POPUP_INFO);
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);   // system icon for: !
            alertDialogBuilder.setNegativeButton(R.string.STR_DISPLAY_HIDE, null);
            // Kept so the license decline handler can close this prompt before finishing the
            // activity.
            enterCarsDialog = alertDialogBuilder.show();
            enterCarsDialog.setCanceledOnTouchOutside(false);  // don't dismiss on OUTSIDE touch
        }
    }

    /**
     * Returns early for an out-of-range activeCarIndex. Otherwise it unpairs and removes the first
     * BLE device of the active car, removes the car and clamps the index. It then refreshes the
     * cars view and saves settings, even if an exception was caught along the way.
     */
    void deleteActiveCar() {

        DebugLog.logInfo(TAG,"MainActivity deleteCar() activeCarIndex: "+activeCarIndex);

        if (activeCarIndex > cars.size()-1) return;
        if (activeCarIndex < 0) return;
        try {
            if (cars.size()>0 && activeCarIndex>=0) {

                // Only a positive id is looked up among the BLE devices. An id of 0 removes the
                // car without unpairing anything.
                int carID = getActiveCarId();
                if (carID>0) {

                    DebugLog.logInfo(TAG,"MainActivity deleteCar() carID: "+carID);

                    if (bleDevices.size() > 0) {

                        for (int i = 0; i < bleDevices.size(); i++) {

                            PairedBleDevice bleDevice = bleDevices.get(i);

                            DebugLog.logInfo(TAG,"MainActivity deleteCar() bleDevice.carID: "+bleDevice.vehicleId);

                            if (bleDevice.vehicleId == carID) {

                                DebugLog.logInfo(TAG,"MainActivity deleteCar() remove paired BLE device carID: "+carID);

                                // The device is unpaired in the system as well as removed from the
                                // list, so the next synchronizeCarsAndBleDevices run will not see
                                // it as paired.
                                BleController.unpairBLEDeviceInSystem(bleDevice.address);
                                bleDevices.remove(i);
                                break;
                            }
                        }
                    }
                }

                cars.remove(activeCarIndex);
                // With no cars left, every remaining BLE device is dropped too.
                if (cars.size() == 0) bleDevices.clear();
                // Moves the index back when it now points past the end. For example, deleting
                // index 2 of three cars leaves index 1, and deleting the only car leaves -1.
                if (activeCarIndex > cars.size() - 1) activeCarIndex = cars.size()-1;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logWarning(TAG,"MainActivity deleteCar() Exception: " + ex);
        }

        updateCarCount();

        refreshCarsView();

        Common.saveSettings(this);
    }

    public void dismissEnterCarsDialog () {
        if (enterCarsDialog != null) {

            enterCarsDialog.dismiss();
        }
    }

    /**
     * The keyboard and the overlay are handled in separate try blocks, so a failure while hiding
     * the keyboard does not keep the overlay on screen. After the overlay is removed, the user is
     * prompted to add cars if the list is empty.
     */
    void hideEnterAppCode() { // hide appCode layout and keyboard

        DebugLog.logInfo(TAG,"MainActivity hideEnterAppCode()");
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (appCodeEditText != null) {
                        InputMethodManager imm = (InputMethodManager) instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(appCodeEditText.getWindowToken(), 0);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    DebugLog.logInfo(TAG,"MainActivity hideEnterAppCode() Exception1:" + e.toString() );
                }

                try {

                    if (enterAppCodeLayout != null) {

                        // we remove the layout from parent layout
                        ((ViewGroup) enterAppCodeLayout.getParent()).removeView(enterAppCodeLayout);
                        // Clearing the static reference makes isAppCodeShown false and lets
                        // showEnterAppCode add a new overlay later.
                        enterAppCodeLayout = null;
                        showNoCarsDialog ();  // display dialog if user didn't add some cars
                    }
                }  catch(Exception e) {
                    e.printStackTrace();
                    DebugLog.logInfo(TAG,"MainActivity hideEnterAppCode() Exception2:" + e.toString() );
                }
            }
        });
    }


    public void onCarsChanged () {

    }

    /**
     * refreshView rebuilds the content view before the home fragment is opened into it. onCreate
     * can call this twice, and each call rebuilds the views.
     */
    void initHomeView() {
        DebugLog.logInfo(TAG,"MainActivity initHomeView()");

        refreshView();
        Navigator.openHomeFragment(this, false, false);

    }
    void readDebugFlag() {

        try {
            boolean debug = Common.debugFlag;

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void openAddCar(boolean addMode) {

        Navigator.openEditCarFragment(this,addMode);
    }

    public void updateCarCount() {

        if (cars.size() == 0) {

            return;
        }

        int carsCount = cars.size();


    }

    /**
     * Goes through onClickCars with a null view. The cars fragment reopens, unless the add-car
     * guard there shows its cancel confirmation instead.
     */
    void refreshCarsView() {
        onClickCars(null);
    }


    public void refreshConnectionType() {

        if (cars.size() == 0) return;
        if (activeCarIndex > cars.size()-1) return;
        if (activeCarIndex < 0) return;

        int connectionType = cars.get(activeCarIndex).progressMax;

    }

    /**
     * refreshView replaces the whole content view, so the bottom-bar fields point at the new views
     * before the More tab is marked as selected. A missing view only logs a stack trace.
     */
    public void selectMoreTab () {

        refreshView();

        try {
            buttonHome.setSelected(false);
            buttonHistory.setSelected(false);
            buttonCars.setSelected(false);
            buttonMore.setSelected(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GONE removes the top spacer from the layout entirely when Common.notchFix is off.
     */
    public void refreshNotchFix() {

        DebugLog.logInfo(TAG,"MainActivity refreshNotchFix()");

        try {
            FrameLayout flNotchFix = findViewById(R.id.frameLayout_top_notch_fix);
            if (flNotchFix != null) {
                if (Common.notchFix) flNotchFix.setVisibility(View.VISIBLE);
                else flNotchFix.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            DebugLog.logInfo(TAG,"MainActivity refreshNotchFix() Exception:" + e.toString() );
        }
    }

    @Override
    protected void attachBaseContext(Context base) {

        DebugLog.logDebug(TAG,"MainActivity attachBaseContext() appLocale:"+Common.appLocale);

        Context context = base;
        // Below API 24 the context is left unwrapped, and onCreate applies the locale through
        // Common.setLocale instead.
        if (Build.VERSION.SDK_INT >= 24) {
            // Settings are loaded here because this runs before onCreate and the locale to wrap
            // with comes from them. onCreate loads them again.
            Common.loadSettings(context);
            context = LocaleContextWrapper.wrapContext(context, Common.appLocale);
        }
        super.attachBaseContext(context);
    }

    /**
     * setContentView inflates a new view tree each time. Every view field is therefore looked up
     * again, because handleMenuAction, selectMoreTab and setLockVisible use these fields.
     */
    void refreshView() {

        DebugLog.logInfo(TAG,"MainActivity refreshView()");

        setContentView(R.layout.home);

        buttonHome = (ImageView) findViewById(R.id.imageView_button1_home);
        buttonHistory = (ImageView) findViewById(R.id.imageView_button2_history);
        buttonCars = (ImageView) findViewById(R.id.imageView_button4_Cars);
        buttonMore = (ImageView) findViewById(R.id.imageView_button5_More);

        lockScreenLayout = (FrameLayout) findViewById(R.id.framelayout_BLE_lock_screen);
        progressBar = (ProgressBar) findViewById(R.id.progressBar_BLE_command);

        // --------------------------------------------------------------------------------------------------------------------
        debugTextView = findViewById(R.id.textView_home_debug);
        debugTextView.setVisibility(View.GONE);

        refreshConnectionType();
        updateCarCount();
        refreshNotchFix();
    }
    /**
     * The parameter order is home, cars, history, more, which differs from the order of the
     * setSelected calls. The boolean named cars hides the static list inside this method.
     */
    public void handleMenuAction (boolean home, boolean cars, boolean history, boolean more) {

        try {
            buttonHome.setSelected(home);
            buttonHistory.setSelected(history);
            buttonCars.setSelected(cars);
            buttonMore.setSelected(more);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the overlay on top of the given activity's current content, filling the whole screen.
     * If the static reference is already set, it returns without adding anything.
     */
    public void showEnterAppCode(Activity context) {
        DebugLog.logInfo(TAG,"MainActivity showEnterAppCode()");

        if (enterAppCodeLayout != null) {
            DebugLog.logInfo(TAG,"MainActivity showEnterAppCode(), enterAppCodeLayout != null, return");
            return;
        }

        try {
            LinearLayout linearLayout = new LinearLayout(context); // empty layout

            LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT);

            enterAppCodeLayout = new EnterAppCodeLayout(context);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            context.addContentView(enterAppCodeLayout, layoutParams);

        }  catch (Exception e) {

            e.printStackTrace();
            DebugLog.logInfo(TAG,"showEnterAppCode EXCEPTION:" + e.toString());
        }
    }

    /**
     * Called through BleController.screenLockController, which onCreate points at this activity.
     * The view changes are posted to `instance` on the UI thread. INVISIBLE hides the progress bar
     * and lock layer while keeping their layout space.
     */
    @Override
    public void setLockVisible(final boolean visible, boolean finished) {

        DebugLog.logDebug(TAG,"MainActivity bleShowProgressBar()");
        try {
            if (MainActivity.instance != null) MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                        lockScreenLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        DebugLog.logInfo(TAG, "MainActivity bleShowProgressBar() Exception:" + e.toString());
                    }

                }
            });

        } catch (Exception e) {
            e.toString();
            DebugLog.logInfo(TAG,"MainActivity bleShowProgressBar() Exception:" + e.toString() );
        }

        try {
            // While the lock is shown, HomeFragment.enabledFlag is false. Hiding the lock also
            // sets displayState to 1 before the home display is refreshed.
            if (visible==false) HomeFragment.displayState =  1;
            HomeFragment.enabledFlag = !visible;

            if (MainActivity.instance != null) MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (HomeFragment.instance != null)  HomeFragment.instance.refreshDisplay();

                    } catch (Exception e) {
                        e.printStackTrace();
                        DebugLog.logInfo(TAG, "MainActivity bleShowProgressBar() Exception:" + e.toString());
                    }
                }
            });
        }
        catch (Exception e) {

            DebugLog.logInfo(TAG,"MainActivity bleShowProgressBar() Exception:" + e.toString() );
        }
    }
    /**
     * The first-run variant appends a question to the terms text and offers decline and accept.
     * Decline closes the no-cars prompt, saves settings and finishes the activity. Accept sets
     * Common.firstRunFlag and saves. In both variants, neither back nor an outside touch can close
     * the dialog.
     */
    public void showLicenseAgreement(boolean forFirstRun) {

        DebugLog.logInfo(TAG,"MainActivity showLicenseAgreement() forFirstRun:"+forFirstRun);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.STR_TERMS_OF_USE_TITLE);
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);   // system icon

        if (forFirstRun) {

            String message = getString(R.string.STR_TERMS_OF_USE_INFO);
            message = message+getString(R.string.STR_TERMS_OF_USE_INFO_QUESTION);


            alertDialogBuilder.setMessage(message);

            alertDialogBuilder.setNegativeButton(R.string.STR_TERMS_OF_USE_INFO_DISMISS, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    DebugLog.logInfo(TAG,"MainActivity showLicenseAgreement() click NOT Accept");

                    licenseDialogShown = false;
                    instance.dismissEnterCarsDialog ();
                    Common.saveSettings(instance);
                    instance.finish();
                }
            });

            alertDialogBuilder.setPositiveButton(R.string.STR_TERMS_OF_USE_INFO_ACCEPT, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    DebugLog.logInfo(TAG,"MainActivity showLicenseAgreement() click Accept");
                    licenseDialogShown = false;
                    Common.firstRunFlag = true;
                    Common.saveSettings(instance);

                }
            });

            alertDialogBuilder.setCancelable(false);  // dialog cannot be dismissed, user have to do a choice
            AlertDialog notificationPopup = alertDialogBuilder.show();   // show dialog
            notificationPopup.setCanceledOnTouchOutside (false);    // dialog cannot be dismissed by touching the background
            licenseDialogShown = true;
        }
        else {

            alertDialogBuilder.setMessage(R.string.STR_TERMS_OF_USE_INFO);


            alertDialogBuilder.setNegativeButton(android.R.string.ok, null);

            alertDialogBuilder.setCancelable(false);  // dialog cannot be dismissed, user have to do a choice
            AlertDialog notificationPopup = alertDialogBuilder.show();   // show dialog
            notificationPopup.setCanceledOnTouchOutside (false);    // dialog cannot be dismissed by touching the background
        }
    }


    void showEditNotPairedDialog () {

        try {
            String message = "";
            // Uses the not-paired text when there is no active car or no paired device for its id,
            // and the not-in-range text otherwise. #vehicleName# is replaced by the active car
            // name, which is "" when there is none.
            if (getActiveCar() == null || BleController.getPairedBLEDeviceForVehicleID(getActiveCarId()) == null)  message = instance.getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_NOT_PAIRED_MESSAGE).replace("#vehicleName#", getActiveCarName());
            else message = instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_INFO_NOT_IN_RANGE).replace("#vehicleName#", getActiveCarName());
            // The message is shown through CarsFragment.showToast, together with the command-error
            // vibration.
            CarsFragment.showToast(message);
            Common.vibrateCommandError(this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    // -----------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.logInfo(TAG,"MainActivity onCreate()");
        ErrorLog.log("MainActivity onCreate()   ThreadID:"+ Thread.currentThread().getId());

        // After a 1500 ms sleep the flag is set even if the sleep was interrupted, because the
        // exception is ignored.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(1500);
                } catch (Exception  e) {

                }
                startupDelayPassed = true;

            }
        }).start();

        WeakReference<MainActivity> weakReference = new WeakReference<>(MainActivity.this);

        // Together with the next two flags, this lets the activity come up over the lock screen
        // and turn the display on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);    //Включване на дисплея.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);    // (in Activity) след това се показва app дори и след заключен екран


        // -------------------------
        instance = this;
        // `instance` is set before any static helper runs. A new MainHandler replaces the previous
        // one on every create.
        MainHandler.instance = new MainHandler();
        Common.loadSettings(this);    // read settings values

        // Applies the loaded locale here as well. Below API 24 this is the only place it is
        // applied, because attachBaseContext wraps the context only from API 24 up.
        Common.setLocale(this,Common.appLocale);    // set AppLocale
        openedFromIntent = false;

        Intent intent = this.getIntent();
        if (intent != null) {
            try {

                // The flag comes from a launch extra. Removing the extra keeps a later read of the
                // same Intent from seeing it again.
                openedFromIntent = intent.getBooleanExtra(ParkingMeterFragment.launchFromAlarmExtra,false);

                intent.removeExtra(ParkingMeterFragment.launchFromAlarmExtra);

                // The action extra is only logged.
                String strIntentExtrasAction = intent.getStringExtra("com.obtera.ds.tytan.action");
                DebugLog.logInfo(TAG,"MainActivity onCreate() strIntentExtrasAction:"+strIntentExtrasAction);
            } catch (Exception e) {


                e.printStackTrace();
                DebugLog.logInfo(TAG,"MainActivity onCreate() Exception: "+e);
            }
        }
        else {
            DebugLog.logInfo(TAG,"MainActivity onCreate() intent == null");
        }

        initHomeView();


        // Without app-code protection the home view is opened directly. A launch from the alarm
        // also opens the parking meter, behind the code overlay when the app is protected.
        if (Common.appCodeProtected == false || isAppCodeEntryDisabled()) {

            initHomeView();
        }
        if (openedFromIntent) {

            Navigator.openParkingMeter(instance,false);
            // Marks only the More tab as selected, to match the parking meter screen that was just
            // opened.
            handleMenuAction(false,false,false, true);

        }
        // Because the flag is cleared here, the openedFromIntent check further down is always
        // true. Its BLE update therefore depends only on the BLE and function checks.
        openedFromIntent = false;




        // ------------------------------
        HistoryManager hm = new HistoryManager(this);



        Common.initSoundManager(this);

        prepareContext(this);
        setSensorListening(Common.useAccel);
        // Permission requests are issued on every create, and each one is skipped only when its
        // grant is already present.
        checkPermissions();

        // -----------------------------------------------------
        if (android.os.Build.VERSION.SDK_INT >= 21) {  // LOLLIPOP

            // The BLE state is refreshed at startup only when the active vehicle is paired, BLE is
            // in use and the adapter is already on.
            BleController.init(instance);
            if (BleController.isActiveVehiclePaired() && BleController.isBLEUse()) {

               if (BleController.checkBTAdapterOn(instance)) {
                   BleController.updateBLEStateForVehicleID(instance, getActiveCarId(),false);
               }
            }

            // lock screen
            BleController.screenLockController = this;
        }

        if (!openedFromIntent) {
            if (BleController.isBLEUse()) {
                if (BleController.isJokerFunction() || BleController.isPilotFunction()) {
                    BleController.updateBLEStateForVehicleID(instance, getActiveCarId(), true);
                }
            }
        }


        // Only logs the preferences file path.
        File file = getDatabasePath("MyPrefsFile.xml");
        if (file != null) {

            DebugLog.logInfo(TAG,"MyPrefsFile.xml path:" + file.getAbsolutePath());
        }
        else
        {
            DebugLog.logInfo(TAG,"can't find MyPrefsFile.xml file ...");
        }



    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        DebugLog.logInfo(TAG,"MainActivity onDestroy()   Process.myPid:" + android.os.Process.myPid());
        // Lets the next activity instance show the no-cars prompt again.
        carsPromptShown = false;
        Common.onDestroy();
        // Stops the accelerometer listener so the sensor manager no longer calls back into this
        // destroyed activity.
        setSensorListening(false);
        BleController.commandInProgress = false;
        BleController.destroy();
        // An overlay of this activity goes with it, so a recreated activity shows a new one.
        if (enterAppCodeLayout != null && enterAppCodeLayout.getContext() == this) enterAppCodeLayout = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The test-settings item is consumed without any action. Other items go to the default
        // handling.
        return (id == R.id.action_test_settings) ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        paused = true;

        if (isFinishing()) {
            ErrorLog.log("MainActivity onPause   isFinishing");
        }

        // While the first-run terms dialog is up, the delete confirmation is left alone. Otherwise
        // it is dismissed and cleared.
        if (licenseDialogShown == false) {
            if (deleteCarDialog != null) {

                deleteCarDialog.dismiss();
                deleteCarDialog = null;
            }
        }

        // Resets the double-back-to-exit count, so returning to the app needs two presses again.
        Navigator.navigationCounter = 0;
        super.onPause();
    }

    @Override
    protected void onResume() {
        DebugLog.logInfo(TAG,"MainActivity onResume()");
        paused = false;
        super.onResume();

        if (Common.appCodeProtected) {

            DebugLog.logInfo(TAG,"MainActivity onResume()  isAppCodeProtected is TRUE,  isDisableTemporaryEnterAppCode="+disableTemporaryEnterAppCode);
            if (disableTemporaryEnterAppCode == false) {

                // The overlay appears only when code protection is on, neither one-shot flag is
                // set and BleController.connected is false.
                if (skipEnterAppCode == false && BleController.connected == false) showEnterAppCode(this);
            }
        }

        disableTemporaryEnterAppCode = false;   // set it false and then enterAppCode will be displayed if needed
        skipEnterAppCode = false;

        if (homeView == null) readDebugFlag();

        // Runs on every resume, so pairings removed in system settings while the app was paused
        // are reflected in the car list.
        synchronizeCarsAndBleDevices(instance);
        refreshNotchFix();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    // =====================================================================================================================
    // Shake functions
    // =====================================================================================================================

    private SensorManager sensorManager;
    void onShakeDetected (boolean commandDelayPassed, boolean minuteChanged) {


    }

    public void setSensorListening(boolean listen) {
        if (listen) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            // Registers for the default accelerometer at the UI rate, with this activity as the
            // listener.
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        } else {
            // unregisterListener(this) removes this listener from every sensor it was registered
            // for.
            if (sensorManager != null) sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }

    /**
     * A sample counts as shaking when values[1], the device's y axis, exceeds a third of the
     * sensor's maximum range. Time between samples is added only while shaking. A run ends with
     * onShakeDetected when it lasted more than 200 ms and less than 800 ms.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float z = event.values[1];
            long now = 0;

            // The very first event sets the reference time to now, so its elapsed time is about 0.
            if (lastSensorMillis == 0) {
                lastSensorMillis = System.currentTimeMillis();
            }

                now = System.currentTimeMillis() - lastSensorMillis;
                boolean currentlyShaking = z > event.sensor.getMaximumRange() * 0.33;
                if (currentlyShaking && !shaking) shakeDurationMillis = 0;

                if (!currentlyShaking && shaking) {
                    if (shakeDurationMillis > 200 && shakeDurationMillis < 800) {



                        onShakeDetected(false,false);
                    }

                    shakeDurationMillis = 0;
                }

                // Example: with samples 100 ms apart, the first sample above the threshold resets
                // the count to 0 and adds 100. Four more such samples raise it to 500. The next
                // sample below the threshold finds 500 inside the window and reports a shake.
                if (currentlyShaking) shakeDurationMillis += now;
                shaking = currentlyShaking;

            lastSensorMillis = System.currentTimeMillis();

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    // =====================================================================================================================

    @Override
    public void onClick(View v) {

        // Only views tagged with the Integer 100 take part in tap counting.
        if ((Integer) v.getTag() == 100) {

            long now = System.currentTimeMillis();
            long millis = now - lastClickMillis;

            lastClickMillis = now;

            // For example, taps 300 ms apart keep counting 2, 3 and so on, while a 600 ms gap
            // starts again at 1.
            if (millis > 500) {
                clickCount = 1; // first click
            } else {

                clickCount++;   // next click
            }
        }
    }

    public void onClickAbout(View view) { Navigator.openAboutFragment(this); }
    public void onClickAddCar(View view) { openAddCar(true);}
    public void onClickCars(View view) {

        DebugLog.logInfo(TAG,"MainActivity onClickCars()");
        // When a newly added car that is already paired is being edited, leaving asks for
        // confirmation first. Each tab passes its own number: 1 for home, 2 for cars and 3 for
        // more.
        if (EditCarFragment.isEditCarFragmentOpen() && EditCarFragment.addCarMenu == true && EditCarFragment.isAddedCarPaired() == true)
        {
            EditCarFragment.showCancelConfirmDialog(2);
            return;
        }

        Common.stopSireneAlarm(this);
        Navigator.openCarsFragment(this);
    }
    public void onClickConnectionType(View view) {

        if (activeCarIndex < 0 || activeCarIndex >= cars.size()) return;
        int connectionType = cars.get(activeCarIndex).progressMax;

        refreshConnectionType();
        Common.saveSettings(this);

    }

    public void onClickDeleteCar(View view) {

        if (cars.size() > 0) {    // delete active car

            // Messages shorter than 40 characters get trailing spaces and a newline. For example,
            // a 30-character text becomes 39 characters long.
            String reason = getResources().getString(R.string.STR_CAR_EDIT_POPUP_DELETE_CAR_TEXT)+" "+getActiveCarName()+"?";
            if (reason.length() < 40) reason = reason + "        \n";    // for wider message
            AlertDialog.Builder  alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.STR_CAR_EDIT_POPUP_DELETE_CAR_TITLE);
            alertDialogBuilder.setMessage(reason);
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);  // system icon for: !
            // The deletion happens only on Yes, through deleteActiveCar. That method returns early
            // when no car is active, even though the list is not empty.
            alertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    deleteActiveCar ();
                }
            });
            alertDialogBuilder.setNegativeButton(android.R.string.no, null);
            deleteCarDialog = alertDialogBuilder.show();   // show dialog
        }
    }
    public void onClickDummy(View view) {}
    public void onClickHelp(View view) { Navigator.openHelpFragment(this);}
    public void onClickHistory(View view) { Common.stopSireneAlarm(this); Navigator.openHistoryFragment(this);}
    public void onClickHome(View view) {

        DebugLog.logInfo(TAG,"MainActivity onClickHome()");
        if (EditCarFragment.isEditCarFragmentOpen() && EditCarFragment.addCarMenu == true && EditCarFragment.isAddedCarPaired() == true)
        {
            EditCarFragment.showCancelConfirmDialog(1);
            return;
        }

        Common.stopSireneAlarm(this);
        Navigator.openHomeFragment(this, false, false);
    }
    public void onClickMore(View view) {

        DebugLog.logInfo(TAG,"MainActivity onClickMore()");
        if (EditCarFragment.isEditCarFragmentOpen() && EditCarFragment.addCarMenu == true && EditCarFragment.isAddedCarPaired() == true)
        {
            EditCarFragment.showCancelConfirmDialog(3);
            return;
        }

        Common.stopSireneAlarm(this);
        Navigator.openMoreFragment(this);

    }
    public void onClickParkometer (View view) { Navigator.openParkingMeter(this, false); }
    // ---------------------------
    public void onClickSettings(View view) { Navigator.openSettingsFragment(this); }

    public  void onClick_JokerManualAuth (View view) {



        // Taps in the first 1500 ms after onCreate are ignored.
        if (startupDelayPassed == false) return;


        Common.stopSoundAlarm();
        Navigator.navigationCounter = 0;


        // The lock and unlock handlers use the same checks in the same order: startup delay,
        // active car, then vehicle readiness. A ready vehicle gets the command, and any other case
        // gets the not-paired or not-in-range message.
        if (hasActiveCar() == false) {

            Toast.makeText(this, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
            return;
        }

        if (HomeFragment.isActiveVehicleReady(this)) {

            HomeFragment.doCommandBleJoker(this);
        }
        else
        {
            showEditNotPairedDialog();
        }
    }

    public  void onClick_Lock (View view) {



        if (startupDelayPassed == false) return;

        Common.stopSoundAlarm();

        Navigator.navigationCounter = 0;

        if (hasActiveCar() == false) {

            Toast.makeText(this, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
            return;
        }

        if (HomeFragment.isActiveVehicleReady(this)) {

            HomeFragment.doCommandBleLock(this);
        }
        else
        {
            showEditNotPairedDialog();
        }
    }

    public  void onClick_Unlock (View view) {



        if (startupDelayPassed == false) return;


        Common.stopSoundAlarm();
        Navigator.navigationCounter = 0;


        if (hasActiveCar() == false) {

            Toast.makeText(this, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
            return;
        }

        if (HomeFragment.isActiveVehicleReady(this)) {

            HomeFragment.doCommandBleUnlock(this);
        }
        else
        {
            showEditNotPairedDialog();
        }
    }


    @Override
    public boolean onLongClick(View v) {

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DebugLog.logInfo(TAG, "MainActivity onActivityResult() resultCode:" + resultCode +  "   requestCode:" + requestCode);

        if (requestCode == 121) {

            DebugLog.logInfo(TAG, "MainActivity onActivityResult() PERMISSION_REQUEST_ENABLE_BT resultCode:" + resultCode);

            // Activity.RESULT_OK is -1, so only a result of OK is handled here. The BLE controller
            // is then restarted and refreshed, but only when the pilot function is active.
            if (resultCode < 0) {
                if (BleController.pilotFunctionFlag == true) {
                    BleController.init(instance);
                    BleController.updateBLEStateForVehicleID(instance,getActiveCarId(),false);
                }
            }
            else {

                // Any other result, such as a cancel, tells the user that Bluetooth is still off.
                if (instance != null) Common.showMessageDialog(instance.getResources().getString(R.string.STR_BT_DISABLED_INFO));
            }
        }

    }


    /**
     * Closing the app takes two back presses, counted in Navigator.navigationCounter. While the
     * app-code overlay is shown, the first press only shows a toast and the second clears the
     * overlay reference and closes. Otherwise the Navigator handles back first. onPause and the
     * command buttons reset the count.
     */
    @Override public void onBackPressed() {

        DebugLog.logInfo(TAG,"MainActivity onBackPressed() ");

        try {
            if (enterAppCodeLayout != null) {

                DebugLog.logInfo(TAG,"MainActivity onBackPressed() enterAppCodeLayout != null");
                if (++Navigator.navigationCounter ==1) {
                    if (instance != null) Toast.makeText(instance, R.string.STR_EXIT_PRESS_AGAIN_TO_EXIT, Toast.LENGTH_SHORT).show();
                    return;
                }
                    HomeFragment.displayState = 1;
                    if (Navigator.navigationCounter > 1) enterAppCodeLayout = null;
                    super.onBackPressed();
                    return;
            }

            // A false result from the Navigator resets the press count and ends the handling here.
            if (instance != null && Navigator.onBackPressed(instance) == false) {

                Navigator.navigationCounter = 0;
                return;
            }

            // With no overlay, the first unhandled press only shows a toast.
            if (++Navigator.navigationCounter ==1) {
                if (instance != null) Toast.makeText(instance, R.string.STR_EXIT_PRESS_AGAIN_TO_EXIT, Toast.LENGTH_SHORT).show();
                return;
            }

            // user has pressed BackPressed 2 times

            Common.stopSound();
            HomeFragment.displayState = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Also reached after a caught exception, so a failure in the logic above still lets the
        // system handle the back press.
        super.onBackPressed();
    }

    @Override
    protected void onStop() {

        DebugLog.logInfo(TAG,"MainActivity onStop() ");
        ErrorLog.log("MainActivity onStop()   ThreadID:"+Thread.currentThread().getId());


        super.onStop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        boolean flag = Common.debugFlag;

        // Returns false so touches continue to the view's own handling.
        return false;
    }

}
