/*
 * Process-wide singleton around one AppSettingsData object, persisted with Paper under the key
 * settingsMetalDetector. The first getInstance call creates it and loads the stored object, or a
 * new AppSettingsData when nothing is stored. Each setter changes one field and rewrites the whole
 * object immediately, so Paper.init must have run before first use.
 */
package pl.weldevo.metaldetector;

import io.paperdb.Paper;

public class SettingsStore {
    private AppSettingsData settings;

    private static SettingsStore instance;

    public static SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore();
            instance.load();
        }
        return instance;
    }

    private void load() {
        settings = Paper.book().read("settingsMetalDetector", new AppSettingsData());
    }


    private void save() {
        Paper.book().write("settingsMetalDetector", settings);
    }


    public float getGeomagneticFieldStrength() {
        return settings.geomagneticFieldStrength;
    }

    public boolean isAnagogEnabled() {
        return settings.isAnagogEnabled;
    }

    public boolean isGeoMagneticOn() {
        return settings.isGeoMagneticOn;
    }

    public void setAnagogEnabled(boolean isAnagogEnabled) {
        this.settings.isAnagogEnabled = isAnagogEnabled;
        save();
    }

    public void setGeoMagneticOn(boolean isGeoMagneticOn) {
        this.settings.isGeoMagneticOn = isGeoMagneticOn;
        save();
    }

    public void setGeomagneticFieldStrength(float localGeomagneticField) {
        this.settings.geomagneticFieldStrength = localGeomagneticField;
        save();
    }
}
