package pl.weldevo.metaldetector.alarm;

/**
 * Shared by timers and sounds so an alarm can switch between them through a single field.
 */
public interface AlarmGate 
{
    // is the alarm gate ready to be triggered?
    boolean isReady(float value);

    // trigger the alarm (once the gate is finished
    // (ie not in process of making noise), create a cooling timer
    void trigger();

    // stop the alarm and return the gate to its 'ready' state
    void stop();
}
