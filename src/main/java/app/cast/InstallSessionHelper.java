/*
 * Marks a package install session as needing explicit user confirmation. That SessionParams method
 * only exists from Android 12.
 */
package app.cast;

import android.content.pm.PackageInstaller;

public abstract class InstallSessionHelper {
    public static void requireUserAction(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
    }
}
