/*
 * Downloads release.json, parses it into an UpdateInfo and posts an UpdateCheckResultTask to the
 * UI thread. If the download or parsing fails, the task receives null. The showResult flag is
 * passed through unchanged to that task.
 */
package app.cast;

import android.app.Activity;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public final class ReleaseLoader implements Runnable {
    public final UpdateFragment fragment;
    public final Activity activity;
    public final boolean showResult;

    public ReleaseLoader(UpdateFragment owner, Activity host, boolean visible) {
        fragment = owner;
        activity = host;
        showResult = visible;
    }

    @Override
    public void run() {
        UpdateInfo result = null;
        try {
            var output = new ByteArrayOutputStream();
            UpdateInfo.fetchTo("release.json", output, 8192);
            result = new UpdateInfo(new JSONObject(output.toString("UTF-8")));
        } catch (Exception exception) {
            // Without release information the result task receives null
        }
        // The task is posted even after a failure, so the UI side always gets a result to act on.
        activity.runOnUiThread(
            new UpdateCheckResultTask(fragment, activity, result, showResult));
    }
}
