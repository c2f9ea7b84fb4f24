/*
 * Holds one attachment in one of two forms, chosen by the constructor used; the other field stays
 * null.
 */
package com.mitanix.dimelosdk.helpers;

import com.mitanix.dimelosdk.helpers.Image.ImageData;

/**
 * Either an image or the raw bytes of a file.
 */
public class AttachmentData {

    private ImageData imageData;
    private byte[] data;

    public AttachmentData(ImageData imageData) {
        this.imageData = imageData;
    }

    public AttachmentData(byte[] data) {
        this.data = data;
    }

    public boolean isImage() {
        return imageData != null;
    }

    /**
     * A zero-length array counts as no data, and an instance built from an image always answers
     * false.
     */
    public boolean hasData() {
        return data != null && data.length > 0;
    }

    public ImageData getImageData() {
        return imageData;
    }

    public byte[] getData() {
        return data;
    }
}
