/*
 * Runs a parking countdown that is recomputed from the clock on each refresh rather than counted
 * down. The start moment is stored in shared preferences as second, minute, hour and day of year,
 * plus a duration in seconds. startParking saves that state, schedules an AlarmManager broadcast
 * to AlarmReceiver two minutes before the end, and starts a 500 ms refresh timer whose task
 * redraws the label on the UI thread. startTotalSeconds, endTotalSeconds and parkingActive are
 * static, so all instances and the static helpers share them. loadStartTime must fill the totals
 * before formatRemainingTime gives a meaningful result. stopParking clears the flags and cancels
 * the alarm.
 */
package com.obtera.ds.tytanbt;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.screens.DebugLog;
import app.screens.PackageNames;

import com.obtera.ds.custom.TimePickerHoursMins;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class ParkingMeterFragment extends Fragment
{
	// Intent.
	public static String launchFromAlarmExtra = "extra_intent_launch_from_alarm_receiver";

	AlertDialog alertDialog = null;
	TextView timeLeftView;
	TimePickerHoursMins timePicker;
	Button setButton, stopButton;

	Timer refreshTimer = null;

	/**
	 * Computed as dayOfYear*86400 + hour*3600 + minute*60 + second by loadStartTime;
	 * endTotalSeconds adds the timer length to it.
	 */
	static int startTotalSeconds;
	static int endTotalSeconds;
	/**
	 * Mirrors the started flag in preferences; formatRemainingTime returns 00:00:00 whenever it is
	 * false.
	 */
	static boolean parkingActive;
	/**
	 * setAlarm and cancelAlarm must build the same intent with this code, or cancel will not find
	 * the scheduled alarm.
	 */
	static int alarmRequestCode = 1001;

	/**
	 * These strings equal the keys in ParkingMeterSetFragment. This class writes with its own
	 * copies and reads with the other class's, so both sets must stay identical to reach the same
	 * entries.
	 */
	public static String startSecondKey = "key_parkmeter_starttime_sec";
	public static String startMinuteKey = "key_parkmeter_starttime_min";
	public static String startHourKey = "key_parkmeter_starttime_hour";
	public static String startDayKey = "key_parkmeter_starttime_day";
	public static String isStartedKey = "key_parkmeter_is_started";
	public static String showReminderKey = "key_parkmeter_show_reminder";
	public static String timerKey = "key_parkmeter_timer";

	public ParkingMeterFragment()
	{
	}

	/**
	 * Builds a PendingIntent equal to the one setAlarm schedules, with the same AlarmReceiver
	 * component, request code and flags, and hands it to AlarmManager.cancel.
	 */
	public static void cancelAlarm(Context context)
	{
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmReceiver.class);
		int requestCode = alarmRequestCode;
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * Converts now to the same seconds scale as the stored start, subtracts it from
	 * endTotalSeconds and formats the difference as HH:MM:SS. For example, a start on day 100 at
	 * 10:00:00 gives 8676000 and a 900 s timer gives an end of 8676900. At 10:05:30, now is
	 * 8676330, so 570 s remain and the result is 00:09:30.
	 */
	static String formatRemainingTime()
	{
		if (!parkingActive)
			return "00:00:00";

		Calendar calendar = Calendar.getInstance();
		Date today = new Date();
		calendar.setTime(today);

		int nowTotalSeconds = calendar.get(Calendar.SECOND) + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.DAY_OF_YEAR) * 86400;
		// Across New Year the day of the year starts again at 1, so the old year's days are added.
		if (nowTotalSeconds < startTotalSeconds)
			nowTotalSeconds += (new GregorianCalendar().isLeapYear(calendar.get(Calendar.YEAR) - 1) ? 366 : 365) * 86400;

		int diffTotalSeconds = endTotalSeconds - nowTotalSeconds;
		// Past the end, the difference is clamped so the label stays at 00:00:00 instead of going
		// negative.
		if (diffTotalSeconds < 0)
			diffTotalSeconds = 0;

		// Whole days are taken off first, so the hours left stay below 24.
		int days = (diffTotalSeconds / 86400);
		diffTotalSeconds -= days * 86400;

		int hours = (diffTotalSeconds / 3600);
		diffTotalSeconds -= hours * 3600;

		int minutes = (diffTotalSeconds / 60);
		diffTotalSeconds -= minutes * 60;

		int seconds = diffTotalSeconds;

		// Values under 10 get a leading zero, so 9 becomes "09".
		String hh = "";
		if (hours < 10)
			hh = "0";
		hh += hours;

		String mm = "";
		if (minutes < 10)
			mm = "0";
		mm += minutes;

		String ss = "";
		if (seconds < 10)
			ss = "0";
		ss += seconds;

		String formatted = hh + ":" + mm + ":" + ss;

		return formatted;
	}

	/**
	 * Reads the started flag through MainActivity.instance. If that is null or the read fails, the
	 * exception is caught and false is returned.
	 */
	static boolean isParkingStarted()
	{
		boolean isStarted = false;
		try
		{
			Activity activity = MainActivity.instance;
			SharedPreferences preferences = activity.getSharedPreferences(PackageNames.PARK_PACKAGE, Context.MODE_PRIVATE);
			isStarted = preferences.getBoolean(ParkingMeterSetFragment.isStartedKey, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return isStarted;
	}

	/**
	 * Rebuilds the static totals from preferences. Absent keys read as 0, and on an exception the
	 * totals keep their earlier values.
	 */
	static void loadStartTime(Context context)
	{
		try
		{
			SharedPreferences preferences = context.getSharedPreferences(PackageNames.PARK_PACKAGE, Context.MODE_PRIVATE);
			int startSecond, startMinute, startHour, startDay, timer;

			startSecond = preferences.getInt(ParkingMeterSetFragment.startSecondKey, 0);
			startMinute = preferences.getInt(ParkingMeterSetFragment.startMinuteKey, 0);
			startHour = preferences.getInt(ParkingMeterSetFragment.startHourKey, 0);
			startDay = preferences.getInt(ParkingMeterSetFragment.startDayKey, 0);
			timer = preferences.getInt(ParkingMeterSetFragment.timerKey, 0);

			startTotalSeconds = (startDay * 86400 + startHour * 3600 + startMinute * 60 + startSecond);
			endTotalSeconds = startTotalSeconds + timer;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Schedules a one-shot wakeup broadcast timerSeconds from now, multiplied by 1000 for
	 * milliseconds. From API 23 it uses setExactAndAllowWhileIdle and from API 19 setExact, both
	 * on the elapsed-realtime clock, which wall-clock changes do not move. Older versions use set
	 * with a wall-clock time from the calendar. Scheduling the same intent again replaces the
	 * earlier alarm.
	 */
	public static void setAlarm(Context context, long timerSeconds)
	{
		DebugLog.logInfo(MainActivity.TAG,"ParkingmeterFragment setAlarm()");
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_IMMUTABLE);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + (1000 * timerSeconds), pendingIntent);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + (1000 * timerSeconds), pendingIntent);
		else
			alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + (1000 * timerSeconds), pendingIntent);
	}

	/**
	 * Fires on the Timer's background thread and posts updateTimeLabel to the UI thread, since
	 * views may only be touched there; it does nothing while MainActivity.instance is null.
	 */
	class RefreshTask extends TimerTask
	{
		@Override
		public void run()
		{
			Activity activity = MainActivity.instance;
			if (activity == null)
				return;
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					updateTimeLabel();
				}
			});
		}
	}

	/**
	 * Returns null if inflation throws; the exception is only printed.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragmentView = null;
		try
		{
			fragmentView = inflater.inflate(R.layout.fragment_parkingmeter, container, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return fragmentView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	/**
	 * Stops the refresh timer so no ticks are posted while paused, and dismisses any dialog;
	 * onResume starts a new timer.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		if (refreshTimer != null)
		{
			refreshTimer.cancel();
			refreshTimer = null;
		}
		if (alertDialog != null)
		{
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	/**
	 * Below three minutes in total, the picker is raised to 3 minutes and nothing starts, so the
	 * user presses again. The three-minute floor keeps the alarm delay at least 60 s.
	 */
	public void startParking()
	{
		if (timePicker.getHour() == 0 && timePicker.getMinute() < 3)
		{
			timePicker.setMinute(3);
			return;
		}
		saveStartTime();
		// Reading the flag back must follow saveStartTime. apply updates the in-memory preferences
		// at once, so this already sees true.
		parkingActive = isParkingStarted();
		// A 15-minute choice gives 900 s here, so the alarm below is due after 780 s.
		// startRefreshTimer then loads the totals just saved, because parkingActive is now true.
		int timerSeconds = timePicker.getMinute() * 60 + timePicker.getHour() * 3600;
		// Alarm fires two minutes before the end.
		setAlarm(getContext(), timerSeconds - 120);
		startRefreshTimer();
	}

	public void stopParking()
	{
		clearParking();
	}

	/**
	 * Cancels any previous timer first so only one runs, then schedules ticks every 500 ms after
	 * an initial 500 ms. It loads the totals when parking is active and updates the label at once
	 * rather than waiting for the first tick.
	 */
	void startRefreshTimer()
	{
		if (refreshTimer != null)
		{
			refreshTimer.cancel();
			refreshTimer = null;
		}
		refreshTimer = new Timer();
		RefreshTask refreshTimerTask = new RefreshTask();
		refreshTimer.schedule(refreshTimerTask, 500, 500);

		if (parkingActive)
			loadStartTime(MainActivity.instance);

		updateTimeLabel();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		startRefreshTimer();
	}

	/**
	 * Stores the current time parts, both flags as true and the picker's duration in seconds in
	 * one editor, written together by apply. For example, 1 h 30 min is stored as 5400.
	 */
	void saveStartTime()
	{
		try
		{
			Activity activity = MainActivity.instance;
			SharedPreferences preferences = activity.getSharedPreferences(PackageNames.PARK_PACKAGE, Context.MODE_PRIVATE);
			Calendar calendar = Calendar.getInstance();
			Date today = new Date();
			calendar.setTime(today);

			int startSecond = calendar.get(Calendar.SECOND);
			int startMinute = calendar.get(Calendar.MINUTE);
			int startHour = calendar.get(Calendar.HOUR_OF_DAY);
			int startDay = calendar.get(Calendar.DAY_OF_YEAR);

			SharedPreferences.Editor editor = preferences.edit();

			editor.putInt(startSecondKey, startSecond);
			editor.putInt(startMinuteKey, startMinute);
			editor.putInt(startHourKey, startHour);
			editor.putInt(startDayKey, startDay);
			editor.putBoolean(isStartedKey, true);
			editor.putBoolean(showReminderKey, true);

			int timerSeconds = timePicker.getMinute() * 60 + timePicker.getHour() * 3600;
			editor.putInt(timerKey, timerSeconds);
			editor.apply();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * parkingActive is cleared first so the final updateTimeLabel shows 00:00:00. Then the flags
	 * are committed synchronously, HomeFragment.parkometerEnabled is cleared and the alarm is
	 * cancelled.
	 */
	void clearParking()
	{
		try
		{
			parkingActive = false;
			SharedPreferences preferences = MainActivity.instance.getSharedPreferences(PackageNames.PARK_PACKAGE, Context.MODE_PRIVATE);
			preferences.edit().putBoolean(ParkingMeterSetFragment.isStartedKey, false).commit();
			preferences.edit().putBoolean(ParkingMeterSetFragment.showReminderKey, false).commit();
			HomeFragment.parkometerEnabled = false;
			cancelAlarm(getContext());
			updateTimeLabel();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Skips the update while the label is not bound.
	 */
	void updateTimeLabel()
	{
		if (timeLeftView != null)
		{
			timeLeftView.requestFocus();
			timeLeftView.setText(formatRemainingTime());
		}
	}

	/**
	 * Binds the views, wires the three buttons, sets the picker to 0 h 15 min and sets
	 * parkingActive from preferences. This runs before onResume, so the refresh timer started
	 * there already knows whether parking is on.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		timeLeftView = (TextView) getView().findViewById(R.id.textView_parkmeter_left_time);
		timePicker = (TimePickerHoursMins) getView().findViewById(R.id.parkingmeter_timePicker_hours_mins);
		setButton = (Button)  getView().findViewById(R.id.button_park_set);
		stopButton = (Button)  getView().findViewById(R.id.button_park_stop);
		Button setTimeButton = (Button) getView().findViewById(R.id.button_park_set_time);

		try
		{
			setButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startParking();
				}
			});

			stopButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					stopParking();
				}
			});

			setTimeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Navigator.openParkingMeterSetFragment(getActivity());
				}
			});
			timePicker.setHour(0);
			timePicker.setMinute(15);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		parkingActive = isParkingStarted();
	}
}
