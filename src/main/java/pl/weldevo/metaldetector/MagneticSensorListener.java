/*
 * Receives magnetometer events, drops those arriving within 16 ms of the last accepted one, and
 * hands each kept reading to the registered SensorListener together with its vector magnitude.
 */
package pl.weldevo.metaldetector;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class MagneticSensorListener implements SensorEventListener {

    private SensorListener listener = null;

    private float[] values = new float[3];

    private long lastSampleTime = 0;

    private void dispatchReading() {
        if (listener != null) {
            float value = magnitudeOf(this.values);

            listener.onSensorValues(value, this.values);
        }
    }

    /**
     * Euclidean length of the vector, capped at 999; null gives 0. For (30, 40, 0) the result is
     * 50.
     */
    public static float magnitudeOf(float[] vec) {
        if(vec == null)
            return 0;
        float squaredSum = 0;
        for (float v : vec) {
            squaredSum += v * v;
        }
        return (float) Math.min(Math.sqrt(squaredSum), 999);
    }

    public void setListener(SensorListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = System.currentTimeMillis();
        // The time check comes before the type check, so an event of any type still restarts the
        // 16 ms window.
        if (now - lastSampleTime > 16) {
            lastSampleTime = now;

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                values = event.values;
                dispatchReading();
            }
        }
    }
}
