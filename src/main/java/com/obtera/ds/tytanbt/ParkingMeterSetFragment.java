/*
 * A second screen for starting parking, using the platform TimePicker in 24-hour mode with a 0 h
 * 15 min default. Its start button writes the same preference entries as ParkingMeterFragment and
 * schedules the same alarm through ParkingMeterFragment.setAlarm, two minutes before the end. It
 * then opens ParkingMeterFragment, which reads the started flag and totals back from preferences.
 * The key strings here must match those in ParkingMeterFragment.
 */
package com.obtera.ds.tytanbt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import app.screens.PackageNames;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ParkingMeterSetFragment extends Fragment
{
    TimePicker timePicker;
    Button startButton;

    public static String startSecondKey = "key_parkmeter_starttime_sec";
    public static String startMinuteKey = "key_parkmeter_starttime_min";
    public static String startHourKey = "key_parkmeter_starttime_hour";
    public static String startDayKey = "key_parkmeter_starttime_day";
    public static String isStartedKey = "key_parkmeter_is_started";
    public static String showReminderKey = "key_parkmeter_show_reminder";
    public static String timerKey = "key_parkmeter_timer";

    public ParkingMeterSetFragment()
    {
        new ArrayList<String>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragmentView = null;
        try
        {
            fragmentView = inflater.inflate(R.layout.fragment_parkingmeter_set, container, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return fragmentView;
    }

    /**
     * Clears the picker reference together with the view; any exception here is ignored.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        try
        {
            timePicker = null;
            System.gc();
        }
        catch (Exception e)
        {
            // nothing.
        }
    }

    /**
     * Under three minutes, the picker is set to 3 minutes and nothing starts. Otherwise the state
     * is saved before the alarm and navigation, so the parking screen finds the started flag when
     * it opens. For 0 h 20 min, the alarm is due after 1200 − 120 = 1080 s. Navigation goes
     * through MainActivity.instance, not this fragment's activity.
     */
    public void onStartClicked()
    {
        if (timePicker.getCurrentHour() == 0 && timePicker.getCurrentMinute() < 3)
        {
            timePicker.setCurrentMinute(3);
            return;
        }
        saveStartState();
        int timerSeconds = timePicker.getCurrentMinute() * 60 + timePicker.getCurrentHour() * 3600;
        // Alarm fires two minutes before the end.
        ParkingMeterFragment.setAlarm(getContext(), timerSeconds - 120);
        Navigator.openParkingMeter(MainActivity.instance, false);
    }

    /**
     * Each value is committed synchronously in its own editor, so every entry is stored before the
     * parking screen opens. An exception stops the remaining writes and is only printed.
     */
    void saveStartState()
    {
        try
        {
            SharedPreferences preferences = MainActivity.instance.getSharedPreferences(PackageNames.PARK_PACKAGE, Context.MODE_PRIVATE);
            Calendar calendar = Calendar.getInstance();
            Date today = new Date();
            calendar.setTime(today);

            int startSecond = calendar.get(Calendar.SECOND);
            int startMinute = calendar.get(Calendar.MINUTE);
            int startHour = calendar.get(Calendar.HOUR_OF_DAY);
            int startDay = calendar.get(Calendar.DAY_OF_YEAR);

            preferences.edit().putInt(startSecondKey, startSecond).commit();
            preferences.edit().putInt(startMinuteKey, startMinute).commit();
            preferences.edit().putInt(startHourKey, startHour).commit();
            preferences.edit().putInt(startDayKey, startDay).commit();

            preferences.edit().putBoolean(isStartedKey, true).commit();
            preferences.edit().putBoolean(showReminderKey, true).commit();

            int timerSeconds = timePicker.getCurrentMinute() * 60 + timePicker.getCurrentHour() * 3600;
            preferences.edit().putInt(timerKey, timerSeconds).commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        timePicker = (TimePicker) getView().findViewById(R.id.timePicker_park_set);
        startButton = (Button)  getView().findViewById(R.id.button_park_start);

        try
        {
            startButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onStartClicked();
                }
            });

            timePicker.setIs24HourView(true);
            timePicker.setCurrentHour(0);
            timePicker.setCurrentMinute(15);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
