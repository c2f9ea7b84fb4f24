/*
 * Checks and requests a single Android runtime permission, chosen by the Permission enum, for an
 * activity or a fragment's activity. Each public entry point looks up the enum's ordinal in a
 * freshly built table of permission strings and explanation texts. If the permission is already
 * granted it returns true at once; otherwise it returns false after starting one of two
 * asynchronous paths. One path asks the system for the permission, through an
 * ActivityResultLauncher or ActivityCompat.requestPermissions. The other shows an explanation
 * dialog whose positive button opens the app's system settings page. Callers learn the final
 * outcome from the launcher callback or the activity's permission-result method, not from the
 * return value.
 */
package com.mitanix.dimelosdk.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.mitanix.dimelosdk.R;

public class MitanixPermission extends AppCompatActivity {
    /**
     * Ordinals index the array from getPermissionsInfo, so these constants must stay in the same
     * order as its first four entries.
     */
    public enum Permission {
        POST_NOTIFICATIONS,
        LOCATION,
        CAMERA,
        WRITE_EXTERNAL_STORAGE
    }

    /**
     * Returns true at once when the permission is already granted. Otherwise it starts either the
     * rationale dialog or a request through the launcher and returns false, and the result arrives
     * later through the launcher's callback. The rationale is shown only when shouldRetry is true
     * and the system reports that an explanation is due, as after an earlier denial.
     */
    private static Boolean askPermissionCallback(Activity activity, Permission permission, boolean shouldRetry, ActivityResultLauncher<String[]> permissionReceiver) {
        int idx = permission.ordinal();
        // The whole table is built on each call just to pick one entry, so every call resolves all
        // explanation string ids.
        PermissionInfo permissionInfo = getPermissionsInfo(activity)[idx];

        if (ContextCompat.checkSelfPermission(activity,
                permissionInfo.androidPermission)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {

            // Should we show an explanation?
            if (shouldRetry && activity.shouldShowRequestPermissionRationale(
                    permissionInfo.androidPermission)) {
                displayExplanation(activity, permission, permissionInfo);
            } else {
                // Grant state is checked again right before launching; the launcher takes an
                // array, but only one permission is put in it.
                if (ContextCompat.checkSelfPermission(activity, permissionInfo.androidPermission) != PackageManager.PERMISSION_GRANTED)
                    permissionReceiver.launch(new String[]{permissionInfo.androidPermission});
            }
            return false;
        }
    }

    /**
     * Never shows the rationale dialog: a denied permission always goes straight to the launcher.
     */
    public static Boolean askPermissionWithoutRetry(Fragment fragment, Permission permission,
                                                    ActivityResultLauncher<String[]> permissionReceiver) {
        return askPermissionCallback(fragment.getActivity(), permission, false, permissionReceiver);
    }

    /**
     * Fragment variant that may show the rationale dialog; the fragment must be attached to an
     * activity, because that activity is used directly.
     */
    public static Boolean askPermission(Fragment fragment, Permission permission,
                                        ActivityResultLauncher<String[]> permissionReceiver) {
        return askPermissionCallback(fragment.getActivity(), permission, true, permissionReceiver);
    }


    /**
     * Unlike the fragment overload of the same name, this passes shouldRetry as false, so it
     * behaves like askPermissionWithoutRetry.
     */
    public static Boolean askPermission(Activity activity, Permission permission,
                                        ActivityResultLauncher<String[]> permissionReceiver) {
        return askPermissionCallback(activity, permission, false, permissionReceiver);
    }

    /**
     * Launcher-free variant that uses the enum ordinal as the request code (CAMERA gives 2), so
     * the result reaches the activity's onRequestPermissionsResult. It shows the rationale dialog
     * whenever the system asks for one, without any retry flag.
     */
    public static Boolean askPermission(Activity activity, Permission permission) {
        int idx = permission.ordinal();
        PermissionInfo permissionInfo = getPermissionsInfo(activity)[idx];

        if (ContextCompat.checkSelfPermission(activity,
                permissionInfo.androidPermission)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    permissionInfo.androidPermission))
                displayExplanation(activity, permission, permissionInfo);
            else {
                ActivityCompat.requestPermissions(activity, new String[]{permissionInfo.androidPermission}, idx);
            }
            return false;
        }
    }

    /**
     * Pairs an Android permission string with the string resource id of its explanation text.
     */
    private static class PermissionInfo {

        PermissionInfo(String androidPermission, int explanation) {
            this.androidPermission = androidPermission;
            this.explanation = explanation;
        }

        /**
         * Leaves explanation at its default of 0, so an entry built this way carries no
         * explanation text to show.
         */
        PermissionInfo(String androidPermission) {
            this.androidPermission = androidPermission;
        }

        String androidPermission;
        int explanation;
    }

    /**
     * Entry order is the lookup key: indexes 0 to 3 match POST_NOTIFICATIONS, LOCATION, CAMERA and
     * WRITE_EXTERNAL_STORAGE by ordinal, so LOCATION resolves to ACCESS_FINE_LOCATION. The last
     * two entries share one library explanation key and sit past the highest ordinal, 3. Each
     * explanation id comes from Mitanix, which is given a key name together with a bundled
     * R.string id.
     */
    private static PermissionInfo[] getPermissionsInfo(Context context) {
        return new PermissionInfo[]{
                new PermissionInfo(
                        Manifest.permission.POST_NOTIFICATIONS,
                        Mitanix.getInstance().getStringIdentifier(context,"permission_notification_explanation" , R.string.rc_permission_notification_explanation)),
                new PermissionInfo(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Mitanix.getInstance().getStringIdentifier(context,"permission_location_explanation" , R.string.rc_permission_location_explanation)),
                new PermissionInfo(
                        Manifest.permission.CAMERA,
                        Mitanix.getInstance().getStringIdentifier(context,"permission_camera_explanation" ,R.string.rc_permission_camera_explanation)),
                new PermissionInfo(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Mitanix.getInstance().getStringIdentifier(context,"permission_storage_explanation" ,R.string.rc_permission_storage_explanation)),
                        new PermissionInfo(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Mitanix.getInstance().getStringIdentifier(context,"permission_library_explanation" , R.string.rc_permission_library_explanation)),
                new PermissionInfo(
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Mitanix.getInstance().getStringIdentifier(context,"permission_library_explanation" , R.string.rc_permission_library_explanation))};
    }

    /**
     * Builds and shows the explanation dialog: its message is the entry's explanation resource,
     * the positive button sends the user to the app's settings page, and the negative button only
     * closes the dialog.
     */
    private static void displayExplanation(Activity activity, Permission permission,
                                           PermissionInfo permissionInfo) {
        new AlertDialog.Builder(activity).setTitle(Mitanix.getInstance().getString(activity, "permission_explanation_title", R.string.rc_permission_explanation_title))
                .setMessage(activity.getResources().getString(permissionInfo.explanation))
                .setPositiveButton(activity.getResources().getString(R.string.rc_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startOpenAppSettingsActivity(activity);
                    }
                }).setNegativeButton(activity.getResources().getString(R.string.rc_cancel_button_title), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Opens this app's details screen in system settings, addressed by a package URI built from
     * the activity's package name; it returns without doing anything when the activity is null.
     */
    private static void startOpenAppSettingsActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        // setFlags replaces any existing flags, so it must come before the addFlags calls or it
        // would wipe them; the screen opens in its own task and stays out of history and the
        // recents list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setData(uri);
        activity.startActivity(intent);
    }
}
