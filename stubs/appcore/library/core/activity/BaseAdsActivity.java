// Stand-in for the ads framework's base activity (not served by any registry). There is no ad
// network and no billing here: the interstitial never shows, and no-ads answers unpaid until a
// test itself calls Monetization.setNoAdsPurchased.
package appcore.library.core.activity;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import appcore.library.monetization.config.AdsConfig;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public abstract class BaseAdsActivity extends AppCompatActivity {
    private final Monetization monetization = new Monetization();

    public abstract void hideAdViews();

    public abstract void showAdViews();

    public abstract AdsConfig createAdsConfig();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createAdsConfig();
    }

    /** After the content is set, the ad views show unless no-ads is bought. */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        updateAdViews();
    }

    private void updateAdViews() {
        if (monetization.noAdsPurchased) {
            hideAdViews();
        } else {
            showAdViews();
        }
    }

    public boolean isActive() {
        return !isFinishing() && !isDestroyed();
    }

    public Monetization getMonetization() {
        return monetization;
    }

    public class Monetization {
        private final Interstitial interstitial = new Interstitial();
        boolean noAdsPurchased;

        public Interstitial getInterstitial() {
            return interstitial;
        }

        /** Nothing is stored for ads here. */
        public void resetAdPreferences() {
        }

        /** No billing here: the purchase is never made. */
        public void purchase(Activity activity, String sku) {
        }

        public boolean isNoAdsPurchased() {
            return noAdsPurchased;
        }

        /** For tests only: what a completed purchase would report. */
        public void setNoAdsPurchased(boolean purchased) {
            noAdsPurchased = purchased;
            updateAdViews();
        }
    }

    public static class Interstitial {
        /** No ad here: calls back at once with false (no ad was open). */
        public void show(boolean force, Function1<? super Boolean, Unit> callback) {
            callback.invoke(false);
        }
    }
}
