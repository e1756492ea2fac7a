/*
 * Foreground service that watches an uncalibrated accelerometer. When the squared acceleration
 * jumps between readings, it records the movement time and, if jokerMovingEnabled is set, plays a
 * beep. startJokerMovingService both starts and binds the service, and the static
 * ServiceConnection stores the bound object in instance. stopJokerMovingService uses that instance
 * to unregister the sensor, stop the service, drop the notification and unbind. The static fields
 * outlive any single service object within the process. Below API O the static start and stop
 * calls do nothing.
 */
package com.obtera.ds.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.obtera.ds.tytanbt.Common;
import com.obtera.ds.tytanbt.MainActivity;
import com.obtera.ds.tytanbt.R;

import app.screens.DebugLog;

public class BLEJokerMovingService extends Service implements SensorEventListener {

    /**
     * Set in onCreate and cleared in onDestroy; in this class it is read only for logging.
     */
    static boolean serviceRunning = false;
    /**
     * Written by the ServiceConnection on connect and cleared on disconnect or in onDestroy;
     * stopJokerMovingService does nothing while it is null.
     */
    static BLEJokerMovingService instance = null;
    /**
     * Gates only the beep; lastMovementTime is still updated when this is false.
     */
    public static boolean jokerMovingEnabled = false;
    /**
     * The same id is used by startForeground and by cancel in hideJokerMovingNotification, so the
     * two must stay equal.
     */
    static int notificationId = 1733;
    /**
     * Squared magnitude of the previous reading. Because it starts at 0, the first reading after
     * process start is compared against zero.
     */
    static float lastAmplitude = 0;
    public static int sensitivity = 30;
    /**
     * Wall-clock milliseconds of the last detected movement, written by onSensorChanged.
     */
    public static long lastMovementTime = 0;
    /**
     * Per instance, unlike lastAmplitude, so a freshly created service object can trigger at once.
     */
    long lastTriggerTime = 0;


    private final IBinder binder = new LocalBinder();

    /**
     * Hands a bound client in the same process the service object itself; the cast in
     * onServiceConnected depends on receiving this exact binder.
     */
    public class LocalBinder extends Binder {
        BLEJokerMovingService getService() {
            return BLEJokerMovingService.this;
        }
    }

    /**
     * Static so the same object goes to bindService and unbindService, which match bindings by
     * connection instance.
     */
    private static final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            DebugLog.logInfo("TytanBT-JM", "BLEJokerMovingService ServiceConnection onServiceConnected()");
            instance = ((BLEJokerMovingService.LocalBinder) iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            DebugLog.logInfo("TytanBT-JM", "BLEJokerMovingService ServiceConnection onServiceDisconnected()");
            instance = null;
        }

