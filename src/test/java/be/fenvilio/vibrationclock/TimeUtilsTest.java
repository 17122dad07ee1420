/*
 * Checks that TimeUtils.getNextEvent picks the first quarter-hour after the current local minute.
 * LocalClock sets that minute through the default time zone.
 */
package be.fenvilio.vibrationclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {
    private final TimeUtils timeUtils = new TimeUtils();

    @After
    public void restoreClock() {
        LocalClock.restore();
    }

    /**
     * Every result must lie in the future, at most 15 minutes ahead and on a whole minute before
     * it is formatted as local time.
     */
    private String nextEventAt(int hour, int minute) throws InterruptedException {
        LocalClock.set(hour, minute);
        long nextEvent = timeUtils.getNextEvent();
        long now = System.currentTimeMillis();
        assertTrue(nextEvent > now && nextEvent - now <= 15 * 60000);
        assertEquals(0, nextEvent % 60000);
        return timeUtils.nextRunMillisToString(nextEvent);
    }

    @Test
    public void nextEventIsTheFirstQuarterAfterTheCurrentMinute() throws Exception {
        // A time already on a quarter moves on to the next one, and 23:50 wraps to midnight.
        assertEquals("10:30:00", nextEventAt(10, 15));
        assertEquals("11:00:00", nextEventAt(10, 45));
        assertEquals("11:00:00", nextEventAt(10, 59));
        assertEquals("00:00:00", nextEventAt(23, 50));
    }
}
