// Stand-in for the ads framework's interstitial builder (not served by any registry). There is no
// ad network here, so the built ad shows nothing.
package appcore.library.core.ads.interstitial;

import android.app.Activity;

public class InterstitialAdBuilder {
    public InterstitialAdBuilder(Activity activity) {
    }

    public InterstitialAdBuilder build() {
        return this;
    }

    /** No ad here. */
    public void show() {
    }
}
