// Stand-in for the other version's ads library (not served by any registry): a splash screen that,
// with no ad or tracker here, starts the next screen at once and finishes.
package pl.weldevo.netigenapi;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class SplashScreenActivity extends AppCompatActivity {
    protected abstract int getTrackerConfigResId();

    public abstract Intent getNextActivityIntent();

    public abstract boolean isTestMode();

    public abstract String getFirstAdUnitId();

    public abstract String getSecondAdUnitId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(getNextActivityIntent());
        finish();
    }
}
