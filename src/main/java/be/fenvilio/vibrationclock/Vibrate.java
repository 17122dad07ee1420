/*
 * Runs on each alarm broadcast. It picks a vibration pattern by the current minute, stretches it
 * by the saved duration setting, vibrates once, then schedules the next quarter-hour alarm to
 * itself. It rewrites the Enabled, NextRun and LastRequest settings just as ActMain.registerAlarm
 * does, and sends a local broadcast so an open ActMain can show the new time.
 */
package be.fenvilio.vibrationclock;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;

public class Vibrate extends BroadcastReceiver {

    private SettingManager myConfig;

    private long[] multiplyVibrationPattern(long[] pattern, int multiplier) {
        long[] result = new long[pattern.length];

        for(int i=0; i< pattern.length; i++) {
            result[i] = pattern[i] * multiplier;
        }

        return(result);
    }

    /**
     * Values alternate pause and pulse. After three short pulses, 15 ends in one 500 ms pulse, 30
     * in two and 45 in three, while 0 ends in a single 1500 ms pulse; any other minute gives an
     * empty pattern.
     */
    private long[] getPatternForTime(int minute_of_hour) {
        long[] pattern;
        switch(minute_of_hour) {
            case 0:
                pattern = new long[] {125, 125, 125, 125, 125, 125, 750, 1500};
                break;
            case 15:
                pattern = new long[] {125, 125, 125, 125, 125, 125, 750, 500};
                break;
            case 30:
                pattern = new long[] {125, 125, 125, 125, 125, 125, 750, 500, 250, 500};
                break;
            case 45:
                pattern = new long[] {125, 125, 125, 125, 125, 125, 750, 500, 250, 500, 250, 500};
                break;
            default:
                pattern = new long[] {}; //Disable vibration, handle unexpected times
        }

        return(pattern);
    }

    private int getDurationMultiplier() {
        int durationMultiplier = myConfig.getInt("VibrationDuration", 0);

        if(durationMultiplier > 2) {
            durationMultiplier = 2;
        }

        // Maps the stored 0 to 2 onto multipliers 1 to 3; e.g. a stored 1 gives 2, turning each
        // 125 ms step into 250 ms.
        durationMultiplier++; //Due to the fact we start with 0, correct it.

        return(durationMultiplier);
    }

    @Override
    public void onReceive(Context con, Intent i) {
        Context appContext = con.getApplicationContext();
        myConfig = new SettingManager("VibrationClock", appContext);
        TimeUtils myTimer = new TimeUtils();

        //Vibrate
        long pattern[] = getPatternForTime(myTimer.getMinute());

        // A late delivery, e.g. at minute 16, gets the empty pattern and skips vibrating but still
        // reschedules below.
        if(pattern.length > 0) {
            int durationMultiplier = getDurationMultiplier();

            pattern = multiplyVibrationPattern(pattern, durationMultiplier);

            Vibrator vibrator = (Vibrator) con.getSystemService(Context.VIBRATOR_SERVICE);
            // -1 plays the pattern once without repeating; the first value is the delay before the
            // first pulse.
            vibrator.vibrate(pattern, -1);
        }

        //re-register alarm
        long nextRun = myTimer.getNextEvent();

        // Record the new request time so ActMain.getEnabled still sees the chain as active for
        // this boot.
        myConfig.setBoolean("Enabled", true);
        myConfig.setLong("NextRun", nextRun);
        myConfig.setLong("LastRequest", myTimer.getCurrentTime());

        sendNotify(con, nextRun);

        Intent newIntent = new Intent(appContext, Vibrate.class);
        // Same target and request code as ActMain uses, so Stop's cancel still matches this
        // rescheduled alarm.
        PendingIntent sender = PendingIntent.getBroadcast(appContext, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) con.getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setNewMethod(am, nextRun, sender);
        }
        else {
            setOldMethod(am, nextRun, sender);
        }
    }

    /**
     * Reaches ActMain only while it is registered; otherwise the time is shown from NextRun on the
     * next launch.
     */
    private void sendNotify(Context con, long nextRun) {
        Context appContext = con.getApplicationContext();

        Intent intent = new Intent(ActMain.RECEIVE_SCHEDULE);
        intent.putExtra("nextRun", nextRun);

        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    private void setOldMethod(AlarmManager am, long nextRun, PendingIntent sender) {
        am.set(AlarmManager.RTC_WAKEUP, nextRun, sender);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setNewMethod(AlarmManager am, long nextRun, PendingIntent sender) {
        am.setExact(AlarmManager.RTC_WAKEUP, nextRun, sender);
    }
}
