/*
 * Callback interface taking one magnitude and an array of values.
 */
package pl.weldevo.metaldetector;

interface SensorListener {
    void onSensorValues(float geomagMagnitude, float[] values);


}
