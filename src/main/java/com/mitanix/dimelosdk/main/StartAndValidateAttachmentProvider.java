/*
 * Lets the user pick an attachment from one of three sources (camera, the system photo and video
 * picker, or the document picker), chosen by the int "param" extra. The picked content becomes
 * either decoded image data or raw file bytes, held in static fields. The activity then finishes
 * with RESULT_OK and a result intent carrying a uri or path, the source constant and, for files, a
 * file path, or it finishes with RESULT_CANCELED. Callers read the static fields through the
 * static getters after the result arrives. onCreate must add the tagged retained fragment before
 * any callback runs, because the callbacks and cleanRetainedFragment look it up by tag and cast it
 * without a null check.
 */
package com.mitanix.dimelosdk.main;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.mitanix.dimelosdk.Models.Location;
import com.mitanix.dimelosdk.helpers.AttachmentData;
import com.mitanix.dimelosdk.helpers.BitmapHelper;
import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.helpers.Image.ImageCompressor;
import com.mitanix.dimelosdk.helpers.Image.ImageData;
import com.mitanix.dimelosdk.helpers.RetainedFragment;
import com.mitanix.dimelosdk.helpers.attachments.AttachmentsState;
import com.mitanix.dimelosdk.utilities.CameraIntentHelper;
import com.mitanix.dimelosdk.utilities.DMXUtils;

import java.io.IOException;

public class StartAndValidateAttachmentProvider extends AppCompatActivity {

    /**
     * Values of the PARAM_KEY extra that onCreate dispatches on; each successful result intent
     * carries one of them back under the same key.
     */
    public static final int CAMERA = 0;
    public static final int GALLERY_WITH_VIDEO = 2;
    public static final int DOCUMENT_EXPLORER = 3;
    public static final String FILE_URL = "fileUrl";
    public static final String PARAM_KEY = "param";

    /**
     * Static so it outlives this activity instance while the camera app is in front. startCamera
     * sets it, the camera callback reads it, and it is set back to null once the result is handled
     * or cancelled.
     */
    private static Uri uri;

    /**
     * Becomes the data of the result intent. It holds the content uri string for camera and
     * document results, only the path component for videos, and the DMXUtils file path for gallery
     * images.
     */
    private String mBitmapUriKey;

    /**
     * Static, so a caller can still read it after this activity has finished; it is replaced by
     * each new camera or gallery pick.
     */
    private static ImageData mImageData;
    private static AttachmentData mAttachmentData;
    private static Location mLocation;

    int param;

    public static ImageData getSelectedImage() {
        return mImageData;
    }

    public static AttachmentData getAttachmentData() {
        return mAttachmentData;
    }

    /**
     * Hands out the location only once: the field is cleared, so a second call returns null.
     */
    public static Location getSelectedLocation() {
        Location location = mLocation;
        mLocation = null;
        return location;
    }

    /**
     * Handles the camera result. The picture was written to the static uri, so the callback reads
     * that uri rather than the result intent.
     */
    ActivityResultLauncher cameraActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    // free the previously selected image
                    if (mImageData != null && mImageData.hasData() && !mImageData.bitmap.isRecycled()) {
                        mImageData.bitmap.recycle();
                    }
                    mImageData = null;

                    mBitmapUriKey = uri.toString();

                    //the uri cannot be read
                    if (getContentResolver().getType(uri) == null) {
                        setResult(RESULT_CANCELED);
                        finish();
                        return;
                    }

