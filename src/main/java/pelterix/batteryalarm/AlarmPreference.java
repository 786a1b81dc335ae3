package pelterix.batteryalarm;

import android.content.Context;
import android.content.SharedPreferences;

class AlarmPreference {

    private SharedPreferences prefs;


    AlarmPreference(Context context) {
        this.prefs = context.getSharedPreferences("Alarm", Context.MODE_PRIVATE);
    }

    void setNotif(String param, Boolean set) {
        prefs.edit().putBoolean(param, set).apply();
    }

    Boolean getNotif(String alarm) {
        return prefs.getBoolean(alarm, false);
    }

    void clearPreferences() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();

    }

}
