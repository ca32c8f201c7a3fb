package pl.weldevo.metaldetector;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a user would (README): MainActivity from the launcher, or with -Dstart=splash
 * the other version's SplashActivity, which opens MainMenu. Feeds a few magnetometer readings,
 * prints the readouts and writes a screenshot under target/. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private static final float[][] READINGS = {{30, 40, 0}, {-20, 35, 110}, {120, -90, 160}};

    @Test
    public void start() throws Exception {
        Host.newProcess();
        Sensor sensor = Host.addMagnetometer();
        boolean splash = "splash".equals(System.getProperty("start"));
        Activity screen = splash
                ? Host.startNext(org.robolectric.Robolectric.buildActivity(SplashActivity.class).setup().get(), MainMenu.class).get()
                : Host.startMain().get();
        System.out.println("Started " + screen.getClass().getSimpleName());
        for (float[] r : READINGS) {
            Host.feed(sensor, r[0], r[1], r[2]);
            System.out.printf("reading (%.1f, %.1f, %.1f): main %s | x %s  y %s  z %s%n", r[0], r[1], r[2],
                    Host.text(screen, splash ? R.id.textview_main : R.id.bigText),
                    Host.text(screen, R.id.textview_x), Host.text(screen, R.id.textview_y),
                    Host.text(screen, R.id.textview_z));
        }
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String path = "target/screenshot-" + (splash ? "menu" : "main") + ".png";
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
