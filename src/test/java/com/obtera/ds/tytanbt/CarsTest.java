package com.obtera.ds.tytanbt;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import carmodule.BleAir;
import carmodule.CarModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CarsTest {

    CarModule module;
    ActivityController<MainActivity> run;

    @Before
    public void setUp() {
        BleAir.powerOn();
        module = new CarModule("00:11:22:33:44:55", "DS-Module", "DS700",
                new byte[] {0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70, (byte) 0x80}, 7, 4).start();
        run = AppRun.start();
        AppRun.settle(1500);
    }

    @After
    public void tearDown() {
        module.stop();
    }

    @Test
    public void addCarPairsItWithTheModule() {
        MainActivity activity = run.get();
        activity.onClickCars(null);
        AppRun.settle(300);
        activity.findViewById(R.id.button_add_car).performClick();
        AppRun.settle(300);
        ((EditText) activity.findViewById(R.id.editText_car_name)).setText("Audi");
        ((EditText) activity.findViewById(R.id.editText_car_registr_number)).setText("WX 1234");
        activity.findViewById(R.id.button_edit_car_ble_pair_unpair).performClick();
        AppRun.settle(4000);
        System.out.println("module got " + module.received() + " paired " + module.isPaired() + " devices " + MainActivity.bleDevices.size());
        activity.findViewById(R.id.button_accept).performClick();
        AppRun.settle(1000);
        AppRun.settle(4000);
        System.out.println("cars " + MainActivity.cars.size()+" got "+module.received()+" name "+MainActivity.bleDevices.get(0).name+" host "+new String(MainActivity.bleDevices.get(0).host)+" inRange "+com.obtera.ds.ble.BleController.deviceInRange+" ds700 "+Common.isActiveVehicleHostDs700(activity)+" id "+MainActivity.cars.get(0).position+"/"+MainActivity.bleDevices.get(0).vehicleId);
        assertEquals(1, MainActivity.cars.size());
        assertTrue(module.isPaired());
    }
}
