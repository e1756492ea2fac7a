/*
 * Drives the app-code lock through its screens under Robolectric. Helpers preset protection in
 * preferences, type digits on the keypad, find the lock overlay among the content view's children
 * and open the code definition from Settings. The tests cover defining and changing the code,
 * wrong and right entries, recreation, the return from the Bluetooth prompt, a parking-alarm
 * launch, three failures, a connected car link and fingerprint unlock. They assert on Common's
 * static fields, dialogs, toasts and the overlay.
 */
package com.obtera.ds.tytanbt;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;

import carmodule.CarModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppCodeTest {

    /**
     * Index i holds the key for digit i, so a key can be looked up by the digit's value.
     */
    static final int[] KEYS = {R.id.imageView_num0, R.id.imageView_num1, R.id.imageView_num2, R.id.imageView_num3, R.id.imageView_num4,
            R.id.imageView_num5, R.id.imageView_num6, R.id.imageView_num7, R.id.imageView_num8, R.id.imageView_num9};

    static void type(android.view.View screen, String code) {
        for (char digit : code.toCharArray()) {
            // digit - '0' turns a character into its index, so '7' gives 7; code must hold digits
            // only, because any other character indexes outside KEYS.
            AppRun.tap(screen.findViewById(KEYS[digit - '0']));
        }
        // OK ends each entry, and 100 ms of settling follows before the next one.
        AppRun.tap(screen.findViewById(R.id.imageView_num_ok));
        AppRun.settle(100);
    }

    /** Protection on with this code, as a user left it on the last run. */
    static void protect(String code) {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the app started next reads protection as on, with this
        // code.
        app.getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE).edit()
                .putBoolean("key_isAppCodeProtected", true).putString("key_app_code", code).putBoolean("key_first_run_flag", true).commit();
    }

    static EnterAppCodeLayout overlay(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Only direct children of the content view are searched; null means the lock is not shown.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof EnterAppCodeLayout) return (EnterAppCodeLayout) content.getChildAt(i);
        }
        return null;
    }

    /** Settings, protection ticked while the code is the default, Yes: the code definition screen. */
    static MainActivity openCodeDefinition() {
        MainActivity activity = AppRun.start().get();
        AppRun.settle(300);
        activity.onClickSettings(null);
        AppRun.settle(300);
        activity.findViewById(R.id.checkBox_use_code).performClick();
        AppRun.dialog(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(300);
        return activity;
    }

    @Test
    public void settingTheCodeTakesTheNewCodeTwice() {
        MainActivity activity = openCodeDefinition();
        android.view.View screen = activity.findViewById(R.id.fragment_container);
        // The three-digit entry must not count: the two codes that follow are compared with each
        // other and found different.
        type(screen, "123");
        type(screen, "1234");
        type(screen, "5678");
        assertEquals(activity.getString(R.string.STR_ENTER_CODE_ERROR_INFO_DIFFERENT_CODES), message());
        AppRun.dialog(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the error, entering the same code twice defines it and turns protection on, and a
        // toast ending in the code confirms it.
        type(screen, "1234");
        type(screen, "1234");
        assertEquals("1234", Common.appCode);
        assertTrue(Common.appCodeProtected);
        assertEquals(activity.getString(R.string.STR_SETTINGS_DEFINE_APP_CODE_SUCCESS) + " 1234", AppRun.toast());

        activity.findViewById(R.id.button_settings_change_code).performClick();
        AppRun.dialog(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(300);
        // Changing the code asks for the old code, then for the new one twice; the wrong old code
        // 9999 is reported only after that, and the code stays 1234.
        type(screen, "9999");
        type(screen, "4321");
        type(screen, "4321");
        assertEquals(activity.getString(R.string.STR_ENTER_CODE_ERROR_OLD_CODE_INCORRECT), message());
        assertEquals("1234", Common.appCode);
    }

    @Test
    public void leavingTheDefinitionWithTheDefaultCodeSwitchesProtectionOff() {
        MainActivity activity = openCodeDefinition();
        assertTrue(Common.appCodeProtected);
        // Backing out while the code is still the default switches protection off and returns to
        // SettingsFragment.
        activity.onBackPressed();
        AppRun.settle(300);
        assertFalse(Common.appCodeProtected);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName()));
    }

    static String message() {
        return String.valueOf(org.robolectric.Shadows.shadowOf(AppRun.dialog(0)).getMessage());
    }

    @Test
    public void protectedAppAsksForTheCodeAndOpensOnTheRightOne() {
        protect("2468");
        ActivityController<MainActivity> run = AppRun.start();
        AppRun.settle(300);
        // Turning the phone makes a new activity, which asks for the code again.
        MainActivity activity = run.recreate().get();
        AppRun.settle(300);
        EnterAppCodeLayout lock = overlay(activity);
        assertNotNull(lock);
        // A wrong code gives a toast and leaves the overlay in place; the right code removes it
        // and clears isAppCodeShown.
        type(lock, "1111");
        assertEquals(activity.getString(R.string.STR_INCORRECT_CODE), AppRun.toast());
        assertNotNull(overlay(activity));
        type(lock, "2468");
        AppRun.settle(800);
        assertNull(overlay(activity));
        assertFalse(MainActivity.isAppCodeShown());
    }

    @Test
    public void returnFromTheBluetoothDialogDoesNotAskAgain() {
        protect("2468");
        ActivityController<MainActivity> run = AppRun.start();
        AppRun.settle(300);
        type(overlay(run.get()), "2468");
        AppRun.settle(800);
        // After the Bluetooth check, the first pause and resume must not bring the lock back, but
        // the second must, so the exemption covers a single return.
        com.obtera.ds.ble.BleController.checkBTAdapterOn(run.get());
        run.pause().resume();
        assertNull(overlay(run.get()));
        run.pause().resume();
        assertNotNull(overlay(run.get()));
    }

    @Test
    public void parkingAlarmLaunchOpensTheParkingMeterBehindTheCode() {
        protect("2468");
        android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(ParkingMeterFragment.launchFromAlarmExtra, true);
        // The static layout reference can survive from an earlier test, so it is cleared before
        // this launch.
        MainActivity.enterAppCodeLayout = null;
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppRun.settle(300);
        assertNotNull(overlay(activity));
        // After a launch with the alarm extra, both the lock overlay and the parking meter behind
        // it must exist.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(ParkingMeterFragment.class.getName()));
    }

    @Test
    public void thirdWrongCodeClosesTheApp() {
        protect("2468");
        MainActivity activity = AppRun.start().get();
        AppRun.settle(300);
        EnterAppCodeLayout lock = overlay(activity);
        type(lock, "1111");
        type(lock, "2222");
        // Two wrong codes raise no dialog; the third one does, and confirming that dialog finishes
        // the activity.
        assertNull(AppRun.dialog(0));
        type(lock, "3333");
        AppRun.dialog(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(300);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectedLinkSkipsTheCode() {
        CarModule module = AppRun.carModule();
        ActivityController<MainActivity> run = AppRun.start();
        AppRun.settle(300);
        // The car is added while the module is in range, and only then is protection turned on and
        // saved.
        AppRun.addCar(run.get(), "Audi", "WX 1234");
        AppRun.settle(1500);
        Common.appCodeProtected = true;
        Common.saveSettings(run.get());
        // The same activity is stopped and restarted; with the link connected, no overlay may
        // appear.
        run.pause().stop();
        run.restart().resume();
        assertNull(overlay(run.get()));
        module.stop();
    }

    @Test
    public void fingerprintOpensTheAppWhereTheDeviceHasOne() {
        protect("2468");
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE).edit().putBoolean("key_use_biometric", true).commit();
        FingerprintManager fingerprints = (FingerprintManager) app.getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager shadow = Shadow.extract(fingerprints);
        // With hardware present and a fingerprint enrolled, the app shows a prompt, and a
        // successful authentication removes the overlay.
        shadow.setIsHardwareDetected(true);
        shadow.setHasEnrolledFingerprints(true);
        MainActivity activity = AppRun.start().get();
        AppRun.settle(300);
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        AppRun.settle(800);
        assertNull(overlay(activity));
    }

    @Test
    public void withoutAFingerprintTheCodeStays() {
        protect("2468");
        // The biometric setting alone is not enough: with no fingerprint hardware reported, no
        // prompt appears and the code overlay stays.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE).edit().putBoolean("key_use_biometric", true).commit();
        MainActivity activity = AppRun.start().get();
        AppRun.settle(300);
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertNotNull(overlay(activity));
    }
}
