/*
 * Connects the device magnetometer to MainActivity and supplies the expected local geomagnetic
 * field strength that is passed along with each reading. On onResume the sensor listener is
 * registered and, when the stored setting is on, location is resolved. With a coarse or fine
 * permission, the last known fix is turned into a field strength and saved in SettingsStore;
 * without a fix, the saved value is used instead. Each sample from MagneticSensorListener comes
 * back through onSensorValues and is forwarded to the activity together with that baseline.
 */
package pl.weldevo.metaldetector;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import dialogs.MessageDialog;

public class DetectorManager implements SensorListener {

    private final MainActivity activity;

    private MagneticSensorListener sensorListener;

    private Sensor magneticSensor;

    private SensorManager sensorManager;

    /**
     * Expected field strength in microtesla, taken from strengthFromField or SettingsStore. It is
     * 0 until one of them has been loaded, and readings are forwarded with whatever value it holds
     * at that moment.
     */
    private float magneticField;

    public DetectorManager(MainActivity activity) {
        this.activity = activity;

        this.sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

        this.magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        sensorListener = new MagneticSensorListener();
        sensorListener.setListener(this);
    }

    /**
     * The lint suppression relies on initLocation, the only caller, having checked a location
     * permission first. getLastLocation can succeed with a null fix, which handleLocation sends to
     * the saved value just as a failure is.
     */
    @SuppressLint("MissingPermission")
    private void fetchLocation() {
        Task<Location> fusedLocation = LocationServices.getFusedLocationProviderClient(activity)
                .getLastLocation();

        fusedLocation.addOnSuccessListener(this::handleLocation);
        fusedLocation.addOnFailureListener(this::handleLocationError);
    }

    /**
     * GeomagneticField reports nanotesla, and dividing by 1000 gives microtesla, the unit the
     * magnetometer reports; for example 48000 nT becomes 48.
     */
    private float strengthFromField(GeomagneticField geomagneticField) {
        return geomagneticField.getFieldStrength() / 1000;
    }

    /**
     * checkLocationPermissions also notifies the activity in both branches, so this call reports
     * the permission state before any fix is fetched.
     */
    private void initLocation() {
        Log.d("devuser", "DetectorManager.initLocation() called with: ");
        if (checkLocationPermissions()) {
            fetchLocation();
        } else {
            requestLocationPermission();
        }
    }

    private void handleLocation(Location location) {
        if (location != null) {
            updateFieldFromLocation(location);
        } else {
            loadStoredField();
        }
    }

    private void handleLocationError(Exception error) {
        loadStoredField();
    }

    /**
     * Saving the computed strength lets loadStoredField fall back on it later when no fix is
     * available.
     */
    private void updateFieldFromLocation(Location location) {
        if (location != null) {
            SettingsStore settingsStore = SettingsStore.getInstance();

            GeomagneticField geomagneticField = new GeomagneticField(
                    (float) location.getLatitude(),
                    (float) location.getLongitude(),
                    (float) location.getAltitude(),
                    System.currentTimeMillis());

            magneticField = strengthFromField(geomagneticField);

            settingsStore.setGeomagneticFieldStrength(magneticField);
        }
    }

    /**
     * A saved strength of 0 means no baseline was ever computed, so the activity is told to stop
     * recording.
     */
    private void loadStoredField() {
        magneticField = SettingsStore.getInstance().getGeomagneticFieldStrength();
        if (magneticField == 0) {
            activity.onRecordingStopped();
        }
    }

    /**
     * Unregistering first keeps repeated onResume calls from registering the same listener twice.
     * A null sensor, either absent on the device or cleared by clearMagneticSensor, shows a
     * message instead of registering.
     */
    private void registerSensor() {
        if (sensorListener != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        if (magneticSensor == null) {
            MessageDialog.show(activity, R.string.no_magnetic_sensor_title, R.string.no_magnetic_sensor_text);
        } else {
            sensorManager.registerListener(sensorListener, magneticSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    private boolean isDetectionEnabled() {
        return SettingsStore.getInstance().isGeoMagneticOn();
    }

    private void unregisterSensor() {
        sensorManager.unregisterListener(sensorListener);
    }

    @Override
    public void onSensorValues(float value, final float[] values) {
        activity.processSensorSample(value, values, magneticField);
    }

    /**
     * Either coarse or fine access is enough. Besides returning the result, this tells the
     * activity: onPermissionGranted when access is granted, or applyGeoMagneticSetting(false) when
     * neither permission is held.
     */
    public boolean checkLocationPermissions() {

        boolean coarseLocationPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean fineLocationPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (coarseLocationPermission || fineLocationPermission) {
            activity.onPermissionGranted();
            return true;
        } else {
            activity.applyGeoMagneticSetting(false);
            return false;
        }

    }

    public void clearMagneticSensor() {
        this.magneticSensor = null;
    }

    /**
     * Enabling only starts location lookup and leaves the stored setting untouched. Disabling goes
     * through applyDetection, which saves the off state and updates the activity.
     */
    public void setDetectionEnabled(boolean enabled) {
        if (enabled) {
            initLocation();
        } else {
            applyDetection(false);
        }
    }

    public void stopDetection() {
        unregisterSensor();
    }

    public void onResume() {
        registerSensor();
        if(isDetectionEnabled())
            initLocation();
    }

    /**
     * The user's answer is delivered to the activity's permission callback under
     * PermissionCodes.LOCATION_REQUEST_CODE; nothing here waits for it.
     */
    public void requestLocationPermission() {
        String[] permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };

        ActivityCompat.requestPermissions(activity, permissions, PermissionCodes.LOCATION_REQUEST_CODE);
    }

    /**
     * The setting is saved before location lookup starts, so it already reads as on while the fix
     * is fetched. The activity is updated last in both cases.
     */
    public void applyDetection(boolean enabled) {
        SettingsStore.getInstance().setGeoMagneticOn(enabled);

        if (enabled) {
            initLocation();
        }

        activity.applyGeoMagneticSetting(enabled);
    }
}
