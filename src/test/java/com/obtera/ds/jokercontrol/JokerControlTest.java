/*
 * Drives the JokerControlActivity screen end to end under Robolectric. open() resets the screen's
 * statics, starts the app, goes through More to the screen and wires the real BluetoothLeService
 * in by hand, while Accessory or carmodule.CarModule plays the peripheral. The tests press
 * buttons, confirm dialogs and assert on views, on static fields and on the commands the
 * peripheral lists in received(). Waits are either fixed settle periods or loops bounded by a
 * count.
 */
package com.obtera.ds.jokercontrol;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obtera.ds.tytanbt.AppRun;
import com.obtera.ds.tytanbt.MainActivity;
import com.obtera.ds.tytanbt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import accessory.Accessory;
import carmodule.BleAir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JokerControlTest {

    /**
     * Built in open() and kept so tests can feed it start commands, query its link and destroy it.
     */
    ServiceController<BluetoothLeService> service;
    /**
     * JUnit makes a new instance for each test, so this stays null unless the test created an
     * accessory.
     */
    Accessory accessory;
    /**
     * run and activity are set by open(); run is still null if open() failed before building the
     * screen.
     */
    ActivityController<JokerControlActivity> run;
    JokerControlActivity activity;

    @After
    public void tearDown() {
        if (accessory != null) accessory.stop();
        // Closing the screen ends its poll timer, as the end of the process would.
        if (run != null && JokerControlActivity.instance == activity) run.pause().stop().destroy();
    }

    /** Opens Joker Control from More as a user does; the system starts and binds its service. */
    void open() {
        // The resets below are needed because statics outlive a test in the shared JVM: each run
        // starts with no command in flight or pending, layout state 1, no cached link, back
        // enabled and the service marked as not started.
        Application app = RuntimeEnvironment.getApplication();
        // A new process starts without these.
        JokerControlActivity.commandInFlight = false;
        JokerControlActivity.commandPending = false;
        JokerControlActivity.currentLayoutState = 1;
        JokerControlActivity.cachedConnected = false;
        JokerControlActivity.backDisabled = false;
        BluetoothLeService.serviceStarted = false;
        BleAir.powerOn();
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = AppRun.start().get();
        main.onClickMore(null);
        AppRun.settle(300);
        // create() runs the service's onCreate; registering its LocalBinder makes any bindService
        // call for that component get this instance.
        service = Robolectric.buildService(BluetoothLeService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.get().new LocalBinder());
        main.findViewById(R.id.imageView_more_jc).performClick();
        // The activity is built from the intent that main actually started, so it gets the same
        // extras, and setup takes it to resumed.
        run = Robolectric.buildActivity(JokerControlActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        activity = run.get();
        // The service is started with the activity's intent only if the next started service is
        // BluetoothLeService, using flags 0 and start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null && started.getComponent().getClassName().equals(BluetoothLeService.class.getName())) {
            service.withIntent(started).startCommand(0, 1);
        }
        // The binder registered above reaches the activity without the service's onBind running,
        // so onBind is called here directly.
        service.get().onBind(new Intent());
    }

    /** Opens the screen with an accessory of this kind in range, and waits until it is connected. */
    void connect(int kind) {
        // Address, name and last identifier byte all come from kind: a kind of 2 gives
        // AA:BB:CC:00:00:02, DS-Acc2 and 0x12.
        accessory = new Accessory(kind, "AA:BB:CC:00:00:0" + kind, "DS-Acc" + kind, new byte[] {1, 2, 3, 4, 5, 6, 7, (byte) (0x10 + kind)}).start();
        open();
        // Settles in steps of 100 ms, at most 60 of them, until the peripheral is connected and
        // has received info (for an S4 sensor) or config (for the other kinds).
        for (int i = 0; i < 60 && !(accessory.isConnected() && accessory.received().contains(kind == Accessory.SENSOR_S4 ? "info" : "config")); i++) {
            AppRun.settle(100);
        }
        AppRun.settle(2500);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String message() {
        // String.valueOf turns a missing message into the text "null" instead of throwing.
        return String.valueOf(shadowOf(AppRun.dialog(0)).getMessage());
    }

    @Test
    public void scanListsTheAccessoryAndDropsItEightSecondsAfterItLeaves() {
        // The accessory is built here but started only after the screen is open, so it shows up
        // while the screen is already scanning.
        accessory = new Accessory(Accessory.JOKER, "AA:BB:CC:00:00:09", "DS-Joker", new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        open();
        JokerControlActivity.instance.cachedConnected = true;
        accessory.start();
        AppRun.settle(1500);
        ListView list = activity.findViewById(R.id.listView_visible_ble_devices);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(text(R.id.textView_vibrocommand_info).startsWith("RSSI: -58"));
        accessory.inRange = false;
        // left marks the moment the accessory leaves range. The entry must still be listed near 5
        // s (checked only while under 7.5 s) and gone after 10 s.
        long left = System.currentTimeMillis();
        while (System.currentTimeMillis() - left < 5000) {
            AppRun.settle(100);
        }
        // The list counts wall-clock time; a machine slowed past the 8 s cannot see the entry still there.
        if (System.currentTimeMillis() - left < 7500) {
            assertEquals(1, list.getAdapter().getCount());
        }
        while (System.currentTimeMillis() - left < 10000) {
            AppRun.settle(100);
        }
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void jokerPanelPairsTurnsOffAndShowsInfo() {
        connect(Accessory.JOKER);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout_jokerBT).getVisibility());
        activity.findViewById(R.id.button_ble_joker_off).performClick();
        AppRun.settle(800);
        // Only the text before the first # is compared, because from there on the string holds a
        // placeholder like #moduleBtName# further down.
        assertTrue(message().startsWith(activity.getString(R.string.STR_JOKER_COMMAND_CONFIRM_JOKER_OFF).split("#")[0]));
        AppRun.dialog(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.button_info).performClick();
        AppRun.settle(1500);
        assertTrue(message(), message().contains("1.4.2"));
        AppRun.dialog(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.button_ble_dfu).performClick();
        AppRun.settle(800);
        assertTrue(accessory.received().contains("dfu"));
        // Pair is pressed last because the screen then finishes and hands back
        // JC_DATA_PAIR_STARTED under the jcdata extra key.
        activity.findViewById(R.id.button_ble_pair).performClick();
        AppRun.settle(800);
        assertTrue(accessory.received().contains("bond"));
        assertTrue(activity.isFinishing());
        assertEquals("JC_DATA_PAIR_STARTED", shadowOf(activity).getResultIntent().getStringExtra("com.obtera.ds.jokercontrol.jcdata"));
    }

    @Test
    public void sirenPanelShowsItsStatusAndSendsItsCommands() {
        connect(Accessory.SIREN);
        // For a siren only the siren's controls are shown; the module and E7 pair buttons stay
        // hidden.
        assertTrue(activity.findViewById(R.id.button_sirenBT_on).isShown());
        assertFalse(activity.findViewById(R.id.button_moduleBT_pair).isShown());
        assertFalse(activity.findViewById(R.id.button_sensorE7_pair).isShown());
        // Waits up to 50 steps of 100 ms for the voltage to read 12.4V before it and the chip
        // temperature are checked.
        for (int i = 0; i < 50 && !text(R.id.textView_sirenBT_power_voltage_value).equals("12.4V"); i++) {
            AppRun.settle(100);
        }
        assertEquals("12.4V", text(R.id.textView_sirenBT_power_voltage_value));
        assertEquals("25.0°C", text(R.id.textView_sirenBT_temper_chip_value));
        activity.findViewById(R.id.button_sirenBT_on).performClick();
        AppRun.settle(1200);
        activity.findViewById(R.id.button_sirenBT_beep).performClick();
        AppRun.settle(1200);
        activity.findViewById(R.id.button_sirenBT_off).performClick();
        AppRun.settle(1200);
        activity.findViewById(R.id.button_sirenBT_beep_volume_inc).performClick();
        AppRun.settle(1200);
        // containsAll ignores order, so it only checks that each command arrived; the volume press
        // is expected to show up as save config, and the volume then reads 3.
        assertTrue(accessory.received().containsAll(java.util.Arrays.asList("siren on", "beep", "siren off", "save config")));
        assertEquals("3", text(R.id.textView_sirenBT_beep_volume));
        ((android.widget.RadioGroup) activity.findViewById(R.id.radioGroup_limit_switch_input_type)).findViewById(3).performClick();
        AppRun.settle(1500);
        // The radio button with view id 3 inside the group is expected to store input type 3 in
        // the static field.
        assertEquals(3, JokerControlActivity.limitSwitchInputType);
        activity.findViewById(R.id.checkBox_sirenBT_antijamming).performClick();
        AppRun.settle(1500);
        assertTrue(JokerControlActivity.antiJammingEnabled);
    }

    @Test
    public void sensorPanelsShowThePairingOfTheSensor() {
        connect(Accessory.SENSOR_E7);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout_sensorE7).getVisibility());
        assertTrue(text(R.id.textView_sensorE7_bt_pair_status).length() > 0);
    }

    @Test
    public void sensorS4PanelShowsItsStatus() {
        connect(Accessory.SENSOR_S4);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout_sensorS4).getVisibility());
        assertTrue(text(R.id.textView_sensorS4_bt_pair_status).length() > 0);
    }

    @Test
    public void disconnectDropsTheLinkAndTheServiceStopsWithTheScreen() {
        connect(Accessory.SIREN);
        assertNotNull(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
        activity.findViewById(R.id.button_disconnect).performClick();
        AppRun.settle(3000);
        assertTrue(accessory.received().contains("disconnect"));
        assertFalse(service.get().isConnectedWithName());
        // Started again by the system while it scans: its scan must still stop with it.
        service.withIntent(new Intent()).startCommand(0, 2);
        // Closing the screen must stop the service, and once the service is destroyed no scan
        // callback may stay registered with the adapter's scanner.
        run.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null);
        service.destroy();
        assertTrue(shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    /** Presses as a user does, again while the module has not got the command yet. */
    static void press(carmodule.CarModule module, String command, Runnable press) {
        // At most 4 presses, 1.5 s apart, so up to 6 s in all; the loop ends as soon as the module
        // lists the command, and a failure message shows what it did get.
        for (int i = 0; i < 4 && !module.received().contains(command); i++) {
            press.run();
            AppRun.settle(1500);
        }
        assertTrue(command + " " + module.received(), module.received().contains(command));
    }

    @Test
    public void modulePanelShowsTheCarModuleAndSendsItsSettings() {
        // A car module plays the peripheral here instead of an accessory, so accessory stays null
        // and the module is stopped at the end.
        carmodule.CarModule module = AppRun.carModule();
        open();
        // Waits up to 80 steps of 100 ms for BlePeripheral.isReady, then 3 s more for the panel to
        // fill in.
        for (int i = 0; i < 80 && !com.obtera.ds.ble.BlePeripheral.isReady(); i++) {
            AppRun.settle(100);
        }
        AppRun.settle(3000);
        assertTrue(activity.findViewById(R.id.button_moduleBT_pair).isShown());
        assertFalse(activity.findViewById(R.id.button_sirenBT_on).isShown());
        assertEquals("12.4V", text(R.id.textView_moduleBT_power_voltage_value));
        ListView paired = activity.findViewById(R.id.listView_modulebt_paired_devices);
        assertEquals(2, paired.getAdapter().getCount());

        press(module, "output test on", () -> activity.findViewById(R.id.relativeLayout_modulebt_oc_output_test).performClick());
        press(module, "mode 1", () -> activity.findViewById(R.id.radioButton_moduleBT_operating_mode_smart).performClick());
        ((TextView) activity.findViewById(R.id.editText_moduleBT_debug_t1_value_set)).setText("450");
        ((TextView) activity.findViewById(R.id.editText_moduleBT_debug_t2_value_set)).setText("800");
        ((TextView) activity.findViewById(R.id.editText_moduleBT_debug_n_value_set)).setText("3");
        // t1, t2 and n are all filled first, but only t1's set button is pressed, and it must send
        // debug set 1 450.
        press(module, "debug set 1 450", () -> activity.findViewById(R.id.button_moduleBT_debug_t1_value_set).performClick());
        // getView with a null convertView builds a fresh row for position 1, and the click on its
        // icon must still reach the handler that sends beep row 1.
        press(module, "beep row 1", () -> paired.getAdapter().getView(1, null, paired).findViewById(R.id.imageView_paired_ble_device_icon).performClick());
        press(module, "polarity 1", () -> activity.findViewById(R.id.radioButton_moduleBT_horn_trigger_noplus).performClick());
        press(module, "panel pair", () -> {
            activity.findViewById(R.id.button_moduleBT_pair).performClick();
            AppRun.dialog(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
        // The last message must be the bond-start text with #moduleBtName# replaced by the
        // module's name, DS-Module.
        assertEquals(activity.getString(R.string.STR_MODULEBT_BOND_START).replace("#moduleBtName#", "DS-Module"), message());
        module.stop();
    }

    @Test
    public void debugMenuOpensAfterTwoTitleTapsAndALongPress() {
        connect(Accessory.JOKER);
        View title = activity.findViewById(R.id.textView_title);
        // Two taps on the title followed by a long press open the debug views, which the test
        // checks through textView_console.
        title.performClick();
        title.performClick();
        title.performLongClick();
        AppRun.settle(300);
        assertNotNull(activity.findViewById(R.id.textView_console));
        activity.findViewById(R.id.button_vibrate_debug_clear_all_counters).performClick();
        AppRun.settle(1000);
        assertTrue(accessory.received().contains("clear counters"));
    }
}
