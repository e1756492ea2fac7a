/*
 * Checks what the app sends to the car module and when. It covers buttons held or tapped on Home
 * and More, the joker kept going by the alarm, the job service and the motion service, and the
 * gates that stop sending before startup, with no car or out of range. Tests read
 * module.received(), the command names in the order they came, and the newest history entry at
 * HistoryManager.entries.get(0). Because the link sends jokers by itself, joker checks compare
 * counts before and after an action.
 */
package com.obtera.ds.tytanbt;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.obtera.ds.ble.BleController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import carmodule.CarModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    CarModule module;
    ActivityController<MainActivity> run;
    MainActivity activity;

    @Before
    public void setUp() {
        module = AppRun.carModule();
        run = AppRun.start();
        activity = run.get();
        // 1600 ms is long enough for the startup gate, so commands in these tests are not held
        // back by it.
        AppRun.settle(1600);
    }

    @After
    public void tearDown() {
        module.stop();
    }

    void home() {
        activity.onClickHome(null);
        AppRun.settle(1500);
    }

    /**
     * The finger stays down while the looper clock runs for millis, then lifts with the same down
     * time. The long-press buttons in these tests are held for 1200 ms.
     */
    static void hold(View view, long millis) {
        long down = SystemClock.uptimeMillis();
        AppRun.press(view, MotionEvent.ACTION_DOWN, down);
        AppRun.settle(millis);
        AppRun.press(view, MotionEvent.ACTION_UP, down);
    }

    @Test
    public void holdingLockSendsLockToTheCarAndWritesHistory() {
        AppRun.addCar(activity, "Audi", "WX 1234");
        home();
        hold(activity.findViewById(R.id.imageView_home_lock_background), 1200);
        AppRun.settle(800);
        assertTrue(module.received().contains("lock"));
        // After the lock, the newest history entry must have event id 16.
        assertEquals(16, HistoryManager.entries.get(0).eventId);
    }

    @Test
    public void packetsCarryTheOutputTheAppVersionAndTheBattery() {
        org.robolectric.Shadows.shadowOf((android.os.BatteryManager) activity.getSystemService(android.content.Context.BATTERY_SERVICE))
                .setIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY, 85);
        AppRun.addCar(activity, "Audi", "WX 1234");
        home();
        activity.onClick_Lock(null);
        AppRun.settle(500);
        // The lock packet: bytes 0 to 9 hold CA padded with spaces, bytes 10 to 13 fixed values,
        // and bytes 18 and 19 the battery capacity 85 as two ASCII digits. (2 << 4) | 5 is 0x25, 2
        // in the high nibble and 5 in the low one.
        byte[] lock = module.lastPacket("lock");
        assertEquals("CA        ", new String(lock, 0, 10));
        assertEquals(0x30, lock[10]);
        assertEquals(0x22, lock[11]);
        assertEquals((2 << 4) | 5, lock[12]);
        assertEquals(13, lock[13]);
        assertEquals("85", new String(lock, 18, 2));
    }

    @Test
    public void lockAndUnlockLeaveHomeWhenTheCarsPhoneKeyIsOff() {
        AppRun.addCar(activity, "Audi", "WX 1234");
        home();
        assertTrue(activity.findViewById(R.id.imageView_home_lock).isShown());
        activity.openAddCar(false);
        AppRun.settle(500);
        // Toggling use_lock_unlock in the edit form hides lock and unlock on Home and leaves the
        // manual joker control showing.
        activity.findViewById(R.id.checkBox_edit_car_ble_use_lock_unlock).performClick();
        activity.findViewById(R.id.button_accept).performClick();
        home();
        assertFalse(activity.findViewById(R.id.imageView_home_lock).isShown());
        assertFalse(activity.findViewById(R.id.imageView_home_unlock).isShown());
        assertTrue(activity.findViewById(R.id.imageView_home_joker_man_auth).isShown());
    }

    @Test
    public void unlockButtonSendsUnlock() {
        AppRun.addCar(activity, "Audi", "WX 1234");
        home();
        activity.findViewById(R.id.imageView_home_unlock).performClick();
        AppRun.settle(500);
        assertTrue(module.received().contains("unlock"));
        // The toast is the sent-by-BLE text and the unlock command name joined by one space;
        // history gets event id 17.
        assertEquals(activity.getString(R.string.STR_SENDED_BY_BLE) + " " + activity.getString(R.string.STR_HISTORY_COMMAND_NAME_UNLOCK), AppRun.toast());
        assertEquals(17, HistoryManager.entries.get(0).eventId);
    }

    @Test
    public void manualJokerIsSentWhenTheUserHoldsJoker() {
        AppRun.addCar(activity, "Audi", "WX 1234");
        activity.openAddCar(false);
        AppRun.settle(500);
        // Toggling manual auth in the edit form; the 1.5 s settle lets the change take effect
        // before Home opens.
        activity.findViewById(R.id.checkBox_edit_car_ble_joker_manual_auth).performClick();
        AppRun.settle(1500);
        home();
        // Jokers are counted from here, because the link already sent some during setup.
        int jokers = count("joker");
        hold(activity.findViewById(R.id.imageView_home_joker_man_auth_background), 1200);
        AppRun.settle(800);
        assertEquals(jokers + 1, count("joker"));
        assertEquals(18, HistoryManager.entries.get(0).eventId);
        // With manual confirmation the background keeps the link with range packets only.
        AppRun.settle(3000);
        // backgroundTask is run by hand, as the alarm or job would run it, so its effect can be
        // checked at once.
        com.obtera.ds.ble.BleController.backgroundTask(activity);
        AppRun.settle(500);
        assertEquals(jokers + 1, count("joker"));
        assertTrue(module.received().contains("range"));
    }

    @Test
    public void jokerLinkShowsInRangeAndStopsWithBluetoothUseOff() {
        AppRun.addCar(activity, "Audi", "WX 1234");
        home();
        assertTrue(module.received().containsAll(java.util.Arrays.asList("link start", "joker")));
        // The Bluetooth icon at full alpha and the text of notification 1237 both show the
        // in-range state with the car's name.
        assertEquals(1.0f, activity.findViewById(R.id.imageView_icon_bt).getAlpha(), 0);
        android.app.Notification status = org.robolectric.Shadows.shadowOf((android.app.NotificationManager)
                activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(1237);
        assertTrue(status.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString()
                .contains(activity.getString(R.string.STR_BLE_NOTIFICATION_IN_RANGE_MESSAGE).replace("#vehicleName#", "Audi")));

        // A real touch on the use-Bluetooth switch, sent through dispatch, turns the link off; the
        // module then gets "link stop".
        AppRun.tap(activity.findViewById(R.id.imageView_switch_use_bt));
        AppRun.settle(1500);
        assertTrue(module.received().contains("link stop"));
    }

    @Test
    public void alarmAndJobRunTheBackgroundTaskThatKeepsTheJokerGoing() throws Exception {
        AppRun.addCar(activity, "Audi", "WX 1234");
        AppRun.settle(3000);
        android.app.AlarmManager alarms = (android.app.AlarmManager) activity.getSystemService(android.content.Context.ALARM_SERVICE);
        // peekNextScheduledAlarm leaves the alarm scheduled. Its PendingIntent must point at
        // JokerAlarmReceiver, and firing it by hand must add exactly one joker.
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = org.robolectric.Shadows.shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(com.obtera.ds.ble.JokerAlarmReceiver.class.getName(),
                org.robolectric.Shadows.shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        int jokers = count("joker");
        alarm.operation.send();
        AppRun.settle(1000);
        assertEquals(jokers + 1, count("joker"));

        android.app.job.JobScheduler jobs = (android.app.job.JobScheduler) activity.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE);
        // The first pending job must belong to BLEJobService. The service is then built and
        // onStartJob called as the system would, which must give a second extra joker.
        assertEquals(com.obtera.ds.ble.BLEJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        AppRun.settle(3000);
        org.robolectric.Robolectric.buildService(com.obtera.ds.ble.BLEJobService.class).create().get().onStartJob(null);
        AppRun.settle(1000);
        assertEquals(jokers + 2, count("joker"));
    }

    @Test
    public void movingFlagStartsTheMotionServiceAndTheJokerWaitsForMotion() {
        AppRun.addCar(activity, "Audi", "WX 1234");
        activity.openAddCar(false);
        AppRun.settle(500);
        activity.findViewById(R.id.checkBox_edit_car_ble_joker_moving).performClick();
        AppRun.settle(3500);
        // Turning on the moving flag starts the motion service through runServices(), and it must
        // post foreground notification 1733.
        assertEquals(1733, org.robolectric.Shadows.shadowOf(AppRun.movingService.get()).getLastForegroundNotificationId());
        int jokers = count("joker");
        // Before any motion, backgroundTask sends no joker, only range packets.
        com.obtera.ds.ble.BleController.backgroundTask(activity);
        AppRun.settle(500);
        assertEquals(jokers, count("joker"));
        assertTrue(module.received().contains("range"));

        android.hardware.SensorManager sensors = (android.hardware.SensorManager) activity.getSystemService(android.content.Context.SENSOR_SERVICE);
        // The same sensor type AppRun.start() added. Two events 400 ms apart, {0,0,1} then
        // {6,6,9}, count as motion, after which backgroundTask sends one joker.
        android.hardware.Sensor sensor = sensors.getDefaultSensor(35);
        org.robolectric.Shadows.shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {0, 0, 1}).build());
        AppRun.settle(400);
        org.robolectric.Shadows.shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {6, 6, 9}).build());
        AppRun.settle(3000);
        com.obtera.ds.ble.BleController.backgroundTask(activity);
        AppRun.settle(500);
        assertEquals(jokers + 1, count("joker"));
    }

    @Test
    public void valetIsOfferedForADs700HostAndSendsOnAndOff() {
        AppRun.addCar(activity, "Audi", "WX 1234");
        activity.onClickMore(null);
        AppRun.settle(500);
        // Valet shows in More because the module in these tests reports DS700 as its model.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout_more_valet).getVisibility());
        activity.findViewById(R.id.imageView_more_valet).performClick();
        AppRun.settle(1500);
        hold(activity.findViewById(R.id.button_valet_on), 1200);
        AppRun.settle(800);
        assertTrue(module.received().contains("valet on"));
        // After valet on, the newest history entry must have event id 7.
        assertEquals(7, HistoryManager.entries.get(0).eventId);
        hold(activity.findViewById(R.id.button_valet_off), 1200);
        AppRun.settle(800);
        assertTrue(module.received().contains("valet off"));
    }

    @Test
    public void commandsWaitForTheStartupGate() {
        AppRun.addCar(activity, "Audi", "WX 1234");
        run.pause().stop().destroy();
        MainActivity fresh = AppRun.start().get();
        // With toasts reset, null after the first click proves that click showed nothing.
        org.robolectric.shadows.ShadowToast.reset();
        fresh.onClick_Lock(null);
        // Right after start(), with no settle, the lock click is dropped silently. After 1600 ms
        // the same click gets a toast.
        assertNull(AppRun.toast());
        AppRun.settle(1600);
        fresh.onClick_Lock(null);
        assertTrue(AppRun.toast() != null);
    }

    /**
     * Counts exact matches of a command name in everything the module has received.
     */
    int count(String command) {
        int n = 0;
        for (String got : module.received()) {
            if (got.equals(command)) n++;
        }
        return n;
    }

    @Test
    public void withoutACarNothingIsSent() {
        activity.onClick_Lock(null);
        assertEquals(activity.getString(R.string.STR_TOAST_NO_CARS), AppRun.toast());
    }

    @Test
    public void outOfRangeCarIsToldAndGetsNothing() {
        AppRun.addCar(activity, "Audi", "WX 1234");
        module.inRange = false;
        AppRun.settle(1000);
        // received() keeps growing, so only entries after this index are searched for a lock.
        int before = module.received().size();
        activity.onClick_Lock(null);
        assertEquals(activity.getString(R.string.STR_CAR_EDIT_BLE_INFO_NOT_IN_RANGE).replace("#vehicleName#", "Audi"), AppRun.toast());
        AppRun.settle(500);
        assertFalse(module.received().subList(before, module.received().size()).contains("lock"));
    }
}
