/*
 * Beeps repeatedly while readings are at or above the threshold, with shorter gaps for higher
 * readings. update alternates between two gates in _current: first a DelayTimer whose interval is
 * the silent gap, then the SoundEffect beep once that gap has passed. Below the threshold the beep
 * is replaced by the 2000 ms timer, so the cycle keeps running silently.
 */
package pl.weldevo.metaldetector.alarm;

import android.content.Context;

import pl.weldevo.metaldetector.R;

public class BeepAlarm implements Alarm
{
    private boolean enabled_ = false;

    private float threshold_ = 0.0f;

    Context context;

    SoundEffect _beeper;

    DelayTimer [] _interval;

    /**
     * True when the next ready gate should be replaced by an interval timer, and false when it
     * should be replaced by the beep.
     */
    boolean _firstOn = false;

    AlarmGate _current;

    public BeepAlarm(Context context, float threshold)
    {
        this.context = context;
        this.threshold_ = threshold;

        _firstOn = true;
        enabled_ = true;

        _interval = new DelayTimer[]
                {
                        new DelayTimer(2000),
                        new DelayTimer(1500),
                        new DelayTimer(1000),
                        new DelayTimer(800),
                        new DelayTimer(300),
                        new DelayTimer(150),
                };

        _beeper = new SoundEffect(this.context, R.raw.beep, 1.0f);

        _current = _interval[0];
    }

    /**
     * Bands of 50 starting at 50 map to gaps of 1500, 1000, 800, 300 and 150 ms; for example, 120
     * falls in the 100 to 150 band and gets 1000 ms. Readings below 50, or below the threshold,
     * get 2000 ms.
     */
    private void selectInterval(float sensorValue)
    {
        if (sensorValue < threshold_)
            _current = _interval[0];
        else
        {
            if (sensorValue < 50)
                _current = _interval[0];

            if (sensorValue >= 50 && sensorValue < 100)
                _current = _interval[1];

            if (sensorValue >= 100 && sensorValue < 150)
                _current = _interval[2];

            if (sensorValue >= 150 && sensorValue < 200)
                _current = _interval[3];

            if (sensorValue >= 200 && sensorValue < 250)
                _current = _interval[4];

            if (sensorValue >= 250)
                _current = _interval[5];
        }
    }

    private void selectSound(float sensorValue)
    {
        if (sensorValue < threshold_)
            _current = _interval[0];
        else
            _current = _beeper;
    }

    @Override
    public void update(float sensorValue)
    {
        if (!enabled_)
            return;

        // A timer is ready once its interval has passed, and the beep once it has loaded and
        // finished playing, so the switch happens at the end of each phase.
        if (_current.isReady(sensorValue))
        {
            if (_firstOn)
            {
                selectInterval(sensorValue);

                _firstOn = false;
            }
            else
            {
                selectSound(sensorValue);

                _firstOn = true;
            }
        }

        // Called on every update: a timer starts cooling if it is not already, and the beep
        // starts, then stops itself after its length on a later call.
        _current.trigger();
    }

    @Override
    public void enable()
    {
        enabled_ = true;
    }

    @Override
    public void stop()
    {
        _current.stop();

        enabled_ = false;
    }
}
