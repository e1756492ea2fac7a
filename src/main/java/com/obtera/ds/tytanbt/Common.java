/*
 * Keeps the app's settings and shared helpers as static state that the rest of the app uses. The
 * fields hold user options and debug switches. saveSettings and loadSettings copy these fields to
 * and from the private preferences file "com.obtera.ds.tytan", together with the car list in
 * MainActivity.cars and the paired BLE devices in MainActivity.bleDevices. loadSettings can call
 * saveSettings itself once it has given IDs to cars that had none. Sound helpers play through the
 * SoundManager set up by initSoundManager and keep the returned players so stopSound and
 * stopSoundAlarm can release them. Vibration, dialog, notification, battery-optimization and
 * locale helpers act on the passed Context or on MainActivity.instance, and most of them catch
 * exceptions and only print or log them.
 */
package com.obtera.ds.tytanbt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obtera.ds.ble.BLEJokerMovingService;
import com.obtera.ds.ble.BleController;
import com.obtera.ds.jokercontrol.JokerControlActivity;
import pairing.PairedBleDevice;
import androidx.core.app.NotificationCompat;
import com.google.gson.Gson;
import q0.SoundManager;
import app.screens.DebugLog;
import app.screens.LanguageFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

/**
 * Every member is static, so all callers in the process share one copy of each value.
 */
public class Common
{    
    /**
     * Most fields below are saved by saveSettings and restored by loadSettings. An initial value
     * here applies only until loadSettings runs, or for fields that are not saved.
     */
    public static String debugInfoUrl = "";
    /**
     * Debug switches from here down to debugTestParkometer are saved and loaded under their own
     * key_debug_ keys. On load, debugUseGoogleMapsApi defaults to true and the rest default to
     * false; debugFlag is never saved.
     */
    public static boolean debugRadarSimDist;
    public static boolean debugRadarCarInSight;
    public static boolean debugUseGoogleMapsApi;
    public static boolean debugTestDetailsAppearance;
    public static boolean debugAlwaysCheckOnlineInfo;
	public static boolean debugRemoveAux;
    public static boolean debugTestParkometer;
    public static boolean debugFlag;
    /**
     * Fallback app code. loadSettings uses it when no code is stored or when the stored code is
     * shorter than four characters.
     */
    public static String defaultAppCode = "0000";
    /**
     * Not part of saveSettings or loadSettings, so it goes back to this value each time the
     * process starts.
     */
    public static boolean startEnabled = true;
    /**
     * Saved under key_debugJokerManAuthDisconnectTimeSeconds. loadSettings falls back to 60 when
     * the key is absent, so this 30 holds only until loading.
     */
    public static int jokerManAuthDisconnectTimeSeconds = 30;
    /**
     * Must be set by initSoundManager before any play method runs, because they call it without a
     * null check.
     */
    public static SoundManager soundManager;
    /**
     * Player from the last playBeepJokerMoving, playCommandFail or playBonded call that passed the
     * ringer check. Each such call replaces the reference, and stopSound stops and releases it and
     * sets it back to null.
     */
    public static MediaPlayer soundPlayer;
    /**
     * Player from playJokerManAuth. stopSoundAlarm releases it, and stopSireneAlarm also calls
     * stopSoundAlarm.
     */
    public static MediaPlayer alarmPlayer;
    /**
     * Language code for resources. setLocale sets it, and loadSettings takes it from storage, from
     * the device country, or falls back to "en".
     */
    public static String appLocale = "en";
    /**
     * Not saved or loaded here, so it starts as true in every new process.
     */
    public static boolean accelFlag = true;
    public static boolean useAccel;
    /**
     * Saved together with smsCounterDate under key_sms_counter. It loads as 0 when absent.
     */
    public static int smsCounter;
    public static String smsCounterDate = "";
    /**
     * Read by vibrateCommand and vibrateCommandError. When false they only cancel a running
     * vibration. It loads as true when absent.
     */
    public static boolean useVibrations;
    public static boolean notchFix;
    public static boolean useSirene = true;
    /**
     * Stored as a float under key_radar_calibrate_val and loads as 0 when absent.
     */
    public static float radarCalibrateValue;
	/**
	 * Loads as false when absent.
	 */
	public static boolean firstRunFlag;

    /**
     * Starts as true but loads as false when the key was never saved.
     */
    public static boolean useBiometric = true;
    public static boolean appCodeProtected;
    public static boolean startButtonsShowHide = true;
    /**
     * simulateSensors loads as false when absent. requiredSensorsExist and debugDontSaveSms load
     * as true.
     */
    public static boolean simulateSensors;
    public static boolean requiredSensorsExist = true;
    public static boolean debugDontSaveSms;

    /**
     * Holds the dialog last shown by showAlertDialog. showMessageDialog keeps no reference to its
     * dialog.
     */
    static AlertDialog alertDialog;
    /**
     * Vibrator used for the last pattern. It is assigned on the vibration worker thread, and the
     * next vibrate call cancels through it before starting again. It is null until the first
     * vibration plays.
     */
    static Vibrator vibrator;
    /**
     * Saved under key_app_code. loadSettings replaces any stored value shorter than four
     * characters with defaultAppCode.
     */
    static String appCode = "";
    /**
     * Saved and loaded under key_longPressInfoCounter and loads as 0 when absent.
     */
    static int longPressInfoCounter;

