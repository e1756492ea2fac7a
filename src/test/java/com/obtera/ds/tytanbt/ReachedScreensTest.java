/*
 * Reaches screens that open from other screens and checks that each does its job and that back
 * returns to the screen that opened it. It covers code entry from Settings, the parking meter's
 * set screen, and device configuration from the car edit form. shown() finds a fragment by its
 * class name used as the tag. setUp starts the app without a car module, and the configuration
 * test powers its own.
 */
package com.obtera.ds.tytanbt;

import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.screens.DeviceConfigFragment;
import carmodule.CarModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReachedScreensTest {

    MainActivity activity;

    @Before
    public void setUp() {
        activity = AppRun.start().get();
        AppRun.settle(300);
    }

    boolean shown(Class<?> screen) {
        return activity.getSupportFragmentManager().findFragmentByTag(screen.getName()) != null;
    }

    @Test
    public void codeEntryFromSettingsSavesTheCodeTypedTwice() {
        activity.onClickSettings(null);
        AppRun.settle(300);
        activity.findViewById(R.id.button_settings_use_code).performClick();
        AppRun.settle(300);
        assertTrue(shown(CodeEntryFragment.class));
        EditText code = activity.findViewById(R.id.editText_passcodecode);
        code.setText("7777");
        // Done submits. The first entry only changes the title to the re-enter prompt; a matching
        // second entry saves the code and goes back to Settings.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(activity.getString(R.string.STR_REENTER_APP_CODE), ((TextView) activity.findViewById(R.id.textView_title)).getText().toString());
        code.setText("7777");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppRun.settle(300);
        assertEquals("7777", Common.useCode);
        assertTrue(shown(SettingsFragment.class));

        activity.findViewById(R.id.button_settings_use_code).performClick();
        AppRun.settle(300);
        // Back out of a second code entry returns to Settings without changing it.
        activity.onBackPressed();
        AppRun.settle(300);
        assertTrue(shown(SettingsFragment.class));
    }

    @Test
    public void parkingSetScreenStartsTheMeterAndBackReturnsToIt() {
        activity.onClickParkometer(null);
        AppRun.settle(300);
        activity.findViewById(R.id.button_park_set_time).performClick();
        AppRun.settle(300);
        assertTrue(shown(ParkingMeterSetFragment.class));
        activity.onBackPressed();
        AppRun.settle(300);
        assertTrue(shown(ParkingMeterFragment.class));
        activity.findViewById(R.id.button_park_set_time).performClick();
        AppRun.settle(300);
        activity.findViewById(R.id.button_park_start).performClick();
        AppRun.settle(1000);
        assertTrue(shown(ParkingMeterFragment.class));
        assertTrue(ParkingMeterFragment.isParkingStarted());
        // Only the first four characters are compared, so the running seconds do not matter.
        assertEquals("00:1", ((TextView) activity.findViewById(R.id.textView_parkmeter_left_time)).getText().toString().substring(0, 4));
    }

    /**
     * Fills the current DSPIN and the new one twice, then presses configure. An empty current
     * value is accepted while no DSPIN is stored, as the first two calls show.
     */
    void configure(String actual, String first, String again) {
        ((EditText) activity.findViewById(R.id.editText_actual_dspin)).setText(actual);
        ((EditText) activity.findViewById(R.id.editText_enter_new_dspin)).setText(first);
        ((EditText) activity.findViewById(R.id.editText_reenter_new_dspin)).setText(again);
        activity.findViewById(R.id.button_config_configure_device).performClick();
    }

    @Test
    public void deviceConfigurationKeepsThePhonesAndTakesANewDspinTypedTwice() {
        CarModule module = AppRun.carModule();
        AppRun.addCar(activity, "Audi", "WX 1234");
        activity.openAddCar(false);
        AppRun.settle(300);
        activity.findViewById(R.id.button_edit_car_device_config).performClick();
        AppRun.settle(300);
        assertTrue(shown(DeviceConfigFragment.class));
        assertTrue(((TextView) activity.findViewById(R.id.textView_config_title)).getText().toString().endsWith("Audi"));
        ViewGroup phones = activity.findViewById(R.id.linearLayout_config_items);
        for (String number : new String[] {"600100200", "600300400"}) {
            activity.findViewById(R.id.button_config_add_phone_number).performClick();
            // Each add appends an EditText as the last child. The number is typed into it and
            // confirmed with Done.
            EditText field = (EditText) phones.getChildAt(phones.getChildCount() - 1);
            AppRun.type(field, number);
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        configure("", "1234", "1243");
        // Two different new values are refused with the different-codes toast, and the matching
        // pair is saved.
        assertEquals(activity.getString(R.string.STR_DIFFERENT_CODES), AppRun.toast());
        configure("", "1234", "1234");
        assertEquals(activity.getString(R.string.STR_CAR_EDIT_DEVICE_CONFIGURATION_SAVED), AppRun.toast());

        activity.onBackPressed();
        AppRun.settle(300);
        assertTrue(shown(EditCarFragment.class));
        activity.findViewById(R.id.button_edit_car_device_config).performClick();
        AppRun.settle(300);
        phones = activity.findViewById(R.id.linearLayout_config_items);
        // On reopening, both stored numbers come back in the order they were added.
        assertEquals(2, phones.getChildCount());
        assertEquals("600300400", ((EditText) phones.getChildAt(1)).getText().toString());
        // The stored PIN is asked for now.
        configure("9999", "4321", "4321");
        assertEquals(activity.getString(R.string.STR_INCORRECT_CODE), AppRun.toast());
        configure("1234", "4321", "4321");
        Common.loadSettings(activity);
        // The new DSPIN is stored in the car's label and is read back after reload.
        assertEquals("4321", MainActivity.cars.get(0).label);
        module.stop();
    }
}
