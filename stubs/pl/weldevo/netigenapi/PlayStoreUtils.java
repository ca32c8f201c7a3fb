// Stand-in for the other version's ads library (not served by any registry): opens a package's
// store page, handed on to the ads framework stand-in's StoreUtils.
package pl.weldevo.netigenapi;

import android.content.Context;

import appcore.library.core.utils.StoreUtils;

public final class PlayStoreUtils {
    public static void openAppPage(Context context, String packageName) {
        StoreUtils.rateApp(context, packageName);
    }
}
