package com.mitanix.dimelosdk.helpers.attachments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.fragment.app.FragmentActivity;

import com.mitanix.dimelosdk.main.Mitanix;
import com.mitanix.dimelosdk.utilities.DMXUtils;

/**
 * Which attachment options the chat offers.
 */
public class AttachmentsState {

    /**
     * On unless the host app sets the bool resource mitanix_attachments_enabled to false.
     */
    public static boolean isAttachmentsEnabled(FragmentActivity activity) {
        int id = activity.getResources().getIdentifier("mitanix_attachments_enabled", "bool", activity.getPackageName());
        return id == 0 || activity.getResources().getBoolean(id);
    }

    public static boolean isCameraAttachmentEnabled(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                && DMXUtils.isPermissionInManifest(context, Manifest.permission.CAMERA);
    }

    /**
     * The location button hands over to the host's listener, so one must be set.
     */
    public static boolean isLocationAttachmentEnabled(Context context) {
        return DMXUtils.isPermissionInManifest(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && Mitanix.getInstance().getMitanixListener() != null;
    }

    /**
     * Documents are picked with ACTION_OPEN_DOCUMENT, present on every supported API level, and
     * need no permission.
     */
    public static boolean isDocumentAttachmentEnabled() {
        return true;
    }
}
