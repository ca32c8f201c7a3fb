// Stand-in for an outside message-dialog helper that no registry serves, whose own package and
// name are not known; named here by what it does. Only the member DetectorManager calls:
// MessageDialog.show(activity, titleRes, textRes) shows a dialog with that title and text.
package dialogs;

import android.app.Activity;
import android.app.AlertDialog;

public final class MessageDialog {
    public static void show(Activity activity, int titleRes, int textRes) {
        new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(textRes)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
