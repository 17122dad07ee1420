/*
 * Drives the single screen that starts and stops a repeating quarter-hour vibration alarm and
 * shows when it fires next. Start and Stop flip which button is usable and write the Enabled,
 * NextRun and LastRequest settings. Start then schedules a broadcast to Vibrate through
 * AlarmManager, and Stop cancels it. The seek bar value (0 to 2) is saved as VibrationDuration,
 * which Vibrate reads back on each alarm. While the screen is alive, a local broadcast from
 * Vibrate carries each rescheduled time, which updates the label.
 */
package be.fenvilio.vibrationclock;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class ActMain extends ActionBarActivity {
    private Button cmdStart;
    private Button cmdStop;
    private TextView lblNextRun;
    private SeekBar skDuration;
    /**
     * Action shared with Vibrate.sendNotify; the intent carries the next run time in milliseconds
     * under the "nextRun" extra.
     */
    public static final String RECEIVE_SCHEDULE = "be.fenvilio.vibrationclock.RECEIVE_SCHEDULE";
    private SettingManager myConfig;


    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(RECEIVE_SCHEDULE)) {
                // A missing extra yields 0, which is still formatted as a clock time.
                showNextRun(intent.getLongExtra("nextRun", 0));
            }
        }
    };

    private void loadBroadcastReceiver() {
        // Local broadcasts stay inside the app process; the receiver is removed again in
        // onDestroy.
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RECEIVE_SCHEDULE);
        bManager.registerReceiver(bReceiver, intentFilter);
    }

    private void loadSettings() {
        int  duration = myConfig.getInt("VibrationDuration", 0);

        // Clamp stored values above 2 to the seek bar range, the same cap Vibrate applies; for
        // example a stored 5 shows as 2.
        if(duration > 2) {
            duration = 2;
        }

        skDuration.setProgress(duration);
        skDuration.setMax(2);
    }

    private void findInitialState() {
        if(getEnabled()) {
            // Enabled
            cmdStart.setEnabled(false);
            cmdStop.setEnabled(true);

            // Shows the time saved by the last registerAlarm or Vibrate run; it is not recomputed
            // here.
            long nextRun = myConfig.getLong("NextRun",-1);
            showNextRun(nextRun);
        }
        else {
            // Disabled
            cmdStart.setEnabled(true);
            cmdStop.setEnabled(false);
            lblNextRun.setText("Disabled");
            showLabel(false);
        }
    }

    private void assignControls() {
        cmdStart = (Button)findViewById(R.id.cmdStart);
        cmdStop = (Button)findViewById(R.id.cmdStop);
        lblNextRun = (TextView)findViewById(R.id.outNextRun);

        skDuration = (SeekBar)findViewById(R.id.sbDuration);

        // Needs myConfig to be created already, which onCreate does before calling this.
        loadSettings();

        cmdStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAlarms();
            }
        });

        cmdStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAlarms();
            }
        });

        skDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are saved, so setProgress in loadSettings does not write the
                // value back.
                if(fromUser) {
                    myConfig.setInt("VibrationDuration", progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void showNextRun(long nextRun) {
        TimeUtils myTimer = new TimeUtils();

        lblNextRun.setText(myTimer.nextRunMillisToString(nextRun));
        lblNextRun.setTextColor(Color.GREEN);
    }

    private boolean getEnabled() {
        // Both must hold: the Enabled flag is set and the last schedule request happened after the
        // current boot.
        if(!myConfig.getBoolean("Enabled", false)) {
            Log.d("test", "get enabled = false because of Getboolean enabled flag");
            return(false);
        }

        TimeUtils myTime = new TimeUtils();
        // Boot time in wall-clock millis is now minus time since boot; e.g. now 1,000,000 with
        // 400,000 elapsed gives 600,000.
        long last_boot = myTime.getBootTime();

        // AlarmManager alarms do not survive a reboot, so a request older than the boot means
        // nothing is scheduled; the -1 written by stopAlarms is below any real boot time.
        long lastrequest = myConfig.getLong("LastRequest", -1);
        //Reset to disabled when the last request is older than the last boot.
        if(lastrequest < last_boot) {
            //We start from init after a reboot
            myConfig.setBoolean("Enabled", false);
            Log.d("test", "get enabled = false because of lastrequest was earlier than the last boot: LR="+lastrequest+" , LB="+last_boot);
            return(false);
        }

        Log.d("test", "get enabled = true");
        return(true);
    }

    private void stopAlarms() {
        cmdStart.setEnabled(true);
        cmdStop.setEnabled(false);

        myConfig.setBoolean("Enabled", false);
        // Resetting LastRequest to -1 keeps getEnabled false on the next launch.
        myConfig.setLong("LastRequest", -1);
        showLabel(false);

        cancelPendingAlarm();
    }

    private void showLabel(boolean enable) {
        if(enable) {
            lblNextRun.setText("N/A");
            lblNextRun.setTextColor(Color.GREEN);
        }
        else {
            lblNextRun.setText("Disabled");
            lblNextRun.setTextColor(Color.RED);
        }
    }

    private void startAlarms() {
        myConfig.setBoolean("Enabled", true);

        cmdStart.setEnabled(false);
        cmdStop.setEnabled(true);

        // N/A is shown only until registerAlarm below replaces it with the scheduled time.
        showLabel(true);

        registerAlarm();
    }

    public void cancelPendingAlarm() {
        Context context=getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, Vibrate.class);
        // Same target and request code 0 as in registerAlarm and Vibrate; PendingIntent matching
        // ignores extras, so this finds the registered alarm even though it lacks the duration
        // extra.
        PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            // Cancel alarms
            alarmManager.cancel(pendingUpdateIntent);
        } catch (Exception e) { }
    }

    public void registerAlarm() {
        // The duration extra is attached here, but Vibrate takes its multiplier from the
        // VibrationDuration setting instead.
        int currentDuration = skDuration.getProgress();
        TimeUtils myTimer = new TimeUtils();

        // With FLAG_UPDATE_CURRENT, an existing PendingIntent for this target takes the new
        // extras, and setting an alarm with an equal PendingIntent replaces the earlier alarm
        // rather than adding one.
        Intent i = new Intent(getApplicationContext(), Vibrate.class);
        i.putExtra("duration", currentDuration);

        //PendingIntent executes when "alarm" expires, on "alarmmanager" background service
        PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        long nextRun = myTimer.getNextEvent();

        myConfig.setBoolean("Enabled", true);
        myConfig.setLong("NextRun", nextRun);
        // Recording the request time marks this schedule as belonging to the current boot for
        // getEnabled.
        myConfig.setLong("LastRequest", myTimer.getCurrentTime());

        showNextRun(nextRun);

        AlarmManager am = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        // From KitKat on, set() may be delayed for batching, so setExact keeps firing on the
        // quarter; older releases fire set() exactly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setNewMethod(am, nextRun, sender);
        }
        else {
            setOldMethod(am, nextRun, sender);
        }

    }

    private void setOldMethod(AlarmManager am, long nextRun, PendingIntent sender) {
        am.set(AlarmManager.RTC_WAKEUP, nextRun, sender);
    }

    /**
     * TargetApi only silences the API-level lint check; the SDK test in registerAlarm keeps this
     * call off older devices.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setNewMethod(AlarmManager am, long nextRun, PendingIntent sender) {
        am.setExact(AlarmManager.RTC_WAKEUP, nextRun, sender);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_act_main);

        myConfig = new SettingManager("VibrationClock", getApplicationContext());

        // Receiver first, then controls (which read settings), then the initial state, which needs
        // the buttons and label already found.
        loadBroadcastReceiver();
        assignControls();
        findInitialState();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in loadBroadcastReceiver so the destroyed activity is no
        // longer referenced.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bReceiver);
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mnu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Action bar item clicks are left to the default handling.
        return super.onOptionsItemSelected(item);
    }

}
