/*
 * Checks what the Vibrate receiver does when a broadcast reaches it. It looks at the vibration
 * pattern, chosen by the local minute and the stored duration, and at the single alarm left for
 * the next quarter. Deliveries come either from the real alarm set by ActMain or from a direct
 * broadcast. Idling the main looper runs the receiver before anything is asserted.
 */
package be.fenvilio.vibrationclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class VibrateTest {
    private Context app;
    private ShadowAlarmManager alarms;
    private ShadowVibrator vibrator;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    }

    @After
    public void restoreClock() {
        LocalClock.restore();
    }

    /**
     * Writes the duration straight into the store, bypassing ActMain's seek bar, so a value above
     * the bar's top can be stored.
     */
    private void setDuration(int duration) {
        app.getSharedPreferences("VibrationClock", Context.MODE_PRIVATE).edit()
                .putInt("VibrationDuration", duration).commit();
    }

    /** Asserts exactly one alarm is pending, at the given local time. */
    private void assertNextAlarm(String time) {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(time, new TimeUtils().nextRunMillisToString(scheduled.get(0).getTriggerAtMs()));
    }

    private void deliverAt(int hour, int minute) throws InterruptedException {
        LocalClock.set(hour, minute);
        // The explicit intent reaches Vibrate with no alarm set beforehand, so each delivery also
        // shows that the receiver schedules the next alarm by itself.
        app.sendBroadcast(new Intent(app, Vibrate.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmVibratesTheQuarterScaledAndSchedulesTheNext() throws Exception {
        setDuration(2);
        LocalClock.set(10, 10);
        Robolectric.buildActivity(ActMain.class).setup().get().findViewById(R.id.cmdStart).performClick();
        LocalClock.set(10, 15);
        alarms.getScheduledAlarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // With duration 2 every value except the final 1500 is three times the 11:00 pattern
        // below. For example, 125 becomes 375 and 750 becomes 2250.
        assertArrayEquals(new long[] {375, 375, 375, 375, 375, 375, 2250, 1500}, vibrator.getPattern());
        // A repeat index of -1 plays the pattern once.
        assertEquals(-1, vibrator.getRepeat());
        assertNextAlarm("10:30:00");
    }

    @Test
    public void patternFollowsTheMinuteOfDelivery() throws Exception {
        deliverAt(10, 7);
        // 10:07 is not on a quarter, so nothing vibrates, yet the next alarm is still set for
        // 10:15.
        assertNull(vibrator.getPattern());
        assertNextAlarm("10:15:00");

        deliverAt(11, 0);
        // No duration is stored in this test, so this is the pattern for the default duration.
        assertArrayEquals(new long[] {125, 125, 125, 125, 125, 125, 750, 1500}, vibrator.getPattern());

        setDuration(5);
        // At 11:30 with a stored 5, the first eight values equal the duration-2 pattern and a 750,
        // 1500 pair follows.
        deliverAt(11, 30);
        assertArrayEquals(new long[] {375, 375, 375, 375, 375, 375, 2250, 1500, 750, 1500},
                vibrator.getPattern());
    }
}
