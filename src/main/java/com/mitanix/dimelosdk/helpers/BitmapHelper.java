/*
 * Loads images from byte arrays, file paths or content URIs as bitmaps downsampled toward 1920
 * pixels per side, turned upright from their EXIF orientation tag. Each loader first decodes only
 * the bounds to pick a power-of-two sample size in setOpts, decodes again with those options, then
 * reads EXIF from the same source and rotates. getImageData also keeps the raw bytes beside the
 * bitmap. I/O failures mostly become log entries or null, except a missing URI while reading
 * bounds.
 */
package com.mitanix.dimelosdk.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.mitanix.dimelosdk.helpers.Image.ImageData;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapHelper {
    /**
     * Returns the largest power of two not above the input, at least 1: 5 gives 4, 8 gives 8, 0
     * gives 1.
     */
    private static int calculateInSampleSize(int inSampleSize) {
        float inSampleSizeFloat = 1f;
        while ((2f * inSampleSizeFloat) <= inSampleSize) {
            inSampleSizeFloat *= 2f;
        }
        return (int) inSampleSizeFloat;
    }

    public static Bitmap getBitmap(byte[] bytes) {
        BitmapFactory.Options opts = getOpts(bytes);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
    }

    private static Bitmap getBitmapFromUri(Context context, Uri fileUri, Bitmap bitmap) {
        try {
            // The URI is reopened because EXIF is read from the stream start; an open failure is
            // an IOException and ends in null.
            try (InputStream inputStream = context.getContentResolver().openInputStream(fileUri)) {
                return rotateBitmapIfNeeded(inputStream, bitmap);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] getBytes(Context c, Uri fileUri) throws FileNotFoundException {
        // Any IOException, including an open failure in the resource clause, yields null rather
        // than the declared FileNotFoundException.
        try (InputStream inputStream = c.getContentResolver().openInputStream(fileUri)) {
            return getBytes(inputStream);
        } catch (IOException e) {
            return null;
        }
    }

    public static ImageData getImageData(Context c, Uri fileUri) throws FileNotFoundException {
        BitmapFactory.Options opts = getOpts(c, fileUri);

        byte[] bytes = getBytes(c, fileUri);
        if (bytes == null) {
            return null;
        }

        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        // The bitmap is null if reopening the URI failed, so the ImageData can carry bytes without
        // a bitmap.
        bitmap = getBitmapFromUri(c, fileUri, bitmap);

        return new ImageData(bitmap, bytes);
    }

    private static BitmapFactory.Options getOpts(Context c, Uri fileUri) throws FileNotFoundException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try (InputStream inputStream = c.getContentResolver().openInputStream(fileUri)) {
            BitmapFactory.decodeStream(inputStream, null, opts);
        } catch (FileNotFoundException e) {
            // Only a missing URI propagates; other errors are logged and unknown bounds round to
            // ratio 0, giving sample size 1.
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return setOpts(opts);
    }

    private static Bitmap rotateBitmap(ExifInterface exif, Bitmap bitmap) {
        // Only the three plain rotations are handled; mirrored orientations or a missing tag
        // return the bitmap unchanged.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                bitmap = rotateImage(bitmap, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                bitmap = rotateImage(bitmap, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                bitmap = rotateImage(bitmap, 270);
                break;
        }
        return bitmap;
    }

    public static Bitmap rotateBitmapIfNeeded(String path, Bitmap bitmap) {
        try {
            ExifInterface exif = new ExifInterface(path);
            bitmap = rotateBitmap(exif, bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private static Bitmap rotateImage(final Bitmap bitmap, final int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedBitmap = bitmap;
        try {
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            DimeLog.d("Failed to rotate image (OutOfMemoryError)");
        }
        // keep the source bitmap when it is the one returned
        if (rotatedBitmap != bitmap) {
            // The source is recycled, so callers must use only the returned bitmap afterwards.
            bitmap.recycle();
        }
        return rotatedBitmap;
    }

    private static BitmapFactory.Options setOpts(BitmapFactory.Options opts) {
        // Example: 4000×3000 gives round(2.08)=2 and round(1.56)=2, so sample size 2 and a
        // 2000×1500 decode; a 2800-pixel side rounds to 1 and decodes at full size.
        opts.inSampleSize = calculateInSampleSize(Math.max(
                Math.round((float) opts.outWidth / 1920f),
                Math.round((float) opts.outHeight / 1920f)
        ));
        // Reset so the next decode with these options returns pixels, not just bounds.
        opts.inJustDecodeBounds = false;
        return opts;
    }

    public static byte[] getBytes(String filePath) {
        try {
            return getBytes(new FileInputStream(filePath));
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap getBitmap(Context c, Uri fileUri) throws FileNotFoundException {
        BitmapFactory.Options opts = getOpts(c, fileUri);
        // A URI whose path starts with "content:" is decoded without the EXIF rotation step.
        if (fileUri.getPath().startsWith("content:")) {
            return BitmapFactory.decodeStream(c.getContentResolver().openInputStream(fileUri), null, opts);
        }
        Bitmap bitmap = BitmapFactory.decodeStream(c.getContentResolver().openInputStream(fileUri), null, opts);
        return getBitmapFromUri(c, fileUri, bitmap);
    }

    private static byte[] getBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int len;
        // Copies in 1024-byte chunks until read returns -1; closing the stream is left to the
        // caller.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    public static Bitmap rotateBitmapIfNeeded(InputStream in, Bitmap bitmap) {
        try {
            ExifInterface exif = new ExifInterface(in);
            bitmap = rotateBitmap(exif, bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private static BitmapFactory.Options getOpts(String filePath) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);
        return setOpts(opts);
    }

    public static Bitmap getBitmap(String filePath) {
        BitmapFactory.Options opts = getOpts(filePath);
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);
        return rotateBitmapIfNeeded(filePath, bitmap);
    }

    private static BitmapFactory.Options getOpts(byte[] bytes) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        return setOpts(opts);
    }
}
