/*
 * Gate that plays one sound resource once per trigger cycle. The sound is started looping, and a
 * later trigger call stops it once the resource's length has passed. The gate therefore relies on
 * trigger being called repeatedly while it plays, and isReady stays false in between. Volume
 * follows the music stream level, scaled by volumeScale.
 */
package pl.weldevo.metaldetector.alarm;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.Calendar;

public class SoundEffect implements AlarmGate, SoundPool.OnLoadCompleteListener
{
    private Context context;

    private SoundPool soundPool;
    private float currentVolume;
    private int soundId;

    /**
     * Length of the resource in milliseconds, measured once at construction.
     */
    long durationMs;
    long lastPlayTime;

    boolean playing;
    private int streamId;

    boolean loaded;

    private float volumeScale;
    private float playVolume;
    private AudioManager audioManager;
    private float maxVolume;

    @SuppressWarnings("deprecation")
    public SoundEffect(Context context, int resourceId, float volumeScale)
    {
        this.context = context;
        playing = false;
        streamId = -1;
        loaded = false;

        this.volumeScale = volumeScale;

        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        currentVolume= audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        playVolume = (currentVolume / maxVolume) * this.volumeScale;

        durationMs = measureDuration(resourceId);

        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        soundPool.setOnLoadCompleteListener(this);

        soundId = soundPool.load(this.context, resourceId, 1);

        lastPlayTime = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * A throwaway MediaPlayer reads the length and is released straight away; playback itself goes
     * through the SoundPool.
     */
    private long measureDuration(int resourceId)
    {
        MediaPlayer player = MediaPlayer.create(context, resourceId);

        long duration = player.getDuration();
        player.release();
        return duration;
    }

    public boolean isReady(float value)
    {
        return loaded && !playing;
    }

    public void trigger()
    {
        // Volume is read from the system at each start; for example, stream level 10 out of 15
        // with scale 1.0 gives about 0.67.
        if (!playing && loaded)
        {
            currentVolume= audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            playVolume = (currentVolume / maxVolume) * volumeScale;

            streamId = soundPool.play(soundId, playVolume, playVolume, 1, -1, 1.0f);

            lastPlayTime = Calendar.getInstance().getTimeInMillis();

            playing = true;
        }

        // Stopping happens on the first call after the length has elapsed, so the sound can run
        // longer by up to the gap between calls. With a 300 ms resource and calls every 100 ms, it
        // stops at the first call after 300 ms have passed.
        if (playing && Calendar.getInstance().getTimeInMillis() - lastPlayTime > durationMs)
        {
            soundPool.stop(streamId);

            playing = false;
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
