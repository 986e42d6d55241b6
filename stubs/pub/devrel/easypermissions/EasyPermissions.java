/*
 * Stand-in for the EasyPermissions library (pub.devrel:easypermissions), written for this project:
 * the served library needs androidx appcompat, whose resources clash with ActionBarSherlock's.
 * It holds only the members that the app calls.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class EasyPermissions {

    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public interface RationaleCallbacks {
        void onRationaleAccepted(int requestCode);

        void onRationaleDenied(int requestCode);
    }

    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            // The library returns true below API level 23 without checking; this stub always calls
            // checkSelfPermission.
            if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the system for the permissions; where the system says a reason is due, the rationale is
     * shown first and the request follows only once the user accepts it.
     */
    public static void requestPermissions(final Activity host, String rationale, final int requestCode, final String... perms) {
        // Where every permission is already held, the library skips the system request and reports
        // them as granted; this stub still asks the system.
        boolean showRationale = false;
        for (String perm : perms) {
            showRationale |= host.shouldShowRequestPermissionRationale(perm);
        }
        if (!showRationale) {
            host.requestPermissions(perms, requestCode);
            return;
        }
        new AlertDialog.Builder(host)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (host instanceof RationaleCallbacks) {
                            ((RationaleCallbacks) host).onRationaleAccepted(requestCode);
                        }
                        host.requestPermissions(perms, requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (host instanceof RationaleCallbacks) {
                            ((RationaleCallbacks) host).onRationaleDenied(requestCode);
                        }
                    }
                })
                .show();
    }

    /**
     * Hands the system's answer to each receiver that takes PermissionCallbacks.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        // Unlike the library, this stub runs no method annotated with AfterPermissionGranted when
        // everything was granted.
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                if (!granted.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
                }
            }
        }
    }

    /**
     * After a denial, the system shows no reason any more once the user chose not to be asked
     * again.
     */
    public static boolean permissionPermanentlyDenied(Activity host, String perm) {
        return !host.shouldShowRequestPermissionRationale(perm);
    }
}
