/*
 * Stand-in for the EasyPermissions library's AppSettingsDialog, written for this project (see
 * EasyPermissions.java): a dialog that sends the user to the app's system settings.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class AppSettingsDialog {

    public static final int DEFAULT_SETTINGS_REQ_CODE = 16061;

    private final Activity host;

    private AppSettingsDialog(Activity host) {
        this.host = host;
    }

    /**
     * The settings screen is opened for a result, so the host hears of the user's return in
     * onActivityResult with DEFAULT_SETTINGS_REQ_CODE.
     */
    public void show() {
        // This stub shows a fixed title and message, unlike the library, whose Builder lets the
        // caller set both.
        new AlertDialog.Builder(host)
                .setTitle("Permissions required")
                .setMessage("A permission was denied for good. Open the app settings to allow it.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", host.getPackageName(), null));
                        host.startActivityForResult(intent, DEFAULT_SETTINGS_REQ_CODE);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static class Builder {
        private final Activity host;

        public Builder(Activity host) {
            this.host = host;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(host);
        }
    }
}
