/*
 * Checks MainActivity from start to readings. It covers the splash that covers the screen, sensor
 * registration, and the readouts, plot, arrow, vibration and alarm driven by a reading. It also
 * covers the power switch, the message shown without a magnetometer, and the alarm chosen from the
 * stored ringtone. Most tests start through Host.startMain, which lets the splash's delay pass.
 * The first two build the activity directly, so the splash is still showing.
 */
package pl.weldevo.metaldetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import pl.weldevo.metaldetector.alarm.AlarmProbe;
import pl.weldevo.metaldetector.alarm.BeepAlarm;
import pl.weldevo.metaldetector.alarm.VolumeAlarm;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        Host.newProcess();
    }

    @Test
    public void startShowsSplashThenTurnsDetectionOn() {
        Host.addMagnetometer();
        // Built directly, so the splash's delay has not passed yet.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("splash").isVisible());
        // No sensor listener is registered while the splash covers the screen.
        assertTrue(shadowOf(Host.sensorManager()).getListeners().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adsLayout).getVisibility());

        // Once SPLASH_MILLIS passes, the splash removes itself and exactly one listener is
        // registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashFragment.SPLASH_MILLIS));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("splash"));
        assertEquals(1, shadowOf(Host.sensorManager()).getListeners().size());

        // Marking no-ads as bought hides both the ads layout and its frame.
        activity.getMonetization().setNoAdsPurchased(true);
        assertEquals(View.GONE, activity.findViewById(R.id.adsLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.adsFrame).getVisibility());
    }

    @Test
    public void backDuringSplashFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Back while the splash shows finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void readingsDriveReadoutsPlotArrowVibrationAndAlarm() throws Exception {
        Sensor sensor = Host.addMagnetometer();
        MainActivity activity = Host.startMain().get();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        // This reading is sqrt(400²+300²) = 500 long, yet the big readout is expected to show
        // 300.0. It vibrates for 100 ms and leaves the alarm's pause at 150.
        Host.feed(sensor, 400, 300, 0);
        assertEquals("300.0", Host.text(activity, R.id.bigText));
        assertEquals(43.5f, activity.arrowAngle, 0.01f);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        assertEquals(150, AlarmProbe.pauseMs(activity.alarm));

        // The vibrator's record is cleared, so the next check sees only the second reading.
        shadowOf(vibrator).reset();
        // A reading 50 long fills all four readouts, adds the second plot sample, turns the arrow
        // to -29 and does not vibrate.
        Host.feed(sensor, 30, 40, 0);
        assertEquals("50.0", Host.text(activity, R.id.bigText));
        assertEquals("30.0", Host.text(activity, R.id.textview_x));
        assertEquals("40.0", Host.text(activity, R.id.textview_y));
        assertEquals("0.0", Host.text(activity, R.id.textview_z));
        assertEquals(2, activity.plot.samples.getXValues().size());
        assertEquals(-29f, activity.arrowAngle, 0.01f);
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void powerButtonStopsAndRestartsDetection() throws Exception {
        Sensor sensor = Host.addMagnetometer();
        MainActivity activity = Host.startMain().get();
        Host.feed(sensor, 30, 40, 0);

        // Power off zeroes the readouts, empties the plot and unregisters the sensor.
        Host.click(activity.findViewById(R.id.powerButton));
        assertEquals("0.0", Host.text(activity, R.id.bigText));
        assertEquals("0.0", Host.text(activity, R.id.textview_x));
        assertEquals(0, activity.plot.samples.getXValues().size());
        assertTrue(shadowOf(Host.sensorManager()).getListeners().isEmpty());
        // With detection off, update(260) leaves a pause of 2000.
        activity.alarm.update(260);
        assertEquals(2000, AlarmProbe.pauseMs(activity.alarm));

        // Power on registers a single listener again, and (0, 0, 70) shows as 70.0.
        Host.click(activity.findViewById(R.id.powerButton));
        assertEquals(1, shadowOf(Host.sensorManager()).getListeners().size());
        Host.feed(sensor, 0, 0, 70);
        assertEquals("70.0", Host.text(activity, R.id.bigText));
    }

    @Test
    public void phoneWithoutMagnetometerGetsMessage() {
        // No magnetometer is added here, so start ends in an alert with the no-sensor title and
        // text.
        MainActivity activity = Host.startMain().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.no_magnetic_sensor_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.no_magnetic_sensor_text), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void storedRingtonePicksAlarm() {
        // With no stored ringtone, the alarm is a BeepAlarm.
        assertTrue(Host.startMain().get().alarm instanceof BeepAlarm);
        // commit writes synchronously, so the next start reads "Alarm 2" and picks a VolumeAlarm.
        Host.context().getSharedPreferences("weldevo", Context.MODE_PRIVATE).edit()
                .putString("ring_key", "Alarm 2").commit();
        assertTrue(Host.startMain().get().alarm instanceof VolumeAlarm);
    }
}
