package com.mitanix.dimelosdk.helpers.Image;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageCompressor {

    /**
     * Re-encodes the bitmap into raw and updates the type. GIFs are left alone so they keep their
     * animation.
     */
    public static void compress(ImageData data, Bitmap.CompressFormat format, int quality) {
        if (data.isGif()) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        data.bitmap.compress(format, quality, out);
        data.raw = out.toByteArray();
        data.type = ImageData.typeOf(data.raw);
    }
}
