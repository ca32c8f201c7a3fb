// Stand-in for the other version's ads library (not served by any registry): a screen with an ads
// area. There is no ad network here, so every ad shown reports onAdFailed.
package pl.weldevo.netigenapi;

import android.os.Bundle;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

public abstract class AdsActivity extends AppCompatActivity {
    private final AdManager adManager = new AdManager();

    public abstract RelativeLayout getAdsLayout();

    public abstract int getLayoutResId();

    public abstract String getFirstAdUnitId();

    public abstract String getSecondAdUnitId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
    }

    public AdManager getAdManager() {
        return adManager;
    }

    public static class AdManager {
        private AdCallback adCallback;

        public void setAdCallback(AdCallback adCallback) {
            this.adCallback = adCallback;
        }

        /** No ad here. */
        public void showAd() {
            if (adCallback != null) {
                adCallback.onAdFailed();
            }
        }
    }
}
