// Stand-in for the ads framework's store helpers (not served by any registry): plain ACTION_VIEW
// intents for the store page of a package and for any address.
package appcore.library.core.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class StoreUtils {
    public static void rateApp(Context context, String packageName) {
        openMoreApps(context, "market://details?id=" + packageName);
    }

    public static void openMoreApps(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
