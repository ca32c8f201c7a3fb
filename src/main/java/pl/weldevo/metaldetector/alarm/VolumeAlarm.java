/*
 * Plays a continuous tone whose loudness rises with the reading. Seven SoundClips share one
 * resource at different volume scales; the first, with scale 0, is used initially and below the
 * threshold, and plays silently. update reselects the level whenever the current clip has loaded.
 * selectLevel swaps clips only when the reading leaves the band [lowBound, highBound] of the clip
 * now playing, so steady readings keep one unbroken loop.
 */
package pl.weldevo.metaldetector.alarm;

import android.content.Context;

import pl.weldevo.metaldetector.R;

public class VolumeAlarm implements Alarm
{
    private boolean enabled_ = false;

    private float threshold_ = 0.0f;

    Context context;

    SoundClip _levels[];

    /**
     * Inclusive band of the current level; both values at 0 means no band is set.
     */
    float lowBound;
    float highBound;

    AlarmGate _current;

    public VolumeAlarm(Context context, float threshold)
    {
        this.context = context;
        this.threshold_ = threshold;

        enabled_ = true;

        lowBound = 0.0f;
        highBound = 0.0f;

        _levels = new SoundClip[]
        {
            new SoundClip(this.context,R.raw.volume_module, 0.0f),
            new SoundClip(this.context,R.raw.volume_module, 0.5f),
            new SoundClip(this.context,R.raw.volume_module, 0.6f),
            new SoundClip(this.context,R.raw.volume_module, 0.7f),
            new SoundClip(this.context,R.raw.volume_module, 2.8f),
            new SoundClip(this.context,R.raw.volume_module, 2.9f),
            new SoundClip(this.context,R.raw.volume_module, 3.0f)
        };

        _current = _levels[0];
    }

    private void selectLevel(float sensorValue)
    {
        if (threshold_ > sensorValue)
        {
            _current.stop();
            _current = _levels[0];
            // No band is current, so the next reading above the threshold picks one again.
            lowBound = 0.0f;
            highBound = 0.0f;

            return;
        }
        else
        {
            // Both ends are inclusive: a reading of 150 stays on the 100 to 150 band if that band
            // is current, while a fresh pick for 150 lands on the 150 to 200 band.
            if (sensorValue >= lowBound && sensorValue <= highBound)
                return;

            // Stopping the old clip before switching leaves only one level sounding.
            _current.stop();

            // Bands of 50 starting at 0 map to levels 1 to 5, and readings of 250 or more map to
            // level 6 with a band up to 350. For example, 180 picks scale 2.8 with bounds 150 and
            // 200.
            if (sensorValue < 50)
            {
                _current = _levels[1];
                lowBound = 0;
                highBound = 50;
            }
            if (sensorValue >= 50 && sensorValue < 100)
            {
                _current = _levels[2];
                lowBound = 50;
                highBound = 100;
            }
            if (sensorValue >= 100 && sensorValue < 150)
            {
                _current = _levels[3];
                lowBound = 100;
                highBound = 150;
            }
            if (sensorValue >= 150 && sensorValue < 200)
            {
                _current = _levels[4];
                lowBound = 150;
                highBound = 200;
            }
            if (sensorValue >= 200 && sensorValue < 250)
            {
                _current = _levels[5];
                lowBound = 200;
                highBound = 250;
            }
            if (sensorValue >= 250)
            {
                _current = _levels[6];
                lowBound = 250;
                highBound = 350;
            }
        }
    }

    public void update(float sensorValue)
    {
        if (!enabled_)
            return;

        // A level change is considered once the current clip has loaded, also while it plays.
        if (_current.isReady(sensorValue))
        {
            selectLevel(sensorValue);
        }

        // trigger on the current clip starts its loop if it is not already playing, including the
        // silent level used below the threshold.
        _current.trigger();
    }

    public void enable()
    {
        enabled_ = true;
    }

    public void stop()
    {
        _current.stop();

        enabled_ = false;
    }
}