    /**
     * Saved under key_use_code and loads as an empty string when absent.
     */
    static String useCode = "";

    /**
     * Canceled and cleared by onDestroy. No other code in this class assigns it.
     */
    static Timer timer;

    /**
     * Opens the system battery-optimization screen for this app. If the app is already exempt, it
     * shows the general list; otherwise it shows the request to exempt this package. Nothing
     * happens below Android 6.0 or when MainActivity.instance is null.
     */
    static void openBatterySettings()
    {
        DebugLog.logDebug(MainActivity.TAG, "Common openBatterySettings()");
        try
        {
            if (MainActivity.instance != null)
            {
                String packageName = MainActivity.instance.getPackageName();
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    Intent intent = new Intent();
                    PowerManager pm = (PowerManager) MainActivity.instance.getSystemService(Context.POWER_SERVICE);
                    if (pm.isIgnoringBatteryOptimizations(packageName))
                    {
                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    } else
                    {
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        // The request action reads the package URI to know which app to exempt.
                        intent.setData(Uri.parse("package:" + packageName));
                    }
                    // Coming back from the system settings does not ask for the app code again.
                    MainActivity.disableTemporaryEnterAppCode = true;
                    MainActivity.instance.startActivity(intent);
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "Common checkBatteryBatteryOptimizations() Exception:" + e.toString());
        }
    }

