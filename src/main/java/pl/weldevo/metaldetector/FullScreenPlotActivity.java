/*
 * Shows a magnetic-field plot full screen and samples the magnetometer while open. Each accepted
 * reading's magnitude goes to an alarm, and x, y, z go to the plot at a slower rate. The history,
 * threshold and tone name arrive as intent extras. The grown history is returned as the result
 * when the user leaves by the close button or back. The alarm is built in onCreate, enabled on
 * each resume, and stopped on leave hint, close or destroy.
 */
package pl.weldevo.metaldetector;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

import pl.weldevo.metaldetector.alarm.Alarm;
import pl.weldevo.metaldetector.alarm.AlarmFactory;

public class FullScreenPlotActivity extends AppCompatActivity implements SensorEventListener {
    private PlotView plotView;
    private long lastSensorTime, lastPlotTime;
    private Alarm alarm;

    private String toneName;
    private int threshold;

    private SensorManager sensorManager;

    public void closeClick(View view) {
        Intent intent = new Intent();
        // The possibly extended history goes back under the same key it arrived with, using result
        // code 1.
        intent.putExtra("plot_data_extras", plotView.samples);
        setResult(1, intent);
        sensorManager.unregisterListener(this);
        alarm.stop();
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("plot_data_extras", plotView.samples);
        setResult(1, intent);
        // Same exit path as closeClick, so back also returns the plot data.
        sensorManager.unregisterListener(this);
        alarm.stop();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_screen_plot);

        long sensorTimeStamp = Calendar.getInstance().getTimeInMillis();
        // Both clocks start at creation time, so the first reading is accepted only after 60 ms.
        lastSensorTime = sensorTimeStamp;
        lastPlotTime = sensorTimeStamp;

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        plotView = findViewById(R.id.plot_full_screen);

        Intent screenIntent = getIntent();
        ReadingHistory history = (ReadingHistory) screenIntent.getSerializableExtra("plot_data_extras");
        threshold = screenIntent.getIntExtra("plot_th1_extras", 0);
        toneName = screenIntent.getStringExtra("plot_tone_extras");
        alarm = AlarmFactory.create(toneName, threshold, this);

        // Without a passed history, the plot keeps whatever samples it already holds.
        if (history != null)
            plotView.samples = history;

        // Sampling starts only when the history already has x values; with an empty history
        // nothing is plotted or sent to the alarm.
        if (plotView.samples.getXValues().size() != 0) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * A screen destroyed any other way, such as by rotation, stops the sensor and alarm here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        sensorManager.unregisterListener(this);
        alarm.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        alarm.enable();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD) return;

        long sensorTimeStamp = Calendar.getInstance().getTimeInMillis();
        // Readings closer than 60 ms to the last accepted one are dropped.
        if (sensorTimeStamp - lastSensorTime > 60) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // Field magnitude from the three axes, e.g. (3, 4, 12) gives sqrt(169) = 13.
            float totalForce = (float) Math.sqrt((x * x + y * y + z * z));
            alarm.update(totalForce);
            lastSensorTime = Calendar.getInstance().getTimeInMillis();
            // Plot samples need more than 100 ms since the last plot, so only some accepted
            // readings are drawn. For example, with readings accepted at 70, 140 and 210 ms,
            // plotting happens at 140 ms, and the next plot needs a reading after 240 ms.
            if (sensorTimeStamp - lastPlotTime > 100) {
                plotView.addSample(x, y, z);
                lastPlotTime = lastSensorTime;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do nothing.
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the screen, for example by pressing home, silences the alarm until onResume
        // enables it again.
        alarm.stop();
    }
}
