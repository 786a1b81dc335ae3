/*
 * Shows live battery readings and starts the background alert service. A receiver registered for
 * the battery-changed broadcast reads level, voltage, temperature, plug type, health and status,
 * then colors the fields and marker icons and writes the text. The helpers that turn codes into
 * labels also toggle marker visibility and colors as a side effect. Alert flags are read from
 * AlarmPreference and passed to NotificationService as extras each time the screen is created or
 * resumed, and the bell icon opens PrefActivity where those flags are edited. The receiver is
 * registered in onCreate and onResume and released in onStop or on exit.
 */
package pelterix.batteryalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import pelterix.batterycontroller.R;

public class MainActivity extends AppCompatActivity implements Constants {

    /**
     * Set by the first back press and cleared 2000 ms later by a posted runnable; a second press
     * while it is true exits.
     */
    boolean doubleBackToExitPressedOnce = false;
    private TextView tv_level;
    private TextView tv_voltage;
    private TextView tv_temperature;
    private TextView tv_technology;
    private TextView tv_plugged;
    private TextView tv_health;
    private TextView tv_status;
    private TextView tv_capacity;
    Typeface tf;
    private ProgressBar progressBar;
    private ImageView health_marker;
    private ImageView temp_marker;
    private ImageView volt_marker;
    private ImageView status_marker;
    private ImageView plugged_marker;
    private ImageView notification;
    /**
     * Last battery percentage from the broadcast, kept in a field so the posted runnable can read
     * it.
     */
    private int level;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread and may touch views.
     */
    private Handler handler = new Handler();
    AlarmPreference alarmPreference;
    Intent intentService;


