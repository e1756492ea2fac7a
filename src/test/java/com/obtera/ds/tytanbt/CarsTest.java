/*
 * Drives the Cars tab end to end. Each test powers a car module, starts the app, and then adds,
 * edits, deletes, reorders or selects cars. It checks MainActivity's static cars, bleDevices and
 * activeCarIndex, what the module received and what the screen shows. Values are checked after
 * Common.loadSettings or a full restart, which shows they were written to storage and not only
 * held in memory. tearDown stops the module so the next test's module runs alone.
 */
package com.obtera.ds.tytanbt;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.obtera.ds.ble.BleController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import carmodule.CarModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CarsTest {

    CarModule module;
    ActivityController<MainActivity> run;
    MainActivity activity;

    @Before
    public void setUp() {
        // The module starts before the app, so it is already running when the activity comes up.
        module = AppRun.carModule();
        run = AppRun.start();
        activity = run.get();
        AppRun.settle(500);
    }

    @After
    public void tearDown() {
        module.stop();
    }

    @Test
    public void addedCarIsPairedActiveAndSurvivesARestart() {
        AppRun.addCar(activity, "Skoda Octavia", "KR 77AB");
        assertTrue(module.isPaired());
        assertEquals(1, MainActivity.cars.size());
        assertEquals(0, MainActivity.activeCarIndex);
        // Pairing stores the car's position as the module entry's vehicleId, which ties each
        // bleDevices entry to its car.
        assertEquals(MainActivity.cars.get(0).position, MainActivity.bleDevices.get(0).vehicleId);
        AppRun.settle(1000);
        assertTrue(((TextView) activity.findViewById(R.id.textView_cars_active_car)).getText().toString().contains("Skoda Octavia"));
        assertEquals("KR 77AB", ((TextView) activity.findViewById(R.id.textView_carslistitem_registration_nr)).getText().toString());
        // The module must have received "link start", so the link came up after the car was added.
        assertTrue(module.received().contains("link start"));

        // A full teardown and empty in-memory lists mean the counts after the new start() can only
        // come from what the app saved.
        run.pause().stop().destroy();
        MainActivity.cars.clear();
        MainActivity.bleDevices.clear();
        activity = AppRun.start().get();
        assertEquals(1, MainActivity.cars.size());
        assertEquals("Skoda Octavia", MainActivity.cars.get(0).name);
        assertEquals("DS-Module", MainActivity.bleDevices.get(0).name);
    }

    @Test
    public void acceptNeedsANameAndAPairing() {
        activity.onClickCars(null);
        AppRun.settle(300);
        activity.findViewById(R.id.button_add_car).performClick();
        AppRun.settle(300);
        // Accept with nothing filled in trips the field check first. Once a name is set, the
        // pairing check is next, and no car is added either time.
        activity.findViewById(R.id.button_accept).performClick();
        assertEquals(activity.getString(R.string.STR_CAR_EDIT_PLEASE_FILL_ALL_FIELDS), AppRun.toast());
        ((EditText) activity.findViewById(R.id.editText_car_name)).setText("Audi");
        activity.findViewById(R.id.button_accept).performClick();
        assertEquals(activity.getString(R.string.STR_CAR_EDIT_PLEASE_PAIR_PHONE_WITH_VEHICLE), AppRun.toast());
        assertEquals(0, MainActivity.cars.size());
    }

    @Test
    public void moduleWithoutFreeSlotRefusesThePairing() {
        module.stop();
        // The only module running now is built with arguments that the app must refuse at pairing
        // time.
        module = new CarModule("00:11:22:33:44:66", "DS-Full", "DS700", new byte[8], 1, 0).start();
        activity.onClickCars(null);
        AppRun.settle(300);
        activity.findViewById(R.id.button_add_car).performClick();
        AppRun.settle(300);
        ((EditText) activity.findViewById(R.id.editText_car_name)).setText("Audi");
        activity.findViewById(R.id.button_edit_car_ble_pair_unpair).performClick();
        // 3 s of looper time lets the pairing attempt end. The alert text is the list-full string
        // with #vehicleName# replaced by the typed name.
        AppRun.settle(3000);
        assertFalse(module.isPaired());
        assertEquals(0, MainActivity.bleDevices.size());
        // When no alert showed, the expected text is compared with null, so the failure report
        // names the missing message.
        assertEquals(activity.getString(R.string.STR_BLE_VEHICLE_EDIT_PAIR_ERROR_LIST_FULL).replace("#vehicleName#", "Audi"),
                org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() == null ? null
                        : org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void editSavesTheFieldsAndFunctions() {
        AppRun.addCar(activity, "Audi", "WX 1234");
        // The label is set on the model, not through the form, so Accept must keep a value it did
        // not take from the typed fields.
        MainActivity.cars.get(0).label = "4321";
        activity.openAddCar(false);
        AppRun.settle(500);
        ((EditText) activity.findViewById(R.id.editText_car_name)).setText("Audi A4");
        ((EditText) activity.findViewById(R.id.editText_car_registr_number)).setText("WX 9999");
        CheckBox moving = activity.findViewById(R.id.checkBox_edit_car_ble_joker_moving);
        // performClick, not setChecked, so the checkbox's listener runs. The assertion compares
        // with the final state, whatever the box started as.
        moving.performClick();
        activity.findViewById(R.id.button_accept).performClick();
        AppRun.settle(500);
        assertEquals(activity.getString(R.string.STR_CAR_SAVED), AppRun.toast());
        Common.loadSettings(activity);
        assertEquals("Audi A4", MainActivity.cars.get(0).name);
        // The typed plate is stored in the car's text field.
        assertEquals("WX 9999", MainActivity.cars.get(0).text);
        assertEquals("4321", MainActivity.cars.get(0).label);
        assertEquals(moving.isChecked(), MainActivity.bleDevices.get(0).isJokerMoving);
    }

    @Test
    public void deleteAsksThenRemovesTheCarAndUnpairsItsModule() {
        AppRun.addCar(activity, "Audi", "WX 1234");
        activity.openAddCar(false);
        AppRun.settle(500);
        activity.findViewById(R.id.button_edit_car_delete_vehicle).performClick();
        // If the confirmation dialog is not showing, dialog() returns null and this line fails
        // with a NullPointerException.
        AppRun.dialog(R.string.STR_CAR_EDIT_POPUP_DELETE_CAR_TITLE).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(500);
        assertEquals(0, MainActivity.cars.size());
        // -1 means no active car once the list is empty.
        assertEquals(-1, MainActivity.activeCarIndex);
        // The address must be gone from the system's bonded devices, and the module must have
        // received "unpaired".
        assertFalse(BleController.isPairedInSystem("00:11:22:33:44:55"));
        assertTrue(module.received().contains("unpaired"));
    }

    @Test
    public void carWhoseModuleIsNoLongerBondedGoesOnResume() {
        AppRun.addCar(activity, "Audi", "WX 1234");
        CarModule second = new CarModule("00:11:22:33:44:77", "DS-Two", "DS600", new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 9, 4).start();
        // The first module goes out of range before the second car is added, so Fiat's pairing
        // goes to the second module.
        module.inRange = false;
        AppRun.addCar(activity, "Fiat", "KR 555");
        // The first module's device loses its bond. After the next pause and resume the app drops
        // the car tied to it, keeps only Fiat and makes Fiat active.
        org.robolectric.Shadows.shadowOf(module.device).setBondState(android.bluetooth.BluetoothDevice.BOND_NONE);
        AppRun.settle(300);
        run.pause().resume();
        assertEquals(1, MainActivity.cars.size());
        assertEquals(1, MainActivity.bleDevices.size());
        assertEquals("Fiat", MainActivity.getActiveCarName());
        second.stop();
    }

    @Test
    public void tapChoosesTheActiveCarAndDragReordersTheList() throws Exception {
        AppRun.addCar(activity, "Audi", "WX 1234");
        CarModule second = new CarModule("00:11:22:33:44:77", "DS-Two", "DS600", new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 9, 4).start();
        module.inRange = false;
        AppRun.addCar(activity, "Fiat", "KR 555");
        module.inRange = true;
        // The newest car becomes active, at index 1.
        assertEquals(1, MainActivity.activeCarIndex);
        RecyclerView list = activity.findViewById(R.id.recyclerView_cars);
        AppRun.tap(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textView_carslistitem_car_name));
        AppRun.settle(300);
        assertEquals(0, MainActivity.activeCarIndex);

        // The list's second decoration is the ItemTouchHelper. Its callback is read from the
        // private mCallback field, so a drag can be run without touch events.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(1);
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(helper);
        // The list needs a layout pass before findViewHolderForAdapterPosition returns holders.
        layout(list);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        // The drag follows ItemTouchHelper's own order: select row 0, move it onto row 1, release
        // to idle. The new order must be saved by then, because loadSettings follows.
        callback.onSelectedChanged(first, ItemTouchHelper.ACTION_STATE_DRAG);
        callback.onMove(list, first, list.findViewHolderForAdapterPosition(1));
        callback.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        Common.loadSettings(activity);
        assertEquals("Fiat", MainActivity.cars.get(0).name);
        // The active index follows the moved car: Audi, active before the drag, is still active at
        // its new index 1.
        assertEquals("Audi", MainActivity.cars.get(MainActivity.activeCarIndex).name);
        second.stop();
    }

    /**
     * Measures and lays out the list at a fixed 500 by 1000 px with EXACTLY specs, so it has rows
     * and view holders even without a window layout pass.
     */
    static void layout(RecyclerView list) {
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(500, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 500, 1000);
    }

    @Test
    public void bluetoothIconOfTheActiveRowTellsTheLinkState() {
        AppRun.addCar(activity, "Audi", "WX 1234");
        AppRun.settle(1500);
        RecyclerView list = activity.findViewById(R.id.recyclerView_cars);
        layout(list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView_connection_type_bt).performClick();
        // Clicking the active row's Bluetooth icon reports the link as a toast: in range, with the
        // car's name filled in.
        assertEquals(activity.getString(R.string.STR_CAR_EDIT_BLE_INFO_IN_RANGE).replace("#vehicleName#", "Audi"), AppRun.toast());
        assertNotEquals(-1, MainActivity.activeCarIndex);
    }
}
