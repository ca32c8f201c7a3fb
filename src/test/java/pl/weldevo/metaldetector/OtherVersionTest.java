/*
 * Checks the flow that starts at SplashActivity and goes on in MainMenu. It covers readings on the
 * main readout, the power switch, and the menu opened by back or settings. It also covers the
 * menu's links and about popup, the settings dialog, and the full-screen plot opened by tapping
 * the plot. setUp runs SplashActivity, which finishes at once after starting MainMenu, then builds
 * MainMenu from that intent with its extras parcelled. Readings are fed as soon as MainMenu is set
 * up, with no splash wait.
 */
package pl.weldevo.metaldetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.weldevo.metaldetector.alarm.Alarm;
import pl.weldevo.metaldetector.alarm.AlarmProbe;

@RunWith(RobolectricTestRunner.class)
public class OtherVersionTest {
    private Sensor sensor;
    private MainMenu menu;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        sensor = Host.addMagnetometer();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash screen finishes as soon as it is set up.
        assertTrue(splash.isFinishing());
        assertEquals(MainMenu.class.getName(), shadowOf(splash).peekNextStartedActivity().getComponent().getClassName());
        menu = Host.startNext(splash, MainMenu.class).get();
    }

    private View menuItem(int id) {
        // settingsClick opens the menu directly, without a view.
        menu.settingsClick(null);
        return menu.settingsPopup.getContentView().findViewById(id);
    }

    private String openedAddress() {
        // Unlike MenuTest, the intent's action is not checked.
        return shadowOf(menu).getNextStartedActivity().getDataString();
    }

    @Test
    public void measuresFromStartAndPowerSwitches() throws Exception {
        Vibrator vibrator = (Vibrator) menu.getSystemService(Context.VIBRATOR_SERVICE);
        // A reading 500 long shows as 300.0, vibrates for 100 ms and leaves a pause of 150, the
        // same as in MainActivity.
        Host.feed(sensor, 400, 300, 0);
        assertEquals("300.0", Host.text(menu, R.id.textview_main));
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        assertEquals(150, AlarmProbe.pauseMs(menu.alarm));
        Host.feed(sensor, 30, 40, 0);
        assertEquals("50.0", Host.text(menu, R.id.textview_main));
        assertEquals("30.0", Host.text(menu, R.id.textview_x));
        assertEquals("40.0", Host.text(menu, R.id.textview_y));
        // Two readings give two plot samples.
        assertEquals(2, menu.plotView.samples.getXValues().size());

        // Power off zeroes the readout, empties the plot and unregisters; power on then lets (0,
        // 0, 70) show as 70.0.
        Host.click(menu.findViewById(R.id.powerButton));
        assertEquals("0.0", Host.text(menu, R.id.textview_main));
        assertEquals(0, menu.plotView.samples.getXValues().size());
        assertTrue(shadowOf(Host.sensorManager()).getListeners().isEmpty());
        Host.click(menu.findViewById(R.id.powerButton));
        Host.feed(sensor, 0, 0, 70);
        assertEquals("70.0", Host.text(menu, R.id.textview_main));
    }

    @Test
    public void menuOpensOnceAndQuitStopsAlarm() {
        // Back opens the menu instead of leaving, and this menu hides the no-ads item.
        menu.onBackPressed();
        PopupWindow popup = menu.settingsPopup;
        assertTrue(popup.isShowing());
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.noAds).getVisibility());
        // A second open while the menu shows keeps the same popup.
        menu.settingsClick(null);
        assertSame(popup, menu.settingsPopup);
        // Quit closes the menu and finishes the screen. update(260) then gives the same 2000 pause
        // as with detection off.
        Host.click(popup.getContentView().findViewById(R.id.quit));
        assertNull(menu.settingsPopup);
        assertTrue(menu.isFinishing());
        menu.alarm.update(260);
        assertEquals(2000, AlarmProbe.pauseMs(menu.alarm));
    }

    @Test
    public void menuLinksAndAbout() {
        Host.click(menuItem(R.id.rate));
        assertEquals("market://details?id=pl.weldevo.metaldetector", openedAddress());
        // Dismissed before the next item is opened.
        menu.settingsPopup.dismiss();
        Host.click(menuItem(R.id.facebook));
        assertEquals(menu.getString(R.string.facebook_url), openedAddress());
        Host.click(menuItem(R.id.website));
        assertEquals(menu.getString(R.string.www_url), openedAddress());
        // The logo opens the same address as the website item.
        menu.weldevoClick(null);
        assertEquals(menu.getString(R.string.www_url), openedAddress());
        Host.click(menuItem(R.id.others));
        assertEquals(menu.getString(R.string.url_more_apps), openedAddress());
        Host.click(menuItem(R.id.about));
        // OK closes the about popup and clears its field.
        Host.click(menu.aboutPopup.getContentView().findViewById(R.id.buttonOK));
        assertNull(menu.aboutPopup);
    }

    @Test
    public void settingsDialogRebuildsAlarmAndResetDoesNothing() {
        Host.click(menuItem(R.id.settings));
        assertNull(menu.settingsPopup);
        View dialog = shadowOf(menu.getApplication()).getLatestPopupWindow().getContentView();
        // Reset is clicked before any change; the threshold saved below is still the 40 set after
        // it.
        Host.click(dialog.findViewById(R.id.reset_ad_preferences_button));
        ((SeekBar) dialog.findViewById(R.id.seekBar_th1)).setProgress(40);
        Alarm before = menu.alarm;
        Host.click(dialog.findViewById(R.id.settings_save_button));
        assertNotSame(before, menu.alarm);
        menu.alarm.update(55);
        // With threshold 40, update(55) gives a pause of 1500.
        assertEquals(1500, AlarmProbe.pauseMs(menu.alarm));
        assertEquals(40, new AppPreferences(menu).getThreshold1());
    }

    @Test
    public void plotTapOpensFullScreenWithHistory() throws Exception {
        // One reading, so the history has a sample to carry.
        Host.feed(sensor, 30, 40, 0);
        View plot = menu.findViewById(R.id.plot);
        int[] at = new int[2];
        // The plot's position in the window gives the centre point for the touches.
        plot.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // Per GestureHelper, the down event alone counts as the tap; the up event only completes
        // the gesture.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            menu.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                    at[0] + plot.getWidth() / 2f, at[1] + plot.getHeight() / 2f, 0));
        }
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(FullScreenPlotActivity.class.getName(), intent.getComponent().getClassName());
        // The history travels as a Serializable extra holding the single sample.
        ReadingHistory history = (ReadingHistory) intent.getSerializableExtra("plot_data_extras");
        assertEquals(1, history.getXValues().size());
        // Detection is paused while the full screen is open.
        assertTrue(shadowOf(Host.sensorManager()).getListeners().isEmpty());

        history.addXValue(7);
        // Result code 1, with a history that gained a sample on the other screen.
        menu.onActivityResult(1, 1, new Intent().putExtra("plot_data_extras", history));
        // This intent is not parcelled, so the same object becomes the plot's samples, and the
        // listener is registered again.
        assertSame(history, menu.plotView.samples);
        assertEquals(1, shadowOf(Host.sensorManager()).getListeners().size());
    }
}