    /**
     * Runs on every battery change. EXTRA_TEMPERATURE is in tenths of a degree Celsius and
     * EXTRA_VOLTAGE is in millivolts.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            level = (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));

            // Example: a temperature of 305 gives temp_c 30.5 and far 9*30.5/5+32 = 86.9, which
            // stays 86.9 after the scale-by-100 rounding.
            double temp_c = (double) temperature / 10;
            double far = (9d * temp_c / 5d + 32d);
            double temp_f = Math.rint(far * 100) / 100.0d; // Fahrenheit, rounded to two decimals

            // Only one branch runs. A temperature above 39 °C (other than exactly 43) colors the
            // temperature text and leaves the level color as it was. Otherwise the level gets
            // paramB at 20 or below, paramS from 21 to 50 and colorBar above 50. Example: 41.5 °C
            // picks paramS for the temperature.
            if (temp_c > 39d && temp_c < 43d) {
                tv_temperature.setTextColor(getResources().getColor(R.color.paramS));
            } else if (temp_c > 43d) {
                tv_temperature.setTextColor(getResources().getColor(R.color.paramB));
                temp_marker.setImageResource(R.drawable.ic_error);
            } else if (level <= 50 && level > 20) {
                tv_level.setTextColor(getResources().getColor(R.color.paramS));
            } else if (level <= 20) {
                tv_level.setTextColor(getResources().getColor(R.color.paramB));
            } else if (level > 50) {
                tv_level.setTextColor(getResources().getColor(R.color.colorBar));
            }

            tv_voltage.setText("Voltage: " + String.valueOf(voltage) + " mV");
            tv_temperature.setText("Temp: " + String.valueOf(temp_c) + getResources().getString(R.string.c) +
                    " / " + String.valueOf(temp_f) + getResources().getString(R.string.f));
            tv_technology.setText("Technology: " + technology);
            // The three label helpers also set marker icons, visibility and colors, so calling
            // them is what updates those views.
            tv_plugged.setText("Plugged type: " + getPlugTypeString(plugged));
            tv_health.setText("Battery health: " + getHealthString(health));
            tv_status.setText("Battery status: " + getStatusString(status));
            // Zero is what getBatteryCapacity returns when reflection fails, so it is shown as
            // unknown; when the lookup succeeds it runs twice.
            if (getBatteryCapacity() != 0.0) {
                tv_capacity.setText("Capacity: " + getBatteryCapacity() + " mAh");
            } else tv_capacity.setText("Capacity: unknown");

            // The worker thread only posts back to handler, so the progress bar and level text are
            // set on the UI thread after the current callback returns.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(level);
                            tv_level.setText(String.valueOf(level) + " %");
                        }
                    });
                }
            });
            t.start();
        }
    };

    static {
        // Runs once when the class loads, before onCreate inflates a layout, so vector drawables
        // in resources load through the support library.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tv_level = (TextView) findViewById(R.id.level);
        tv_voltage = (TextView) findViewById(R.id.voltage);
        tv_temperature = (TextView) findViewById(R.id.temperature);
        tv_technology = (TextView) findViewById(R.id.technology);
        tv_plugged = (TextView) findViewById(R.id.plugged);
        tv_health = (TextView) findViewById(R.id.health);
        tv_status = (TextView) findViewById(R.id.status);
        tv_capacity = (TextView) findViewById(R.id.capacity);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        health_marker = (ImageView) findViewById(R.id.health_ok);
        temp_marker = (ImageView) findViewById(R.id.temp_ok);
        volt_marker = (ImageView) findViewById(R.id.volt_ok);
        status_marker = (ImageView) findViewById(R.id.status_ok);
        plugged_marker = (ImageView) findViewById(R.id.plugged_ok);
        notification = (ImageView) findViewById(R.id.notification);

        // Loads font.ttf from assets; the same Typeface is shared by all eight text fields below.
        tf = Typeface.createFromAsset(getAssets(), "font.ttf");
        tv_level.setTypeface(tf);
        tv_voltage.setTypeface(tf);
        tv_temperature.setTypeface(tf);
        tv_technology.setTypeface(tf);
        tv_plugged.setTypeface(tf);
        tv_health.setTypeface(tf);
        tv_status.setTypeface(tf);
        tv_capacity.setTypeface(tf);

        alarmPreference = new AlarmPreference(this);
        // setIcon reads alarmPreference, so the preference object is created just before it.
        setIcon();

        // Battery-changed is a sticky broadcast, so registering delivers the current state to the
        // receiver right away instead of waiting for a change.
        this.registerReceiver(this.mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        startNotifService();

        notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent prefActiv = new Intent(MainActivity.this, PrefActivity.class);
                startActivity(prefActiv);
            }
        });
    }

    /**
     * Shows the bell or the crossed-out bell depending on the stored ALARM flag. It runs again in
     * onResume so a change made in PrefActivity shows on return.
     */
    private void setIcon() {
        if (alarmPreference.getNotif(ALARM)) {
            notification.setImageResource(R.drawable.ic_notification);
        } else {
            notification.setImageResource(R.drawable.ic_no_notification);
        }
    }

    /**
     * Copies each of the seven stored flags into an extra keyed by the same constant.
     * NotificationService reads these in onStartCommand and falls back to stored preferences only
     * when an extra is absent. Calling startService on a running service just delivers a new
     * command, so repeated calls refresh its flags.
     */
    private void startNotifService() {
        intentService = new Intent(this, NotificationService.class);
        intentService.putExtra(L10, alarmPreference.getNotif(L10));
        intentService.putExtra(L20, alarmPreference.getNotif(L20));
        intentService.putExtra(L30, alarmPreference.getNotif(L30));
        intentService.putExtra(L40, alarmPreference.getNotif(L40));
        intentService.putExtra(L50, alarmPreference.getNotif(L50));
        intentService.putExtra(ALARM, alarmPreference.getNotif(ALARM));
        intentService.putExtra(FULL, alarmPreference.getNotif(FULL));
        startService(intentService);
    }

