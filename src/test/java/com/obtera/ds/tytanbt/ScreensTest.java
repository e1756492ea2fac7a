/*
 * Robolectric tests that drive MainActivity through its screens as a user would, either by calling
 * its onClick handlers or by clicking views, then call AppRun.settle before reading views, alarms,
 * notifications or the app's state. setUp gives each test a fresh activity through AppRun.start. A
 * test that needs a second start destroys the first activity through the stored controller before
 * starting another. Several checks read static fields directly, such as
 * ParkingMeterFragment.parkingActive, HomeFragment.parkometerEnabled, HistoryManager.entries and
 * the Common settings, so they see state that outlives a single screen.
 */
package com.obtera.ds.tytanbt;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtera.ds.custom.TimePickerHoursMins;
import com.obtera.ds.jokercontrol.JokerControlActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import app.screens.AboutFragment;
import app.screens.HelpFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Kept so that a test can pause, stop and destroy this activity before it starts another one.
     */
    ActivityController<MainActivity> run;
    MainActivity activity;

    @Before
    public void setUp() {
        run = AppRun.start();
        activity = run.get();
        AppRun.settle(500);
    }

    /**
     * The parking reminder and the parking end are both read under id 10220. Each call therefore
     * gives whichever of the two was posted last at that id, which is why the text is read again
     * after each alarm.
     */
    Notification notification() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10220);
    }

    @Test
    public void parkingMeterCountsDownRemindsTwoMinutesBeforeAndEnds() throws Exception {
        activity.onClickMore(null);
        AppRun.settle(300);
        activity.findViewById(R.id.imageView_more_parkometer).performClick();
        AppRun.settle(300);
        TimePickerHoursMins picker = activity.findViewById(R.id.parkingmeter_timePicker_hours_mins);
        picker.setMinute(1);
        activity.findViewById(R.id.button_park_set).performClick();
        // A single minute is not accepted. The first press of Set raises the picker to 3 and does
        // not start parking; only the second press starts it.
        assertEquals(3, picker.getMinute());
        assertFalse(ParkingMeterFragment.parkingActive);
        activity.findViewById(R.id.button_park_set).performClick();
        AppRun.settle(1200);
        String left = ((TextView) activity.findViewById(R.id.textView_parkmeter_left_time)).getText().toString();
        // The countdown starts from 3:00. After settling it shows 00:02:5x, or still 00:03:00 if
        // the clock has not yet moved a whole second.
        assertTrue(left, left.startsWith("00:02:5") || left.equals("00:03:00"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm reminder = alarms.peekNextScheduledAlarm();
        // This is the time left until the first alarm, in whole seconds, rounded up by the +999. A
        // trigger 59400 ms ahead gives (59400 + 999) / 1000 = 60. With 3 minutes parked and a
        // reminder 2 minutes before the end, this is about 60 s; the delta of 2 allows for time
        // spent settling.
        assertEquals(60, (reminder.triggerAtTime - android.os.SystemClock.elapsedRealtime() + 999) / 1000, 2);
        // The test fires the reminder itself by sending the alarm's PendingIntent.
        reminder.operation.send();
        AppRun.settle(200);
        assertEquals("Parking ends in 2 minutes", notification().extras.getString(Notification.EXTRA_TEXT));
        // The alarm now at the head of the schedule is the parking end. Sending it posts the end
        // notification and turns off the parking indicator on the home screen.
        alarms.peekNextScheduledAlarm().operation.send();
        AppRun.settle(200);
        assertEquals(activity.getString(R.string.STR_PARKINGMETER_NOTIFICATION_TEXT), notification().extras.getString(Notification.EXTRA_TEXT));
        assertFalse(HomeFragment.parkometerEnabled);

        // commit, unlike apply, writes the flag synchronously, so the flag is stored before the
        // delete intent is handled. Dismissing the end notification is then expected to turn the
        // SMS siren setting off.
        activity.getSharedPreferences("com.obtera.ds.tytan.SMS", Context.MODE_PRIVATE).edit().putBoolean("key_sms_sirene", true).commit();
        notification().deleteIntent.send();
        AppRun.settle(200);
        assertFalse(Common.isSmsSireneEnabled(activity));
    }

    @Test
    public void parkingShowsOnHomeAndStopEndsIt() {
        activity.onClickParkometer(null);
        AppRun.settle(300);
        // Starts parking with the time the picker shows when the screen opens.
        activity.findViewById(R.id.button_park_set).performClick();
        activity.onClickHome(null);
        AppRun.settle(1500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView_home_parkometer).getVisibility());
        activity.onClickParkometer(null);
        AppRun.settle(300);
        activity.findViewById(R.id.button_park_stop).performClick();
        // Stop resets the shown time to zero and leaves no alarm scheduled, so neither the
        // reminder nor the end can fire later.
        assertEquals("00:00:00", ((TextView) activity.findViewById(R.id.textView_parkmeter_left_time)).getText().toString());
        assertTrue(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void launchFromTheParkingAlarmOpensTheParkingMeter() {
        // The activity from setUp is destroyed first, so the only live activity is the one started
        // from the alarm intent.
        run.pause().stop().destroy();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(ParkingMeterFragment.launchFromAlarmExtra, true);
        // setup() takes the new activity through create, start and resume with the alarm extra
        // already in its intent.
        MainActivity launched = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppRun.settle(300);
        // Fragments are looked up by a tag equal to their class name, here and in the tests below.
        assertNotNull(launched.getSupportFragmentManager().findFragmentByTag(ParkingMeterFragment.class.getName()));
    }

    @Test
    public void historyListsTheEntriesWithTheirCarDateAndTime() {
        // Two entries with different codes and cars are added. Row 0 shows Fiat, the one added
        // last, so the list puts the newest entry first.
        HistoryManager.instance.addEntry(activity, 16, -1, "Audi");
        HistoryManager.instance.addEntry(activity, 17, -1, "Fiat");
        activity.onClickHistory(null);
        AppRun.settle(500);
        ListView list = activity.findViewById(R.id.listView_history);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.textView_history_event)).getText().toString().contains(activity.getString(R.string.STR_HISTORY_COMMAND_NAME_UNLOCK)));
        assertEquals("Fiat", ((TextView) row.findViewById(R.id.textView_car_name)).getText().toString());
        // The time cell joins the entry's date and its time with three spaces.
        assertEquals(HistoryManager.entries.get(0).date + "   " + HistoryManager.entries.get(0).time,
                ((TextView) row.findViewById(R.id.textView_park_time)).getText().toString());
    }

    @Test
    public void historyKeepsTheNewestFiftyEntries() {
        for (int i = 0; i < 55; i++) {
            HistoryManager.instance.addEntry(activity, 16, -1, "car " + i);
        }
        // A new HistoryManager is built on the same activity before the checks, so they see the
        // list as it stands after that rebuild.
        new HistoryManager(activity);
        // Of the 55 entries, car 0 to car 54, the newest 50 stay, newest first. Index 0 is car 54
        // and index 49 is car 5, so car 0 to car 4 were dropped.
        assertEquals(50, HistoryManager.entries.size());
        assertEquals("car 54", HistoryManager.entries.get(0).carName);
        assertEquals("car 5", HistoryManager.entries.get(49).carName);
    }

    @Test
    public void settingsAreSavedAndTakeEffect() {
        activity.onClickSettings(null);
        AppRun.settle(300);
        // The sensitivity is set on the static field before any click. The last check expects 120
        // still to be there after Common.loadSettings.
        com.obtera.ds.ble.BLEJokerMovingService.sensitivity = 120;
        activity.findViewById(R.id.checkBox_use_vibrations).performClick();
        activity.findViewById(R.id.checkBox_settings_notch_fix).performClick();
        // The value is read after the click rather than fixed in the test, so the test holds
        // whichever way the click toggled vibrations. loadSettings must then bring back that same
        // value.
        boolean vibrations = Common.useVibrations;
        // The notch spacer's visibility follows Common.notchFix at once. The reload below expects
        // notchFix to be on.
        assertEquals(Common.notchFix ? View.VISIBLE : View.GONE, activity.findViewById(R.id.frameLayout_top_notch_fix).getVisibility());
        assertFalse(activity.findViewById(R.id.checkBox_settings_use_biometric).isEnabled());
        Common.loadSettings(activity);
        assertEquals(vibrations, Common.useVibrations);
        assertTrue(Common.notchFix);
        assertEquals(120, com.obtera.ds.ble.BLEJokerMovingService.sensitivity);
    }

    @Test
    public void languageButtonSetsTheLocaleForThisAndTheNextStart() {
        activity.onClickSettings(null);
        AppRun.settle(300);
        activity.findViewById(R.id.button_language).performClick();
        AppRun.settle(300);
        LinearLayout buttons = activity.findViewById(R.id.linearLayout_buttons);
        // The language dialog holds eight buttons. The second sets the "pl" locale, as the next
        // check shows.
        assertEquals(8, buttons.getChildCount());
        AppRun.tap(buttons.getChildAt(1));
        AppRun.settle(500);
        assertEquals("pl", Common.appLocale);
        run.pause().stop().destroy();
        // Resetting the in-memory locale to English means the next start can only get "pl" from
        // what was stored.
        Common.appLocale = "en";
        MainActivity next = AppRun.start().get();
        assertEquals("pl", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Terms of use", next.getString(R.string.STR_TERMS_OF_USE_TITLE));
    }

    @Test
    public void helpAndAboutLoadTheirPagesAndAboutShowsTheTerms() {
        activity.onClickMore(null);
        AppRun.settle(300);
        activity.findViewById(R.id.imageView_more_help).performClick();
        AppRun.settle(300);
        // Help opens the English help page from the app's assets.
        assertEquals("file:///android_asset/help-en/help.html", shadowOf((WebView) activity.findViewById(R.id.webView_help)).getLastLoadedUrl());
        activity.findViewById(R.id.button_help_about).performClick();
        AppRun.settle(300);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(AboutFragment.class.getName()));
        // The About page is loaded as data rather than from a URL. The data comes back Base64
        // encoded and is decoded with flags 0, the default, before the version text is searched.
        String page = new String(android.util.Base64.decode(shadowOf((WebView) activity.findViewById(R.id.webView_about)).getLastLoadData().data, 0));
        assertTrue(page.contains("Version 2.5.13"));
        activity.findViewById(R.id.button_about_terms_of_use).performClick();
        assertNotNull(AppRun.dialog(R.string.STR_TERMS_OF_USE_TITLE));
        activity.onBackPressed();
        AppRun.settle(300);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(HelpFragment.class.getName()));
    }

    @Test
    public void moreReachesSettingsAndJokerControl() {
        activity.onClickMore(null);
        AppRun.settle(300);
        AppRun.tap(activity.findViewById(R.id.imageView_more_settings));
        AppRun.settle(300);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName()));
        activity.onClickMore(null);
        AppRun.settle(300);
        // The valet row is hidden on the More screen.
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayout_more_valet).getVisibility());
        AppRun.tap(activity.findViewById(R.id.imageView_more_jc));
        // Robolectric records the started intent rather than launching Joker Control, so the test
        // compares the class name of that intent's target.
        assertEquals(JokerControlActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
