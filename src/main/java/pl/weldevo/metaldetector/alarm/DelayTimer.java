/*
 * Gate that is ready until triggered, then stays not ready until more than intervalMs has passed
 * since the trigger.
 */
package pl.weldevo.metaldetector.alarm;

import java.util.Calendar;

public class DelayTimer implements AlarmGate {
    boolean cooling;

    long intervalMs;
    long lastTriggerTime;

    public DelayTimer(long intervalMs) {
        this.cooling = false;
        this.intervalMs = intervalMs;
        this.lastTriggerTime = Calendar.getInstance().getTimeInMillis();
    }

    public boolean isReady(float value) {
        if (!cooling)
            return true;

        // Once the interval has passed, cooling is cleared here, so the next trigger starts a new
        // interval.
        if (System.currentTimeMillis() - lastTriggerTime > intervalMs) {
            cooling = false;

            return true;
        }
        return false;
    }

    /**
     * Repeated triggers while cooling do not extend the interval.
     */
    public void trigger() {
        if (!cooling) {
            cooling = true;

            lastTriggerTime = Calendar.getInstance().getTimeInMillis();
        }
    }

    public void stop() {
        cooling = false;
    }
}
