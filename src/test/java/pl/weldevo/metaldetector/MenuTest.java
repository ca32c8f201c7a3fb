/*
 * Checks the main screen's settings menu and what its items open: the store page, the website,
 * more apps, the about popup, the no-ads purchase and the settings dialog. The main screen starts
 * without a magnetometer, since only the menu is exercised. menuItem opens the menu through the
 * settings button each time and looks an item up in its content view. openedAddress takes the next
 * started intent and requires it to be a VIEW intent.
 */
package pl.weldevo.metaldetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.weldevo.metaldetector.alarm.Alarm;
import pl.weldevo.metaldetector.alarm.AlarmProbe;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        activity = Host.startMain().get();
    }

    private View menuItem(int id) {
        Host.click(activity.findViewById(R.id.settingsButton));
        // settingsPopup holds the menu while it shows and is null once it closes.
        return activity.settingsPopup.getContentView().findViewById(id);
    }

    private String openedAddress() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void menuOpensOnceAtATime() {
        Host.click(activity.findViewById(R.id.settingsButton));
        PopupWindow menu = activity.settingsPopup;
        // The quit and Facebook items are hidden in this screen's menu.
        for (int other : new int[]{R.id.quit, R.id.facebook}) {
            assertEquals(View.GONE, menu.getContentView().findViewById(other).getVisibility());
        }
        // A second click while the menu shows reuses the same popup instead of opening another.
        Host.click(activity.findViewById(R.id.settingsButton));
        assertSame(menu, activity.settingsPopup);
        // Dismissing clears the field, so the next click builds a new menu.
        menu.dismiss();
        assertNull(activity.settingsPopup);
        Host.click(activity.findViewById(R.id.settingsButton));
        assertNotSame(menu, activity.settingsPopup);
        assertTrue(activity.settingsPopup.isShowing());
    }

    @Test
    public void rateOpensStorePage() {
        Host.click(menuItem(R.id.rate));
        // The store address is built from the package name.
        assertEquals("market://details?id=pl.weldevo.metaldetector", openedAddress());
    }

    @Test
    public void websiteAndLogoOpenAddressOrSayNoBrowser() {
        Host.click(menuItem(R.id.website));
        // Choosing an item closes the menu.
        assertNull(activity.settingsPopup);
        assertEquals(activity.getString(R.string.www_url), openedAddress());

        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
        // activity resolves, as on a phone without a browser. The logo click then shows the
        // no-browser toast instead of failing.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.weldevoClick(null);
        assertEquals(activity.getString(R.string.msg_browser_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsPopupThatOkCloses() {
        Host.click(menuItem(R.id.about));
        assertTrue(activity.aboutPopup.isShowing());
        PopupWindow about = activity.aboutPopup;
        Host.click(about.getContentView().findViewById(R.id.buttonOK));
        assertFalse(about.isShowing());
        // OK closes the about popup and clears its field.
        assertNull(activity.aboutPopup);
    }

    @Test
    public void moreAppsOpensTheirAddress() {
        Host.click(menuItem(R.id.others));
        assertEquals(activity.getString(R.string.url_more_apps), openedAddress());
    }

    @Test
    public void noAdsStaysUnpaidAndHidesOnceBought() {
        // No purchase completes here, so the item closes the menu but the flag stays false and the
        // item stays visible.
        Host.click(menuItem(R.id.noAds));
        assertNull(activity.settingsPopup);
        assertFalse(activity.getMonetization().isNoAdsPurchased());
        assertEquals(View.VISIBLE, menuItem(R.id.noAds).getVisibility());
        // The menu left open by menuItem is dismissed, so the next call builds one that reflects
        // the purchase.
        activity.settingsPopup.dismiss();

        activity.getMonetization().setNoAdsPurchased(true);
        // Once no-ads is bought, its item is hidden.
        assertEquals(View.GONE, menuItem(R.id.noAds).getVisibility());
    }

    @Test
    public void settingsDialogStoresThresholdsAndRebuildsAlarm() {
        Host.click(menuItem(R.id.settings));
        // Opening settings closes the menu; the dialog is then found as the latest popup window.
        assertNull(activity.settingsPopup);
        View dialog = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        SeekBar th1 = dialog.findViewById(R.id.seekBar_th1);
        // Stored defaults: thresholds 100 and 150, each mirrored in its label.
        assertEquals(100, th1.getProgress());
        assertEquals(150, ((SeekBar) dialog.findViewById(R.id.seekBar_th2)).getProgress());
        assertEquals("100", Host.text(dialog, R.id.seekBar_th1_textView));
        assertEquals("150", Host.text(dialog, R.id.seekBar_th2_textView));

        // Moving a bar updates its label at once.
        th1.setProgress(42);
        assertEquals("42", Host.text(dialog, R.id.seekBar_th1_textView));
        Alarm before = activity.alarm;
        // Save writes 42 both to the activity's settings and to stored preferences, and builds a
        // new alarm.
        Host.click(dialog.findViewById(R.id.settings_save_button));
        assertEquals(42, activity.settings.getThreshold1());
        assertEquals(42, new AppPreferences(activity).getThreshold1());
        assertNotSame(before, activity.alarm);
        activity.alarm.update(50);
        // With threshold 42, update(50) gives a pause of 1500.
        assertEquals(1500, AlarmProbe.pauseMs(activity.alarm));
        // Reset is clicked only to check that it runs without throwing.
        Host.click(dialog.findViewById(R.id.reset_ad_preferences_button));
    }

    @Test
    public void settingsDialogSavesOnAnyCloseAndKeepsShareLocation() {
        // Built directly with the activity as listener, so it can be closed without the save
        // button.
        SettingsPopup dialog = new SettingsPopup(activity, activity.settings);
        dialog.setListener(activity);
        dialog.show();
        CheckBox share = dialog.popupView.findViewById(R.id.shareLocationCheckbox);
        // Share location starts checked.
        assertTrue(share.isChecked());
        share.setChecked(false);
        dialog.th2Bar.setProgress(77);
        Alarm before = activity.alarm;
        // A plain dismiss still saves and rebuilds the alarm.
        dialog.popup.dismiss();
        assertEquals(77, new AppPreferences(activity).getThreshold2());
        assertNotSame(before, activity.alarm);

        // A dialog over fresh preferences shows the saved 77 and the unchecked box, so both
        // reached storage.
        SettingsPopup again = new SettingsPopup(activity, new AppPreferences(activity));
        assertEquals(77, again.th2Bar.getProgress());
        assertEquals("77", again.th2Label.getText().toString());
        assertFalse(((CheckBox) again.popupView.findViewById(R.id.shareLocationCheckbox)).isChecked());
    }
}
