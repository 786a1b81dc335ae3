/*
 * Drives MainActivity under Robolectric with made-up ACTION_BATTERY_CHANGED broadcasts and checks
 * the labels, text colors, icons and progress bar it shows, plus the bell button and the
 * double-back exit. Each test builds and sets up a fresh activity. The show helper sends one
 * broadcast and waits on the main looper until the level label matches it, so the assertions read
 * settled views. The text, textColor, color and image helpers read view state back by resource id.
 */
package pelterix.batteryalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pelterix.batterycontroller.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTheBatteryBroadcast() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Temperature extras are in tenths of a degree: 315 becomes 31.5°C, and 31.5 × 9/5 + 32 =
        // 88.7°F, as the temperature assertion expects. The 4100 mV voltage and the Li-ion
        // technology come from the helper.
        show(activity, 42, 315, BatteryManager.BATTERY_PLUGGED_AC,
                BatteryManager.BATTERY_HEALTH_GOOD, BatteryManager.BATTERY_STATUS_CHARGING);

        assertEquals("42 %", text(activity, R.id.level));
        assertEquals("Temp: 31.5°C / 88.7°F", text(activity, R.id.temperature));
        assertEquals("Voltage: 4100 mV", text(activity, R.id.voltage));
        assertEquals("Technology: Li-ion", text(activity, R.id.technology));
        assertEquals("Plugged type: AC", text(activity, R.id.plugged));
        assertEquals("Battery health: Good", text(activity, R.id.health));
        assertEquals("Battery status: Charging", text(activity, R.id.status));
        // The progress bar holds the raw level, 42, the same number the label shows.
        assertEquals(42, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
    }

    @Test
    public void marksHeatAndLowLevel() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Plugged 0 sets no AC or USB flag and is shown as running on battery. 450 tenths is
        // 45.0°C, sent together with overheat health.
        show(activity, 60, 450, 0,
                BatteryManager.BATTERY_HEALTH_OVERHEAT, BatteryManager.BATTERY_STATUS_DISCHARGING);

        assertEquals("Plugged type: Battery", text(activity, R.id.plugged));
        assertEquals("Battery health: Over Heat", text(activity, R.id.health));
        assertEquals("Battery status: Discharging", text(activity, R.id.status));
        // The hot reading turns the temperature label paramB and the temp_ok icon ic_error. The
        // status and plugged check icons go invisible for a discharging, unplugged battery.
        assertEquals(color(activity, R.color.paramB), textColor(activity, R.id.temperature));
        assertEquals(R.drawable.ic_error, image(activity, R.id.temp_ok));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.status_ok).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.plugged_ok).getVisibility());

        // The same activity takes more broadcasts: level 15 is drawn in paramB and 35 in paramS,
        // so the level color follows each new reading.
        show(activity, 15, 300, 0,
                BatteryManager.BATTERY_HEALTH_GOOD, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(color(activity, R.color.paramB), textColor(activity, R.id.level));
        show(activity, 35, 300, 0,
                BatteryManager.BATTERY_HEALTH_GOOD, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(color(activity, R.color.paramS), textColor(activity, R.id.level));
    }

    @Test
    public void bellShowsTheAlarmSettingAndOpensTheSettings() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // With no saved alarm setting, the bell shows ic_no_notification.
        assertEquals(R.drawable.ic_no_notification, image(activity, R.id.notification));

        new AlarmPreference(activity).setNotif(Constants.ALARM, true);
        // The icon is checked again only after a pause and resume, so the activity must refresh
        // the bell on resume for the new setting to appear.
        controller.pause().resume();
        assertEquals(R.drawable.ic_notification, image(activity, R.id.notification));

        // Tapping the bell must start PrefActivity, which is read from the shadow's queue of
        // started intents.
        activity.findViewById(R.id.notification).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrefActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first press only shows a toast and leaves the activity running.
        activity.onBackPressed();
        assertEquals("Please click \"Back\" again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Advancing the main looper by 2000 ms lets the window lapse. The next press then counts
        // as a first press again, and only the press right after it exits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Sends a battery broadcast through the activity's context, with voltage fixed at 4100 mV and
     * technology at Li-ion, then polls until the level label reads like "42 %". The loop runs at
     * most 500 rounds of an idle plus a 10 ms sleep, about five seconds. If the label never
     * matches, it returns quietly and the caller's assertions report the failure. Other views are
     * asserted after this wait, so they are expected to be updated no later than the level.
     */
    static void show(MainActivity activity, int level, int temperature, int plugged, int health, int status)
            throws InterruptedException {
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_HEALTH, health)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        // the level is set from a worker thread through the main looper
        for (int i = 0; i < 500 && !text(activity, R.id.level).equals(level + " %"); i++) {
            // Idling runs whatever the worker has posted to the main looper, and the sleep gives
            // it time to post.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int textColor(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    /**
     * getColor turns the resource into the same ARGB int that getCurrentTextColor returns, so the
     * two compare directly.
     */
    private static int color(MainActivity activity, int id) {
        return activity.getResources().getColor(id);
    }

    /**
     * Returns the resource id the drawable was created from, so icons are compared by id, not by
     * pixels.
     */
    private static int image(MainActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
