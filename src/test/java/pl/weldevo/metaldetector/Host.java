package pl.weldevo.metaldetector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * What the Android host would give the app, told to Robolectric: the placeholder tones' lengths,
 * a magnetometer, readings, a fresh SettingsStore, and the splash's time passing.
 */
public final class Host {
    /** Minimal gap between readings, so both screens' throttles pass each one. */
    public static final long READING_GAP_MS = 160;

    private Host() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new app process: no SettingsStore loaded yet, and the tones known to the media player. */
    public static void newProcess() throws Exception {
        Field instance = SettingsStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (int tone : new int[]{R.raw.beep, R.raw.volume_module}) {
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource("android.resource://" + context().getPackageName() + "/" + tone),
                    new ShadowMediaPlayer.MediaInfo(tone == R.raw.beep ? 150 : 500, 0));
        }
    }

    public static SensorManager sensorManager() {
        return (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
    }

    public static Sensor addMagnetometer() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensorManager()).addSensor(sensor);
        return sensor;
    }

    /** One reading to every registered listener, after the throttles' gap has passed. */
    public static void feed(Sensor sensor, float x, float y, float z) throws InterruptedException {
        Thread.sleep(READING_GAP_MS);
        send(sensor, x, y, z);
    }

    /** One reading to every registered listener, at once. */
    public static void send(Sensor sensor, float x, float y, float z) {
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{x, y, z}).setTimestamp(1).build());
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity as the launcher starts it, with the splash fragment's time passed. */
    public static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClass(context(), MainActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashFragment.SPLASH_MILLIS));
        idle();
        return controller;
    }

    /** The activity the given one started last, as Android would build it (extras parcelled). */
    public static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return Robolectric.buildActivity(type, copy).setup();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View view, int id) {
        return ((android.widget.TextView) view.findViewById(id)).getText().toString();
    }

    public static void click(View view) {
        view.performClick();
        idle();
    }
}