        // instance is left as it was here; only onServiceDisconnected and onDestroy clear it.
        @Override
        public void onBindingDied(ComponentName name) {
            DebugLog.logInfo("TytanBT-JM", "BLEJokerMovingService ServiceConnection onBindingDied()");
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        DebugLog.logDebug("TytanBT-JM", "BLEJokerMovingService onBind()");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.logDebug("TytanBT-JM", "BLEJokerMovingService onCreate()");
        serviceRunning = true;
        showJokerMovingNotification(this,this);
        initSensor(this,this);
        Common.initSoundManager(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate a killed service, and this method then reruns the
        // notification and sensor setup.
        super.onStartCommand(intent, flags, startId);
        DebugLog.logDebug("TytanBT-JM", "BLEJokerMovingService onStartCommand()");
        showJokerMovingNotification(this,this);
        initSensor(this,this);
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        DebugLog.logDebug("TytanBT-JM", "BLEJokerMovingService onTaskRemoved()");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        DebugLog.logDebug("TytanBT-JM", "BLEJokerMovingService onUnbind()");
        // The default onUnbind returns false, so onRebind is never called.
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        DebugLog.logDebug("TytanBT-JM", "BluetoothLeService onRebind()");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.logDebug("TytanBT-JM", "BLEJokerMovingService onDestroy()");
        serviceRunning = false;
        // instance is cleared before the sensor and notification are torn down, so
        // stopJokerMovingService cannot reach a destroyed service.
        instance = null;
        removeSensor(this,this);
        hideJokerMovingNotification(this);
    }

    /**
     * Returns null when the device has no such sensor or the lookup throws; both callers treat
     * null as "sensor not available".
     */
    Sensor findMotionSensor(Context context, SensorManager sensorManager) {
        Sensor motionSensor = null ;
        try {
            motionSensor = ((SensorManager)context.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(35/*Sensor.TYPE_ACCELEROMETER_UNCALIBRATED*/);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return motionSensor;
    }

    /**
     * Failures are logged, not thrown, so the service still starts without motion detection.
     */
    void initSensor(Context context, SensorEventListener listener) {
        DebugLog.logInfo("TytanBT-JM", "BLEJokerMovingService sensorInit()");
        try {
            SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
            Sensor motionSensor = findMotionSensor(context, sensorManager);
            if (motionSensor!= null) {
                sensorManager.registerListener(listener, motionSensor, SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                DebugLog.logInfo("TytanBT-JM", "BLEJokerMovingService sensorInit() sensor not available...");
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logWarning("TytanBT-JM", "BLEJokerMovingService sensorInit() Exception: " + e);
        }
    }

    /**
     * unregisterListener(listener) detaches the listener from every sensor it is on; the sensor
     * lookup only decides whether to log "not available".
     */
    void removeSensor(Context context, SensorEventListener listener) {
        DebugLog.logInfo("TytanBT-JM", "BLEJokerMovingService sensorRemove()");
        try {
            SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
            Sensor motionSensor = findMotionSensor(context, sensorManager);
            if (motionSensor!= null) {
                sensorManager.unregisterListener(listener);
            } else {
                DebugLog.logInfo("TytanBT-JM", "BLEJokerMovingService sensorRemove() sensor not available...");
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logWarning("TytanBT-JM", "BLEJokerMovingService sensorRemove() Exception: " + e);
        }
    }

    /**
     * Does nothing below API O. The channel is created only when missing, so its vibration and
     * badge settings take effect only the first time.
     */
    void showJokerMovingNotification(Context context, BLEJokerMovingService service) {
        DebugLog.logInfo("TytanBT-JM", "BLEJokerMovingService showJokerMovingNotification()");

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //Create an intent for the notification
                Intent notificationIntent = new Intent(context, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(context,0, notificationIntent,PendingIntent.FLAG_IMMUTABLE);
                //Create default notificationChannel
                NotificationManager notificationManager =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager.getNotificationChannel("Joker BT") == null) {
                    NotificationChannel notificationChannel = new NotificationChannel("Joker BT", "Joker BT", NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setShowBadge(false);
                    notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                //Intilize the notification
                Notification notification = new Notification.Builder(context, "Joker BT")
                        .setContentTitle(getString(R.string.STR_BLE_JOKER_MOVING_NOTIFICATION_TITLE))
                        .setContentText(getString(R.string.STR_BLE_JOKER_MOVING_NOTIFICATION_TEXT))
                        .setTicker("TytanBT Joker")
                        .setSmallIcon(R.drawable.ic_notification_small)
                        .setContentIntent(pendingIntent)
                        .setOngoing(true).build();
                // The same notificationId is cancelled by hideJokerMovingNotification.
                service.startForeground(notificationId, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logWarning("TytanBT-JM", "BLEJokerMovingService showJokerMovingNotification() Exception: " + e.toString());
        }
    }

    /**
     * Static so it can be called without a service object; cancelling an id that is not showing
     * has no effect.
     */
    public static void hideJokerMovingNotification(Context context) {
        DebugLog.logInfo("TytanBT-JM", "BLEJokerMovingService hideJokerMovingNotification()");
        try {
            NotificationManager notificationManager =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        } catch(Exception e) {
            e.printStackTrace();
            DebugLog.logWarning("TytanBT-JM", "BLEJokerMovingService hideJokerMovingNotification() Exception: " + e.toString());
        }
    }

    /**
     * startService keeps the service alive past unbinding. bindService delivers instance
     * asynchronously, so instance can still be null just after this returns.
     */
    public static void startJokerMovingService(Context context) {
        DebugLog.logInfo("TytanBT-JM", "BLEJokerMovingService startJokerMovingService() isServiceRunning: " + serviceRunning);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.startService(new Intent(context, BLEJokerMovingService.class));
                context.bindService(new Intent(context, BLEJokerMovingService.class), connection, BIND_AUTO_CREATE | BIND_ABOVE_CLIENT);
            } catch(Exception e) {
                e.printStackTrace();
                DebugLog.logWarning("TytanBT-JM", "BLEJokerMovingService startJokerMovingService() Exception:" + e.toString());
            }
        }
    }

    /**
     * A call before the binding connects finds instance null and stops nothing. Otherwise, once it
     * is both stopped and unbound, onDestroy runs and repeats the sensor and notification
     * teardown.
     */
    public static void stopJokerMovingService(Context context) {
        DebugLog.logInfo("TytanBT-JM", "BLEJokerMovingService stopJokerMovingService()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                    if (instance!= null) {
                        instance.removeSensor(instance, instance);
                        instance.stopSelf();
                        instance.stopForeground(true);
                        // The binding made by startJokerMovingService goes too, so the service can end.
                        context.unbindService(connection);
                    } else {
                        DebugLog.logInfo("TytanBT-JM", "BLEJokerMovingService stopJokerMovingService() mBLEJokerMovingService is null");
                    }
            } catch(Exception e) {
                e.printStackTrace();
                DebugLog.logWarning("TytanBT-JM", "BLEJokerMovingService stopJokerMovingService() Exception:" + e.toString());
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            // Only the first three values are summed; for the uncalibrated accelerometer, values 3
            // to 5 hold bias estimates.
            if (event.values != null && event.values.length > 0) {
                // squared magnitude over the first three axes
                float accel = 0;
                for (int i = 0; i < 3; i++) {
                    accel += event.values[i] * event.values[i];
                }
                float dAmpl = Math.abs(accel - lastAmplitude);
                // Example: (0, 0, 9.8) gives accel ≈ 96.04. Against a previous 0 that is a jump of
                // 96 > 20, so it triggers if 300 ms have passed since the last trigger. A
                // following (0, 1, 9.8) gives 97.04, a jump of 1, so it does not.
                if (dAmpl > 20.0f && (System.currentTimeMillis() - lastTriggerTime) > 300) {
                    DebugLog.logInfo("TytanBT-JM", "BLEJokerMovingService dAmpl: " + dAmpl);
                    lastMovementTime = System.currentTimeMillis();
                    lastTriggerTime = System.currentTimeMillis();
                    if (jokerMovingEnabled) {
                        Common.playBeepJokerMoving(this);
                    }
                }
                // Updated on every reading, so the threshold compares consecutive samples, not a
                // fixed baseline.
                lastAmplitude = accel;
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logWarning("TytanBT-JM", "BLEJokerMovingService onSensorChanged() Exception: " + e.toString());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) { }
}
