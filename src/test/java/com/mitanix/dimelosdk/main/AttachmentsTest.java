/*
 * End-to-end Robolectric tests of chat attachments, using the server and chat helpers inherited
 * from ChatContentTest. They cover sending a picked photo and opening an agent image in the
 * viewer. They also cover opening documents in a viewer app, or downloading and sharing them when
 * no viewer exists, including after the screen is recreated. The camera path is tested through
 * permission and process death. Activity results are handed over by hand through shadows, in the
 * order Android would deliver them.
 */
package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ViewFlipper;

import androidx.core.content.FileProvider;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.mitanix.dimelosdk.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class AttachmentsTest extends ChatContentTest {
    /**
     * Encodes a blank ARGB bitmap of the given size as PNG, so tests can check the width that
     * arrives; png(40, 20) decodes back to 40 wide.
     */
    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Decodes only the header bounds, so no pixels are allocated. outWidth is -1 if the bytes do
     * not decode.
     */
    private static int widthOf(byte[] image) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, o);
        return o.outWidth;
    }

    @Test
    public void imageSentArrivesAndItsPreviewShows() throws Exception {
        openChatWith(json("{'text':'Send a photo'}"));
        tap(chat.getView().findViewById(R.id.mitanix_attachment_image_view));
        tap(chat.getView().findViewById(R.id.gallery_image_view));
        // The picker was started for result from the threads screen. Its intent is kept so the
        // provider's result can be returned there later.
        Intent toProvider = shadowOf(threads).peekNextStartedActivityForResult().intent;
        StartAndValidateAttachmentProvider provider = startNext(threads, StartAndValidateAttachmentProvider.class).get();
        // a picked photo, served by the app's FileProvider; its bytes given directly (no file descriptors here)
        Uri picked = FileProvider.getUriForFile(app, app.getPackageName() + ".mitanix.fileprovider", new File(app.getCacheDir(), "photo.png"));
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png(40, 20)));
        // Answers the provider's own request with the picked uri as data, the way a gallery app
        // would.
        shadowOf(provider).receiveResult(shadowOf(provider).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity done = shadowOf(provider);
        // Passes whatever result the provider set when finishing back to the threads screen, which
        // starts the send.
        shadowOf(threads).receiveResult(toProvider, done.getResultCode(), done.getResultIntent());

        // Waits for two user messages; the one at index 1 carries the attachment list.
        await(() -> server.messages(USER, null).size() == 2);
        JSONArray files = server.messages(USER, null).get(1).getJSONArray("attachments");
        // The uploaded bytes must still decode as an image 40 pixels wide.
        assertEquals(40, widthOf(server.file(files.getJSONObject(0).getString("uuid"))));
        RcUserMessageViewHolder sent = row(RcUserMessageViewHolder.class);
        // The sent row's preview counts as shown once its drawable has become a BitmapDrawable.
        await(() -> sent.mAttachmentImageView.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void viewerOpensAnAgentImage() {
        // The returned id is what the agent message lists in its attachments.
        String image = server.attach("map.png", "image/png", png(40, 20));
        openChatWith(json("{'text':'','attachments':['" + image + "']}"));
        RcAgentMessageViewHolder received = row(RcAgentMessageViewHolder.class);
        await(() -> received.mAttachmentImageView.getDrawable() instanceof BitmapDrawable);
        tap(received.mAttachmentImageView);
        AttachmentActivity viewer = startNext(threads, AttachmentActivity.class).get();
        ViewFlipper flipper = viewer.findViewById(R.id.attachment_layout);
        // The flipper moving to child 1 marks the full image as loaded, so its drawable can be
        // read.
        await(() -> flipper.getDisplayedChild() == 1);
        assertEquals(40, ((BitmapDrawable) ((android.widget.ImageView) viewer.findViewById(R.id.image)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void documentOpensInAViewerAppWithTheJwtInItsUrl() {
        String doc = server.attach("terms.pdf", "application/pdf", new byte[] {1});
        openChatWith(json("{'text':'','attachments':['" + doc + "']}"));
        // Drops the launches made while opening the chat, so the next started activity is the one
        // caused by the tap.
        shadowOf(threads).clearNextStartedActivities();
        tap(row(RcAgentMessageViewHolder.class).small_cell_view);
        Intent view = shadowOf(threads).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The document is opened by URL with the user's JWT as a query parameter, with no local
        // download.
        assertEquals("http://" + server.host() + "/api/1.0/attachments/" + doc + "?jwt=" + jwt(USER), view.getDataString());
    }

    @Test
    public void documentWithoutViewerIsFetchedAndShared() throws Exception {
        byte[] pdf = "%PDF-1.4 terms".getBytes();
        String doc = server.attach("terms.pdf", "application/pdf", pdf);
        openChatWith(json("{'text':'','attachments':['" + doc + "']}"));
        RcAgentMessageViewHolder received = row(RcAgentMessageViewHolder.class);
        assertEquals(View.VISIBLE, received.small_cell_view.getVisibility());
        // With activity checking on, an intent that no activity resolves fails to start, so the
        // tap finds no viewer app. Checking is turned off again before the share sheet starts.
        shadowOf(app).checkActivities(true);
        tap(received.small_cell_view);
        shadowOf(app).checkActivities(false);
        Intent[] share = new Intent[1];
        // Loops until a started activity is a send intent, skipping any others. The one-element
        // array lets the lambda keep the match.
        await(() -> (share[0] = shadowOf(threads).getNextStartedActivity()) != null && Intent.ACTION_SEND.equals(share[0].getAction()));
        assertEquals("terms.pdf", ((Uri) share[0].getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        // The download must be written into the app's external files directory under its
        // attachment name.
        assertArrayEquals(pdf, Files.readAllBytes(new File(app.getExternalFilesDir(null), "terms.pdf").toPath()));
        // the share sheet comes back OK with no data
        shadowOf(threads).receiveResult(share[0], Activity.RESULT_OK, null);
        // Running queued main-thread work makes the null-data result actually get handled. The
        // test passes as long as nothing throws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void documentWithoutViewerLoadsInTheRecreatedScreen() {
        String doc = server.attach("terms.pdf", "application/pdf", new byte[] {1});
        openChatWith(json("{'text':'','attachments':['" + doc + "']}"));
        shadowOf(app).checkActivities(true);
        tap(row(RcAgentMessageViewHolder.class).small_cell_view);
        shadowOf(app).checkActivities(false);
        await(() -> shadowOf(threads).getNextStartedActivity() != null);
        // recreate swaps in a new activity instance, so the held threads and chat references are
        // stale and are looked up again below.
        threads.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (a instanceof ThreadsListActivity) threads = (ThreadsListActivity) a;
        }
        // Waits until the fragment is back under its tag and its list has rows, so that row()
        // reads from the new screen.
        await(() -> (chat = (Chat) threads.getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment")) != null
                && chat.mMessagesRecyclerView != null && chat.mMessagesRecyclerView.getChildCount() > 0);
        shadowOf(app).checkActivities(true);
        tap(row(RcAgentMessageViewHolder.class).small_cell_view);
        // The dialog from the second tap must belong to the recreated activity, not the destroyed
        // one.
        assertSame(threads, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    @Test
    public void cameraOpensOnceItsPermissionIsGranted() {
        // Declares a camera on the device. A param of 0 then starts the provider on its camera
        // path, as the assertions below show.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        startMainActivity();
        initMitanix(USER);
        Intent camera = new Intent(app, StartAndValidateAttachmentProvider.class).putExtra("param", 0);
        StartAndValidateAttachmentProvider provider = Robolectric.buildActivity(StartAndValidateAttachmentProvider.class, camera).setup().get();
        // The provider must ask for CAMERA before launching anything.
        ShadowActivity.PermissionsRequest asked = shadowOf(provider).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not call the permission callback by itself, so it is invoked by hand
        // after granting.
        provider.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(provider).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void cameraPhotoArrivesAfterTheProcessWasKilled() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // With the permission already granted, setup goes straight to launching the capture
        // intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        startMainActivity();
        initMitanix(USER);
        Intent start = new Intent(app, StartAndValidateAttachmentProvider.class).putExtra("param", 0);
        ActivityController<StartAndValidateAttachmentProvider> before = Robolectric.buildActivity(StartAndValidateAttachmentProvider.class, start).setup();
        ShadowActivity.IntentForResult camera = shadowOf(before.get()).getNextStartedActivityForResult();
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Gives the camera's output uri readable PNG content to act as the photo the camera
        // writes.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png(40, 20)));
        Bundle saved = new Bundle();
        // State saved while the camera app is in front is all that survives the process.
        before.saveInstanceState(saved);
        // the process dies with the camera app in front: its static fields are gone
        Field uri = StartAndValidateAttachmentProvider.class.getDeclaredField("uri");
        uri.setAccessible(true);
        // A static field is set with a null instance. Once it is cleared, the rebuilt provider can
        // only find the photo uri in the saved Bundle.
        uri.set(null, null);
        StartAndValidateAttachmentProvider after = Robolectric.buildActivity(StartAndValidateAttachmentProvider.class, start).setup(saved).get();
        // The camera answers RESULT_OK with no data intent, so the photo must be read from the
        // output uri.
        shadowOf(after).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(after).getResultCode());
        // Width 40 shows the rebuilt provider decoded the photo from the restored uri.
        assertEquals(40, StartAndValidateAttachmentProvider.getSelectedImage().bitmap.getWidth());
    }
}
