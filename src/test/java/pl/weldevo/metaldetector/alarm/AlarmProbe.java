package pl.weldevo.metaldetector.alarm;

/** Reads an alarm's state for tests outside this package. */
public final class AlarmProbe {
    private AlarmProbe() {
    }

    /** The pause a BeepAlarm is in, in ms, or -1 while it beeps or for another alarm. */
    public static long pauseMs(Alarm alarm) {
        AlarmGate gate = alarm instanceof BeepAlarm ? ((BeepAlarm) alarm)._current : null;
        return gate instanceof DelayTimer ? ((DelayTimer) gate).intervalMs : -1;
    }

}
