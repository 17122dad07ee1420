package be.fenvilio.vibrationclock;

import android.os.SystemClock;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Wall-clock helpers for the quarter-hour schedule.
 */
public class TimeUtils {
    //This function will return the current minute.
    public int getMinute() {
        Calendar c=Calendar.getInstance();
        return(c.get(Calendar.MINUTE));
    }

    public String nextRunMillisToString(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);

        DateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        return(formatter.format(c.getTime()));
    }

    public long getCurrentTime() {
        return(Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Wall-clock time of boot is now minus time since boot. Example: now 1,000,000 ms and elapsed
     * 400,000 ms gives boot at 600,000. A wall-clock change shifts it too.
     */
    public long getBootTime() {
        return (getCurrentTime() - SystemClock.elapsedRealtime());
    }

    public long getNextEvent() {
        Calendar c = Calendar.getInstance();
        // Seconds and millis are cleared so the result lands exactly on the quarter.
        c.clear(Calendar.SECOND); //This will remove seconds
        c.clear(Calendar.MILLISECOND); //This will remove milliseconds

        int curval = c.get(Calendar.MINUTE);

        int nextStartTime = 0;
        int[] times = {15, 30, 45, 60};

        //Search for the first quarter after the current minute
        for(int j = 0; j < times.length; j++) {
            // Strict less-than: at minute 15 the next run is 30, not now. Minutes 45..59 reach 60.
            if(curval < times[j]) {
                nextStartTime = times[j];
                if(nextStartTime == 60) {
                    //If we raise to the next hour, set 0 minutes and 1 hour further.
                    nextStartTime = 0;
                    // Adding an hour also rolls the day over, e.g. 23:50 becomes 00:00 the next
                    // day.
                    c.add(Calendar.HOUR, 1);
                }
                break;
            }
        }

        c.set(Calendar.MINUTE, nextStartTime);
        Log.d("Debug", "Our next run is: "+c.getTime().toString());

        return(c.getTimeInMillis());
    }

}
