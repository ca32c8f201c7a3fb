/*
 * Checks the geomagnetic mode, in which the main screen subtracts a reference field strength from
 * each reading's length and shows the difference large and the plain length small. setUp stores
 * the mode as on with a reference of 48.5. Location permission then decides whether the mode stays
 * on. The mode's layout is told apart from the normal one by the big text's weight, the text
 * block's dimension ratio and the guideline its top hangs from. The location lookup finishes
 * asynchronously, so readings are fed repeatedly until the expected value shows.
 */
package pl.weldevo.metaldetector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.os.Vibrator;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import io.paperdb.Paper;

@RunWith(RobolectricTestRunner.class)
public class GeoMagneticTest {
    /**
     * Fine, then coarse location, in the order the screen is expected to request them.
     */
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private Sensor sensor;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        sensor = Host.addMagnetometer();
        // Paper is initialised before SettingsStore is first used below.
        Paper.init(Host.context());
        SettingsStore.getInstance().setGeoMagneticOn(true);
        SettingsStore.getInstance().setGeomagneticFieldStrength(48.5f);
    }

    private static void assertLayout(MainActivity activity, float weight, String ratio, int top) {
        // Pending main-looper tasks run first, so layout changes the screen has posted are applied
        // before they are read.
        Host.idle();
        assertEquals(weight, ((LinearLayout.LayoutParams) activity.findViewById(R.id.bigText).getLayoutParams()).weight, 0f);
        ConstraintLayout.LayoutParams params =
                (ConstraintLayout.LayoutParams) activity.findViewById(R.id.textViewLayout).getLayoutParams();
        assertEquals(ratio, params.dimensionRatio);
        assertEquals(top, params.topToBottom);
    }

    /** Reading (30, 40, 0) against the stored 48.5, once the lookup has fallen back to it. */
    private void assertDeviationShown(MainActivity activity) throws Exception {
        // The fused location lookup ends in its failure listener, asynchronously.
        for (int i = 0; i < 40 && !"1.5".equals(Host.text(activity, R.id.bigText)); i++) {
            // Each feed sleeps READING_GAP_MS, so the loop waits at most 40 × 160 ms = 6.4 s.
            Host.feed(sensor, 30, 40, 0);
        }
        assertEquals("1.5", Host.text(activity, R.id.bigText));
    }

    @Test
    public void deviationFromStoredStrengthWhenLocationFails() throws Exception {
        // Only fine location is granted; the other tests show that this keeps the mode on without
        // a permission request.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(LOCATION[0]);
        MainActivity activity = Host.startMain().get();
        // The geomagnetic layout is already in place before any deviation is shown.
        assertLayout(activity, 3f, "H5:3", R.id.guidelineTopBigText);

        assertDeviationShown(activity);
        // The small readout keeps the plain length, 50.0.
        assertEquals("50.0", Host.text(activity, R.id.smallText));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // A deviation of 1.5 does not vibrate.
        assertFalse(shadowOf(vibrator).isVibrating());
        // A length of 200 minus 48.5 gives 151.5, which vibrates for 100 ms.
        Host.feed(sensor, 200, 0, 0);
        assertEquals("151.5", Host.text(activity, R.id.bigText));
        assertEquals(100, shadowOf(vibrator).getMilliseconds());

        // Turning detection off through a fresh DetectorManager clears the stored flag and brings
        // back the normal layout.
        new DetectorManager(activity).applyDetection(false);
        assertFalse(SettingsStore.getInstance().isGeoMagneticOn());
        assertLayout(activity, 5f, "H4:2", R.id.guidelineTopSmallText);
    }

    @Test
    public void noReferenceStrengthShowsMagnitudeInNormalLayout() throws Exception {
        // A strength of 0 leaves no reference to compare with.
        SettingsStore.getInstance().setGeomagneticFieldStrength(0);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(LOCATION[0]);
        MainActivity activity = Host.startMain().get();
        LinearLayout.LayoutParams bigText = (LinearLayout.LayoutParams) activity.findViewById(R.id.bigText).getLayoutParams();
        // Readings are fed until the layout falls back to normal weight 5, at most 40 of them.
        for (int i = 0; i < 40 && bigText.weight != 5f; i++) {
            Host.feed(sensor, 30, 40, 0);
        }
        assertLayout(activity, 5f, "H4:2", R.id.guidelineTopSmallText);
        Host.feed(sensor, 30, 40, 0);
        // With no reference, the big readout shows the plain length, and the stored flag is left
        // on.
        assertEquals("50.0", Host.text(activity, R.id.bigText));
        assertTrue(SettingsStore.getInstance().isGeoMagneticOn());
    }

    @Test
    public void withoutPermissionAsksForBoth() {
        MainActivity activity = Host.startMain().get();
        // With no location permission granted, the screen asks for both at start; the mode stays
        // on while the answer is pending.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionCodes.LOCATION_REQUEST_CODE, request.requestCode);
        assertArrayEquals(LOCATION, request.requestedPermissions);
        assertTrue(SettingsStore.getInstance().isGeoMagneticOn());
    }

    @Test
    public void permissionAnswerKeepsOrTurnsOffTheMode() throws Exception {
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        // One granted entry of the two is enough to keep the mode. An empty answer, as Android
        // gives for an interrupted request, counts as denied.
        int[][] grantedAnswers = {{granted, denied}, {denied, granted}};
        int[][] deniedAnswers = {{denied, denied}, {}};
        for (int[] answer : grantedAnswers) {
            MainActivity activity = Host.startMain().get();
            // Until the answer comes, the normal layout shows.
            assertLayout(activity, 5f, "H4:2", R.id.guidelineTopSmallText);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Coarse location is granted to the app itself, so the lookup started by the answer
            // can run.
            shadowOf(activity.getApplication()).grantPermissions(LOCATION[1]);
            activity.onRequestPermissionsResult(PermissionCodes.LOCATION_REQUEST_CODE, LOCATION, answer);
            assertSame("no new request: the lookup starts", request, shadowOf(activity).getLastRequestedPermission());
            assertTrue(SettingsStore.getInstance().isGeoMagneticOn());
            assertLayout(activity, 3f, "H5:3", R.id.guidelineTopBigText);
            assertDeviationShown(activity);
            // Revoked again, so the next pass starts without permission and makes its own request.
            shadowOf(activity.getApplication()).denyPermissions(LOCATION[1]);
        }
        for (int[] answer : deniedAnswers) {
            // The previous pass switched the stored mode off. SettingsStore carries over between
            // passes because newProcess runs only in setUp.
            SettingsStore.getInstance().setGeoMagneticOn(true);
            MainActivity activity = Host.startMain().get();
            activity.onRequestPermissionsResult(PermissionCodes.LOCATION_REQUEST_CODE, LOCATION, answer);
            assertFalse(SettingsStore.getInstance().isGeoMagneticOn());
            assertLayout(activity, 5f, "H4:2", R.id.guidelineTopSmallText);
        }
    }
}
