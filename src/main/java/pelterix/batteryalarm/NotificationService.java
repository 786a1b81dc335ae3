/*
 * Runs in the foreground, watching battery broadcasts to keep a temperature-and-voltage status
 * notification current and to raise alert notifications. onStartCommand loads the seven alert
 * flags from the starting intent, falling back to AlarmPreference. The receiver checks each
 * broadcast against those flags: while discharging it alerts when the level equals an enabled
 * threshold, and at 100 % while not discharging it alerts for a full charge. All alerts share one
 * notification ID, so a newer alert replaces the older one. onDestroy and onTaskRemoved start the
 * service again.
 */
package pelterix.batteryalarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import pelterix.batterycontroller.R;

public class NotificationService extends Service implements Constants {

    /**
     * Title and text for the current alert. title is reset to null on each discharging broadcast,
     * so only a matched threshold sends an alert.
     */
    String msg;
    String title;
    int level;
    /**
     * Set in onStartCommand just before the receiver is registered again; the receiver unboxes
     * these values.
     */
    Boolean alarm10;
    Boolean alarm20;
    Boolean alarm30;
    Boolean alarm40;
    Boolean alarm50;
    Boolean alarmFull;
    Boolean alarmOn;

    BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isBatteryDischarging = (status == BatteryManager.BATTERY_STATUS_DISCHARGING);
            boolean isBatteryCharge = (status == BatteryManager.BATTERY_STATUS_CHARGING);
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

            double temp_c = (double) temperature / 10;
            double far = (9d * temp_c / 5d + 32d);
            double temp_f = Math.rint(far * 100) / 100.0d; // Fahrenheit, rounded to two decimals
            // Called on every broadcast, so the foreground notification follows each temperature
            // and voltage change.
            sendStatNotif(temp_c, temp_f, voltage);


            if (isBatteryDischarging) {
                title = null;
                // Thresholds match the exact level only; a drop from 11 to 9 between broadcasts
                // skips the 10 % alert. The 10 and 20 alerts use the LOW title, while 30 to 50 use
                // a title showing the percentage.
                if (alarm10 && level == 10) {
                    title = LOW;
                    msg = BAT_LEV + level + " %";
                } else if (alarm20 && level == 20) {
                    title = LOW;
                    msg = BAT_LEV + level + " %";
                } else if (alarm30 && level == 30) {
                    title = BAT + level + " %";
                    msg = BAT_LEV + level + " %";
                } else if (alarm40 && level == 40) {
                    title = BAT + level + " %";
                    msg = BAT_LEV + level + " %";
                } else if (alarm50 && level == 50) {
                    title = BAT + level + " %";
                    msg = BAT_LEV + level + " %";
                }

                if (title != null) {
                    sendAlarmNotif(title, msg, alarmOn);
                }

            }
            // Charging implies not discharging, so this holds whenever the level is 100 and the
            // status is anything but discharging, such as FULL, NOT_CHARGING or the -1 default.
            if (level == 100 && isBatteryCharge || level == 100 && !isBatteryDischarging) {
                if (alarmFull) {
                    sendAlarmNotif(FULL_MSG1, FULL_MSG2, alarmOn);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here so the receiver is live from creation; onStartCommand replaces this
        // registration after reading the flags.
        registerReceiver(this.mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unregistered first so that registering again below redelivers the sticky battery
        // broadcast to the fresh flags. onCreate registers the receiver before the first command,
        // and each command registers it again, so there is a registration to remove.
        this.unregisterReceiver(mBatteryInfoReceiver);
        AlarmPreference alarmPreference = new AlarmPreference(this);
        // A START_STICKY restart delivers a null intent, so an empty one is used and every flag
        // falls back to its stored preference.
        if (intent == null) {
            intent = new Intent();
        }

        alarm10 = intent.getBooleanExtra(L10, alarmPreference.getNotif(L10));
        alarm20 = intent.getBooleanExtra(L20, alarmPreference.getNotif(L20));
        alarm30 = intent.getBooleanExtra(L30, alarmPreference.getNotif(L30));
        alarm40 = intent.getBooleanExtra(L40, alarmPreference.getNotif(L40));
        alarm50 = intent.getBooleanExtra(L50, alarmPreference.getNotif(L50));
        alarmFull = intent.getBooleanExtra(FULL, alarmPreference.getNotif(FULL));
        alarmOn = intent.getBooleanExtra(ALARM, alarmPreference.getNotif(ALARM));

        registerReceiver(this.mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Asks the system to recreate the service after it is killed, passing a null intent.
        return START_STICKY;
    }

    /**
     * Reposted under START_NOTIFICATION_ID on every broadcast, so the single foreground
     * notification is updated in place; tapping it opens MainActivity.
     */
    private void sendStatNotif(double temp_c, double temp_f, int voltage) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setContentIntent(contentIntent)
                        .setContentTitle("Temperature: " + String.valueOf(temp_c) + "\u00B0C" +
                                " / " + String.valueOf(temp_f) + "\u00B0F")
                        .setContentText("Voltage: " + voltage + " mV")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));

        Notification notification = mBuilder.build();
        startForeground(START_NOTIFICATION_ID, notification);

    }

    /**
     * When sound is true, the alert uses the ringtone sound plus a full-screen intent that opens
     * MainActivity; otherwise it uses the default notification sound. setOnlyAlertOnce lets
     * repeated broadcasts at the same level update the alert under DEFAULT_NOTIFICATION_ID without
     * sounding again while it is still shown.
     */
    private void sendAlarmNotif(String title, String msg, boolean sound) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(msg)
                .setOngoing(false)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));

        if (sound) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                    .setFullScreenIntent(contentIntent, true);

        } else {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        Notification notificationAlarm = builder.build();
        // Adds vibration to whichever sound was chosen.
        notificationAlarm.defaults |= Notification.DEFAULT_VIBRATE;

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(DEFAULT_NOTIFICATION_ID, notificationAlarm);


    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBatteryInfoReceiver);
        // Starting itself again from onDestroy brings the service back after it is stopped.
        startService(new Intent(this, NotificationService.class));

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Also restarts the service when the app's task is removed from recents.
        startService(new Intent(this, NotificationService.class));

    }

    @Override
    public IBinder onBind(Intent intent) {

        // Binding is not supported; the service is only started.
        return null;
    }
}
