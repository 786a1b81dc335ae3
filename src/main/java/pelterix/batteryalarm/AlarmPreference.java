/*
 * Wraps the private "Alarm" SharedPreferences file that holds the alert flags. Writes are applied
 * asynchronously, and a key that was never set reads as false.
 */
package pelterix.batteryalarm;

import android.content.Context;
import android.content.SharedPreferences;

class AlarmPreference {

    private SharedPreferences prefs;


    AlarmPreference(Context context) {
        this.prefs = context.getSharedPreferences("Alarm", Context.MODE_PRIVATE);
    }

    void setNotif(String key, Boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    Boolean getNotif(String key) {
        return prefs.getBoolean(key, false);
    }

    /**
     * Removes every stored flag in one edit.
     */
    void clearPreferences() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();

    }

}
