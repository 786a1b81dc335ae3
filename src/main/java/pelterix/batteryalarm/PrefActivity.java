/*
 * Edits the seven alert flags stored by AlarmPreference. onCreate restores each checkbox from
 * storage and then attaches this activity as the listener, so each later tick or untick is written
 * straight to preferences. The done button opens MainActivity, which passes the saved flags to
 * NotificationService when it resumes. The back button does not leave this screen and only flashes
 * the done button.
 */
package pelterix.batteryalarm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Toast;

import pelterix.batterycontroller.R;

public class PrefActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, Constants {

    CheckBox setLev10;
    CheckBox setLev20;
    CheckBox setLev30;
    CheckBox setLev40;
    CheckBox setLev50;
    CheckBox setAlarm;
    CheckBox setFull;
    ImageButton setDone;

    AlarmPreference alarmPreference;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pref);

        setLev10 = (CheckBox) findViewById(R.id.set10);
        setLev20 = (CheckBox) findViewById(R.id.set20);
        setLev30 = (CheckBox) findViewById(R.id.set30);
        setLev40 = (CheckBox) findViewById(R.id.set40);
        setLev50 = (CheckBox) findViewById(R.id.set50);
        setAlarm = (CheckBox) findViewById(R.id.alarmBox);
        setFull = (CheckBox) findViewById(R.id.batFull);
        setDone = (ImageButton) findViewById(R.id.done);

        alarmPreference = new AlarmPreference(this);
        // Runs before the listeners are attached, so restoring the boxes does not write anything
        // back. Only true values are applied; every other box keeps its layout state.
        checkChecked();

        setLev10.setOnCheckedChangeListener(this);
        setLev20.setOnCheckedChangeListener(this);
        setLev30.setOnCheckedChangeListener(this);
        setLev40.setOnCheckedChangeListener(this);
        setLev50.setOnCheckedChangeListener(this);
        setAlarm.setOnCheckedChangeListener(this);
        setFull.setOnCheckedChangeListener(this);

        // Starts MainActivity and finishes this screen; MainActivity's onResume then re-reads the
        // flags and restarts the service with them.
        setDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent prefActiv = new Intent(PrefActivity.this, MainActivity.class);
                startActivity(prefActiv);
                finish();
            }
        });
    }

    private void checkChecked() {

        if (alarmPreference.getNotif(L10)) {
            setLev10.setChecked(true);
        }
        if (alarmPreference.getNotif(L20)) {
            setLev20.setChecked(true);
        }
        if (alarmPreference.getNotif(L30)) {
            setLev30.setChecked(true);
        }
        if (alarmPreference.getNotif(L40)) {
            setLev40.setChecked(true);
        }
        if (alarmPreference.getNotif(L50)) {
            setLev50.setChecked(true);
        }
        if (alarmPreference.getNotif(ALARM)) {
            setAlarm.setChecked(true);
        }
        if (alarmPreference.getNotif(FULL)) {
            setFull.setChecked(true);
        }

    }

    /**
     * Matches the sending view by ID and stores its checked state under the matching key, ignoring
     * other IDs. Example: unticking set30 stores false under L30.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        switch (buttonView.getId()) {
            case R.id.set10:
                if (setLev10.isChecked()) {
                    alarmPreference.setNotif(L10, true);
                } else alarmPreference.setNotif(L10, false);
                break;
            case R.id.set20:
                if (setLev20.isChecked()) {
                    alarmPreference.setNotif(L20, true);
                } else alarmPreference.setNotif(L20, false);
                break;
            case R.id.set30:
                if (setLev30.isChecked()) {
                    alarmPreference.setNotif(L30, true);
                } else alarmPreference.setNotif(L30, false);
                break;
            case R.id.set40:
                if (setLev40.isChecked()) {
                    alarmPreference.setNotif(L40, true);
                } else alarmPreference.setNotif(L40, false);
                break;
            case R.id.set50:
                if (setLev50.isChecked()) {
                    alarmPreference.setNotif(L50, true);
                } else alarmPreference.setNotif(L50, false);
                break;
            case R.id.batFull:
                if (setFull.isChecked()) {
                    alarmPreference.setNotif(FULL, true);
                } else alarmPreference.setNotif(FULL, false);
                break;
            case R.id.alarmBox:
                if (setAlarm.isChecked()) {
                    alarmPreference.setNotif(ALARM, true);
                } else alarmPreference.setNotif(ALARM, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is replaced so the user leaves only through the done button. It shows a toast and
        // turns the button paramB for 200 ms, then back to colorBar.
        Toast.makeText(this, "Please press check mark button", Toast.LENGTH_SHORT).show();
        setDone.setBackgroundColor(getResources().getColor(R.color.paramB));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setDone.setBackgroundColor(getResources().getColor(R.color.colorBar));
            }
        }, 200);
    }
}
