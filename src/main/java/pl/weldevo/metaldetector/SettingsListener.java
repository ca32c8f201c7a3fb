package pl.weldevo.metaldetector;

/**
 * Callback that SettingsPopup.saveSettings calls with the settings it just wrote.
 */
public interface SettingsListener {
    void onSettingsChanged(AppPreferences settings);

}
