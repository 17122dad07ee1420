package be.fenvilio.vibrationclock;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Puts the local wall clock on a chosen time of day by choosing the default time zone. */
final class LocalClock {
    private static final TimeZone ORIGINAL = TimeZone.getDefault();

    static void set(int hour, int minute) throws InterruptedException {
        long now = System.currentTimeMillis();
        // Keep clear of the minute's end, so the test runs inside the chosen minute.
        if (now % 60000 > 45000) {
            Thread.sleep(60000 - now % 60000);
            now = System.currentTimeMillis();
        }
        long offset = Math.floorMod(hour * 60 + minute - now / 60000 + 720, 1440) - 720;
        TimeZone.setDefault(new SimpleTimeZone((int) offset * 60000, "Test"));
    }

    static void restore() {
        TimeZone.setDefault(ORIGINAL);
    }
}
