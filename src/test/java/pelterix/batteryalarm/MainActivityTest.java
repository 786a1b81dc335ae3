package pelterix.batteryalarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pelterix.batterycontroller.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTheBatteryBroadcast() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        activity.sendBroadcast(battery);
        TextView level = (TextView) activity.findViewById(R.id.level);
        // the level is set from a worker thread through the main looper
        for (int i = 0; i < 200 && level.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("42 %", level.getText().toString());
        assertEquals("Temp: 31.5°C / 88.7°F", text(activity, R.id.temperature));
        assertEquals("Voltage: 4100 mV", text(activity, R.id.voltage));
        assertEquals("Technology: Li-ion", text(activity, R.id.technology));
        assertEquals("Plugged type: AC", text(activity, R.id.plugged));
        assertEquals("Battery health: Good", text(activity, R.id.health));
        assertEquals("Battery status: Charging", text(activity, R.id.status));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
