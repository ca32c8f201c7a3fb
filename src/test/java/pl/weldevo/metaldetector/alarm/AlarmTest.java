/*
 * Robolectric tests drive the package's alarms with readings and check which gate each alarm
 * holds. BeepAlarm alternates DelayTimer pauses with beeps from its SoundClip, and the pause gets
 * shorter as the reading rises. VolumeAlarm plays one clip, from level 0 up to level 6, chosen by
 * the reading's band. The tests reach into package fields such as _current, playing,
 * lastTriggerTime and lastPlayTime. They age timers by moving those timestamps back instead of
 * sleeping.
 */
package pl.weldevo.metaldetector.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.weldevo.metaldetector.Host;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Host.newProcess runs before each test, and Host.context() supplies every alarm's context.
     */
    @Before
    public void setUp() throws Exception {
        Host.newProcess();
    }

    /** Ends the running pause, as if its time had passed. */
    private static void endPause(BeepAlarm alarm) {
        ((DelayTimer) alarm._current).lastTriggerTime -= 3000;
    }

    @Test
    public void beepAlarmAlternatesBandPauseAndBeep() {
        BeepAlarm alarm = new BeepAlarm(Host.context(), 100);
        // Marking the beeper loaded lets it actually play.
        alarm._beeper.onLoadComplete(null, 0, 0);

        // 120 lies in the band from 100 up to 150, so the alarm first pauses 1000 ms.
        alarm.update(120);
        assertEquals(1000, AlarmProbe.pauseMs(alarm));
        endPause(alarm);
        alarm.update(120);
        assertSame(alarm._beeper, alarm._current);
        assertTrue(alarm._beeper.playing);

        // Aging the beep by 1000 ms ends it on the next update.
        alarm._beeper.lastPlayTime -= 1000;
        alarm.update(120);
        assertFalse(alarm._beeper.playing);
        // 260 is past 250, so the next pause shrinks to 150 ms.
        alarm.update(260);
        assertEquals(150, AlarmProbe.pauseMs(alarm));
    }

    @Test
    public void beepAlarmBelowThresholdOnlyPausesLongest() {
        BeepAlarm alarm = new BeepAlarm(Host.context(), 100);
        alarm._beeper.onLoadComplete(null, 0, 0);
        for (int i = 0; i < 3; i++) {
            // 99 is below threshold 100, so every cycle is the 2000 ms pause and the beeper never
            // plays.
            alarm.update(99);
            assertEquals(2000, AlarmProbe.pauseMs(alarm));
            endPause(alarm);
        }
        assertFalse(alarm._beeper.playing);
    }

    @Test
    public void beepAlarmBands() {
        // With threshold 0, each reading maps to its band's pause: 49.9 gives 2000, 50 gives 1500,
        // 249.9 gives 300 and 250 gives 150. Band edges belong to the upper band.
        float[] readings = {49.9f, 50, 99.9f, 100, 150, 200, 249.9f, 250, 999};
        long[] pauses = {2000, 1500, 1500, 1000, 800, 300, 300, 150, 150};
        for (int i = 0; i < readings.length; i++) {
            // A fresh alarm is made for each reading, so only its first update is measured.
            BeepAlarm alarm = new BeepAlarm(Host.context(), 0);
            alarm.update(readings[i]);
            assertEquals("reading " + readings[i], pauses[i], AlarmProbe.pauseMs(alarm));
        }
    }

    @Test
    public void beepAlarmStopSilencesUntilEnabled() {
        BeepAlarm alarm = new BeepAlarm(Host.context(), 0);
        // Once stopped, even 260 yields only the longest pause until enable restores the bands.
        alarm.stop();
        alarm.update(260);
        assertEquals(2000, AlarmProbe.pauseMs(alarm));
        alarm.enable();
        alarm.update(260);
        assertEquals(150, AlarmProbe.pauseMs(alarm));
    }

    @Test
    public void volumeAlarmFollowsReadingWithOneClipAndStops() {
        // Factory name "Alarm 2" yields a VolumeAlarm with threshold 100, and every clip is marked
        // loaded.
        VolumeAlarm alarm = (VolumeAlarm) AlarmFactory.create("Alarm 2", 100, Host.context());
        for (SoundClip clip : alarm._levels) {
            clip.onLoadComplete(null, 0, 0);
        }
        float[] readings = {120, 180, 260, 90, 120, 90, 120};
        // 120 gives level 3, 180 gives 4, 260 gives 6, and 90, below threshold, gives 0. Switching
        // back and forth must leave exactly one clip playing.
        int[] levels = {3, 4, 6, 0, 3, 0, 3};
        for (int i = 0; i < readings.length; i++) {
            alarm.update(readings[i]);
            assertSame("reading " + readings[i], alarm._levels[levels[i]], alarm._current);
            for (int level = 0; level < alarm._levels.length; level++) {
                assertEquals("reading " + readings[i] + ", level " + level,
                        level == levels[i], alarm._levels[level].playing);
            }
        }

        // After stop nothing plays, and updates no longer change the current clip until enable.
        alarm.stop();
        assertFalse(alarm._levels[3].playing);
        alarm.update(260);
        assertSame(alarm._levels[3], alarm._current);
        assertFalse(alarm._levels[3].playing);

        alarm.enable();
        alarm.update(260);
        assertSame(alarm._levels[6], alarm._current);
        assertTrue(alarm._levels[6].playing);
    }

    @Test
    public void volumeAlarmBands() {
        float[] readings = {0.1f, 49.9f, 50, 100, 150, 200, 250, 999};
        // Levels 1 to 6 cover readings from just above 0 through 250 and beyond. Only level 0 is
        // loaded, yet _current still moves to the band's clip.
        int[] levels = {1, 1, 2, 3, 4, 5, 6, 6};
        for (int i = 0; i < readings.length; i++) {
            VolumeAlarm alarm = new VolumeAlarm(Host.context(), 0);
            alarm._levels[0].onLoadComplete(null, 0, 0);
            alarm.update(readings[i]);
            assertSame("reading " + readings[i], alarm._levels[levels[i]], alarm._current);
        }
    }

    @Test
    public void delayTimerCoolsDownOnceFromFirstTrigger() {
        // A 1000 ms timer is ready before any trigger.
        DelayTimer timer = new DelayTimer(1000);
        assertTrue(timer.isReady(0));
        timer.trigger();
        assertFalse(timer.isReady(0));
        timer.lastTriggerTime -= 600;
        // A second trigger 600 ms in does not restart the cooldown, because 401 ms more (1001 in
        // all) makes the timer ready.
        timer.trigger();
        assertFalse(timer.isReady(0));
        timer.lastTriggerTime -= 401;
        assertTrue(timer.isReady(0));
        timer.trigger();
        assertFalse(timer.isReady(0));
        // stop clears the cooldown at once.
        timer.stop();
        assertTrue(timer.isReady(0));
    }
}
