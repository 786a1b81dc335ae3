/*
 * Checks PrefActivity: its checkboxes load and save AlarmPreference keys, the check-mark button
 * returns to MainActivity, and back shows a hint and briefly flashes the check mark.
 */
package pelterix.batteryalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.CheckBox;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pelterix.batterycontroller.R;

@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest {

    /**
     * BOXES and KEYS are parallel: the box at index i saves the key at index i, so both arrays
     * must keep the same order and length.
     */
    private static final int[] BOXES = {R.id.set10, R.id.set20, R.id.set30, R.id.set40, R.id.set50,
            R.id.batFull, R.id.alarmBox};
    private static final String[] KEYS = {Constants.L10, Constants.L20, Constants.L30, Constants.L40,
            Constants.L50, Constants.FULL, Constants.ALARM};

    @Test
    public void boxesShowAndSaveTheSettings() {
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        AlarmPreference preference = new AlarmPreference(activity);
        // Each box starts unchecked, and a single click must save its key as true straight away.
        for (int i = 0; i < BOXES.length; i++) {
            assertFalse(box(activity, BOXES[i]).isChecked());
            box(activity, BOXES[i]).performClick();
            assertTrue(KEYS[i], preference.getNotif(KEYS[i]));
        }
        // A second click on set30 clears its key.
        box(activity, R.id.set30).performClick();
        assertFalse(preference.getNotif(Constants.L30));

        // A fresh activity must restore every box from preferences, with set30 the only unchecked
        // one.
        PrefActivity again = Robolectric.buildActivity(PrefActivity.class).setup().get();
        for (int i = 0; i < BOXES.length; i++) {
            assertEquals(KEYS[i], BOXES[i] != R.id.set30, box(again, BOXES[i]).isChecked());
        }
    }

    @Test
    public void checkMarkReturnsToTheMainScreen() {
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        // The check mark must start MainActivity and finish this screen.
        activity.findViewById(R.id.done).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAsksForTheCheckMarkAndFlashesIt() {
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        activity.onBackPressed();
        assertEquals("Please press check mark button", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Back turns the check-mark background paramB, and after 200 ms of looper time it returns
        // to colorBar.
        assertEquals(activity.getResources().getColor(R.color.paramB), doneColor(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(activity.getResources().getColor(R.color.colorBar), doneColor(activity));
    }

    private static CheckBox box(PrefActivity activity, int id) {
        return (CheckBox) activity.findViewById(id);
    }

    private static int doneColor(PrefActivity activity) {
        // The cast expects the done button's background to be a ColorDrawable and throws
        // otherwise.
        return ((ColorDrawable) activity.findViewById(R.id.done).getBackground()).getColor();
    }
}
