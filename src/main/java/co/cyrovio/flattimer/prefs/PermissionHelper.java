/*
 * Checks one runtime permission and, when it is missing, either asks the system for it or shows a
 * dialog that leads to the app's settings page. checkOrRequestPermission chooses the route, and
 * showPermissionDialog builds that dialog.
 */
package co.cyrovio.flattimer.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.custom_object.ConfirmDialog;

public class PermissionHelper {
    static String[] requiredPermissions  =
            new String[]{
                    "Manifest.permission.WRITE_EXTERNAL_STORAGE",
                    "Manifest.android.permission.READ_EXTERNAL_STORAGE",
            };


    public static void showPermissionDialog(Context context) {
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setTitle(context.getResources().getString(R.string.permission_required));
        dialog.setMessage(context.getResources().getString(R.string.sd_card_permission_required));
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onOkClick() {
                // The package: URI opens the settings screen on this app's own details page, where
                // the user can grant the permission by hand.
                Intent goToSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.parse("package:" + context.getPackageName()));
                context.startActivity(goToSettings);

            }
            @Override
            public void onCancelClick() {

            }
        });
        dialog.show();
    }

    /**
     * Returns true only when the permission is already granted; otherwise it starts a request or
     * shows the dialog and returns false at once. The context must be an Activity, as it is cast
     * for both the rationale check and the request.
     */
    public static Boolean checkOrRequestPermission(Context context, String permission) {
        int permissionResult = ContextCompat.checkSelfPermission(context, permission);

        boolean granted = false;
        if (permissionResult == PackageManager.PERMISSION_GRANTED) {
            // 권한 허용됨
            granted = true;
        }
        else {
            //권한이 없고 기기가 허용을 해제한 경우, 기기 설정화면에서 직접 권한을 설정할 수 있도록 해준다
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)context, permission)) {
                //권한을 거부한 경우 - 그래도 설정하기 원하는 경우
                PermissionHelper.showPermissionDialog(context);
            } else {
                //권한을 거부한 경우 - 처음인 경우
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{permission}, 1);
            }
        }
        // A request started above reports back later through the activity's
        // onRequestPermissionsResult with request code 1, not through this return value.
        return granted;
    }
}