    /**
     * Builds the platform PowerProfile class by name through reflection and asks it for the
     * "battery.capacity" average power value, shown in mAh. Any failure is printed and the result
     * stays 0. If construction fails, invoking on the null instance throws as well and is caught,
     * so 0 is returned.
     */
    public Double getBatteryCapacity() {
        Object mPowerProfile_ = null;
        double batteryCapacity = 0;
        final String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";
        try {
            mPowerProfile_ = Class.forName(POWER_PROFILE_CLASS)
                    .getConstructor(Context.class).newInstance(this);

        } catch (Exception e) {
            e.printStackTrace();

        }
        try {
            batteryCapacity = (double) Class
                    .forName(POWER_PROFILE_CLASS).getMethod("getAveragePower", String.class)
                    .invoke(mPowerProfile_, "battery.capacity");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return batteryCapacity;
    }

    /**
     * Returns a label for the status code. plugged_marker is reset to a hidden check icon and made
     * visible only for Charging and Full; codes outside the switch keep "Unknown".
     */
    private String getStatusString(int status) {
        String statusString = "Unknown";
        plugged_marker.setImageResource(R.drawable.ic_check);
        plugged_marker.setVisibility(View.INVISIBLE);
        switch (status) {
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                statusString = "Unknown";
                break;
            case BatteryManager.BATTERY_STATUS_CHARGING:
                statusString = "Charging";
                plugged_marker.setVisibility(View.VISIBLE);
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                statusString = "Discharging";
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                statusString = "Not Charging";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                statusString = "Full";
                plugged_marker.setVisibility(View.VISIBLE);
                break;
        }

        return statusString;
    }

    /**
     * Only AC and USB are matched. Any other value, including 0 when unplugged and the -1 default
     * for a missing extra, shows "Battery" with status_marker hidden.
     */
    private String getPlugTypeString(int plugged) {
        String plugType = "Battery";
        status_marker.setVisibility(View.INVISIBLE);
        switch (plugged) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                plugType = "AC";
                status_marker.setVisibility(View.VISIBLE);
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                plugType = "USB";
                status_marker.setVisibility(View.VISIBLE);
                break;
        }

        return plugType;
    }

    /**
     * Colors and marker icons change only for the matched codes other than Unknown. Unknown or
     * unmatched codes keep whatever an earlier broadcast set. Overheat also marks the temperature
     * row, and Over Voltage marks the voltage row.
     */
    private String getHealthString(int health) {
        String healthString = "Unknown";
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                healthString = "Unknown";
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                healthString = "Good";
                tv_health.setTextColor(getResources().getColor(R.color.colorBar));
                health_marker.setImageResource(R.drawable.ic_check);
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                healthString = "Over Heat";
                tv_health.setTextColor(getResources().getColor(R.color.paramB));
                tv_temperature.setTextColor(getResources().getColor(R.color.paramB));
                health_marker.setImageResource(R.drawable.ic_error);
                temp_marker.setImageResource(R.drawable.ic_error);
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                healthString = "Dead";
                tv_health.setTextColor(getResources().getColor(R.color.paramB));
                health_marker.setBackground(getResources().getDrawable(R.drawable.ic_error));
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                healthString = "Over Voltage";
                tv_health.setTextColor(getResources().getColor(R.color.paramB));
                tv_voltage.setTextColor(getResources().getColor(R.color.paramB));
                health_marker.setImageResource(R.drawable.ic_error);
                volt_marker.setImageResource(R.drawable.ic_error);
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                healthString = "Failure";
                tv_health.setTextColor(getResources().getColor(R.color.paramB));
                health_marker.setImageResource(R.drawable.ic_error);
                break;
        }

        return healthString;
    }

    @Override
    public void onBackPressed() {
        // A fragment on the back stack is popped first. Otherwise the first press arms
        // doubleBackToExitPressedOnce and shows a toast, and a second press within 2000 ms
        // unregisters the receiver and lets the activity finish.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (doubleBackToExitPressedOnce) {
            if (mBatInfoReceiver != null) {
                unregisterReceiver(mBatInfoReceiver);
            }
            super.onBackPressed();
            return;
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click \"Back\" again to exit", Toast.LENGTH_SHORT).show();
            // The new Handler is bound to the main looper, and its runnable disarms the flag after
            // 2000 ms.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setIcon();
        // Registering again and restarting the service here makes readings and service flags
        // current after returning from PrefActivity or from the background.
        this.registerReceiver(this.mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        startNotifService();
    }

    @Override
    protected void onStop() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, as after the exit path in onBackPressed has already released it. The catch
        // keeps onStop from failing in that case.
        try {
            unregisterReceiver(mBatInfoReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }
}
