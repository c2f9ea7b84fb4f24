package com.mitanix.dimelosdk.Models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.helpers.AttachmentData;
import com.mitanix.dimelosdk.helpers.BitmapHelper;
import com.mitanix.dimelosdk.helpers.Image.ImageCompressor;
import com.mitanix.dimelosdk.helpers.Image.ImageData;
import com.mitanix.dimelosdk.utilities.DMXUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One attachment: from server or stored JSON (toJSON writes what the JSON constructor reads), or
 * local, holding the bytes to upload.
 */
public class Attachment
{
    private static class JSONField
    {
        private static final String ATTACHMENT_TYPE = "attachmentType";
        private static final String CONTENT_TYPE = "contentType";
        private static final String DATA_URL = "dataURL";
        private static final String FILE_NAME = "fileName";
        private static final String IMAGE_SIZE = "imageSize";
        private static final String LENGTH = "length";
        private static final String LOCAL_IMAGE_PATH = "localImagePath";
        private static final String PREVIEW_URL = "previewURL";
        private static final String UUID = "uuid";
    }

    public String uuid;
    public String dataURL;
    public String previewURL;
    public String contentType;
    public String attachmentType;
    public String fileName;
    public byte[] data;
    /** Compressed copy of the preview, so no cached bitmap is kept. */
    public byte[] thumbnail;
    public String localImagePath;
    public long length;
    public int icon;
    public int[] imageSize;
    public boolean syncedWithServer;

    public Attachment(JSONObject jObject)
    {
        // uuid is compared with equals, so a missing one reads as "".
        uuid = jObject.optString(JSONField.UUID);
        dataURL = optString(jObject, JSONField.DATA_URL);
        previewURL = optString(jObject, JSONField.PREVIEW_URL);
        contentType = optString(jObject, JSONField.CONTENT_TYPE);
        attachmentType = optString(jObject, JSONField.ATTACHMENT_TYPE);
        fileName = optString(jObject, JSONField.FILE_NAME);
        localImagePath = optString(jObject, JSONField.LOCAL_IMAGE_PATH);
        length = jObject.optLong(JSONField.LENGTH);
        JSONArray size = jObject.optJSONArray(JSONField.IMAGE_SIZE);
        if (size != null)
        {
            imageSize = new int[] { size.optInt(0), size.optInt(1) };
        }
        icon = iconForType();
    }

    public Attachment(AttachmentData attachmentData, String filename)
    {
        String type = DMXUtils.getContentType(filename);
        init(attachmentData.getData(), filename, type != null ? type : "application/octet-stream", DMXUtils.getExtension(filename));
    }

    /**
     * An image without raw bytes (or of a type not recognised) is encoded to JPEG here, as only
     * bytes are uploaded.
     */
    public Attachment(ImageData imageData, String filename)
    {
        if (imageData.isUnknown())
        {
            ImageCompressor.compress(imageData, Bitmap.CompressFormat.JPEG, 100);
        }
        init(imageData.raw, filename, imageData.contentType(), imageData.type.toString());
        imageSize = new int[] { imageData.bitmap.getWidth(), imageData.bitmap.getHeight() };
    }

    private void init(byte[] data, String filename, String contentType, String attachmentType)
    {
        uuid = UUID.randomUUID().toString();
        this.data = data;
        length = data.length;
        localImagePath = filename;
        fileName = filename != null ? new File(filename).getName() : null;
        this.contentType = contentType;
        this.attachmentType = attachmentType;
        icon = iconForType();
    }

    private static String optString(JSONObject jObject, String key)
    {
        return jObject.isNull(key) ? null : jObject.optString(key);
    }

    private int iconForType()
    {
        return isImage() ? R.drawable.ic_photo_white : R.drawable.ic_document_icon;
    }

    private boolean hasContentType(String prefix)
    {
        return contentType != null && contentType.startsWith(prefix);
    }

    public boolean isImage()
    {
        return hasContentType("image/");
    }

    public boolean isGif()
    {
        return hasContentType("image/gif");
    }

    public boolean isVideo()
    {
        return hasContentType("video/");
    }

    public boolean isDoc()
    {
        return !isImage() && !isVideo();
    }

    /**
     * Same rule as the bubble layout: an unknown size counts as horizontal.
     */
    public boolean isHorizontalImage()
    {
        return imageSize == null || imageSize[0] >= imageSize[1];
    }

    public String getAttachmentsPreviewIcon()
    {
        if (isImage())
        {
            return "\ud83d\udcf7"; // Camera emoji
        }
        return isVideo() ? "\ud83c\udfa5" : "\ud83d\udcce"; // Movie camera or paperclip emoji
    }

    /**
     * Returns a new bitmap on each call (the caller recycles it): the stored thumbnail, else a
     * local image decoded from its path or Uri, else null.
     */
    public Bitmap getLocalThumbnailBitmap(Context context)
    {
        if (thumbnail != null)
        {
            return BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
        }
        if (!isImage() || localImagePath == null)
        {
            return null;
        }
        if (localImagePath.startsWith("/"))
        {
            return BitmapHelper.getBitmap(localImagePath);
        }
        try
        {
            return BitmapHelper.getBitmap(context, Uri.parse(localImagePath));
        }
        catch (FileNotFoundException | SecurityException e)
        {
            return null;
        }
    }

    /**
     * Keeps a compressed copy: the bitmap may live in the image cache and be recycled there.
     */
    public void setLocalThumbnailBitmap(Bitmap bitmap)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        thumbnail = out.toByteArray();
    }

    public JSONObject toJSON()
    {
        JSONObject jObject = new JSONObject();
        try
        {
            jObject.put(JSONField.UUID, uuid);
            jObject.put(JSONField.DATA_URL, dataURL);
            jObject.put(JSONField.PREVIEW_URL, previewURL);
            jObject.put(JSONField.CONTENT_TYPE, contentType);
            jObject.put(JSONField.ATTACHMENT_TYPE, attachmentType);
            jObject.put(JSONField.FILE_NAME, fileName);
            jObject.put(JSONField.LOCAL_IMAGE_PATH, localImagePath);
            jObject.put(JSONField.LENGTH, length);
            if (imageSize != null)
            {
                jObject.put(JSONField.IMAGE_SIZE, new JSONArray().put(imageSize[0]).put(imageSize[1]));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jObject;
    }

    /**
     * The element of the sent message's attachments array; the uploaded part carries the same
     * name.
     */
    public String uuidToJSON()
    {
        return uuid;
    }
}
