// Stand-in for the ads library's banner size: no ads library is served here. Only the member
// MainActivity calls: AdSize.BANNER.getHeightInPixels(context), the banner's height in pixels.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    /** The standard banner, 50 dp high. */
    public static final AdSize BANNER = new AdSize(50);

    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    /** The height in pixels on this screen: dp times the display density. */
    public int getHeightInPixels(Context context) {
        return (int) (heightDp * context.getResources().getDisplayMetrics().density);
    }
}
