/*
 * Checks the full-screen plot screen two ways: opened from MainActivity after readings were taken,
 * and opened directly with a prepared ReadingHistory. Readings arrive through Host.feed, which
 * waits long enough for both screens' throttles to pass them. Host.send is used only where a
 * reading must be dropped by a throttle. Each test starts from Host.newProcess with one fake
 * magnetometer.
 */
package pl.weldevo.metaldetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.weldevo.metaldetector.alarm.AlarmProbe;

@RunWith(RobolectricTestRunner.class)
public class FullScreenTest {
    private Sensor sensor;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        sensor = Host.addMagnetometer();
    }

    @Test
    public void roundTripCarriesHistoryBothWays() throws Exception {
        ActivityController<MainActivity> main = Host.startMain();
        MainActivity activity = main.get();
        // Two readings: the first is sqrt(30²+40²) = 50 long, the second sqrt(3²+4²+120²) =
        // sqrt(14425) ≈ 120.10 long, which the big readout shows as "120.1".
        Host.feed(sensor, 30, 40, 0);
        Host.feed(sensor, 3, 4, 120);

        Host.click(activity.findViewById(R.id.fullScreenButton));
        // peekNextStartedActivity leaves the intent queued, so Host.startNext below can still take
        // it.
        Intent request = shadowOf(activity).peekNextStartedActivity();
        assertEquals("Alarm 1", request.getStringExtra("plot_tone_extras"));
        assertEquals("Pictures", request.getStringExtra("app_data_extras"));
        assertEquals(100, request.getIntExtra("plot_th1_extras", 0));
        // The main screen is paused and stopped, as when the full screen covers it; its readout
        // keeps the last value.
        main.pause().stop();
        assertEquals("120.1", Host.text(activity, R.id.bigText));

        // Host.startNext parcels the intent, so the full screen gets a copy of the history holding
        // the two samples.
        ActivityController<FullScreenPlotActivity> full = Host.startNext(activity, FullScreenPlotActivity.class);
        PlotView plot = full.get().findViewById(R.id.plot_full_screen);
        assertEquals(2, plot.samples.getZValues().size());
        // A reading taken while the full screen is open becomes the third z sample.
        Host.feed(sensor, 0, 0, 250);
        assertEquals(250f, plot.samples.getZValues().get(2), 0f);

        full.get().closeClick(null);
        assertTrue(full.get().isFinishing());
        assertFalse(shadowOf(Host.sensorManager()).hasListener(full.get()));
        // The full screen's result is handed back by hand, with request code 1, before the main
        // screen resumes.
        activity.onActivityResult(1, shadowOf(full.get()).getResultCode(), shadowOf(full.get()).getResultIntent());
        main.start().resume();
        // The two older samples and the one taken on the full screen all come back.
        assertEquals(3, activity.plot.samples.getZValues().size());
        assertEquals("250.0", Host.text(activity, R.id.bigText));
        activity.alarm.update(260);
        assertEquals("enabled again: after its pause, the alarm beeps", -1, AlarmProbe.pauseMs(activity.alarm));
    }

    /**
     * setup runs create, start and resume, so any listener registration on resume has already
     * happened.
     */
    private ActivityController<FullScreenPlotActivity> openFullScreen(ReadingHistory history) {
        Intent intent = new Intent(Host.context(), FullScreenPlotActivity.class)
                .putExtra("plot_data_extras", history).putExtra("plot_tone_extras", "Alarm 1")
                .putExtra("plot_th1_extras", 100);
        return Robolectric.buildActivity(FullScreenPlotActivity.class, intent).setup();
    }

    @Test
    public void fullScreenTakesThrottledReadingsOnlyWithHistory() throws Exception {
        ReadingHistory history = new ReadingHistory();
        history.addXValue(1);
        history.addYValue(2);
        history.addZValue(3);
        FullScreenPlotActivity activity = openFullScreen(history).get();
        PlotView plot = activity.findViewById(R.id.plot_full_screen);
        Host.feed(sensor, 30, 40, 0);
        Host.feed(sensor, 0, 0, 0);
        assertEquals(3, plot.samples.getXValues().size());
        // send skips the gap, so this reading falls inside the throttle window and is dropped.
        Host.send(sensor, 9, 9, 9);
        assertEquals(3, plot.samples.getXValues().size());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back finishes the screen with result code 1 and unregisters its sensor listener.
        assertEquals(1, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(Host.sensorManager()).hasListener(activity));

        ActivityController<FullScreenPlotActivity> turned = openFullScreen(history);
        FullScreenPlotActivity before = turned.get();
        // recreate rebuilds the screen as a rotation would: the old instance unregisters and the
        // new one registers.
        turned.recreate();
        assertFalse(shadowOf(Host.sensorManager()).hasListener(before));
        assertTrue(shadowOf(Host.sensorManager()).hasListener(turned.get()));

        // An empty history gives a screen that never registers a listener.
        FullScreenPlotActivity empty = openFullScreen(new ReadingHistory()).get();
        assertFalse(shadowOf(Host.sensorManager()).hasListener(empty));
    }
}
