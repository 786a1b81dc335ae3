/*
 * Tests NotificationService. Each test saves checkbox settings through AlarmPreference and lets
 * MainActivity start the service. It then feeds battery broadcasts and inspects the foreground
 * status notification and the alarm posted under DEFAULT_NOTIFICATION_ID. All helpers use the one
 * Robolectric application as their context, so preferences, broadcasts and the notification
 * manager share its state. The battery helper idles the main looper after each broadcast, so the
 * service's receiver has run before anything is asserted.
 */
package pelterix.batteryalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mainScreenStartsTheServiceWithTheSavedSettings() {
        NotificationService service = startFromMainScreen(Constants.L30, Constants.ALARM);
        // Level 30 with L30 and ALARM checked must raise the alarm. The foreground notification
        // reports 315 tenths as 31.5°C / 88.7°F, plus the voltage.
        battery(30, BatteryManager.BATTERY_STATUS_DISCHARGING, 315, 4100);

        assertEquals(Constants.START_NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        Notification status = shadowOf(service).getLastForegroundNotification();
        assertEquals("Temperature: 31.5\u00B0C / 88.7\u00B0F", status.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Voltage: 4100 mV", status.extras.getString(Notification.EXTRA_TEXT));

        Notification alarm = alarm();
        assertEquals("Battery: 30 %", alarm.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Battery level is 30 %", alarm.extras.getString(Notification.EXTRA_TEXT));
        // With ALARM checked, the alarm uses the default ringtone and a full-screen intent, and it
        // vibrates.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), alarm.sound);
        assertNotNull(alarm.fullScreenIntent);
        assertTrue((alarm.defaults & Notification.DEFAULT_VIBRATE) != 0);
    }

    @Test
    public void lowLevelWarnsOnlyWhenItsBoxIsChecked() {
        startFromMainScreen(Constants.L10);
        // Only L10 is checked, so 20 % posts nothing while 10 % posts a LOW warning.
        battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING, 300, 3700);
        assertNull(alarm());

        battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING, 300, 3600);
        Notification alarm = alarm();
        assertEquals(Constants.LOW, alarm.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Battery level is 10 %", alarm.extras.getString(Notification.EXTRA_TEXT));
        // Without ALARM, the warning uses the notification sound and has no full-screen intent.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), alarm.sound);
        assertNull(alarm.fullScreenIntent);
        assertTrue((alarm.defaults & Notification.DEFAULT_VIBRATE) != 0);

        // After the warning is cleared, level 9 posts nothing, which is what this test expects
        // below the checked level.
        manager().cancelAll();
        battery(9, BatteryManager.BATTERY_STATUS_DISCHARGING, 300, 3550);
        assertNull(alarm());
    }

    @Test
    public void restartsKeepTheSavedSettings() {
        NotificationService service = startFromMainScreen(Constants.L30);
        // Destroying the service must start it again. The started-service list was cleared during
        // setup, so the next started intent here comes from the service itself.
        service.onDestroy();
        service = Robolectric.buildService(NotificationService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        battery(30, BatteryManager.BATTERY_STATUS_DISCHARGING, 300, 3900);
        assertEquals("Battery: 30 %", alarm().extras.getString(Notification.EXTRA_TITLE));

        service.onDestroy();
        manager().cancelAll();
        // A start with a null intent still raises the alarm at 30 %, so the service must read the
        // checked levels from saved preferences rather than from the intent.
        Robolectric.buildService(NotificationService.class, null).create().startCommand(0, 2);
        battery(30, BatteryManager.BATTERY_STATUS_DISCHARGING, 300, 3900);
        assertNotNull(alarm());
    }

    @Test
    public void fullChargeIsAnnouncedWhenItsBoxIsChecked() {
        // With nothing checked, a full battery posts no alarm. Checking FULL and ALARM makes it
        // post FULL_MSG1 with the ringtone.
        startFromMainScreen();
        battery(100, BatteryManager.BATTERY_STATUS_FULL, 300, 4200);
        assertNull(alarm());

        startFromMainScreen(Constants.FULL, Constants.ALARM);
        battery(100, BatteryManager.BATTERY_STATUS_FULL, 300, 4200);
        assertEquals(Constants.FULL_MSG1, alarm().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), alarm().sound);
    }

    /**
     * Clears preferences, saves each given key as checked, then sets up MainActivity and takes the
     * service intent it starts. The started list is cleared so later getNextStartedService calls
     * see only new starts. The service is then built from the captured intent with start id 1.
     */
    private NotificationService startFromMainScreen(String... checked) {
        AlarmPreference preference = new AlarmPreference(app);
        preference.clearPreferences();
        for (String key : checked) {
            preference.setNotif(key, true);
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), intent.getComponent().getClassName());
        shadowOf(app).clearStartedServices();
        return Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1).get();
    }

    private void battery(int level, int status, int temperature, int voltage) {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, voltage));
        // Idling delivers the broadcast to receivers on the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification alarm() {
        // Gives null when no alarm has been posted, or after cancelAll.
        return shadowOf(manager()).getNotification(Constants.DEFAULT_NOTIFICATION_ID);
    }

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
