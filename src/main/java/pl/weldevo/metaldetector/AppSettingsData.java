/*
 * Plain holder of three settings, defaulting to zero, true and false.
 */
package pl.weldevo.metaldetector;

class AppSettingsData {

    float geomagneticFieldStrength = 0f;

    boolean isAnagogEnabled = true;
    boolean isGeoMagneticOn = false;
}
