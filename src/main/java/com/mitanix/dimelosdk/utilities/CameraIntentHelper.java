package com.mitanix.dimelosdk.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.FileProvider;

import com.mitanix.dimelosdk.helpers.BitmapHelper;

import java.io.File;
import java.io.IOException;

/**
 * Starts the camera on a new file in the cache dir and remembers that file for the result.
 */
public class CameraIntentHelper {
    private static String currentImagePath;

    /**
     * Returns the content Uri the camera writes to, or null when the file cannot be created.
     */
    public static Uri dispatchTakePictureAndSaveIntent(Activity activity, ActivityResultLauncher launcher) {
        try {
            File image = File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", activity.getCacheDir());
            currentImagePath = image.getAbsolutePath();
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".mitanix.fileprovider", image);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            launcher.launch(intent);
            return uri;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getCurrentImagePath() {
        return currentImagePath;
    }

    public static Bitmap getCurrentImageBitmap() {
        return BitmapHelper.getBitmap(currentImagePath);
    }

    /**
     * Copies the current photo into the device gallery.
     */
    public static void galleryAddPic(Context context) {
        try {
            MediaStore.Images.Media.insertImage(context.getContentResolver(), currentImagePath, new File(currentImagePath).getName(), null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
