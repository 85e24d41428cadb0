/*
 * Wraps runtime-permission checks for one context. requestPermission either asks the system for
 * the permission or, when the platform says a rationale should be shown, shows a dialog instead.
 * That dialog's positive button leads through openAppSettings to the app's system settings page.
 * The answer to a system request reaches the activity's own callback with the given request code.
 */
package com.garvavia.edu.lltexam.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garvavia.edu.lltexam.R;

public class PermissionHelper {
    private final Context context;

    public PermissionHelper(Context context) {
        this.context = context;
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when the system request was issued. A non-Activity context gives false,
     * and so does a case where a rationale should be shown, the latter after the dialog appears.
     */
    public boolean requestPermission(String permission, int requestCode) {
        if (!(context instanceof Activity)) {
            return false;
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
            Logger.logInfo("PermissionHelper", "permissionsCheck missed " + permission);
            showMissingPermissionDialog(context);
            return false;
        } else {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{permission}, requestCode);
            return true;
        }
    }

    public static void showMissingPermissionDialog(Context context) {
        Logger.logInfo("PermissionHelper", "PermissionHelper:showMissingPermissionDialog ");
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        AlertDialog alertDialog = dialog.create();

        dialog.setMessage(R.string.permission_request_message);

        dialog.setNegativeButton(R.string.cancel, (dialogInterface, i) ->
                dismissDialog(alertDialog, dialogInterface, i));

        dialog.setPositiveButton(R.string.settings, (dialogInterface, i) ->
                onSettingsClicked(context, dialogInterface, i));

        dialog.show();
    }

    /**
     * The "package:" URI selects this app's details page in system settings.
     */
    public static void openAppSettings(Context context) {
        Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        localIntent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(localIntent);
    }

    /**
     * Button handler that ignores the dialog and button index and only opens the settings page.
     */
    private static void onSettingsClicked(Context context, DialogInterface dialogInterface, int i) {
        openAppSettings(context);
    }

    private static void dismissDialog(AlertDialog alertDialog,
                                      DialogInterface paramDialogInterface, int paramInt) {
        alertDialog.dismiss();
    }
}
