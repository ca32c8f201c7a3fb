/*
 * Startup screen that gives the ads base class its tracker configuration, non-test mode and two ad
 * unit ids, and names MainMenu as the screen to open next.
 */
package pl.weldevo.metaldetector;

import android.content.Intent;

import pl.weldevo.netigenapi.SplashScreenActivity;

public class SplashActivity extends SplashScreenActivity {

    @Override
    protected int getTrackerConfigResId() {
        return R.xml.app_tracker;
    }

    @Override
    public Intent getNextActivityIntent() {
        // MainMenu is opened next, after the base class finishes its startup work.
        return new Intent(this, MainMenu.class);
    }

    @Override
    public boolean isTestMode() {
        return false;
    }

    @Override
    public String getFirstAdUnitId() {
        return "ca-app-pub-0000000000000000/0000000001";
    }

    @Override
    public String getSecondAdUnitId() {
        return "ca-app-pub-0000000000000000/0000000002";
    }
}
