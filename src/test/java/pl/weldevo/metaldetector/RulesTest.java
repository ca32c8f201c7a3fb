/*
 * Robolectric tests pin down three pieces of the detector: how MagneticSensorListener reports
 * field magnitudes, how ReadingHistory bounds its per-axis lists, and what AppPreferences returns
 * by default and after a write. Each test builds its own objects, so the tests share no state.
 * Only the sensor test sleeps between events.
 */
package pl.weldevo.metaldetector;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Every event carries timestamp 1, so events differ only in sensor type, values and the moment
     * they are delivered.
     */
    private static SensorEvent event(int type, float... values) {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type))
                .setValues(values).setTimestamp(1).build();
    }

    @Test
    public void sensorListenerThrottlesFiltersAndCaps() throws Exception {
        List<Float> magnitudes = new ArrayList<>();
        MagneticSensorListener listener = new MagneticSensorListener();
        // The callback records only the magnitude and ignores the per-axis values.
        listener.setListener((value, values) -> magnitudes.add(value));

        // (30, 40, 0) has magnitude sqrt(900 + 1600) = 50, the first expected entry.
        listener.onSensorChanged(event(Sensor.TYPE_MAGNETIC_FIELD, 30, 40, 0));
        // This reading has magnitude 100 and is sent straight after the first one; the test
        // expects it to be dropped.
        listener.onSensorChanged(event(Sensor.TYPE_MAGNETIC_FIELD, 60, 80, 0));
        Thread.sleep(30);
        // An accelerometer event must add nothing.
        listener.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, 1, 1, 1));
        Thread.sleep(30);
        // Magnitude 1000 is expected to be reported capped at 999.
        listener.onSensorChanged(event(Sensor.TYPE_MAGNETIC_FIELD, 1000, 0, 0));

        assertEquals(List.of(50f, 999f), magnitudes);
        // A null input yields 0.
        assertEquals(0f, MagneticSensorListener.magnitudeOf(null), 0f);
    }

    @Test
    public void historyKeepsLatestHundred() {
        ReadingHistory history = new ReadingHistory();
        // Pushing 105 values into each axis overflows the 100-entry bound by five.
        for (int i = 0; i < 105; i++) {
            history.addXValue(i);
            history.addYValue(-i);
            history.addZValue(2 * i);
        }
        assertEquals(100, history.getXValues().size());
        // Values 0 to 4 were dropped, so x starts at 5 and z at 2 * 5 = 10, while y ends with
        // -104, the newest.
        assertEquals(5f, history.getXValues().get(0), 0f);
        assertEquals(-104f, history.getYValues().get(99), 0f);
        assertEquals(10f, history.getZValues().get(0), 0f);
        history.clearValues();
        // After clearValues even the z list is empty, not only x.
        assertEquals(0, history.getZValues().size());
    }

    @Test
    public void preferencesDefaultAndStoredValues() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        AppPreferences preferences = new AppPreferences(activity);
        // With nothing stored, the getters return these defaults.
        assertEquals(100, preferences.getThreshold1());
        assertEquals(150, preferences.getThreshold2());
        assertEquals("Alarm 1", preferences.getRingtone());
        assertEquals("Pictures", preferences.getDirectory());

        preferences.setThreshold1(80);
        preferences.setThreshold2(220);
        assertEquals(80, preferences.getThreshold1());
        assertEquals(220, preferences.getThreshold2());
        // A fresh instance on the same activity reads back the written thresholds, so they persist
        // beyond the object that set them.
        AppPreferences reread = new AppPreferences(activity);
        assertEquals(80, reread.getThreshold1());
        assertEquals(220, reread.getThreshold2());
    }
}
