// Stand-in for the feedback library (the maker's, not served): it opens its feedback page for the
// app, here a plain dialog that names the app and version the feedback would be filed under.
package feedback;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

public class FeedbackHelper {
    public static void show(Activity activity, String version, String appId, String appSecret) {
        new AlertDialog.Builder(activity)
                .setTitle("Feedback")
                .setMessage("App " + appId + ", version " + version)
                .setPositiveButton("Close", null)
                .show();
    }
}
