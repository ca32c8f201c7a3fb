// Stand-in for an outside message-dialog helper that no registry serves. Only the member
// DetectorManager calls: c_2.e(activity, titleRes, textRes) shows a dialog with that title and text.
package g.a.a.m;

import android.app.Activity;
import android.app.AlertDialog;

public final class c_2 {
    public static void e(Activity activity, int titleRes, int textRes) {
        new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(textRes)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