                    try {
                        mImageData = BitmapHelper.getImageData(this, uri);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Still null when getImageData threw above, because the exception is only
                    // printed.
                    if (mImageData == null) {
                        uri = null;
                        setResult(RESULT_CANCELED);
                        finish();
                        return;
                    }
                    ((RetainedFragment) getSupportFragmentManager().findFragmentByTag("mitanix_start_and_validate_attachment_retained_fragment")).setData(mImageData);

                    Intent intent = new Intent();
                    if (mBitmapUriKey != null) {
                        intent.setData(Uri.parse(mBitmapUriKey));
                    }

                    // Camera pictures are reported with GALLERY_WITH_VIDEO, so callers handle them
                    // like gallery images.
                    intent.putExtra(PARAM_KEY, GALLERY_WITH_VIDEO);
                    sendChosenAttachment(intent);
                    uri = null; //Unused after image decoding
                    return;
                } else {
                    uri = null;
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
            });

    /**
     * Reads the whole chosen document into memory as bytes; an IOException from either read
     * cancels the activity.
     */
    ActivityResultLauncher selectDocumentActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    try {
                        mBitmapUriKey = data.getDataString();
                        String filePath = DMXUtils.getFilePath(data.getData(), this.getApplicationContext());
                        mAttachmentData = new AttachmentData(
                                BitmapHelper.getBytes(this.getApplicationContext(), data.getData())
                        );
                        Intent intent = new Intent();
                        if (mBitmapUriKey != null) {
                            intent.setData(Uri.parse(mBitmapUriKey));
                        }
                        intent.putExtra(FILE_URL, filePath);
                        intent.putExtra(PARAM_KEY, DOCUMENT_EXPLORER);
                        sendFileAttachment(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                    return;
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
            }

    );

    /**
     * The uri parameter shadows the static camera uri; it is null when the user closes the picker
     * without choosing.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
            uri -> {
                if (uri != null) {
                    if (mImageData != null && mImageData.hasData() && !mImageData.bitmap.isRecycled()) {
                        mImageData.bitmap.recycle();
                    }
                    mImageData = null;
                    String mimeType = getApplicationContext().getContentResolver().getType(uri);

                    //the uri cannot be read or is unknown
                    if (mimeType == null) {
                        setResult(RESULT_CANCELED);
                        finish();
                        return;
                    } else {
                        // Videos are detected by substring, so "video/mp4" matches. They skip
                        // bitmap decoding and are sent as raw bytes with their file path.
                        if (mimeType.toLowerCase().contains("video")) {
                            mBitmapUriKey = uri.getPath();
                            String filePath = DMXUtils.getFilePath(uri, this.getApplicationContext());
                            mAttachmentData = new AttachmentData(DMXUtils.getBytesFromUri(this.getApplicationContext(), uri));
                            Intent intent = new Intent();

                            if (mBitmapUriKey != null) {
                                intent.setData(Uri.parse(mBitmapUriKey));
                            }
                            intent.putExtra(PARAM_KEY, GALLERY_WITH_VIDEO);
                            intent.putExtra(FILE_URL, filePath);
                            sendFileAttachment(intent);
                            return;
                        }

                        // For images the result data is the resolved file path rather than the
                        // content uri.
                        mBitmapUriKey = DMXUtils.getFilePath(uri, this.getApplicationContext());

                        try {
                            mImageData = BitmapHelper.getImageData(this, uri);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (mImageData == null) {
                            setResult(RESULT_CANCELED);
                            finish();
                            return;
                        }
                        ((RetainedFragment) getSupportFragmentManager().findFragmentByTag("mitanix_start_and_validate_attachment_retained_fragment")).setData(mImageData);

                        Intent intent = new Intent();
                        if (mBitmapUriKey != null) {
                            intent.setData(Uri.parse(mBitmapUriKey));
                        }
                        // Compresses as JPEG at quality 100; on OutOfMemoryError the uncompressed
                        // image is still sent.
                        if (mImageData != null && mImageData.hasData() && !mImageData.bitmap.isRecycled()) {
                            try {
                                ImageCompressor.compress(mImageData, Bitmap.CompressFormat.JPEG, 100);
                            } catch (OutOfMemoryError e) {
                                DimeLog.d("Failed to compress image (OutOfMemoryError), it will be sent without compression");
                            }
                        }
                        intent.putExtra(PARAM_KEY, GALLERY_WITH_VIDEO);
                        sendChosenAttachment(intent);
                    }

                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });


    /**
     * Finishes with RESULT_OK. The retained fragment is cleared, but the static mImageData keeps
     * the image so getSelectedImage still returns it.
     */
    private void sendChosenAttachment(Intent intent) {
        if (mBitmapUriKey != null) {
            intent.setData(Uri.parse(mBitmapUriKey));
        }
        // Compress the bitmap to be able to convert it into a byte array without running out of memory
        if (mImageData != null && mImageData.hasData() && !mImageData.bitmap.isRecycled()) {
            try {
                ImageCompressor.compress(mImageData, Bitmap.CompressFormat.JPEG, 100);
            } catch (OutOfMemoryError e) {
                DimeLog.d("Failed to compress image (OutOfMemoryError), it will be sent without compression");
            }
        }
        setResult(RESULT_OK, intent);
        cleanRetainedFragment();
        finish();
    }

    /**
     * Sends file results; the bytes stay in mAttachmentData for getAttachmentData, and no image
     * processing is done.
     */
    private void sendFileAttachment(Intent intent) {
        if (mBitmapUriKey != null) {
            intent.setData(Uri.parse(mBitmapUriKey));
        }

        setResult(RESULT_OK, intent);
        cleanRetainedFragment();
        finish();
    }

    /**
     * Drops the image reference from the retained fragment; it expects the fragment added in
     * onCreate to exist.
     */
    void cleanRetainedFragment(){
        FragmentManager fm = getSupportFragmentManager();
        RetainedFragment retainedFragment = (RetainedFragment) fm.findFragmentByTag("mitanix_start_and_validate_attachment_retained_fragment");
        retainedFragment.setData(null);
    }

    /**
     * Returns -1 when the intent has no extras, which matches no case in onCreate. If extras exist
     * but lack the key, Bundle.getInt returns 0, which selects CAMERA.
     */
    int getParam(){
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            return extras.getInt(PARAM_KEY);
        }
        return -1;
    }


    /**
     * Backing out frees the current bitmap, forgets any location and empties the retained fragment
     * before the activity closes.
     */
    @Override
    public void onBackPressed() {
        if (mImageData != null && mImageData.hasData() && !mImageData.bitmap.isRecycled()) {
            mImageData.bitmap.recycle();
        }
        mLocation = null;
        cleanRetainedFragment();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        param = getParam();
        // The static camera output uri is gone when the process was killed while the camera app
        // was in front, so it comes back from the saved state.
        if (savedInstanceState != null && uri == null) {
            uri = savedInstanceState.getParcelable("camera_output_uri");
        }

        FragmentManager fm = getSupportFragmentManager();
        // find the Retained Fragment on Activity restarts
        RetainedFragment dataFragment = (RetainedFragment) fm.findFragmentByTag("mitanix_start_and_validate_attachment_retained_fragment");
        // commitAllowingStateLoss lets the add go through even if state was already saved.
        if(dataFragment == null) {
            // create the Fragment the first time
            dataFragment = new RetainedFragment();
            // add the Fragment
            // with a tag to easily retrieve it
            fm.beginTransaction()
                    .add(dataFragment, "mitanix_start_and_validate_attachment_retained_fragment")
                    .commitAllowingStateLoss();
        }
        // Pickers are launched only on a fresh start; after recreation a pending result is
        // delivered to the launcher callbacks registered again in the field initialisers.
        if (savedInstanceState == null) {
            switch (param) {
                case CAMERA: {
                    // If camera attachments are disabled, nothing is launched. startCamera runs
                    // here only when askPermission returns true; a grant that arrives later opens
                    // the camera through onRequestPermissionsResult.
                    if(AttachmentsState.isCameraAttachmentEnabled(this)) {
                        if (MitanixPermission.askPermission(this, MitanixPermission.Permission.CAMERA)) {
                            startCamera();
                        }
                    }
                    break;
                }
                case GALLERY_WITH_VIDEO: {
                    startGalleryWithVideo();
                    break;
                }
                case DOCUMENT_EXPLORER: {
                    if (AttachmentsState.isDocumentAttachmentEnabled()) {
                        selectDocument();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Used to store mBitmapUriKey and the camera output uri in case they exist
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mBitmapUriKey != null) {
            outState.putString("bitmap_uri_key", mBitmapUriKey);
        }
        if(uri != null) {
            outState.putParcelable("camera_output_uri", uri);
        }
    }

    /**
     * The camera permission asked in onCreate comes back here under its ordinal: a grant opens the
     * camera, a refusal cancels.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MitanixPermission.Permission.CAMERA.ordinal()) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    void selectDocument() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        String[] mimeTypes = new String[] {
                "text/plain",
                "application/pdf",
                "application/vnd.ms-powerpoint",
                "application/msword",
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        };
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        selectDocumentActivityResultLauncher.launch(intent);
    }

    /**
     * Keeps the returned output uri so the camera callback and onSaveInstanceState can reach it.
     */
    void startCamera() {
        uri = CameraIntentHelper.dispatchTakePictureAndSaveIntent(this, cameraActivityResultLauncher);
    }

    /**
     * Asks the system photo picker for both images and videos; the pickMedia callback tells them
     * apart by MIME type.
     */
    void startGalleryWithVideo() {
        pickMedia.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE)
                .build());
    }

}
