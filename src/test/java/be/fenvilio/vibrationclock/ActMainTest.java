/*
 * Drives ActMain on Robolectric's device and checks four things: the Start and Stop buttons, the
 * next-run label, the "VibrationClock" preferences and the alarm left with the AlarmManager
 * shadow. Each open() builds a fresh screen, so a second open() shows only what the first one
 * stored. LocalClock sets the local wall clock through the default time zone, and restoreClock
 * puts the zone back after each test. Times such as 10:15 are therefore local times.
 */
package be.fenvilio.vibrationclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ActMainTest {
    private Context app;
    private SharedPreferences settings;
    private ShadowAlarmManager alarms;

    @Before
    public void bootedADayAgo() {
        // Gives the device a day of uptime, so a boot time of wall time minus elapsedRealtime lies
        // far enough back to place a request before it.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        app = RuntimeEnvironment.getApplication();
        // Tests seed and read the settings here directly, and opensDisabledWithTheStoredDuration
        // shows ActMain reading the same store.
        settings = app.getSharedPreferences("VibrationClock", Context.MODE_PRIVATE);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void restoreClock() {
        LocalClock.restore();
    }

    private ActMain open() {
        // setup() runs the activity through create, start and resume and makes it visible, so
        // clicks and view sizes work.
        return Robolectric.buildActivity(ActMain.class).setup().get();
    }

    /**
     * Start and Stop are always enabled opposite to each other, and the label is opaque green when
     * enabled and opaque red when disabled.
     */
    private static void assertState(ActMain screen, boolean enabled, String label) {
        assertEquals(!enabled, screen.findViewById(R.id.cmdStart).isEnabled());
        assertEquals(enabled, screen.findViewById(R.id.cmdStop).isEnabled());
        TextView nextRun = (TextView) screen.findViewById(R.id.outNextRun);
        assertEquals(label, nextRun.getText().toString());
        assertEquals(enabled ? 0xff00ff00 : 0xffff0000, nextRun.getCurrentTextColor());
    }

    private static SeekBar duration(ActMain screen) {
        return (SeekBar) screen.findViewById(R.id.sbDuration);
    }

    @Test
    public void opensDisabledWithTheStoredDuration() {
        settings.edit().putInt("VibrationDuration", 1).commit();
        ActMain screen = open();
        assertState(screen, false, "Disabled");
        assertEquals(1, duration(screen).getProgress());
    }

    @Test
    public void startSchedulesTheNextQuarter() throws Exception {
        LocalClock.set(10, 7);
        long before = System.currentTimeMillis();
        ActMain screen = open();
        // At 10:07 the first quarter after the current minute is 10:15.
        screen.findViewById(R.id.cmdStart).performClick();
        assertState(screen, true, "10:15:00");

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        // The trigger must be in the future and on a whole minute, and formatted as local time it
        // reads 10:15:00.
        assertTrue(alarm.getTriggerAtMs() > before);
        assertEquals(0, alarm.getTriggerAtMs() % 60000);
        assertEquals("10:15:00", new TimeUtils().nextRunMillisToString(alarm.getTriggerAtMs()));
        // The alarm's PendingIntent is addressed to the Vibrate receiver.
        assertEquals(Vibrate.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // A newly opened screen shows the same state, so the enabled flag and the next run are
        // stored rather than held by the first activity.
        assertState(open(), true, "10:15:00");
    }

    @Test
    public void stopCancelsTheAlarm() {
        ActMain screen = open();
        screen.findViewById(R.id.cmdStart).performClick();
        screen.findViewById(R.id.cmdStop).performClick();
        assertState(screen, false, "Disabled");
        // Stop leaves no pending alarm, and a new screen also opens disabled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertState(open(), false, "Disabled");
    }

    @Test
    public void draggedDurationIsKeptAndClampedToTwo() {
        SeekBar bar = duration(open());
        // The touches drag along the bar's middle from x = 0 to its full width. The reopened
        // screen then shows 2, so the drag was saved and 2 is the bar's top.
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, bar.getWidth(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth(), y, 0));
        assertEquals(2, duration(open()).getProgress());

        // A stored 5 still opens as 2, so values above the range are clamped when the screen
        // loads.
        settings.edit().putInt("VibrationDuration", 5).commit();
        assertEquals(2, duration(open()).getProgress());
    }

    @Test
    public void labelFollowsTheAlarm() throws Exception {
        LocalClock.set(10, 10);
        ActMain screen = open();
        screen.findViewById(R.id.cmdStart).performClick();
        LocalClock.set(10, 15);
        // Fires the alarm as the system would at 10:15. Idling the main looper lets the broadcast
        // run, and the open screen's label then moves to 10:30.
        alarms.getScheduledAlarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertState(screen, true, "10:30:00");

        // This screen is destroyed before a schedule broadcast with nextRun 0 is delivered
        // synchronously. Its label stays at 10:30:00, so a destroyed screen no longer reacts to
        // RECEIVE_SCHEDULE.
        ActivityController<ActMain> closed = Robolectric.buildActivity(ActMain.class).setup();
        closed.destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(
                new Intent(ActMain.RECEIVE_SCHEDULE).putExtra("nextRun", 0L));
        assertState(closed.get(), true, "10:30:00");
    }

    @Test
    public void opensDisabledAfterAReboot() {
        // The boot time is the current wall time minus the uptime. Storing LastRequest a minute
        // before it makes the saved request older than the current boot.
        long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        settings.edit().putBoolean("Enabled", true).putLong("LastRequest", bootTime - 60000).commit();
        assertState(open(), false, "Disabled");
        // Opening after a reboot clears the stored Enabled flag as well as showing the screen
        // disabled.
        assertFalse(settings.getBoolean("Enabled", true));
    }
}
