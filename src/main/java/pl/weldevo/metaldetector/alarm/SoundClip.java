/*
 * Gate that loops one sound resource without end once triggered, until stop is called. Its
 * loudness is the music stream's current level as a fraction of its maximum, times volumeScale.
 * This is read each time playback starts, so system volume changes take effect on the next start.
 */
package pl.weldevo.metaldetector.alarm;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundClip implements AlarmGate, SoundPool.OnLoadCompleteListener
{
    private Context context;

    private SoundPool soundPool;
    private float currentVolume;
    private int soundId;

    boolean playing;
    private int streamId;

    boolean loaded;

    private float volume;
    private float playVolume;
    private AudioManager audioManager;
    private float maxVolume;

    @SuppressWarnings("deprecation")
    public SoundClip(Context context, int resourceId, float volumeScale)
    {
        this.context = context;
        playing = false;
        streamId = -1;
        loaded = false;

        volume = volumeScale;

        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        currentVolume= audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // For example, a stream level of 6 out of 15 with scale 0.5 gives 0.2.
        playVolume = (currentVolume / maxVolume) * volume;

        // At most one stream plays, on the music stream. Loading is asynchronous, so the clip is
        // not ready until onLoadComplete runs.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        soundPool.setOnLoadCompleteListener(this);

        soundId = soundPool.load(this.context, resourceId, 1);
    }

    public boolean isReady(float value)
    {
        // Ready once loaded, also while it loops, so the level can change as it plays.
        return loaded;
    }

    public void trigger()
    {
        // A call while already playing does nothing, so calling trigger on every update keeps one
        // continuous loop. Before loading finishes, the call is skipped.
        if (!playing && loaded)
        {
            currentVolume= audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            playVolume = (currentVolume / maxVolume) * volume;

            // A loop count of -1 repeats until stopped, at rate 1.0.
            streamId = soundPool.play(soundId, playVolume, playVolume, 1, -1, 1.0f);

            playing = true;
        }
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
    {
        loaded = true;
    }

    @Override
    public void stop()
    {
        soundPool.stop(streamId);
        playing = false;
        loaded = true;
    }
}