    /**
     * Checks, on the UI thread, whether battery optimization is still on for this app or for the
     * com.android.settingslib package. If either is on, it shows a dialog whose settings button
     * calls openBatterySettings. Nothing is shown below Android 6.0 or when MainActivity.instance
     * is null.
     */
    public static void checkBatteryOptimizationsBLE()
    {
        try
        {
            if (MainActivity.instance != null)
            {
                // The dialog has to be built on the UI thread, so the whole check is posted there
                // and this method returns at once.
                MainActivity.instance.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            PowerManager pm = (PowerManager) MainActivity.instance.getSystemService(Context.POWER_SERVICE);
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            {
                                boolean isBatteryOptimizationsOn = !pm.isIgnoringBatteryOptimizations(MainActivity.instance.getPackageName());
                                boolean isBatteryOptimizationsOnSystemBLE = !pm.isIgnoringBatteryOptimizations("com.android.settingslib");

                                DebugLog.logInfo(MainActivity.TAG, "Common checkBatteryBatteryOptimizationsBLE() MainActivity.instance.getPackageName():" + MainActivity.instance.getPackageName());
                                DebugLog.logInfo(MainActivity.TAG, "Common checkBatteryBatteryOptimizationsBLE() isBatteryOptimizationsOn:" + isBatteryOptimizationsOn);
                                DebugLog.logInfo(MainActivity.TAG, "Common checkBatteryBatteryOptimizationsBLE() isBatteryOptimizationsOnSystemBLE:" + isBatteryOptimizationsOnSystemBLE);
                                // For example, if the app is exempt but the settings package is
                                // not, the test is false || true, so the dialog still appears.
                                if (isBatteryOptimizationsOn || isBatteryOptimizationsOnSystemBLE)
                                {
                                    String sMsg = MainActivity.instance.getResources().getString(R.string.STR_BATTERY_OPTIMIZATIONS_BLE_JOKER_INFO);
                                    new AlertDialog.Builder(MainActivity.instance)
                                            .setTitle("")
                                            .setMessage(sMsg)
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .setPositiveButton(R.string.STR_BATTERY_OPTIMIZATIONS_SETTINGS_TITLE, new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    openBatterySettings();
                                                }
                                            })
                                            .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    // Do nothing
                                                }
                                            })
                                            .show()
                                            .setCanceledOnTouchOutside(false);
                                }
                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            DebugLog.logInfo(MainActivity.TAG, "Common checkBatteryBatteryOptimizationsBLE() Exception:" + e.toString());
                        }
                    }
                });
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Clears the stored SMS siren flag, writing it only when it is set, then stops any alarm sound
     * that is still held in alarmPlayer.
     */
    static void stopSireneAlarm(Context context)
    {
        if (isSmsSireneEnabled(context))
        {
            setSmsSireneEnabled(context, false);
        }

        stopSoundAlarm();
    }

    /**
     * Returns the version name of the installed package. It returns an empty string when the
     * lookup fails, including when MainActivity.instance is null and the call throws.
     */
    public static String getAppVersionName()
    {
        String version = "";
        try
        {
            version = MainActivity.instance.getPackageManager().getPackageInfo(MainActivity.instance.getPackageName(), 0).versionName;
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Returns today's date as year-month-day in the default time zone. Each call makes its own
     * formatter, so no SimpleDateFormat is shared between threads.
     */
    public static String getCurrentDate()
    {
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        Date now = new Date();
        calendar.setTime(now);
        return formatDate.format(now);
    }

    /**
     * Returns the date and 24-hour time joined by ", ". This is the form loadSettings stores in
     * smsCounterDate when it is empty.
     */
    public static String getCurrentDateTime()
    {
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        Date now = new Date();
        calendar.setTime(now);
        return formatDate.format(now) + ", " + formatTime.format(now);
    }

    /**
     * Returns the current 24-hour time as hours, minutes and seconds, using a formatter made for
     * this call only.
     */
    public static String getCurrentTime()
    {
        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        Date now = new Date();
        calendar.setTime(now);
        return formatTime.format(now);
    }

    /**
     * Picks a random car ID from 0 to 16777214 (Math.random() times 0xFFFFFF, truncated to int).
     * It draws again until no car in MainActivity.cars has that value as its position. With no
     * cars, the first draw is returned without checking.
     */
    public static int generateNextCarId()
    {
        int nextCarID = (int) (Math.random() * 0xFFFFFF);
        //generate new carID

        if (MainActivity.cars.size() > 0)
        {
            boolean generateNextID;
            do
            {
                nextCarID = (int) (Math.random() * 0xFFFFFF);
                generateNextID = false;

                // Each draw costs one linear pass over the car list, and a match sends the loop
                // back for a new draw.
                for (int i = 0; i < MainActivity.cars.size(); i++)
                {
                    if (MainActivity.cars.get(i).position == nextCarID)
                    {
                        generateNextID = true;
                        break;
                    }
                }
            } while (generateNextID);
        }

        DebugLog.logInfo(MainActivity.TAG, "Common getNextCarID() nextCarID: " + nextCarID);

        return nextCarID;
    }

    /**
     * Returns false when the flag has never been written.
     */
    public static boolean isSmsSireneEnabled(Context context)
    {
        // This flag lives in its own preferences file, separate from the one saveSettings writes.
        SharedPreferences preferences = context.getSharedPreferences("com.obtera.ds.tytan.SMS", Context.MODE_PRIVATE);
        return preferences.getBoolean("key_sms_sirene", false);
    }

    /**
     * Must run before any play method. Each call fetches the shared SoundManager instance and
     * calls init on it again with the given context.
     */
    public static void initSoundManager(Context context)
    {
        soundManager = SoundManager.getInstance();
        soundManager.init(context);
    }

    /**
     * Returns true only when the paired BLE device recorded for the active car reports the host
     * name DS700, compared without case. The pair index from BleController is used directly as an
     * index into MainActivity.bleDevices. An index past the end throws and the catch returns
     * false, and a negative index or an empty list also gives false.
     */
    public static boolean isActiveVehicleHostDs700(Context context)
    {
        String strHostName;

        try
        {
            int activeVehiclePair = BleController.getPairedIndexForVehicleID(context, MainActivity.getActiveCarId());
            if (activeVehiclePair >= 0)
            {
                if (MainActivity.bleDevices.size() > 0)
                {

                    PairedBleDevice bBLEHost = MainActivity.bleDevices.get(activeVehiclePair);

                    DebugLog.logInfo(MainActivity.TAG, "Common isActiveVehicleHost_DS700() bBLEHost bytes:" + BleController.bytesToHexString(bBLEHost.host));

                    // host name bytes start at offset 4 and end at the first zero byte
                    byte[] strName = new byte[bBLEHost.host.length - 4];
                    for (int i = 0; i < strName.length; i++)
                    {
                        if (bBLEHost.host[4 + i] == 0)
                            break;

                        strName[i] = bBLEHost.host[4 + i];
                    }

                    // Bytes after the first zero stay zero, and trim removes these trailing NUL
                    // characters along with spaces. For example, bytes D S 7 0 0 followed by zeros
                    // at offset 4 give DS700.
                    strHostName = new String(strName).trim();
                    DebugLog.logInfo(MainActivity.TAG, "Common isActiveVehicleHost_DS700() strHostName: '" + strHostName + "'");
                    if (strHostName.equalsIgnoreCase("DS700"))
                        return true;
                }
            }
        } catch (Exception e)
        {
            DebugLog.logInfo(MainActivity.TAG, "Common isActiveVehicleHost_DS700() Exception: " + e);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns false for a null context, for no active network, or on any exception. A network that
     * is still connecting counts as available.
     */
    public static boolean isNetworkAvailable(Context context)
    {
        boolean result = false;
        if (context != null)
        {
            try
            {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                result = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Cancels the shared timer and clears the field, so a second call does nothing.
     */
    public static void onDestroy()
    {
        DebugLog.logInfo(MainActivity.TAG, "Common onDestroy()");

        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Plays only when the ringer is in normal mode; silent and vibrate modes both skip the sound.
     * The new player replaces the one in soundPlayer.
     */
    public static void playBeepJokerMoving(Context context)
    {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT && audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE)
            soundPlayer = soundManager.playSound(R.raw.beep_joker_moving, false, true);
    }

    /**
     * Same ringer rule as playBeepJokerMoving; the player is stored in soundPlayer.
     */
    public static void playCommandFail(Context context)
    {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT && audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE)
        {
            soundPlayer = soundManager.playSound(R.raw.command_fail, false, true);
        }
    }

    /**
     * Same ringer rule as playBeepJokerMoving; the player is stored in soundPlayer.
     */
    public static void playBonded(Context context)
    {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT && audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE)
            soundPlayer = soundManager.playSound(R.raw.bonded, false, true);
    }

    /**
     * Same ringer rule as the other play methods, but it uses the alarm channel of SoundManager.
     */
    public static void playJokerManAuth(Context context)
    {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // This one goes through playAlarm; its player is kept in alarmPlayer so stopSoundAlarm can stop it.
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT && audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE)
            alarmPlayer = soundManager.playAlarm(R.raw.joker_man_auth, false, true);
    }

    /**
     * Cancels any running vibration, then, if useVibrations is set, starts a worker thread that
     * waits 40 ms and plays one pattern: 50 ms delay, 300 ms on, 150 ms off, with no repeat. The
     * cancel runs even when useVibrations is false. Vibrate ringer mode still vibrates; only
     * silent mode skips it.
     */
    public static void vibrateCommand(final Context context)
    {
        DebugLog.logInfo(MainActivity.TAG, "Common vibrateCommand() " + useVibrations);

        try
        {
            if (vibrator != null)      //cancel running vibration
                vibrator.cancel();

            if (useVibrations)
            {
                Thread thread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // The sleep runs on the worker thread, not the caller's. It leaves a
                            // short gap after the cancel above before the new pattern starts.
                            Thread.sleep(40);

                            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)
                            {
                                // The field is written here on the worker thread and read by the
                                // next call on the caller's thread.
                                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                long[] mVibratePattern = {50, 300, 150};
                                // A repeat index of -1 plays the pattern once.
                                vibrator.vibrate(mVibratePattern, -1);
                            }
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            DebugLog.logWarning(MainActivity.TAG, "Common vibrateCommand Exception: " + e);
        }
    }

    /**
     * Works like vibrateCommand with the same cancel, useVibrations and silent-mode rules, but
     * plays a longer pattern. Its exception log uses the vibrateCommand name.
     */
    public static void vibrateCommandError(final Context context)
    {
        DebugLog.logInfo(MainActivity.TAG, "Common vibrateCommandError() " + useVibrations);

        try
        {
            if (vibrator != null)      //cancel running vibration
                vibrator.cancel();

            if (useVibrations)
            {
                Thread thread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            Thread.sleep(40);

                            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)
                            {
                                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                // Same timing as vibrateCommand, but three 300 ms pulses instead
                                // of one.
                                long[] mVibratePattern = {50, 300, 150, 300, 150, 300, 150};
                                vibrator.vibrate(mVibratePattern, -1);
                            }
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            }

        } catch (Exception e)
        {
            e.printStackTrace();
            DebugLog.logWarning(MainActivity.TAG, "Common vibrateCommand Exception: " + e);
        }
    }

    /**
     * Stops and releases the player from the last short sound and clears the field, so a later
     * call with nothing playing does nothing.
     */
    public static void stopSound()
    {
        if (soundPlayer != null)
        {
            try
            {
                soundPlayer.stop();
                soundPlayer.release();
                soundPlayer = null;
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops and releases the player from playJokerManAuth and clears the field. Exceptions are
     * only logged.
     */
    public static void stopSoundAlarm()
    {
        if (alarmPlayer != null)
        {
            try
            {
                alarmPlayer.stop();
                alarmPlayer.release();
                alarmPlayer = null;
            } catch (Exception e)
            {
                DebugLog.logInfo(MainActivity.TAG, "Common stopSoundAlarm() Exception:" + e);
            }
        }
    }

    /**
     * Shows an info dialog with one OK button on MainActivity.instance and keeps it in
     * alertDialog; touching outside does not close it. It does nothing without an instance. Unlike
     * checkBatteryOptimizationsBLE, it builds and shows the dialog on the calling thread.
     */
    public static void showAlertDialog(String sStr)
    {
        try
        {
            if (MainActivity.instance != null)
            {
                alertDialog = new AlertDialog.Builder(MainActivity.instance)
                        .setTitle("")
                        .setMessage(sStr)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Do nothing
                            }
                        })
                        .show();
                alertDialog.setCanceledOnTouchOutside(false);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Hides the soft keyboard of the focused view in the given activity. If no view has focus,
     * nothing happens.
     */
    public static void hideKeyboard(Activity activity)
    {
        View view = activity.getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Same dialog as showAlertDialog, but the dialog is not stored anywhere.
     */
    public static void showMessageDialog(String sStr)
    {
        try
        {
            if (MainActivity.instance != null)
            {
                AlertDialog dialog = new AlertDialog.Builder(MainActivity.instance)
                        .setTitle("")
                        .setMessage(sStr)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Do nothing
                            }
                        })
                        .show();
                dialog.setCanceledOnTouchOutside(false);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Posts a notification under the fixed ID 10220, so each call replaces the previous one.
     * Tapping it opens MainActivity with the extra value lauchedFromNotification. Dismissing it
     * sends notificationSwipe to NotificationBroadcastReceiver. endlessVibrate picks the alarm
     * icon and the long vibration pattern and leaves out the default sound; vibrate decides
     * whether any pattern is set.
     */
    static void showNotification(Context context, String title, String message, boolean endlessVibrate, boolean vibrate)
    {
        DebugLog.logInfo(MainActivity.TAG, "Parser showNotification() title:" + title + "  text:" + message);

        try
        {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder notificationBuilder;
            PendingIntent deleteIntentResult;

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // On Android 8.0 and later the channel's sound and vibration settings take effect
                // in place of the builder's.
                String channelId = "default_channel_id";
                // The second string is passed as the channel's name when the channel is created.
                String channelDescription = "TytanBT";

                // Check if the notification channel has been created beforehand
                if (notificationManager.getNotificationChannel(channelId) == null)
                {
                    // The channel is created only once. Android keeps the settings an existing
                    // channel was created with, so changing the values here does not reach a
                    // channel that already exists.
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, NotificationManager.IMPORTANCE_MAX);

                    // Configure some properties of the channel here. For example:
                    notificationChannel.enableVibration(true);
                    notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    // And create the channel
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                // setDefaults(-1) turns on all the default sound, vibration and light flags.
                notificationBuilder = new NotificationCompat.Builder(context, channelId)
                        .setContentTitle(title)
                        .setSmallIcon(endlessVibrate ? R.drawable.ic_stat_alarm_small : R.drawable.ic_notify)
                        .setContentText(message)
                        .setDefaults(-1)
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class)
                                .setAction(Intent.ACTION_MAIN)
                                .addCategory(Intent.CATEGORY_LAUNCHER)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                .putExtra("com.obtera.ds.tytan.action", "lauchedFromNotification"), PendingIntent.FLAG_IMMUTABLE))
                        .setTicker(title + " - " + message);
                if (endlessVibrate == false)
                    notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                if (vibrate)
                {
                    // Both patterns start with a 1500 ms delay and use 200 ms pulses with 220 ms
                    // gaps. The long pattern repeats the group of three pulses three times, with
                    // 500 ms pauses between groups.
                    long[] vibrateShort = {1500, 200, 220, 200, 220, 200};
                    long[] vibrateLong = {1500, 200, 220, 200, 220, 200, 500, 200, 220, 200, 220, 200, 500, 200, 220, 200, 220, 200};
                    notificationBuilder.setVibrate(endlessVibrate ? vibrateLong : vibrateShort);
                }

                Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
                intent.putExtra("com.obtera.ds.tytan.action", "notificationSwipe");
                // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so
                // the broadcast always carries the current extra.
                deleteIntentResult = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else
            {
                // Before Android 8.0 there is no channel, so sound and vibration come only from
                // the builder. Here the patterns start after 2000 ms instead of 1500, and the
                // launch intent adds only FLAG_ACTIVITY_NEW_TASK.
                notificationBuilder = new NotificationCompat.Builder(context);
                notificationBuilder.setSmallIcon(endlessVibrate ? R.drawable.ic_stat_alarm_small : R.drawable.ic_notify)                   //small icon
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notify_72))                        // large icon
                        .setContentTitle(title)                                 //heading
                        .setContentText(message)                                   //message
                        .setTicker(title + " - " + message)                   //show message on appearance
                        .setAutoCancel(true);                                                      //delete on open
                if (endlessVibrate == false)                                            //set standard notification sound
                    notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                long[] vibrateShort = {2000, 200, 220, 200, 220, 200};
                long[] vibrateLong = {2000, 200, 220, 200, 220, 200, 500, 200, 220, 200, 220, 200, 500, 200, 220, 200, 220, 200};
                if (vibrate)       //set vibration
                    notificationBuilder.setVibrate(endlessVibrate ? vibrateLong : vibrateShort);

                Intent intent = new Intent(context, MainActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.putExtra("com.obtera.ds.tytan.action", "lauchedFromNotification");
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));

                intent = new Intent(context, NotificationBroadcastReceiver.class);
                intent.putExtra("com.obtera.ds.tytan.action", "notificationSwipe");
                deleteIntentResult = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }

            notificationBuilder.setDeleteIntent(deleteIntentResult);                     //call broadcastreceiver on notification hide
            notificationManager.notify(10220, notificationBuilder.build());
        } catch (Exception e)
        {
            e.printStackTrace();
            DebugLog.logDebug(MainActivity.TAG, "Common showNotification() Exception:" + e.toString());
        }
    }

    /**
     * commit writes to storage before returning, so a later isSmsSireneEnabled reads the new
     * value.
     */
    public static void setSmsSireneEnabled(Context context, boolean enbaled)
    {
        context.getSharedPreferences("com.obtera.ds.tytan.SMS", Context.MODE_PRIVATE).edit().putBoolean("key_sms_sirene", enbaled).commit();
    }

    /**
     * Sets appLocale, the JVM default locale and the resource configuration of the given context
     * to the language code. It saves nothing, so saveSettings has to run for the choice to survive
     * a restart. appLocale is assigned first, so it keeps the new code even if a later step
     * throws.
     */
    public static void setLocale(Context context, String lang)
    {
        try
        {
            appLocale = lang;
            Locale myLocale = new Locale(lang);
            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                configuration.locale = myLocale;
                Locale.setDefault(myLocale);
                configuration.setLayoutDirection(configuration.locale);    //RTL update
            } else
            {
                configuration.locale = myLocale;
                Locale.setDefault(myLocale);
            }

            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        } catch (Exception e)
        {
            e.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "Common setLocale() Exception:" + e.toString());
        }
    }

    /**
     * Writes every saved field, the car list and the paired BLE devices to "com.obtera.ds.tytan"
     * in one commit. An exception before the commit discards all the pending changes. Each
     * ButtonConfig field goes under a fixed key name plus the car index, for example position
     * under carID, so the keys must match loadSettings exactly.
     */
    public static void saveSettings(Context context)
    {
        DebugLog.logInfo(MainActivity.TAG, "Common settingsSave()");

        try
        {
            // The editor works on the existing file, so keys not written in this call keep their
            // stored values.
            SharedPreferences.Editor editor = context.getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE).edit();

            // Each car is stored under a key name plus its index. Keys at indexes at or above
            // carsNumber are left in place, but loadSettings never reads past carsNumber, so they
            // are ignored. Key names must match loadSettings and data already stored on devices.
            for (int i = 0; i < MainActivity.cars.size(); i++)
            {
                ButtonConfig carConfig = MainActivity.cars.get(i);
                editor.putString("carNameKey" + i, carConfig.name);
                editor.putString("carRegistrNumberKey" + i, carConfig.text);
                editor.putString("carPINcode" + i, carConfig.label);
                editor.putString("carGSMPhoneNumberKey" + i, carConfig.description);
                editor.putString("carAUXName" + i, carConfig.value);
                editor.putInt("carAuxIconResID" + i, carConfig.iconResId);
                editor.putInt("carAuxTime" + i, carConfig.kind);
                editor.putBoolean("carAuxActive" + i, carConfig.enabled);
                editor.putInt("carConnectionTypeKey" + i, carConfig.progressMax);
                editor.putInt("carDeviceType" + i, carConfig.bufferSize);
                editor.putInt("carID" + i, carConfig.position);
            }
            // carsNumber bounds the loop in loadSettings. With two cars, the keys run from
            // carNameKey0 to carNameKey1 and carsNumber is 2.
            editor.putInt("carsNumber", MainActivity.cars.size());

            editor.putInt("activeCarKey", MainActivity.activeCarIndex);
            editor.putString("appLocaleKey", appLocale);
            editor.putString("key_use_code", useCode);
            editor.putString("key_app_code", appCode);
            editor.putBoolean("key_use_biometric", useBiometric);
            editor.putBoolean("key_isAppCodeProtected", appCodeProtected);
            editor.putBoolean("key_use_accel", useAccel);
            editor.putInt("key_sms_counter", smsCounter);
            editor.putString("key_sms_counter_date", smsCounterDate);
            editor.putBoolean("key_use_vibrations", useVibrations);
            editor.putBoolean("key_use_sirene", useSirene);
            editor.putFloat("key_radar_calibrate_val", radarCalibrateValue);
            editor.putBoolean("key_first_run_flag", firstRunFlag);
            editor.putBoolean("key_isNotchFix", notchFix);
            editor.putBoolean("key_isStartButtonsShowHide", startButtonsShowHide);
            editor.putBoolean("allowSMSKey", MainActivity.firstRunPending);
            editor.putBoolean("key_required_sensors_exist", requiredSensorsExist);
            editor.putBoolean("key_simulate_sensors", simulateSensors);
            editor.putBoolean("key_debug_dont_save_sms", debugDontSaveSms);
            editor.putBoolean("key_debug_radar_sim_dist", debugRadarSimDist);
            editor.putBoolean("key_debug_radar_car_in_sight", debugRadarCarInSight);
            editor.putBoolean("key_debug_use_google_maps_api", debugUseGoogleMapsApi);
            editor.putBoolean("key_debug_test_details_appearance", debugTestDetailsAppearance);
            editor.putString("key_debug_info_url", debugInfoUrl);
            editor.putBoolean("key_debug_always_check_online_info", debugAlwaysCheckOnlineInfo);
            editor.putBoolean("key_debug_remove_aux", debugRemoveAux);
            editor.putBoolean("key_debug_test_parkometer", debugTestParkometer);

            DebugLog.logInfo(MainActivity.TAG, "Common saveSettings() vPairedBLEDevices.size(): " + MainActivity.bleDevices.size());

            // A device whose JSON is null still counts toward the stored count but gets no string
            // written for its index. loadSettings skips an index whose string is empty.
            if (MainActivity.bleDevices.size() > 0)
            {
                editor.putInt("key_ble_ble_devices_count", MainActivity.bleDevices.size());

                for (int i = 0; i < MainActivity.bleDevices.size(); i++)
                {
                    PairedBleDevice device = MainActivity.bleDevices.get(i);
                    // Gson maps PairedBleDevice field names to JSON names, so renaming those
                    // fields changes what older stored entries can be read back into.
                    String json = new Gson().toJson(device);
                    DebugLog.logInfo(MainActivity.TAG, "[" + i + "] " + json);
                    if (json != null)
                    {
                        editor.putString("key_ble_device_in_vehicle_" + i, json);
                    }
                }
            } else
            {
                // With no devices the count is reset to 0, so loadSettings ignores any
                // key_ble_device_in_vehicle_ strings left over from earlier saves.
                editor.putString("key_ble_bonded_devices", "");
                editor.putInt("key_ble_ble_devices_count", 0);
            }

            editor.putInt("key_debugJokerManAuthDisconnectTimeSeconds", jokerManAuthDisconnectTimeSeconds);
            // BLEJokerMovingService.sensitivity is stored under key_jokerMovingAuthTimeoutSeconds,
            // and loadSettings reads it back from the same key.
            editor.putInt("key_jokerMovingAuthTimeoutSeconds", BLEJokerMovingService.sensitivity);
            editor.putInt("key_longPressInfoCounter", longPressInfoCounter);
            editor.putBoolean("key_btc_mod1", JokerControlActivity.connected);

            // commit writes synchronously on the caller's thread before returning.
            editor.commit();

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds MainActivity.cars and MainActivity.bleDevices from storage and fills the static
     * fields with stored values or per-key defaults. It picks a language when none is stored. It
     * writes back twice: appLocaleKey on every call, and all settings through saveSettings when a
     * car had no ID. Both lists are cleared first, so calling it again reloads instead of
     * appending.
     */
    public static void loadSettings(Context context)
    {
        DebugLog.logInfo(MainActivity.TAG, "Common settingsLoad()");

        SharedPreferences preferences = context.getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE);


        MainActivity.cars.clear();
        int carsNum = preferences.getInt("carsNumber", 0);
        for (int i = 0; i < carsNum; i++)
        {
            ButtonConfig carConfig = new ButtonConfig();
            // Missing keys for a car index give placeholder values: "???" for text, aux_icon_1 for
            // the icon, 0 for kind, false for enabled, 0x64 for progressMax, 512 for bufferSize
            // and 0 for the ID. The ID pass at the end replaces the zero ID.
            carConfig.name = preferences.getString("carNameKey" + i, "???");
            carConfig.text = preferences.getString("carRegistrNumberKey" + i, "???");
            carConfig.label = preferences.getString("carPINcode" + i, "???");
            carConfig.description = preferences.getString("carGSMPhoneNumberKey" + i, "???");
            carConfig.value = preferences.getString("carAUXName" + i, "???");
            carConfig.iconResId = preferences.getInt("carAuxIconResID" + i, R.drawable.aux_icon_1);
            carConfig.kind = preferences.getInt("carAuxTime" + i, 0);
            carConfig.enabled = preferences.getBoolean("carAuxActive" + i, false);
            carConfig.progressMax = preferences.getInt("carConnectionTypeKey" + i, 0x64);
            carConfig.bufferSize = preferences.getInt("carDeviceType" + i, 512);
            carConfig.position = preferences.getInt("carID" + i, 0);
            MainActivity.cars.add(carConfig);
        }

        Gson jhelper = new Gson();
        String json = jhelper.toJson(MainActivity.cars);

        MainActivity.activeCarIndex = preferences.getInt("activeCarKey", 0);

        appLocale = preferences.getString("appLocaleKey", null);

        // This is the country code of the default locale in lower case, for example "de" from a
        // locale with region DE. It is matched against languageNames. After setLocale has run, the
        // default locale has no country, so the string is empty.
        String sLocale = Locale.getDefault().getCountry().toLowerCase();

        if (appLocale == null)
        {
            //code for setting default language
            if (sLocale != null)
            {
                // A match at index i takes languageCodes[i], so the two arrays must stay in the
                // same order. For example, a match on the third name gives the third code.
                for (int i = 0; i < LanguageFragment.languageNames.length; i++)
                {
                    if (sLocale.equals(LanguageFragment.languageNames[i]))
                    {
                        appLocale = LanguageFragment.languageCodes[i];
                        break;
                    }
                }
            }
        }

        // With no match the language falls back to "en". The chosen value is then written back at
        // once, so later loads read it and skip the country lookup.
        if (appLocale == null)
            appLocale = "en";

        //code for setting default language
        preferences.edit().putString("appLocaleKey", appLocale).commit();

        useCode = preferences.getString("key_use_code", "");
        appCode = preferences.getString("key_app_code", defaultAppCode);
        // A stored code shorter than four characters, such as "12", is replaced by defaultAppCode.
        if (appCode != null && appCode.length() < 4)
            appCode = defaultAppCode;
        useBiometric = preferences.getBoolean("key_use_biometric", false);
        appCodeProtected = preferences.getBoolean("key_isAppCodeProtected", false);
        useAccel = preferences.getBoolean("key_use_accel", false);
        smsCounter = preferences.getInt("key_sms_counter", 0);
        smsCounterDate = preferences.getString("key_sms_counter_date", "");
        if (smsCounterDate.length() < 1)
            smsCounterDate = Common.getCurrentDateTime();
        useVibrations = preferences.getBoolean("key_use_vibrations", true);
        useSirene = preferences.getBoolean("key_use_sirene", true);
        radarCalibrateValue = preferences.getFloat("key_radar_calibrate_val", 0);
        firstRunFlag = preferences.getBoolean("key_first_run_flag", false);
        notchFix = preferences.getBoolean("key_isNotchFix", false);
        startButtonsShowHide = preferences.getBoolean("key_isStartButtonsShowHide", true);
        longPressInfoCounter = preferences.getInt("key_longPressInfoCounter", 0);
        //BLE devices
        try
        {
            // The stored device count written by saveSettings; each index below it is read
            // separately.
            int nVibratesCount = preferences.getInt("key_ble_ble_devices_count", 0);
            DebugLog.logInfo(MainActivity.TAG, "Common loadSettings() bleDevicesCount:" + nVibratesCount);
            MainActivity.bleDevices.clear();
            if (nVibratesCount > 0)
            {
                String json2;
                PairedBleDevice device;
                // A missing, empty or unparsable entry is logged and skipped, and the loop goes
                // on. The list can then be shorter than the count, and later devices move down.
                // With a count of 3 and nothing at index 1, the device stored at index 2 ends up
                // at position 1.
                for (int i = 0; i < nVibratesCount; i++)
                {
                    try
                    {
                        json2 = preferences.getString("key_ble_device_in_vehicle_" + i, "");
                        if (json2.length() > 0)
                        {
                            // Parsing follows the current fields of PairedBleDevice; JSON names it
                            // does not know are ignored by Gson.
                            device = new Gson().fromJson(json2, PairedBleDevice.class);

                            if (device != null)
                            {
                                MainActivity.bleDevices.add(device);
                            } else
                            {
                                DebugLog.logInfo(MainActivity.TAG, "can't load BLE device:" + json2);
                            }
                        } else
                        {
                            DebugLog.logInfo(MainActivity.TAG, "can't load BLE device, json length = 0");
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        DebugLog.logInfo(MainActivity.TAG, "Common loadSettings() load BLEDeviceInVehicle Exception: " + e);
                    }
                }
            } else
            {
                // Only the empty case changes jokerThreadRunning; when devices exist, its current
                // value is kept.
                BleController.jokerThreadRunning = false;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "Common loadSettings() Exception:" + e.toString());
        }

        // The default here is 60, so a fresh install gets 60 instead of the field's initial 30.
        // The sensitivity below defaults to 600.
        jokerManAuthDisconnectTimeSeconds = preferences.getInt("key_debugJokerManAuthDisconnectTimeSeconds", 60);
        int nTmp = preferences.getInt("key_jokerMovingAuthTimeoutSeconds", 600);
        BLEJokerMovingService.sensitivity = nTmp;
        JokerControlActivity.connected = preferences.getBoolean("key_btc_mod1", false);

        // firstRunPending lives under the key "allowSMSKey", and saveSettings writes the same
        // key, so the two must change together.
        MainActivity.firstRunPending = preferences.getBoolean("allowSMSKey", true);
        requiredSensorsExist = preferences.getBoolean("key_required_sensors_exist", true);
        simulateSensors = preferences.getBoolean("key_simulate_sensors", false);
        // debugDontSaveSms loads as true when absent. Among the debug switches, only
        // debugUseGoogleMapsApi shares that default.
        debugDontSaveSms = preferences.getBoolean("key_debug_dont_save_sms", true);
        debugRadarSimDist = preferences.getBoolean("key_debug_radar_sim_dist", false);
        debugRadarCarInSight = preferences.getBoolean("key_debug_radar_car_in_sight", false);
        debugUseGoogleMapsApi = preferences.getBoolean("key_debug_use_google_maps_api", true);
        debugTestDetailsAppearance = preferences.getBoolean("key_debug_test_details_appearance", false);
        // A stored URL, even an empty one, is used as is. The literal default applies only when
        // the key has never been written.
        debugInfoUrl = preferences.getString("key_debug_info_url", "http://203.0.113.10:8080/GCMTest/TytanGPS_Info");
        debugAlwaysCheckOnlineInfo = preferences.getBoolean("key_debug_always_check_online_info", false);
        debugRemoveAux = preferences.getBoolean("key_debug_remove_aux", false);
        debugTestParkometer = preferences.getBoolean("key_debug_test_parkometer", false);

        //set carIDs to cars with CarID = 0 - setup before saving
        if (MainActivity.cars.size() > 0)
        {
            boolean needsToSave = false;
            int newCarID;
            int nextCarID;

            // The scan starts from 0 and finds the largest existing ID. IDs at or below 0 never
            // raise it, so new IDs start at 1 or above.
            newCarID = 0;
            for (int i = 0; i < MainActivity.cars.size(); i++)
            {
                int carID = MainActivity.cars.get(i).position;
                if (carID > newCarID)
                    newCarID = carID;
            }

            //set carIDs to all cars with zero CarID
            newCarID++;
            // New IDs count up from one above the maximum, so they never equal an existing
            // positive ID. Example: IDs 0, 7 and 0 give a maximum of 7, so the first car gets 8,
            // the third gets 9, and the car with 7 keeps it.
            nextCarID = newCarID;
            for (int i = 0; i < MainActivity.cars.size(); i++)
            {
                ButtonConfig carConfig = MainActivity.cars.get(i);
                if (carConfig.position == 0)
                {
                    carConfig.position = nextCarID++;

                    MainActivity.cars.set(i, carConfig);

                    needsToSave = true;
                }
            }

            // This save must stay after every field above has been loaded. saveSettings writes
            // all current static values, so calling it earlier would store initial values over the
            // user's settings.
            if (needsToSave)
                Common.saveSettings(context);
        }

    }
}
