/*
 * Pairs a decoded Bitmap with its source bytes and reads the format from those bytes; that format
 * gives the MIME type and the compression format used to re-encode.
 */
package com.mitanix.dimelosdk.helpers.Image;

import android.graphics.Bitmap;

import java.nio.charset.StandardCharsets;

/**
 * A decoded bitmap with the bytes it came from (raw may be null). The type is read from the
 * leading bytes of raw.
 */
public class ImageData {

    /**
     * Constant names are the file extensions.
     */
    public enum ImageType {
        jpeg, png, gif, webp, unknown;

        /**
         * Only png and webp keep their own format; jpeg, gif and unknown all map to JPEG.
         */
        public Bitmap.CompressFormat toCompressFormat() {
            switch (this) {
                case png:
                    return Bitmap.CompressFormat.PNG;
                case webp:
                    return Bitmap.CompressFormat.WEBP;
                default:
                    return Bitmap.CompressFormat.JPEG;
            }
        }
    }

    public Bitmap bitmap;
    public byte[] raw;
    public ImageType type;

    public ImageData(Bitmap bitmap, byte[] raw) {
        this.bitmap = bitmap;
        this.raw = raw;
        this.type = typeOf(raw);
    }

    static ImageType typeOf(byte[] raw) {
        // The longest check, WEBP, needs 12 bytes, with its marker at bytes 8 to 11; null or
        // shorter input is unknown.
        if (raw == null || raw.length < 12) {
            return ImageType.unknown;
        }
        if ((raw[0] & 0xFF) == 0xFF && (raw[1] & 0xFF) == 0xD8) {
            return ImageType.jpeg;
        }
        // ISO-8859-1 maps each byte to the char of the same value, so the leading byte 0x89 of a
        // PNG matches the first char of that prefix.
        String head = new String(raw, 0, 12, StandardCharsets.ISO_8859_1);
        if (head.startsWith("\u0089PNG")) {
            return ImageType.png;
        }
        if (head.startsWith("GIF8")) {
            return ImageType.gif;
        }
        if (head.startsWith("RIFF") && head.endsWith("WEBP")) {
            return ImageType.webp;
        }
        return ImageType.unknown;
    }

    public boolean hasData() {
        return bitmap != null;
    }

    public boolean isGif() {
        return type == ImageType.gif;
    }

    public boolean isUnknown() {
        return type == ImageType.unknown;
    }

    /**
     * Uses the constant name, so a PNG gives image/png and an unrecognised file gives
     * image/unknown.
     */
    public String contentType() {
        return "image/" + type;
    }
}
