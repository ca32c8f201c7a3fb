/*
 * Contract for alarms fed one sensor value per update, enabled and stopped by callers.
 */
package pl.weldevo.metaldetector.alarm;

public interface Alarm
{
    public void update(float sensorValue);

    public void enable();

    public void stop();
}
